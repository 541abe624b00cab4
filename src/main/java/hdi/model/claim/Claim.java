/*
 * Models one claim that is built from parsed EDI segments, then prepared for storage and for API
 * output. populateFromSegInitial runs first, on the claim segment. It creates a ClaimTransaction
 * and links it to this claim, takes the billing provider, patient and subscriber from entities
 * already parsed in the current transaction, and registers both objects in the parsing results.
 * populateFromSeg then receives later segments and attaches service lines, other subscribers,
 * providers and HI code entities only when the stored claim segment is their parent or ancestor.
 * prepForPersistence moves the normalized code entities onto the ClaimTransaction before computing
 * search words, and prepForApi restores the id and providers from that transaction when it already
 * has an id.
 */
package hdi.model.claim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.ProvidersUtils;
import hdi.model.ServiceLine;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

/**
 * Accessors are fluent, e.g. claimNote() and claimNote(x), and getters carry JsonIgnore, so
 * Jackson reads and writes the fields directly; equality compares the superclass fields plus
 * transactionType only.
 */
@Data
@Getter(onMethod_ = {@JsonIgnore})
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Claim extends ClaimOrPayment implements ProviderHolder {
  private static final Logger log = LoggerFactory.getLogger(Claim.class);
  // Shared by every Claim; populate(this, seg) fills this claim's fields from one segment and is
  // called for the claim segment and for selected child segments.
  public static EdiObjectMapper<Claim> mapper = new EdiObjectMapper<>();

  // Holds the key info cloned from the claim segment; populateFromSeg uses it as the anchor for
  // its parent and ancestor checks, so it must be set before any child segment arrives.
  @Transient
  @ToString.Exclude
  @JsonIgnore EdiSeg seg;

  // Copied from the current transaction in populateFromSegInitial; it stays null when no current
  // transaction was available.
  @EqualsAndHashCode.Include
  @Schema(example = "PROF")
  @JsonIgnore TransactionType transactionType;

  @EdiElt("provider_or_supplier_signature_indicator") String providerSignatureIndicator;
  @EdiElt("medicare_assignment_code") String assignmentParticipationCode;
  String assignmentCertificationIndicator;
  String releaseOfInformationCode;
  @EdiElt("special_program_indicator") String specialProgramCode;
  String delayReasonCode;
  String referralNumber;
  @EdiElt("prior_authorization") String priorAuthorizationNumber;
  String repricedReferenceNumber;
  String adjustedRepricedReferenceNumber;
  // May stay null during parsing; the accessor and prepSourceClaimId fall back to
  // patientControlNumber.
  @JsonIgnore String sourceClaimId;

  @EdiElt.Exclude
  String sourceClaimVersionId;
  @EdiElt.Exclude
  LocalDate paidDate;
  @EdiElt("auto_accident_state_or_province") String accidentState;
  String medicalRecordNumber;
  String peerReviewAuthorizationNumber;
  String demonstrationProjectIdentifier;
  LocalDate onsetOfCurrentIllnessOrInjuryDate;
  LocalDate initialTreatmentDate;
  LocalDate lastSeenDate;
  LocalDate acuteManifestationDate;
  LocalDate accidentDate;
  LocalDate lastMenstrualPeriodDate;
  LocalDate lastXRayDate;
  LocalDate prescriptionDate;
  LocalDate assumedCareDate;
  LocalDate relinquishedCareDate;
  @EdiElt("disability_date") LocalDate disabilityDateFrom;
  LocalDate disabilityDateTo;
  LocalDateTime admissionDateAndHour;
  LocalDate admissionDate;
  LocalDate dischargeDate;
  @EdiElt("discharge_time")
  @Schema(type = "String", format = "date-time")

  LocalTime dischargeTime;
  String clearinghouseTraceNumber;
  @EdiElt("admission_type_code") String admissionTypeCode;
  @EdiElt("admission_source_code") String admissionSourceCode;
  @EdiElt("patient_status_code") String patientStatusCode;
  @EdiElt("claim_original_reference_number") String originalReferenceNumber;
  @EdiElt("claim_filling_indicator_code") String claimFillingIndicatorCode;
  @EdiElt("non_institutional_claim_type_code") String nonInstitutionalClaimTypeCode;
  BigDecimal patientResponsibilityAmount;
  String serviceAuthorizationExceptionCode;

  @EdiElt.Exclude
  CodeEntity drg;

  String claimNote;
  @EdiElt("billing_note_text") String billingNote;
  @Transient
  @EdiElt.Exclude
  OrgOrPerson billingProvider;
  @Transient
  @EdiElt.Exclude
  Set<OrgOrPerson> providers;

  List<CodeEntity> diags;
  List<CodeEntity> procs;
  List<CodeEntity> occurrences;
  List<CodeEntity> occurrenceSpans;
  List<CodeEntity> conditions;
  List<CodeEntity> valueInfos;

  // Only set by prepForPersistence, to the number of lines at that moment (0 when lines is null).
  @EdiElt.Exclude
  @JsonIgnore
  int lineCount;

  @JsonIgnore LocalDateTime checkTimestamp;

  @Transient
  @ToString.Exclude
  @JsonIgnore
  ClaimTransaction claimTransaction;
  // Not filled in this class.
  @JsonIgnore
  Set<String> tags;
  //used for searching
  @JsonIgnore
  Set<String> searchWords;

  // Replaces the Lombok getter: a null sourceClaimId yields patientControlNumber without storing
  // it, whereas prepSourceClaimId stores the fallback.
  public String sourceClaimId() {
    if (sourceClaimId != null) {
      return sourceClaimId;
    } else {
      return patientControlNumber;
    }
  }

  @Override
  public String id() {
    // Delegates to the ClaimTransaction, so it requires claimTransaction to be set, as
    // populateFromSegInitial does.
    return claimTransaction.id();
  }

  public Claim() {
    super();
    // Marks the object type on the shared ClaimOrPayment base.
    this.objectType = ObjectType.CLAIM;
  }

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    // Mapping runs first so that chargeAmount is already filled when it is copied to the claim
    // transaction below.
    mapper.populate(this, seg);
    // Placeholder transaction for parsing without results; it is replaced below when a current
    // transaction exists.
    this.transaction = new EdiTransaction();

    this.claimTransaction = new ClaimTransaction();
    claimTransaction.claim(this);

    // Without results or a current transaction, the claim is not registered in the results, and
    // transactionType, billing provider, patient and subscriber stay unset.
    if (results != null && results.curTransaction() != null) {
      this.transaction = results.curTransaction();

      this.claimTransaction.chargeAmount(chargeAmount);

      //billingProvider and patient are first children under transaction, before segment CLM
      populateBillingProviderPatient(claimTransaction, results);
      this.transactionType = transaction.transactionType();

      results.claimTransactions().add(this.claimTransaction);
      results.claims().add(this);
    }
    // Stored last; from here on populateFromSeg can test segment relationships against it.
    this.seg = EdiSeg.cloneKeySegInfo(seg);
  }

  // Prefers the date-only value and falls back to the date-time; returns null when both are
  // missing.
  public Temporal admissionDateOrDateTime() {
    return (admissionDate != null ? admissionDate : admissionDateAndHour);
  }

  // Walks every entity parsed so far in the current transaction. When several billing providers
  // appear, the last one becomes the billing provider, but each is added to the claim
  // transaction's providers; this claim's own providers set is not touched here.
  private void populateBillingProviderPatient(ClaimTransaction myClaimTran, EdiParsingResults results) {
    for (EdiEntity ent : results.curTranEntities()) {
      // Reset for each entity so that only a billing-provider entity triggers the assignment
      // below.
      OrgOrPerson billingProvider = null;
      if (ent instanceof OrgOrPerson orgOrPerson) {
        if (orgOrPerson.entityRole() == EntityRole.BILLING_PROVIDER) {
          billingProvider = orgOrPerson;
        }
      } else if (ent instanceof PatientSubscriber patSub) {
        if (patSub.isSubscriber()) {
          //we always set 1 patient and 1 subscriber in the transaction - we might have >1 subscribers, but only the one
          //that pertains to the claim should be the last one and it will overwrite the others set prior
          this.subscriber = patSub;
        } else {
          this.patient = patSub;
        }
      }

      if (billingProvider != null) {
        myClaimTran.billingProvider(billingProvider);
        myClaimTran.addProvider(billingProvider);
        this.billingProvider = billingProvider;
      }
    }

  }

  @Override
  public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
    // Field mapping is limited to direct children of the claim segment and to the listed segment
    // types; REF children also feed the transaction's own mapper.
    if (this.seg.isParentOf(seg)) {
      if (seg.isInType(SegmentType.DTP, SegmentType.AMT, SegmentType.QTY, SegmentType.REF, SegmentType.NTE,
          SegmentType.CL1)) {
        mapper.populate(this, seg);
      }
      if (seg.isInType(SegmentType.REF)) {
        EdiTransaction.mapper.populate(this.transaction, seg);
      }
    }

    EdiEntity ent = seg.entity();
    // Service lines may sit at any depth below the claim segment, while other subscribers and
    // providers must be direct children; a line entity is checked first, so it never falls into
    // the later branches.
    if (ent instanceof ServiceLine line && this.seg.isAncestorOf(seg)) {
      this.addLine(line);
    } else if (ent instanceof PatientSubscriber sub && (sub.isSubscriber() && this.seg.isParentOf(seg))) {
      // Created lazily; the list stays null for claims without other subscribers.
      if (this.otherSubscribers == null) {
        this.otherSubscribers = new ArrayList<>();
      }
      this.otherSubscribers.add(sub);
    } else if (ent instanceof OrgOrPerson prov && (prov.entityRole().isProvider() && this.seg.isParentOf(seg))) {
      // Providers go to both the claim transaction, which is persisted, and this claim's set,
      // which getProvider searches.
      this.claimTransaction.addProvider(prov);
      this.addProvider(prov);
    }

    // HI segments hand each code they carry to addCodeEntityForClaim through a callback, and only
    // when they belong directly to this claim.
    if (seg.isInType(SegmentType.HI) && this.seg.isParentOf(seg)) {
      seg.codeEntityConsumer(this::addCodeEntityForClaim);
    }
  }

  // Claim-level codes come first, followed by each line's codes in line order; lines must be
  // non-null here.
  public List<CodeEntity> allCodeEntities() {
    List<CodeEntity> allCodeEntities = new ArrayList<>();
    allCodeEntities.addAll(allClaimLevelCodeEntities());
    for (ServiceLine l : this.lines) {
      allCodeEntities.addAll(l.allCodeEntities());
    }

    return allCodeEntities;
  }



  // Gathers claim-level codes only, in a fixed order: diagnoses, procedures, occurrences,
  // occurrence spans, conditions, values, frequency code, facility code, then DRG.
  public List<CodeEntity> allClaimLevelCodeEntities() {
    List<CodeEntity> allCodeEntities = new ArrayList<>();
    CollectionUtils.addIfNotNull(allCodeEntities, diags);
    CollectionUtils.addIfNotNull(allCodeEntities, procs);
    CollectionUtils.addIfNotNull(allCodeEntities, occurrences);
    CollectionUtils.addIfNotNull(allCodeEntities, occurrenceSpans);
    CollectionUtils.addIfNotNull(allCodeEntities, conditions);
    CollectionUtils.addIfNotNull(allCodeEntities, valueInfos);
    CollectionUtils.addIfNotNull(allCodeEntities, frequencyCode);
    CollectionUtils.addIfNotNull(allCodeEntities, facilityCode);
    CollectionUtils.addIfNotNull(allCodeEntities, drg);

    return allCodeEntities;
  }

  public List<CodeEntity> procCodeEntities() {
    // Covers claim and line codes, keeping those whose subtype is a ProcType.
    return allCodeEntities().stream().filter(codeEntity -> codeEntity.subType() instanceof ProcType).collect(Collectors.toList());
  }

  // Appends instead of overwriting: a note "A" followed by "B" leaves "A\nB". Returns this for
  // chaining.
  public Claim claimNote(String note) {
    if (claimNote == null) {
      this.claimNote = note;
    } else {
      this.claimNote = this.claimNote + "\n" + note;
    }
    return this;
  }

  // Sorts a code into its list by subtype, creating lists on first use. A diagnosis is also passed
  // to each line already present, together with its zero-based index; e.g. the third diagnosis
  // goes out with index 2. Lines added after that call do not get it from here.
  public void addCodeEntityForClaim(CodeEntity codeEntity) {
    if (codeEntity.subType() instanceof DiagType) {
      if (diags == null) {
        diags = new ArrayList<>();
      }
      diags.add(codeEntity);

      //update all lines
      if (lines != null) {
        for (ServiceLine line : lines) {
          line.addDiag(codeEntity, diags.size() - 1);
        }
      }
    }

    // Among procedure codes, only ICD-10-PCS and ICD-10-PCS principal are kept; other ProcType
    // values are not stored at claim level.
    if (codeEntity.subType() instanceof ProcType) {
      if ((codeEntity.subType() == ProcType.ICD_10_PCS) || (codeEntity.subType() == ProcType.ICD_10_PCS_PRINCIPAL)) {
        if (procs == null) {
          procs = new ArrayList<>();
        }
        procs.add(codeEntity);
      }
    } else if (codeEntity.subType() == UbCodeType.OCCURRENCE) {
      if (occurrences == null) {
        occurrences = new ArrayList<>();
      }
      occurrences.add(codeEntity);
    } else if (codeEntity.subType() == UbCodeType.OCCURRENCE_SPAN) {
      if (occurrenceSpans == null) {
        occurrenceSpans = new ArrayList<>();
      }
      occurrenceSpans.add(codeEntity);
    } else if (codeEntity.subType() == UbCodeType.CONDITION) {
      if (conditions == null) {
        conditions = new ArrayList<>();
      }
      conditions.add(codeEntity);
    } else if (codeEntity.subType() == UbCodeType.VALUE) {
      if (valueInfos == null) {
        valueInfos = new ArrayList<>();
      }
      valueInfos.add(codeEntity);
    } else if (codeEntity.subType() == UbCodeType.DRG) {
      // Only one DRG is held, so a later DRG replaces an earlier one.
      drg = codeEntity;
    }
  }

  @Override
  public String summaryStringAsParent() {
    return "Claim " + summaryString();
  }

  public BigDecimal totalLinesChargeAmount() {
    // Starting from 0.00 gives the sum a scale of at least two; lines with a null charge are
    // skipped, and lines must be non-null.
    BigDecimal amt = new BigDecimal("0.00");
    for (ServiceLine line : lines) {
      if (line.chargeAmount() != null) {
        amt = amt.add(line.chargeAmount());
      }
    }
    return amt;
  }

  @Override
  public void prepForPersistence() {
    // Order matters. The billing provider's taxonomy joins the codes before normalization. The
    // normalized codes are then moved to the claim transaction and cleared on the claim.
    // prepSearchWords reads them from the claim transaction, so it must run after that move.
    super.prepForPersistence();

    prepSourceClaimId();

    List<CodeEntity> allCodeEnts = allCodeEntities();
    if (claimTransaction.billingProvider() != null) {
      if (claimTransaction.billingProvider().providerTaxonomy() != null) {
        allCodeEnts.add(claimTransaction.billingProvider().providerTaxonomy());
      }
    }
    this.prepNormalizedCodeEnts(allCodeEnts);

    claimTransaction.codeEnts(this.codeEnts);
    codeEnts = null;
    claimTransaction.prepForPersistence();

    searchWords = prepSearchWords();

    lineCount = 0;
    if (lines != null) {
      lineCount = lines.size();
    }
  }

  @Override
  protected Set<String> prepSearchWords() {
    Set<String> tokens = super.prepSearchWords();
    tokens.add(referralNumber);
    tokens.add(priorAuthorizationNumber);
    tokens.add(sourceClaimId);
    tokens.add(clearinghouseTraceNumber);
    tokens.addAll(SearchWordsUtils.tokenizeTextFields(claimNote));
    tokens.add(medicalRecordNumber);
    tokens.add(peerReviewAuthorizationNumber);
    tokens.add(claimFillingIndicatorCode);
    tokens.add(patientStatusCode);

    // Read from the claim transaction, so these are only present once prepForPersistence has moved
    // the normalized codes there.
    List<NormalizedCodeEntity> normalizedCodeEnts = claimTransaction.codeEnts();
    if (normalizedCodeEnts != null && !normalizedCodeEnts.isEmpty()) {
      for (NormalizedCodeEntity codeEnt : normalizedCodeEnts) {
        tokens.addAll(codeEnt.searchWords());
      }
    }

    return tokens;
  }

  // Persists the patientControlNumber fallback, so the stored claim and the search words carry a
  // source claim id whenever the control number exists.
  private void prepSourceClaimId() {
    if (sourceClaimId == null) {
      sourceClaimId = this.patientControlNumber;
    }
  }

  // Returns an empty immutable list when null but leaves the field null, so addCodeEntityForClaim
  // still creates the mutable list on first use.
  public List<CodeEntity> diags() {
    if (diags == null) {
      return List.of();
    }
    return diags;
  }

  public List<CodeEntity> procs() {
    if (procs == null) {
      return List.of();
    }
    return procs;
  }

  // Returns the first diagnosis typed ICD-10 principal, or null when there is none or no
  // diagnoses.
  public @JsonIgnore CodeEntity getPrincipalDiagnosis() {
    if (diags == null) {
      return null;
    }
    for (CodeEntity codeEntity : diags) {
      if (isPrincipalDiag(codeEntity)) {
        return codeEntity;
      }
    }
    return null;
  }

  public @JsonIgnore CodeEntity getDiagByType(DiagType type) {
    return getCodeEntByType(diags, type);
  }

  public @JsonIgnore CodeEntity getProcByType(ProcType type) {
    return getCodeEntByType(procs, type);
  }

  public @JsonIgnore List<CodeEntity> getDiagsByType(DiagType type) {
    return getCodeEntsByType(diags, type);
  }

  public @JsonIgnore List<CodeEntity> getProcsByType(ProcType type) {
    return getCodeEntsByType(procs, type);
  }

  //null-safe
  public CodeEntity getCodeEntByType(List<CodeEntity> codeEntities, EdiQualifier type) {
    if (codeEntities == null) {
      return null;
    }

    CodeEntity codeEntity = null;
    List<CodeEntity> matchingCodeEnts = getCodeEntsByType(codeEntities, type);
    if (!matchingCodeEnts.isEmpty()) {
      codeEntity = matchingCodeEnts.get(0);
    }

    return codeEntity;
  }

  //null-safe
  public List<CodeEntity> getCodeEntsByType(List<CodeEntity> codeEntities, EdiQualifier type) {
    if (codeEntities == null) {
      return List.of();
    }

    List<CodeEntity> matchingCodeEnts = new ArrayList<>();
    for (CodeEntity codeEntity : codeEntities) {
      // Codes with a null subtype are skipped instead of failing on equals.
      if ((codeEntity.subType() != null) && codeEntity.subType().equals(type)) {
        matchingCodeEnts.add(codeEntity);
      }
    }
    return matchingCodeEnts;
  }

  private boolean isPrincipalDiag(CodeEntity codeEntity) {
    return codeEntity.subType() instanceof DiagType && codeEntity.subType() == DiagType.ICD_10_PRINCIPAL;
  }

  private void addProvider(OrgOrPerson provider) {
    if (providers == null) {
      // Duplicates, as judged by OrgOrPerson equality, are dropped.
      providers = new LinkedHashSet<>(); //keeps providers in insertion order
    }
    providers.add(provider);
  }

  @Override
  public void prepForApi() {
    // A claim transaction with an id means the claim came back from storage, so id, billing
    // provider and providers are rebuilt from it; a freshly parsed claim gets a generated id
    // instead.
    if (isLoadedFromDb()) {
      this.id = claimTransaction.id();
      this.billingProvider = claimTransaction.billingProvider();
      copyProvsFromClaimTran();
    } else {
      this.generateId();
    }

    if (billingProvider != null) {
      if (billingProvider.providerTaxonomy() != null) {
        billingProvider.providerTaxonomy().trimNiceToHave();
      }
    }

    if (providers != null) {
      for (OrgOrPerson p : providers) {
        if (p.providerTaxonomy() != null) {
          p.providerTaxonomy().trimNiceToHave();
        }
      }
    }

    if (frequencyCode != null) {
      frequencyCode.trimNiceToHave();
    }

    // Claim date range is cleared for API output.
    this.dateFrom = null;
    this.dateTo = null;

    // Trims claim-level and line-level codes alike.
    allCodeEntities().forEach(CodeEntity::trimNiceToHave);

    prepLineDiagsForApi();

    if (otherSubscribers != null) {
      for (PatientSubscriber sub : otherSubscribers) {
        prepSubscriberForApi(sub);
      }
    }
  }

  private void prepSubscriberForApi(PatientSubscriber subscriber) {
    if (subscriber.adjustments() != null) {
      for (Adjustment adj : subscriber.adjustments()) {
        if (adj.reason() != null) {
          adj.reason().trimNiceToHave();
        }
      }
    }
  }

  public void copyProvsFromClaimTran() {
    if (claimTransaction != null) {
      // Cleared first so that repeated calls rebuild the set rather than accumulate; the order of
      // the claim transaction's providers is kept.
      providers = null;
      for (OrgOrPerson p : claimTransaction.providers()) {
        if (p.entityRole() != EntityRole.BILLING_PROVIDER) { //billing provider is kept in its own field
          this.addProvider(p);
        }
      }
    }
  }

  private boolean isLoadedFromDb() {
    // The id is used as the sign that the claim transaction was stored.
    return (claimTransaction != null && claimTransaction.id() != null);
  }

  public OrgOrPerson findRenderingOrAttending() {
    // An attending provider takes precedence; a rendering provider is only looked up when no
    // attending one is found.
    OrgOrPerson prov = ProvidersUtils.findClaimProvider(EntityRole.ATTENDING, claimTransaction);
    if (prov == null) {
      prov = ProvidersUtils.findClaimProvider(EntityRole.RENDERING, claimTransaction);
    }
    return prov;
  }

  @Override
  public OrgOrPerson getProvider(EntityRole entityRole) {
    // Searches this claim's own providers set, not the claim transaction's.
    return ProvidersUtils.findProvider(entityRole, providers);
  }
}
