package hdi.edi.legacyparser;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The loops of one transaction (x12/&lt;code&gt;.yaml); see {@link X12Definitions}.
 */
public record TransactionSchema(String transaction, List<SegmentEntry> segments, List<LoopDef> loops) {

    /**
     * The segments that stand directly under ST, as a loop without id.
     */
    public LoopDef headerLoop() {
        return new LoopDef(null, null, null, null, segments);
    }

    /**
     * The loop that the segment starts among the children of the given parent loop (null: ST).
     */
    public LoopDef startedLoop(String parentId, EdiSegment seg) {
        for (LoopDef loop : loops) {
            if (Objects.equals(loop.parent(), parentId) && loop.start().matches(seg)) {
                return loop;
            }
        }
        return null;
    }

    public record LoopDef(String id, String name, String parent, LoopStart start, List<SegmentEntry> segments) {

        /**
         * The entry for the segment: one with the segment's qualifier (its first element) first,
         * else one without a qualifier.
         */
        public SegmentEntry entry(EdiSegment seg) {
            SegmentEntry plain = null;
            if (segments != null) {
                for (SegmentEntry e : segments) {
                    if (e.tag().equals(seg.tag())) {
                        if (e.qualifier() == null) {
                            if (plain == null) {
                                plain = e;
                            }
                        } else if (e.qualifier().equals(seg.getRawElt(1))) {
                            return e;
                        }
                    }
                }
            }
            return plain;
        }
    }

    public record LoopStart(String tag, Map<String, List<String>> values) {

        public boolean matches(EdiSegment seg) {
            if (!StringUtils.equals(tag, seg.tag())) {
                return false;
            }
            if (values != null) {
                for (var e : values.entrySet()) {
                    int[] pos = SegmentEntry.parsePosition(e.getKey());
                    if (!e.getValue().contains(seg.getRawValue(pos[0], pos[1]))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * A segment held by a loop, with the name it takes there. value names the value element of a
     * qualifier-led segment (position {@link #VALUE_POSITIONS}); elements are overrides by position.
     */
    public record SegmentEntry(String tag, String name, String qualifier, String value,
                               Map<String, ElementDef> elements) {

        /**
         * Position of the value element of the qualifier-led segments.
         */
        public static final Map<String, Integer> VALUE_POSITIONS = Map.of("DTP", 3, "DTM", 2, "REF", 2, "AMT", 2,
                "QTY", 2, "NTE", 2);

        public ElementDef override(int position, int component) {
            if (elements != null) {
                for (var e : elements.entrySet()) {
                    int[] pos = parsePosition(e.getKey());
                    if (pos[0] == position && pos[1] == component) {
                        return e.getValue();
                    }
                }
            }
            return null;
        }

        /**
         * "05" gives {5, 0}, "05-1" gives {5, 1}.
         */
        static int[] parsePosition(String key) {
            String[] parts = key.strip().split("-");
            return new int[]{Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0};
        }
    }
}
