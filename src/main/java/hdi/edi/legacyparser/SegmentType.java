package hdi.edi.legacyparser;

/**
 * The X12 segment tags the definitions use, plus LOOP, a node that groups a loop's segments.
 */
public enum SegmentType {
    ISA, IEA, GS, GE, ST, SE, TA1,
    BHT, BPR, TRN, CUR, REF, DTM, DTP, N1, N3, N4, PER, RDM,
    LX, TS3, TS2, CLP, CAS, NM1, MIA, MOA, AMT, QTY, SVC, LQ, PLB,
    HL, PRV, SBR, PAT, DMG, CLM, CN1, PWK, K3, NTE, CR1, CR2, CR3, CRC, HI, HCP,
    CL1, OI, MEA, SV1, SV2, SV3, SV5, TOO, PS1, LIN, CTP, SVD, DN1, DN2, FRM,
    AK1, AK2, AK9, IK3, IK4, IK5, CTX, STC,
    LOOP;

    /**
     * Null for an unknown tag.
     */
    public static SegmentType fromTag(String tag) {
        try {
            return tag == null ? null : valueOf(tag);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
