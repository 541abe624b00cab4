/*
 * Maps X12 transaction kinds to enum constants, and resolves a constant from a name, an EDI code,
 * a description or an ST segment. Each constant carries a display description, an EDI description,
 * a short label, an EDI code and a CSV-support flag. Lookups by name, code and description scan
 * values() in declaration order and return null when nothing matches. The ST-based resolution
 * instead falls back to UNKNOWN for anything it does not recognise.
 */
package hdi.edi.legacyparser;

import hdi.edi.qualifier.TransactionSetType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum TransactionType {
    DENTAL("Dental", "Dental Claim - EDI 837D", "Dent", "837D", false),
    INST("Institutional", "Claim - EDI 837I", "Inst", "837I", true),
    PAYMENT("Payment", "Payment - EDI 835", "Pmt", "835", true),
    PHARMACY("Pharmacy", null, "Ph", "B1", false),
    PROF("Professional", "Claim - EDI 837P", "Prof", "837P", true),
    ALL("All", null, "All", null, false),
    UNKNOWN("Unknown", null, "Unkn", null, false);


    /**
     * Matches the constant name ignoring case, so "prof" yields PROF; a null or unmatched name
     * yields null.
     */
    public static TransactionType fromName(String name) {
        for (TransactionType v : values()) {
            if (StringUtils.equalsIgnoreCase(name, v.name())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Compares ediCode ignoring case; StringUtils treats two nulls as equal, so a null code
     * returns ALL, the first constant without a code.
     */
    public static TransactionType fromEdiCode(String ediCode) {
        for (TransactionType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediCode())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Joins the codes of CSV-supported constants in declaration order, giving "837I, 835, 837P".
     */
    public static String getListOfCsvSupportedEdiCodes() {
        return Arrays.stream(TransactionType.values())
                .filter(TransactionType::isCsvSupported)
                .map(TransactionType::ediCode)
                .collect(Collectors.joining(", "));
    }

    public static TransactionType fromDescription(String desc) {
        for (TransactionType v : values()) {
            if (StringUtils.equalsIgnoreCase(desc, v.description())) {
                return v;
            }
        }

        return null;
    }

    /**
     * Holds "Institutional" and "Professional"; enum constants are built before this static field,
     * so their descriptions are already set.
     */
    public static final List<String> SUPPORTED_TRAN_TYPES = List.of(INST.description(), PROF.description());

    public boolean isClaim() {
        return this == DENTAL || this == PROF || this == INST;
    }

    public boolean isClaimOrPayment() {
        return isClaim() || this == PAYMENT;
    }

    /**
     * Returns null rather than UNKNOWN for a segment that is not ST; otherwise passes ST01, the
     * transaction set code, and ST03, the implementation reference.
     */
    public static TransactionType fromST(EdiSegment seg) {
        if (seg.type() != SegmentType.ST) {
            return null;
        }

        String mainType = seg.getRawElt(1);
        String tranIdentifier = seg.getRawElt(3);
        return fromStElements(mainType, tranIdentifier);
    }

    /**
     * Each set code matches either the TransactionSetType EDI value or its constant name. For
     * claims the reference is searched for 222, then 223, then 224, so a reference containing both
     * 222 and 224 yields PROF. A claim matching none of them, or any other set code, yields
     * UNKNOWN.
     */
    public static TransactionType fromStElements(String transactionSetIdentifierCode, String implementationConventionReference) {
        if (StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.PAYMENT.ediValue())
                || StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.PAYMENT.name())) {
            return PAYMENT;
        }

        if (StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.CLAIM.ediValue())
                || StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.CLAIM.name())) {
            if (StringUtils.containsIgnoreCase(implementationConventionReference, "222")) {
                return PROF;
            }

            if (StringUtils.containsIgnoreCase(implementationConventionReference, "223")) {
                return INST;
            }

            if (StringUtils.containsIgnoreCase(implementationConventionReference, "224")) {
                return DENTAL;
            }
        }

        return UNKNOWN;
    }

    /**
     * One entry per constant in declaration order, including "All" and "Unknown".
     */
    public static List<String> descriptions() {
        return Arrays.stream(values())
                .map(TransactionType::description)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the collection's iteration order, duplicates included.
     */
    public static List<String> descriptions(Collection<TransactionType> transactionTypes) {
        return transactionTypes.stream()
                .map(TransactionType::description)
                .collect(Collectors.toList());
    }

    public String description() {
        return description;
    }

    public String ediDesc() {
        return ediDesc;
    }

    public String shortDesc() {
        return shortDesc;
    }

    public String ediCode() {
        return ediCode;
    }

    public boolean isCsvSupported() {
        return isCsvSupported;
    }

    private final String description;
    /**
     * Null for PHARMACY, ALL and UNKNOWN.
     */
    private final String ediDesc;
    private final String shortDesc;
    /**
     * Null for ALL and UNKNOWN.
     */
    private final String ediCode;
    private final boolean isCsvSupported;


    TransactionType(final String description, final String ediDesc, final String shortDesc, final String ediCode, final boolean isCsvSupported){
        this.description = description;
        this.ediDesc = ediDesc;
        this.shortDesc = shortDesc;
        this.ediCode = ediCode;
        this.isCsvSupported = isCsvSupported;
    }
}
