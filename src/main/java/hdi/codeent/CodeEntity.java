/*
 * Models one coded item (a procedure, diagnosis, revenue, DRG, modifier, taxonomy or drug code,
 * etc.), combining reference-data descriptions with values taken from a claim. The constructors
 * strip the code and may change an HCPCS qualifier to CPT. mapFromEdi turns modifier string
 * elements into child entities. prepSearchWords builds a keyword set from the text fields,
 * modifiers, edit rules and, recursively, the category entities. Identity for id(), equals and
 * hashCode comes from the qualifier name plus the code, and index and type also count for
 * equality. Setters are fluent and return this.
 */
package hdi.codeent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeedit.CodeEditRule;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.DataType;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.ServiceLine;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ModifierType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ProviderTaxonomyType;
import hdi.model.enumtype.RbcsCategoryType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.util.FormattingUtils;
import hdi.util.NdcUtils;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;
import hdi.util.WordStringUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.data.annotation.Transient;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static hdi.model.enumtype.UbCodeType.REVENUE_CODE;
import static hdi.util.SearchWordsPrefix.CAT;
import static hdi.util.SearchWordsPrefix.CODE;
import static hdi.util.SearchWordsPrefix.CODEDATE;
import static hdi.util.SearchWordsPrefix.SUBTYPE;
import static hdi.util.SearchWordsUtils.tokenizeTextFields;
import static hdi.util.WordStringUtils.decodeYN;
import static lombok.AccessLevel.PRIVATE;
import static org.apache.commons.lang3.StringUtils.endsWithIgnoreCase;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.toRootLowerCase;
import static org.slf4j.LoggerFactory.getLogger;

/**
 * Represents diagnosis, procedure, revenue or drg code
 */

@JsonAutoDetect(fieldVisibility = ANY)
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
public class CodeEntity {

  private static final Logger log = getLogger(CodeEntity.class);

  /**
   * Field names of type and subType held as strings, so callers can refer to those properties by
   * name.
   */
  public static final String TYPE_NAME = "type";
  public static final String SUB_TYPE_NAME = "subType";

  /**
   * Set only through id(String); the id() accessor does not read this field but recomputes the
   * value from subType and code.
   */
  @EdiElt.Exclude
  @JsonIgnore
  String id;
  /**
   * Excluded from EDI mapping, JSON and Spring Data persistence, yet it takes part in equals and
   * hashCode, so the same code at two indexes gives unequal entities.
   */
  @EdiElt.Exclude
  @Transient
  @JsonIgnore
  int index;

  @Transient
  @JsonIgnore
  EltSet eltSet;
  @EdiElt.Exclude
  String enumName;
  /**
   * Broad kind of code; subType below is the specific EDI code set, and the two are set
   * independently.
   */
  @EdiElt.Exclude
  @Schema(example = "PROCEDURE")
  PrimaryCodeType type;
  /**
   * Methods such as prepSearchWords, codeAndType, codeTypeAndDesc and isSameCode dereference this
   * without a null check, so it must be set before they are called.
   */
  @EdiElt.Exclude
  @Schema(type = "String", example = "HCPCS")
  EdiQualifier subType;
  @EdiElt.Exclude
  String code;
  @EdiElt.Exclude
  String desc;
  @EdiElt.Exclude
  String fullDesc;
  @EdiElt.Exclude
  String instructionDesc;
  @EdiElt.Exclude
  String shortDesc;
  @EdiElt.Exclude
  @JsonIgnore
  String category;
  @EdiElt.Exclude
  LocalDate startDate;
  @EdiElt.Exclude
  LocalDate endDate;
  /**
   * Display form of code; formattedCode() falls back to code when this is null.
   */
  @EdiElt.Exclude
  String formattedCode;

  /**
   * A value of "Y" in any case makes isPresentOnAdmission() true.
   */
  String presentOnAdmissionIndicator;

  @EdiElt({"date_time_period", "date"})
  LocalDate occurrenceDate;
  @EdiElt({"date_time_period_to", "date_to"})
  LocalDate occurrenceEndDate;
  @EdiElt("value_code_amount")
  BigDecimal amount;
  @EdiElt("description")
  String descFromClaim;

  String issuingOrg;

  /**
   * Stays null until addModifier or modifiers(List) sets it; the copy constructor shares the same
   * list instance rather than copying it.
   */
  @EdiElt.Exclude
  List<CodeEntity> modifiers;

