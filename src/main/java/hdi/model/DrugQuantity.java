package hdi.model;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.model.enumtype.UnitType;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The quantity and unit of a drug (CTP segment). The unit comes from the CTP05 composite.
 */
@Getter
@Accessors(fluent = true)
@ToString
public class DrugQuantity {
    @EdiElt("national_drug_unit_count")
    private BigDecimal drugQuantity;

    @EdiElt("composite_unit_of_measure")
    private UnitTypeHolder unitTypeHolder;

    @Getter
    @Accessors(fluent = true)
    @ToString
    public static class UnitTypeHolder {
        @EdiElt("unit_or_basis_for_measurement_code")
        private UnitType unitType;
    }
}
