/*
 * Holds one REF segment as an entity built by EdiEntFactory.entityForSeg. populateFromSegInitial
 * maps REF01 to a ReferenceType and keeps REF02 as the identifier. populateFromSeg takes nothing
 * from later segments.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.ReferenceType;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A REF segment: qualifier (REF01) and identifier (REF02), with the name of its segment.
 */
@Data
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Reference implements EdiEntity {
    private String name;
    private ReferenceType type;
    private String id;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        name = seg.name();
        type = ReferenceType.fromEdi(EdiEntFactory.rawElt(seg, 1));
        // id is null when REF02 is missing or blank, because rawElt trims blank values to null.
        id = EdiEntFactory.rawElt(seg, 2);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
    }
}