  /**
   * prepSearchWords builds a fresh set and never assigns it here; this field holds only what
   * searchWords(Set) was given.
   */
  @EdiElt.Exclude
  @JsonIgnore
  Set<String> searchWords;

  /**
   * Nullable Boolean; isModifiersAllowed() treats null as false.
   */
  @JsonIgnore
  Boolean isModifiersAllowed;

  /**
   * When present, its PTP-code words are merged into prepSearchWords.
   */
  @JsonIgnore
  CodeEditRule editsHolder;

  @EdiElt.Exclude
  @Transient
  @JsonIgnore
  ServiceLine line;

  /**
   * Classification levels, each itself a CodeEntity; read by containsCategory, prepSearchWords and
   * getCategoriesRenderingInfo, and cleared by trimNiceToHave.
   */
  @EdiElt.Exclude
  List<CodeEntity> categories;

  @EdiElt.Exclude
  @Transient
  @JsonIgnore
  String fileName;

  @JsonIgnore
  LocalDateTime createTimestamp;

  /**
   * Leaves code and subType null, so the subType-dependent methods cannot be used until subType is
   * set.
   */
  public CodeEntity(PrimaryCodeType primaryCodeType) {
    this.type = primaryCodeType;
  }

  /**
   * Runs the qualifier adjustment first, then records the broad type.
   */
  public CodeEntity(PrimaryCodeType primaryCodeType, EdiQualifier ediQualifier, String code) {
    this(ediQualifier, code);
    this.type = primaryCodeType;
  }

  /**
   * Strips the code before the qualifier check, so for example an HCPCS qualifier with " 99213 "
   * stores "99213" with CPT, while "J1100" keeps HCPCS.
   */
  public CodeEntity(EdiQualifier ediQualifier, String code) {
    code = StringUtils.strip(code);
    this.code = code;
    subType = adjustQualifierBasedOnCode(ediQualifier, code);
  }

  /**
   * Copies most fields, but not type, subType, enumName, eltSet, searchWords, editsHolder or
   * createTimestamp, so a copy's id() is only its code until subType is set; modifiers and
   * categories lists are shared.
   */
  public CodeEntity(CodeEntity anotherCodeEntity) {
    this.id = anotherCodeEntity.id;
    this.index = anotherCodeEntity.index;
    this.code = anotherCodeEntity.code;
    this.desc = anotherCodeEntity.desc;
    this.fullDesc = anotherCodeEntity.fullDesc;
    this.instructionDesc = anotherCodeEntity.instructionDesc;
    this.shortDesc = anotherCodeEntity.shortDesc;
    this.category = anotherCodeEntity.category;
    this.startDate = anotherCodeEntity.startDate;
    this.endDate = anotherCodeEntity.endDate;
    this.formattedCode = anotherCodeEntity.formattedCode;

    this.presentOnAdmissionIndicator = anotherCodeEntity.presentOnAdmissionIndicator;

    this.occurrenceDate = anotherCodeEntity.occurrenceDate;
    this.occurrenceEndDate = anotherCodeEntity.occurrenceEndDate;
    this.amount = anotherCodeEntity.amount;
    this.descFromClaim = anotherCodeEntity.descFromClaim;
    this.issuingOrg = anotherCodeEntity.issuingOrg;

    this.modifiers = anotherCodeEntity.modifiers;
    this.isModifiersAllowed = anotherCodeEntity.isModifiersAllowed;
    this.line = anotherCodeEntity.line;
    this.categories = anotherCodeEntity.categories;
    this.fileName = anotherCodeEntity.fileName;
  }

  /**
   * Derived on every call; for example, subType CPT with code "99213" gives "CPT:99213".
   */
  public String id() {
    return createId(subType, code);
  }

  public String presentOnAdmissionIndicatorAsYesNo() {
    return decodeYN(presentOnAdmissionIndicator);
  }

  /**
   * A null qualifier gives the bare code; a null code is concatenated as the text "null", for
   * example "CPT:null".
   */
  public static String createId(EdiQualifier q, String code) {
    var s = q != null ? q.name() + ":" : "";
    return s + code;
  }

  @JsonIgnore
  public boolean isModifiersAllowed() {
    // Unboxes the nullable field safely, so null reads as false.
    return isModifiersAllowed != null && isModifiersAllowed;
  }

  /**
   * Appends the qualifier's enum class name, not the constant name, so CPT and HCPCS codes with
   * equal values produce the same string.
   */
  public String codeAndType() {
    return code + subType.getClass().getName();
  }

