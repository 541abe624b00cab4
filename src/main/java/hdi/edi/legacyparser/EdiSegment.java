package hdi.edi.legacyparser;

import hdi.edi.legacyparser.TransactionSchema.SegmentEntry;
import hdi.edi.parser.EdiSeparators;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A segment as read, node of the legacy tree. rawElts holds the tag at index 0, so getRawElt(n)
 * is the element at X12 position n. definition is the dictionary entry, entry the loop's entry
 * (null when the segment is out of place or the transaction has no definitions).
 */
@Getter
@Setter
@Accessors(fluent = true)
public class EdiSegment {
    private SegmentType type;
    private String tag;
    private String name;
    private String loop;
    private boolean isArray;
    private boolean isLoopParent;
    private List<String> rawElts;
    private List<EdiSegment> segments = new ArrayList<>();
    private EdiSeparators ediSeparators;
    private SegmentDef definition;
    private SegmentEntry entry;
    /**
     * 1-based number of the segment in the input.
     */
    private int number;

    public EdiSegment(List<String> rawElts, EdiSeparators ediSeparators) {
        this.rawElts = rawElts;
        this.ediSeparators = ediSeparators;
        this.tag = rawElts.get(0);
        this.type = SegmentType.fromTag(tag);
        this.definition = X12Definitions.segment(tag);
        this.name = definition != null ? definition.name() : null;
    }

    /**
     * The element at an X12 position, null beyond the last element.
     */
    public String getRawElt(int position) {
        return position >= 0 && position < rawElts.size() ? rawElts.get(position) : null;
    }

    /**
     * The element at a position, or its component (1-based) when component &gt; 0.
     */
    public String getRawValue(int position, int component) {
        String elt = getRawElt(position);
        if (elt == null || component <= 0) {
            return elt;
        }
        String[] comps = elt.split(java.util.regex.Pattern.quote(ediSeparators.componentSeparator()), -1);
        return component <= comps.length ? comps[component - 1] : null;
    }

    public String hashTag() {
        return tag + "__" + loop;
    }

    /**
     * The element definition at a position: the dictionary element, named after the entry's value
     * for the value element of a qualifier-led segment, with the entry's override merged over it.
     */
    public ElementDef elementDef(int position) {
        ElementDef def = definition != null ? definition.element(position) : null;
        if (entry != null && entry.value() != null
                && Integer.valueOf(position).equals(SegmentEntry.VALUE_POSITIONS.get(tag))) {
            def = ElementDef.merge(def, ElementDef.named(entry.value()));
        }
        return ElementDef.merge(def, entry != null ? entry.override(position, 0) : null);
    }

    /**
     * The definition of a component (1-based) of the composite at a position.
     */
    public ElementDef componentDef(ElementDef compositeDef, int position, int component) {
        return ElementDef.merge(compositeDef != null ? compositeDef.component(component) : null,
                entry != null ? entry.override(position, component) : null);
    }

    /**
     * The segment's text with its separators and terminator.
     */
    public String rawText() {
        return String.join(ediSeparators.elementSeparator(), rawElts) + ediSeparators.segmentTerminatorToRender();
    }

    @Override
    public String toString() {
        return "EdiSegment(" + tag + ", loop=" + loop + ", name=" + name + ", children=" + segments.size() + ")";
    }
}
