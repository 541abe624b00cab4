package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The codes collected from one group of segments, in the order they were found.
 */
public class CodeEntityHolder {
    private final List<CodeEntity> codes = new ArrayList<>();

    public List<CodeEntity> codes() {
        return codes;
    }

    public void add(CodeEntity codeEnt) {
        codes.add(codeEnt);
    }
}
