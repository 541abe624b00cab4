/*
 * Checks how ClaimPaymentContainer.segToJson turns a hand-built segment tree into JSON. An unnamed
 * element is keyed by the segment ID plus its zero-padded position (XX1 and 1 give XX101). A named
 * element is keyed by its name. Repeated names inside a nested element set collect into one array,
 * and child segments are listed under "segments".
 */
package hdi.model;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClaimPaymentContainerTest {

    @Test
    void elementsUnderNamesOrPositions() {
        EdiSeg seg = new EdiSeg("XX1", null);
        EltSet elts = new EltSet(seg);
        seg.eltSet(elts);
        elts.elts().add(new Elt().position(1).dataType(DataType.STR).value("A"));
        EltSet components = new EltSet(seg);
        components.elts().add(new Elt().name("pointer").position(1).dataType(DataType.STR).value("1"));
        components.elts().add(new Elt().name("pointer").position(2).dataType(DataType.STR).value("2"));
        elts.elts().add(new Elt().name("pointers").position(2).dataType(DataType.ELT_SET).eltSet(components));
        // The child is built with a name, so its JSON gets a "name" key; the parent, built with
        // null, has none.
        seg.addChild(new EdiSeg("YY", "child_seg"));

        assertEquals("{\"segment\":\"XX1\",\"XX101\":\"A\",\"pointers\":{\"pointer\":[\"1\",\"2\"]},"
                        + "\"segments\":[{\"segment\":\"YY\",\"name\":\"child_seg\"}]}",
                ClaimPaymentContainer.segToJson(seg).toString());
    }
}
