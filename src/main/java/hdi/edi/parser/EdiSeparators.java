package hdi.edi.parser;

import org.apache.commons.lang3.StringUtils;

/**
 * The separators of an interchange, read from its ISA segment. repetitionSeparator is null when
 * ISA11 holds a letter or digit (no repetition separator, as before version 5010).
 */
public record EdiSeparators(String elementSeparator, String componentSeparator, String repetitionSeparator,
                            String segmentTerminator) {

    public static final EdiSeparators DEFAULT_EDI_SEPARATORS = new EdiSeparators("*", ":", "^", "~");

    /**
     * The terminator, or an empty string when the terminator is a line break (the renderer puts
     * each segment on its own line anyway).
     */
    public String segmentTerminatorToRender() {
        return StringUtils.isBlank(segmentTerminator) ? "" : segmentTerminator;
    }
}
