package hdi.edi.legacyparser;

import java.util.List;

/**
 * A segment of the dictionary x12/segments.yaml: its name and its elements in X12 position order
 * (the first entry is position 1); see {@link X12Definitions}.
 */
public record SegmentDef(String name, List<ElementDef> elements) {

    /**
     * The element at an X12 position (1-based), or null.
     */
    public ElementDef element(int position) {
        return elements != null && position >= 1 && position <= elements.size() ? elements.get(position - 1) : null;
    }
}
