/*
 * Enumerates broad code kinds; CodeEntity stores one as its type, independent of the specific
 * qualifier.
 */
package hdi.codeent;

public enum PrimaryCodeType {
  PROCEDURE,
  MODIFIER,
  DIAGNOSIS,
  DRG,
  UB04_REVENUE_CODE,
  UB04_TYPE_OF_BILL,
  UB04_OCCURRENCE_CODE,
  UB04_OCCURRENCE_SPAN_CODE,
  UB04_VALUE_CODE,
  UB04_CONDITION_CODE,

  UB_CODE,

  FREQUENCY_CODE,

  FACILITY_TYPE,
  PROVIDER_TAXONOMY,
  RBCS_TAXONOMY,
  DRUG,

  CARC_RARC,

  X12_ENTITY_IDENTIFIER_CODE,
  ;

  /**
   * True if this constant appears among the arguments; no arguments give false.
   */
  public boolean oneOf(PrimaryCodeType... types) {
    for (PrimaryCodeType role : types) {
      if (role == this) return true;
    }
    return false;
  }
}
