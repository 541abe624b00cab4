/*
 * Groups a field's name, type, description, EDI segment, element position and loop.
 */
package hdi.edi.meta;

public class FieldMeta {
    private String name;
    private String type;
    private String desc;
    private String ediSeg;
    private int eltPos;
    private String ediLoop;
}
