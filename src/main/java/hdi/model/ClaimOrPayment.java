package hdi.model;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.model.enumtype.UbCodeType;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

/**
 * What claims and payments share: the transaction, the patient control number and charge, the
 * subscriber and patient, the service lines, the facility and frequency codes and the dates.
 * Fields are protected because subclasses in other packages set them directly.
 */
@Getter
@Setter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonAutoDetect(fieldVisibility = ANY)
public abstract class ClaimOrPayment implements EdiEntity {

    @EdiElt.Exclude
    @EqualsAndHashCode.Include
    protected String id;
    @EdiElt.Exclude
    @EqualsAndHashCode.Include
    protected ObjectType objectType;
    @EdiElt.Exclude
    @ToString.Exclude
    protected EdiTransaction transaction;

    @EqualsAndHashCode.Include
    protected String patientControlNumber;
    @EqualsAndHashCode.Include
    protected BigDecimal chargeAmount;

    @EdiElt.Exclude
    protected PlaceOfServiceType placeOfServiceType;
    protected String placeOfServiceCode;
    @EdiElt.Exclude
    protected CodeEntity facilityCode;
    @EdiElt.Exclude
    protected CodeEntity frequencyCode;

    @EdiElt.Exclude
    protected PatientSubscriber subscriber;
    @EdiElt.Exclude
    protected PatientSubscriber patient;
    @EdiElt.Exclude
    protected List<PatientSubscriber> otherSubscribers;

    @EdiElt({"statement_date", "statement_date_from"})
    protected LocalDate statementDateFrom;
    protected LocalDate statementDateTo;
    @EdiElt("service_date")
    protected LocalDate serviceDateFrom;
    protected LocalDate serviceDateTo;
    // The overall date range, set for persistence and cleared before output.
    @EdiElt.Exclude
    protected LocalDate dateFrom;
    @EdiElt.Exclude
    protected LocalDate dateTo;

    protected BigDecimal patientPaidAmount;

    @EdiElt.Exclude
    @ToString.Exclude
    protected List<ServiceLine> lines;

    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    protected List<NormalizedCodeEntity> codeEnts;

    protected ClaimOrPayment() {
    }

    /**
     * The line gets its 0-based position as its index.
     */
    public ClaimOrPayment addLine(ServiceLine line) {
        if (lines == null) {
            lines = new ArrayList<>();
        }
        line.index(lines.size());
        lines.add(line);
        return this;
    }

    public String generateId() {
        id = ObjectId.get().toHexString();
        return id;
    }

    /**
     * Stores the cleaned code; the place of service type is resolved in prepDerived, once the
     * transaction type is known.
     */
    public ClaimOrPayment placeOfServiceCode(String code) {
        this.placeOfServiceCode = PlaceOfServiceType.cleanupCode(code);
        return this;
    }

    /**
     * Keeps the facility (CLM05-1 of 837I, CLP08) and frequency codes. DRG codes are kept by the
     * subclasses: claims take them from HI, payments from CLP11.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEnt) {
        if (codeEnt.subType() == UbCodeType.FACILITY_TYPE) {
            facilityCode = codeEnt;
        } else if (codeEnt.subType() == UbCodeType.FREQUENCY_CODE) {
            frequencyCode = codeEnt;
        }
    }

    /**
     * Fills the service dates from the lines when the claim or payment has none of its own (the
     * earliest line start and the latest line end), and resolves the place of service type.
     */
    public void prepDerived() {
        if (serviceDateFrom == null && serviceDateTo == null && lines != null) {
            for (ServiceLine line : lines) {
                LocalDate from = line.serviceDateFrom();
                LocalDate to = line.serviceDateTo();
                if (from != null && (serviceDateFrom == null || from.isBefore(serviceDateFrom))) {
                    serviceDateFrom = from;
                }
                if (to != null && (serviceDateTo == null || to.isAfter(serviceDateTo))) {
                    serviceDateTo = to;
                }
            }
        }
        if (placeOfServiceCode != null && transaction != null) {
            placeOfServiceType = PlaceOfServiceType.fromCode(transaction.transactionType(), placeOfServiceCode);
        }
    }

    /**
     * Sets the overall date range: statement dates when present, else service dates.
     */
    public void prepForPersistence() {
        dateFrom = statementDateFrom != null ? statementDateFrom : serviceDateFrom;
        dateTo = statementDateTo != null ? statementDateTo : serviceDateTo;
        if (dateTo == null) {
            dateTo = dateFrom;
        }
    }

    /**
     * The set is mutable and accepts nulls.
     */
    protected Set<String> prepSearchWords() {
        Set<String> tokens = new HashSet<>();
        tokens.add(patientControlNumber);
        addPersonWords(tokens, subscriber);
        addPersonWords(tokens, patient);
        return tokens;
    }

    private void addPersonWords(Set<String> tokens, PatientSubscriber patSub) {
        if (patSub != null && patSub.person() != null) {
            tokens.add(patSub.person().identifier());
            tokens.addAll(SearchWordsUtils.tokenizeTextFields(patSub.person().lastNameOrOrgName(),
                    patSub.person().firstName()));
        }
    }

    /**
     * Builds the normalized code entities, one per code, each with its search words.
     */
    public void prepNormalizedCodeEnts(List<CodeEntity> codeEntities) {
        codeEnts = new ArrayList<>();
        for (CodeEntity codeEntity : codeEntities) {
            codeEnts.add(new NormalizedCodeEntity(codeEntity));
        }
    }

    public String summaryString() {
        return StringUtils.joinWith(" ", patientControlNumber, chargeAmount,
                "lines: " + (lines != null ? lines.size() : 0));
    }

    public String summaryStringAsParent() {
        return summaryString();
    }

    /**
     * Readies the object for API callers; only claims need anything done.
     */
    public void prepForApi() {
    }

    /**
     * Line diagnoses are the claim's own diagnosis entries; they are trimmed like the claim's.
     */
    protected void prepLineDiagsForApi() {
        if (lines != null) {
            for (ServiceLine line : lines) {
                if (line.diags() != null) {
                    line.diags().forEach(CodeEntity::trimNiceToHave);
                }
            }
        }
    }
}