  @JsonIgnore
  public boolean isUnknownCode() {
    // An entity counts as unknown when no description has been filled from reference data.
    return desc == null;
  }

  /**
   * Matches on qualifier class plus code through isSameCode, so a category entity with a different
   * constant of the same enum class still matches.
   */
  public boolean containsCategory(CodeEntity catCodeEnt) {
    if (categories == null) return false;
    for (CodeEntity cat : categories) {
      if (isSameCode(cat, catCodeEnt)) return true;
    }
    return false;
  }

  public Set<String> prepSearchWords() {
    // Dereferences subType immediately, so a null subType fails here; modifier codes are appended
    // as extra text fields below.
    var textFields = WordStringUtils.createList(code, formattedCode, desc, header(), descFromClaim,
      subType.desc(), subType.shortDesc(), enumName);
    if (modifiers != null && !modifiers.isEmpty()) {
      for (var modEnt : modifiers) {
        textFields.add(modEnt.code());
      }
    }
    // The SUBTYPE-prefixed enum name and its dashed form let equal code values from different code
    // sets be told apart in searches.
    var searchWords = tokenizeTextFields(textFields);
    // we need to distinct codes of different code types even when code value is the same. So we add subtype enum name as a
    // headword to every code item
    SearchWordsUtils.addWordWithPrefix(searchWords, SUBTYPE, subType.name());
    searchWords.add(EdiQualifier.enumNameToNameWithDashes(subType.name()));
    if (editsHolder != null) {
      searchWords.addAll(editsHolder.prepSearchWordsWithPTPCodes());
    }

    // Taxonomy and RBCS entries get no code-based words; all other types get the lower-cased
    // formatted code plus CODE-prefixed raw and formatted codes.
    if (!(subType instanceof ProviderTaxonomyType) && !(subType instanceof RbcsCategoryType)) {
      searchWords.add(toRootLowerCase(formattedCode()));
      SearchWordsUtils.addWordWithPrefix(searchWords, CODE, code);
      SearchWordsUtils.addWordWithPrefix(searchWords, CODE, formattedCode);
      // Drug codes also get the 5-4 product form from NdcUtils.productNdcTo54, both bare and with
      // the CODE prefix.
      if (subType instanceof DrugIdentificationType) {
        var ndc54ProductCode = NdcUtils.productNdcTo54(code);
        searchWords.add(ndc54ProductCode);
        SearchWordsUtils.addWordWithPrefix(searchWords, CODE, ndc54ProductCode);
      }
    }

    // Recurses into each category, adding its words both bare and with the CAT prefix, so the
    // words of a category hierarchy are collected into its members' search set.
    if (categories != null) {
      for (var cat : categories) {
        var catSearchWords = cat.prepSearchWords();
        searchWords.addAll(catSearchWords);
        SearchWordsUtils.addWordsWithPrefix(searchWords, SearchWordsPrefix.CAT, catSearchWords);
      }
    }

    SearchWordsUtils.addWordWithPrefix(searchWords, CODEDATE, startDate);

    // The CAT-prefixed subtype and primary type names make whole code sets searchable as
    // categories.
    if (subType != null) {
      SearchWordsUtils.addWordWithPrefix(searchWords, CAT, subType.name());
    }
    if (type != null) {
      SearchWordsUtils.addWordWithPrefix(searchWords, CAT, type.name());
    }
    return searchWords;
  }

  /**
   * Lets callers always get a displayable code when only the raw code is known.
   */
  public String formattedCode() {
    if (formattedCode == null) return code;
    return formattedCode;
  }

  public String codeAndDescription() {
    String s = formattedCode();
    s = FormattingUtils.concat(s, desc, " - ");
    return s;
  }

  /**
   * Like codeAndDescription, but places subType.desc() between code and description, so subType
   * must be non-null.
   */
  public String codeTypeAndDesc() {
    String s = formattedCode();
    s = FormattingUtils.concat(s, subType.desc(), " - ");
    s = FormattingUtils.concat(s, desc, " - ");
    return s;
  }

  @JsonIgnore
  public boolean isLineLevel() {
    // Because && binds tighter than ||, this is true for any ProcType, for the revenue code only
    // among UbCodeType values, and for any RbcsCategoryType.
    return subType instanceof ProcType
      || subType instanceof UbCodeType && subType == REVENUE_CODE
      || subType instanceof RbcsCategoryType;
  }

