/*
 * Tests how EdiObjectMapper fills plain objects from parsed segments. Fields are matched to
 * element names, and EdiElt gives an alias, limits that alias to one segment type, or excludes a
 * field. Segments come either from parsing an X12 fragment or from building one by hand with a
 * single string element.
 */
package hdi.edi.objmapper;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.model.ServiceLine;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.UnitType;

import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EdiObjectMapperTest {

    /**
     * As the test shows, camel-case field names match snake-case element names; dateTimeQualifier
     * receives the DTP qualifier.
     */
    static class DateTarget {
        DateType dateTimeQualifier;
        @EdiElt.Exclude
        String dateTimePeriodFormatQualifier;
        @EdiElt("DATE_time_period")
        LocalDate from;
        LocalDate dateTimePeriodTo;
        LocalDateTime dateTimePeriod;
    }

    /**
     * The alias applies only to REF segments; on other segments the plain field of matching name
     * gets the value.
     */
    static class RefTarget {
        @EdiElt(value = "reference_identification", segType = "REF")
        String refId;
        String referenceIdentification;
    }

    /**
     * Fragment mode lets a lone segment parse without ISA or ST; the first parsed segment is
     * returned.
     */
    private static EdiSeg parseOne(String x12) {
        try (EdiParser parser = new EdiParser(new StringReader(x12)).isFragmentMode(true)) {
            return parser.parseAll().segs().get(0);
        }
    }

    /**
     * Builds a segment with one STR element whose value and val are both the given string, so
     * tests can change only the segment tag.
     */
    private static EdiSeg seg(String tag, String eltName, String value) {
        EdiSeg seg = new EdiSeg(tag, "test");
        EltSet eltSet = new EltSet(seg);
        eltSet.elts().add(new Elt().name(eltName).dataType(DataType.STR).value(value).val(value));
        return seg.eltSet(eltSet);
    }

    @Test
    void dateRangeQualifierAliasAndExclude() {
        DateTarget target = new DateTarget();
        // RD8 with a dash range fills both the from and to dates, and qualifier 472 maps to
        // DateType.SERVICE.
        new EdiObjectMapper<DateTarget>().populate(target, parseOne("DTP*472*RD8*20240102-20240105~"));

        assertEquals(DateType.SERVICE, target.dateTimeQualifier);
        assertEquals(LocalDate.of(2024, 1, 2), target.from);
        assertEquals(LocalDate.of(2024, 1, 5), target.dateTimePeriodTo);
        // the annotated field takes the name; the field of the same name is not set
        assertNull(target.dateTimePeriod);
        assertNull(target.dateTimePeriodFormatQualifier);
    }

    @Test
    void segTypeLimitsAlias() {
        var mapper = new EdiObjectMapper<RefTarget>();
        RefTarget fromRef = new RefTarget();
        mapper.populate(fromRef, seg("REF", "reference_identification", "A1"));
        assertEquals("A1", fromRef.refId);
        assertNull(fromRef.referenceIdentification);

        RefTarget fromNte = new RefTarget();
        mapper.populate(fromNte, seg("NTE", "reference_identification", "B2"));
        assertNull(fromNte.refId);
        assertEquals("B2", fromNte.referenceIdentification);
    }

    @Test
    void compositeIntoNestedObjectAndAnnotatedSetter() {
        ServiceLine line = new ServiceLine();
        // Pointers 1:3 become a list and UN becomes UnitType.UNIT. The unit count is compared with
        // compareTo because BigDecimal.equals also compares scale, and 2.0 has scale 1.
        ServiceLine.mapper.populate(line, parseOne("SV1*HC:99213:25*100.50*UN*2.0***1:3~"));

        assertEquals(List.of(1, 3), line.diagPointers());
        assertEquals(UnitType.UNIT, line.unitType());
        assertEquals(new BigDecimal("100.50"), line.chargeAmount());
        assertEquals(0, new BigDecimal("2").compareTo(line.unitCount()));
    }
}
