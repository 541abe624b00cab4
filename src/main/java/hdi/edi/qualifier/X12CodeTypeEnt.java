package hdi.edi.qualifier;

/**
 * A code type that is not an enum constant, e.g. the subtype of X12 entity identifier codes. The
 * name doubles as the EDI value.
 */
public class X12CodeTypeEnt implements EdiQualifier {
    private final String name;
    private final String desc;

    public X12CodeTypeEnt(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    @Override
    public String ediValue() {
        return name;
    }

    @Override
    public String desc() {
        return desc;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
