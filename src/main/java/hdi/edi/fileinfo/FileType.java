/*
 * Kinds of file content; EDI is the only constant.
 */
package hdi.edi.fileinfo;

public enum FileType {
    EDI
}
