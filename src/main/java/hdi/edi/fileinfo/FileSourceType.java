/*
 * Kinds of source that input files are read from.
 */
package hdi.edi.fileinfo;

public enum FileSourceType {
    FILE,
    FILE_SYSTEM_DIR,
    SFTP,
    AZURE_BLOB,
    AZURE_DL,
    STRING,
    INPUT_STREAM
}
