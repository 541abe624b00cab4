package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the code elements of parsed segments into CodeEntity objects and hands them to the
 * segments' consumers or entities. A code element is either the element right after a qualifier
 * that names a code set (HI01-2 after "ABK", SV101-2 after "HC", LIN03 after "N4"), or an element
 * whose definition fixes its code type (CLM05-3, SV201, CLP11, CAS02 ...).
 */
public class CodeEntityCollector {

    private static final EdiObjectMapper<CodeEntity> mapper = new EdiObjectMapper<>();

    /**
     * Walks the segments and all their descendants, parents before children.
     */
    public CodeEntityHolder processEdi(List<EdiSeg> segs) {
        CodeEntityHolder holder = new CodeEntityHolder();
        for (EdiSeg seg : segs) {
            processSeg(seg, holder);
        }
        return holder;
    }

    private void processSeg(EdiSeg seg, CodeEntityHolder holder) {
        processElts(seg, seg.eltSet().elts(), false, holder);
        for (EdiSeg child : seg.childSegs()) {
            processSeg(child, holder);
        }
    }

    private void processElts(EdiSeg seg, List<Elt> elts, boolean isComposite, CodeEntityHolder holder) {
        for (int i = 0; i < elts.size(); i++) {
            Elt elt = elts.get(i);
            if (elt.dataType() == DataType.ELT_SET) {
                processElts(seg, elt.eltSet().elts(), true, holder);
                continue;
            }
            if (elt.dataType() == DataType.QUALIFIER || StringUtils.isBlank(elt.valAsStr())) {
                continue;
            }

            PrimaryCodeType type = elt.codeType();
            EdiQualifier subType = null;
            Elt prev = i > 0 ? elts.get(i - 1) : null;
            if (prev != null && prev.dataType() == DataType.QUALIFIER && codeTypeOf(prev.qualifier()) != null) {
                subType = prev.qualifier();
                if (type == null) {
                    type = codeTypeOf(subType);
                }
            }
            if (type == null) {
                continue;
            }
            if (subType == null) {
                subType = defaultSubType(type, seg);
            }
            if (subType == null) {
                continue;
            }

            CodeEntity codeEnt = new CodeEntity(type, subType, elt.valAsStr());
            if (isComposite) {
                List<Elt> others = new ArrayList<>(elts);
                others.removeIf(e -> e == elt || e == prev);
                mapper.populate(codeEnt, others, seg.type());
                codeEnt.mapFromEdi(elts);
            }
            elt.codeEntity(codeEnt);
            deliver(seg, codeEnt);
            holder.add(codeEnt);
        }
    }

    private void deliver(EdiSeg seg, CodeEntity codeEnt) {
        if (seg.codeEntityConsumer() != null) {
            seg.codeEntityConsumer().accept(codeEnt);
        } else if (seg.entity() != null) {
            seg.entity().addCodeEntityForSeg(codeEnt);
        }
    }

    /**
     * The code type named by a qualifier, or null when the qualifier does not name a code set
     * (dates, amounts, references, entity roles ...).
     */
    private static PrimaryCodeType codeTypeOf(EdiQualifier qualifier) {
        if (qualifier instanceof DiagType) {
            return PrimaryCodeType.DIAGNOSIS;
        } else if (qualifier instanceof ProcType) {
            return PrimaryCodeType.PROCEDURE;
        } else if (qualifier instanceof UbCodeType ubCodeType) {
            return ubCodeType.primaryCodeType();
        } else if (qualifier instanceof DrugIdentificationType) {
            return PrimaryCodeType.DRUG;
        } else if (qualifier instanceof CarcRarcType) {
            return PrimaryCodeType.CARC_RARC;
        } else if (qualifier == ReferenceType.PROVIDER_TAXONOMY) {
            return PrimaryCodeType.PROVIDER_TAXONOMY;
        }
        return null;
    }

    /**
     * The subtype of a code whose type the definition fixes and that has no qualifier of its own.
     * Adjustment reasons (CAS) are CARC, other CARC_RARC codes (LQ, MOA) are remarks (RARC).
     */
    private static EdiQualifier defaultSubType(PrimaryCodeType type, EdiSeg seg) {
        switch (type) {
            case PROVIDER_TAXONOMY:
                return ReferenceType.PROVIDER_TAXONOMY;
            case CARC_RARC:
                return "CAS".equals(seg.typeAsString()) ? CarcRarcType.CARC : CarcRarcType.RARC;
            default:
                for (UbCodeType ubCodeType : UbCodeType.values()) {
                    if (ubCodeType.primaryCodeType() == type) {
                        return ubCodeType;
                    }
                }
                return null;
        }
    }
}
