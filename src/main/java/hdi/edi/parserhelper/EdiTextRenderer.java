package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders segments as X12 text, one segment a line. With the loop hierarchy children are indented
 * two spaces a level; with friendly names each line ends with the segment's loop and name.
 */
public class EdiTextRenderer {
    private boolean useFriendlyNames;
    private boolean buildLoopHierarchy = true;

    public EdiTextRenderer useFriendlyNames(boolean useFriendlyNames) {
        this.useFriendlyNames = useFriendlyNames;
        return this;
    }

    public EdiTextRenderer buildLoopHierarchy(boolean buildLoopHierarchy) {
        this.buildLoopHierarchy = buildLoopHierarchy;
        return this;
    }

    /**
     * One segment, without its children and without a line break.
     */
    public String renderSegAsString(EdiSeg seg, int level) {
        String line = StringUtils.repeat("  ", buildLoopHierarchy ? level : 0) + seg.rawStringWithSegID();
        if (useFriendlyNames) {
            line += "  // " + StringUtils.joinWith(" ", StringUtils.defaultString(seg.loop()),
                    StringUtils.defaultString(seg.friendlyName())).strip();
        }
        return line;
    }

    public String render(EdiSeg seg) {
        return render(List.of(seg));
    }

    public String render(List<EdiSeg> segs) {
        StringBuilder sb = new StringBuilder();
        for (EdiSeg seg : segs) {
            render(seg, 0, sb);
        }
        return sb.toString();
    }

    private void render(EdiSeg seg, int level, StringBuilder sb) {
        sb.append(renderSegAsString(seg, level)).append('\n');
        for (EdiSeg child : seg.childSegs()) {
            render(child, level + 1, sb);
        }
    }
}
