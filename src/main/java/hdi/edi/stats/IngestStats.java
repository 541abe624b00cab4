package hdi.edi.stats;

/**
 * Ingest statistics attached to a FileInfo; the converter records none.
 */
public class IngestStats {
}
