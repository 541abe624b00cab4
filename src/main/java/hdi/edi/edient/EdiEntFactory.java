package hdi.edi.edient;

import hdi.edi.EdiTransaction;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.GroupedAdjustments;
import hdi.model.payment.Payment;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the entity of a segment, populates it from the segment and registers it with the parsing
 * results. results may be null (segments built outside parsing).
 */
public class EdiEntFactory {
    private static final String PATIENT_LOOP = "2000C";

    public EdiEntity entityForSeg(EdiSeg seg, EdiParsingResults results) {
        EdiEntity entity = newEntity(seg, results);
        if (entity != null) {
            entity.populateFromSegInitial(seg, results);
            if (results != null) {
                results.addEntity(seg, entity);
            }
        }
        return entity;
    }

    private EdiEntity newEntity(EdiSeg seg, EdiParsingResults results) {
        String tag = seg.typeAsString();
        if (tag == null) {
            return null;
        }
        return switch (tag) {
            case "ST" -> results != null && results.isPreserveTransaction()
                    ? results.curTransaction() : new EdiTransaction();
            case "CLM" -> new Claim();
            case "CLP" -> new Payment();
            case "SV1", "SV2", "SV3", "SVC" -> new ServiceLine();
            case "NM1", "N1" -> new OrgOrPerson();
            case "SBR" -> new PatientSubscriber();
            // A PAT in the subscriber loop belongs to the subscriber's own fields.
            case "PAT" -> StringUtils.equalsIgnoreCase(seg.loop(), PATIENT_LOOP) ? new PatientSubscriber() : null;
            case "CAS" -> new GroupedAdjustments();
            case "AMT" -> new Amount();
            case "QTY" -> new Quantity();
            case "REF" -> new Reference();
            default -> null;
        };
    }

    /**
     * The raw value at an X12 position (1 = first element), null when missing or blank.
     */
    public static String rawElt(EdiSeg seg, int position) {
        List<String> rawElts = seg.rawElts();
        return position <= rawElts.size() ? StringUtils.trimToNull(rawElts.get(position - 1)) : null;
    }

    /**
     * The number at an X12 position, null when missing or blank.
     */
    public static BigDecimal rawNumber(EdiSeg seg, int position) {
        String value = rawElt(seg, position);
        return value != null ? new BigDecimal(value) : null;
    }
}