  /**
   * Builds "<trimmed subtype desc> <formatted code>"; with a null subType the result starts with a
   * space, for example " 99213", and it is "" when both are null.
   */
  public String header() {
    String header = "";
    if (subType != null) {
      header += StringUtils.trim(subType.desc());
    }
    String code = formattedCode();
    if (code != null)
      header += " " + code;
    return header;
  }

  /**
   * Stores the short description only when it differs from desc ignoring case; otherwise the
   * earlier shortDesc is kept, and shortDescOrDesc falls back to desc if it is null.
   */
  public CodeEntity shortDesc(String shortDescription) {
    if (!equalsIgnoreCase(desc, shortDescription))
      this.shortDesc = shortDescription;
    return this;
  }

  public String fullDescOrDesc() {
    // Returns desc whenever fullDesc is null.
    return fullDesc != null ? fullDesc : desc;
  }

  public String shortDescOrDesc() {
    return shortDesc != null ? shortDesc : desc;
  }

  public boolean containsModifiers() {
    return modifiers != null && !modifiers.isEmpty();
  }

  /**
   * Only STR elements whose names end in "modifier", ignoring case, are used; each becomes an
   * HCPCS modifier entity linked back to its element, and calling this twice appends the modifiers
   * again.
   */
  public void mapFromEdi(List<Elt> elts) {
    for (var elt : elts) {
      if (elt.dataType() == DataType.STR) {
        if (endsWithIgnoreCase(elt.name(), "modifier")) {
          String val = StringUtils.strip(elt.valAsStr());
          var modifierCodeEnt = new CodeEntity(PrimaryCodeType.MODIFIER, ModifierType.HCPCS_MODIFIER, val);
          elt.codeEntity(modifierCodeEnt);
          addModifier(modifierCodeEnt);
        }
      }
    }
  }

  /**
   * Creates the list on first use, so modifiers stays null for codes without modifiers.
   */
  public void addModifier(CodeEntity modifierCodeEnt) {
    if (modifiers == null) {
      modifiers = new ArrayList<>();
    }
    modifiers.add(modifierCodeEnt);
  }

  /*
   * Distinguishing between CPT and HCPCS codes
   */
  public EdiQualifier adjustQualifierBasedOnCode(EdiQualifier qualifier, String code) {
    // A null qualifier passes through as null, and only ProcType.HCPCS is ever changed.
    if (qualifier == null) return null;
    // A five-character code with a leading digit, such as "99213", becomes CPT; "J1100" fails the
    // digit test and "9921" fails the length test.
    if (qualifier == ProcType.HCPCS
      && StringUtils.length(code) == 5
      && StringUtils.isNumeric(StringUtils.left(code, 1))) {
      return ProcType.CPT;
    }
    return qualifier;
  }

  /**
   * Compares qualifier classes rather than constants, then code values; both entities need a
   * non-null subType, and the first needs a non-null code.
   */
  public static boolean isSameCode(CodeEntity codeEnt1, CodeEntity codeEnt2) {
    if (codeEnt1 == null || codeEnt2 == null) return false;
    if (codeEnt1.subType().getClass() != codeEnt2.subType().getClass()) return false;
    return codeEnt1.code().equals(codeEnt2.code());
  }

  public Set<String> modifierCodes() {
    // Returns an immutable empty set when there are no modifiers; duplicate modifier codes
    // collapse into one entry.
    if (modifiers == null) return Set.of();
    return modifiers.stream().map(CodeEntity::code).collect(Collectors.toSet());
  }

  @JsonIgnore
  public boolean isWithoutDesc() {
    // True for taxonomy codes and for the code sets listed in isNotLoadedDataSet, whatever desc
    // holds.
    return subType() instanceof ProviderTaxonomyType
      || isNotLoadedDataSet(subType());
  }

  @JsonIgnore
  public boolean isPresentOnAdmission() {
    return equalsIgnoreCase(presentOnAdmissionIndicator, "Y");
  }

  public static boolean isNotLoadedDataSet(EdiQualifier ediQualifier) {
    // Only HIPPS and ABC procedure qualifiers count as not loaded.
    return ediQualifier == ProcType.HIPPS || ediQualifier == ProcType.ABC;
  }

