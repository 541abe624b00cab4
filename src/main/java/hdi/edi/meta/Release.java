/*
 * Pairs each release with a version string and a description; NONE is the default release in the
 * Prop annotation.
 */
package hdi.edi.meta;

public enum Release {
    REL_2_11("2.11", "Inst. Claims"),

    NONE("000", "None");

    public String version() {
        return version;
    }

    public String desc() {
        return desc;
    }

    private final String version;
    private final String desc;

    Release(final String version, final String desc) {
        this.version = version;
        this.desc = desc;
    }

}
