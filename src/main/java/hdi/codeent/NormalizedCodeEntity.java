package hdi.codeent;

import java.util.Set;

/**
 * A claim's code reduced to what identifies it, with its search words prepared, as kept on the
 * claim transaction.
 */
public class NormalizedCodeEntity extends CodeEntity {

  public NormalizedCodeEntity() {
  }

  /**
   * Copies the code (see the CodeEntity copy constructor) plus its type, subtype, enum name and
   * edits, then prepares the search words. A code without a subtype gets none.
   */
  public NormalizedCodeEntity(CodeEntity codeEnt) {
    super(codeEnt);
    type(codeEnt.type());
    subType(codeEnt.subType());
    enumName(codeEnt.enumName());
    editsHolder(codeEnt.editsHolder());
    if (subType() != null) {
      searchWords(prepSearchWords());
    }
  }

  /**
   * Never null: an empty set when no words were prepared.
   */
  @Override
  public Set<String> searchWords() {
    Set<String> words = super.searchWords();
    return words != null ? words : Set.of();
  }
}