  @JsonIgnore
  public CategoriesRenderingInfo getCategoriesRenderingInfo() {
    // Returns null, not an empty object, when there are no categories.
    if (this.categories == null || this.categories.isEmpty()) return null;
    var header = getHeaderForCategories(this);
    List<String> catLevelNames = new ArrayList<>();
    List<String> catLevelValues = new ArrayList<>();
    for (var codeEnt : this.categories) {
      // Each level name comes from the category's subType description, and its value is the
      // description, or the code when that is blank.
      catLevelNames.add(codeEnt.subType().desc());
      String catLevelValue = codeEnt.desc();
      if (isBlank(catLevelValue)) {
        catLevelValue = codeEnt.code();
      }
      catLevelValues.add(catLevelValue);
    }
    var catLevelNamesPath = FormattingUtils.formatCategoriesPath(catLevelNames);
    var catLevelValuesPath = FormattingUtils.formatCategoriesPath(catLevelValues);
    return new CategoriesRenderingInfo(header, catLevelNamesPath, catLevelValuesPath);
  }

  /**
   * Any subtype other than PROVIDER_TAXONOMY gets the RBCS heading.
   */
  private String getHeaderForCategories(CodeEntity codeEntity) {
    if (codeEntity.subType() == ReferenceType.PROVIDER_TAXONOMY) {
      return "Taxonomy Categories";
    } else {
      return "RBCS (BETOS) Classification";
    }
  }

  // clears details that are not essential, also in the modifiers
  public void trimNiceToHave() {
    categories = null;
    // Short and full descriptions are dropped only when desc remains, so shortDescOrDesc and
    // fullDescOrDesc still return text.
    if (desc != null) {
      shortDesc = null;
      fullDesc = null;
    }
    startDate = null;
    endDate = null;

    // Each modifier is trimmed by the same rules through recursion.
    if (modifiers != null) modifiers.forEach(CodeEntity::trimNiceToHave);

    // The broad type is dropped only when subType is still there to identify the code set.
    if (type != null && subType != null) type = null;
  }

  public int index() {
    return index;
  }

  public EltSet eltSet() {
    return eltSet;
  }

  public String enumName() {
    return enumName;
  }

  public PrimaryCodeType type() {
    return type;
  }

  public EdiQualifier subType() {
    return subType;
  }

  public String code() {
    return code;
  }

  public String desc() {
    return desc;
  }

  public String fullDesc() {
    return fullDesc;
  }

  public String instructionDesc() {
    return instructionDesc;
  }

  public String shortDesc() {
    return shortDesc;
  }

  public String category() {
    return category;
  }

  public LocalDate startDate() {
    return startDate;
  }

  public LocalDate endDate() {
    return endDate;
  }

  public String presentOnAdmissionIndicator() {
    return presentOnAdmissionIndicator;
  }

  public LocalDate occurrenceDate() {
    return occurrenceDate;
  }

  public LocalDate occurrenceEndDate() {
    return occurrenceEndDate;
  }

  public BigDecimal amount() {
    return amount;
  }

  public String descFromClaim() {
    return descFromClaim;
  }

  public String issuingOrg() {
    return issuingOrg;
  }

  public List<CodeEntity> modifiers() {
    return modifiers;
  }

  public Set<String> searchWords() {
    return searchWords;
  }

  public CodeEditRule editsHolder() {
    return editsHolder;
  }

  public ServiceLine line() {
    return line;
  }

  public List<CodeEntity> categories() {
    return categories;
  }

  public String fileName() {
    return fileName;
  }

  public LocalDateTime createTimestamp() {
    return createTimestamp;
  }

  @JsonIgnore
  public CodeEntity id(String id) {
    this.id = id;
    return this;
  }

  @JsonIgnore
  public CodeEntity index(int index) {
    this.index = index;
    return this;
  }

  @JsonIgnore
  public CodeEntity eltSet(EltSet eltSet) {
    this.eltSet = eltSet;
    return this;
  }

  public CodeEntity enumName(String enumName) {
    this.enumName = enumName;
    return this;
  }

  public CodeEntity type(PrimaryCodeType type) {
    this.type = type;
    return this;
  }

  public CodeEntity subType(EdiQualifier subType) {
    this.subType = subType;
    return this;
  }

  public CodeEntity code(String code) {
    this.code = code;
    return this;
  }

  public CodeEntity desc(String desc) {
    this.desc = desc;
    return this;
  }

  public CodeEntity fullDesc(String fullDesc) {
    this.fullDesc = fullDesc;
    return this;
  }

  public CodeEntity instructionDesc(String instructionDesc) {
    this.instructionDesc = instructionDesc;
    return this;
  }

  @JsonIgnore
  public CodeEntity category(String category) {
    this.category = category;
    return this;
  }

  public CodeEntity startDate(LocalDate startDate) {
    this.startDate = startDate;
    return this;
  }

