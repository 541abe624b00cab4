package hdi.codeent;

/**
 * A claim's code reduced to what identifies it, with its search words prepared, as kept on the
 * claim transaction.
 */
public class NormalizedCodeEntity extends CodeEntity {

  /**
   * Copies the code (see the CodeEntity copy constructor) plus its type, subtype, enum name and
   * edits, then prepares the search words.
   */
  public NormalizedCodeEntity(CodeEntity codeEnt) {
    super(codeEnt);
    type(codeEnt.type());
    subType(codeEnt.subType());
    enumName(codeEnt.enumName());
    editsHolder(codeEnt.editsHolder());
    searchWords(prepSearchWords());
  }
}
