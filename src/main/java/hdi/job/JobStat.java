package hdi.job;

/**
 * Statistics of the job that read a FileInfo; the converter records none.
 */
public class JobStat {
}