  public CodeEntity endDate(LocalDate endDate) {
    this.endDate = endDate;
    return this;
  }

  public CodeEntity formattedCode(String formattedCode) {
    this.formattedCode = formattedCode;
    return this;
  }

  public CodeEntity presentOnAdmissionIndicator(String presentOnAdmissionIndicator) {
    this.presentOnAdmissionIndicator = presentOnAdmissionIndicator;
    return this;
  }

  public CodeEntity occurrenceDate(LocalDate occurrenceDate) {
    this.occurrenceDate = occurrenceDate;
    return this;
  }

  public CodeEntity occurrenceEndDate(LocalDate occurrenceEndDate) {
    this.occurrenceEndDate = occurrenceEndDate;
    return this;
  }

  public CodeEntity amount(BigDecimal amount) {
    this.amount = amount;
    return this;
  }

  public CodeEntity descFromClaim(String descFromClaim) {
    this.descFromClaim = descFromClaim;
    return this;
  }

  public CodeEntity issuingOrg(String issuingOrg) {
    this.issuingOrg = issuingOrg;
    return this;
  }

  public CodeEntity modifiers(List<CodeEntity> modifiers) {
    this.modifiers = modifiers;
    return this;
  }

  @JsonIgnore
  public CodeEntity searchWords(Set<String> searchWords) {
    this.searchWords = searchWords;
    return this;
  }

  @JsonIgnore
  public CodeEntity isModifiersAllowed(Boolean isModifiersAllowed) {
    this.isModifiersAllowed = isModifiersAllowed;
    return this;
  }

  @JsonIgnore
  public CodeEntity editsHolder(CodeEditRule editsHolder) {
    this.editsHolder = editsHolder;
    return this;
  }

  public CodeEntity categories(List<CodeEntity> categories) {
    this.categories = categories;
    return this;
  }

  @JsonIgnore
  public CodeEntity fileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  @Override
  public String toString() {
    // Uses the computed id() and formattedCode() rather than the raw fields, and leaves out
    // modifiers, categories, line, eltSet and searchWords.
    return "CodeEntity(id=" + id() + ", index=" + index() + ", type=" + type() + ", subType=" + subType()
      + ", code=" + code() + ", desc=" + desc() + ", fullDesc=" + fullDesc() + ", instructionDesc="
      + instructionDesc() + ", shortDesc=" + shortDesc() + ", category=" + category() + ", startDate="
      + startDate() + ", endDate=" + endDate() + ", formattedCode=" + formattedCode()
      + ", presentOnAdmissionIndicator=" + presentOnAdmissionIndicator() + ", occurrenceDate="
      + occurrenceDate() + ", occurrenceEndDate=" + occurrenceEndDate() + ", amount=" + amount()
      + ", descFromClaim=" + descFromClaim() + ", isModifiersAllowed=" + isModifiersAllowed()
      + ", editsHolder=" + editsHolder() + ", fileName=" + fileName() + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof CodeEntity other)) return false;
    // The reverse canEqual check keeps equality symmetric if a subclass narrows what it accepts.
    if (!other.canEqual(this)) return false;
    if (index() != other.index()) return false;
    Object thisId = id();
    Object otherId = other.id();
    if (thisId == null ? otherId != null : !thisId.equals(otherId)) return false;
    Object thisType = type();
    Object otherType = other.type();
    if (thisType == null ? otherType != null : !thisType.equals(otherType)) return false;
    Object thisSubType = subType();
    Object otherSubType = other.subType();
    if (thisSubType == null ? otherSubType != null : !thisSubType.equals(otherSubType)) return false;
    Object thisCode = code();
    Object otherCode = other.code();
    if (thisCode == null ? otherCode != null : !thisCode.equals(otherCode)) return false;
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof CodeEntity;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + index();
    Object id = id();
    result = result * PRIME + (id == null ? 43 : id.hashCode());
    Object type = type();
    result = result * PRIME + (type == null ? 43 : type.hashCode());
    Object subType = subType();
    result = result * PRIME + (subType == null ? 43 : subType.hashCode());
    Object code = code();
    result = result * PRIME + (code == null ? 43 : code.hashCode());
    return result;
  }

  @JsonIgnore
  public CodeEntity line(ServiceLine line) {
    this.line = line;
    return this;
  }

  @JsonIgnore
  public CodeEntity createTimestamp(LocalDateTime createTimestamp) {
    this.createTimestamp = createTimestamp;
    return this;
  }
}
