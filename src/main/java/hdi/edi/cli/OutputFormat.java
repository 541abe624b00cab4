package hdi.edi.cli;

/**
 * Output formats of the --mode option, listed in the help in this order.
 */
public enum OutputFormat {
    JSON,
    JSONL,
    CSV
}
