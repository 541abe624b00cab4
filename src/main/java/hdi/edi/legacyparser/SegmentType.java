package hdi.edi.legacyparser;

/**
 * The X12 segment tags the definitions use, plus LOOP, a node that groups a loop's segments.
 */
public enum SegmentType {
    ISA, IEA, GS, GE, ST, SE, TA1,
    BHT, BPR, TRN, CUR, REF, DTM, DTP, N1, N2, N3, N4, PER, RDM,
    LX, TS3, TS2, CLP, CAS, NM1, MIA, MOA, AMT, QTY, SVC, LQ, PLB,
    HL, PRV, SBR, PAT, DMG, CLM, CN1, PWK, K3, NTE, CR1, CR2, CR3, CR4, CR5, CR6, CR7, CR8, CRC, HI, HCP,
    CL1, OI, MEA, SV1, SV2, SV3, SV4, SV5, SV6, SV7, TOO, PS1, HSD, LIN, CTP, SVD, DN1, DN2, FRM, LUI, MPI,
    INS, HD, IDC, EC, LS, LE, AK1, AK2, AK3, AK4, AK5, AK9, IK3, IK4, IK5, CTX, STC, BGN, ENT, EQ, EB, III,
    LOOP;

    /**
     * Null for an unknown tag (and for "LOOP", which is no X12 tag).
     */
    public static SegmentType fromTag(String tag) {
        if (tag == null || tag.equals(LOOP.name())) {
            return null;
        }
        try {
            return valueOf(tag.strip().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
