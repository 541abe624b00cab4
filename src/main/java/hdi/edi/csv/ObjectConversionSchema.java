package hdi.edi.csv;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.util.GlobUtils;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Jackson reads and writes the private fields directly, so renaming a field renames its JSON
 * property.
 */
@Getter
@Accessors(fluent=true)
@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility=ANY)
public class ObjectConversionSchema {
	/**
	 * Glob patterns checked by matches(). Insertion-ordered, and duplicates collapse.
	 */
	private final Set<String> names = new LinkedHashSet<>();
	private String prefix;
	private boolean isDisabled;
	private final Set<String> includedFields = new LinkedHashSet<>();
	private final Set<String> excludedFields = new LinkedHashSet<>();

	public ObjectConversionSchema(String includedFields) {
		addIncludedFields(includedFields);
	}

	/** Test whether a field should be included in the conversion
	 *
	 * @param fieldName  field to check
	 * @return 'true' if the list of included fields is empty or the field name is in the list
	 */
	public boolean isFieldIncluded(String fieldName) {
		// If no included fields are specified, assume all fields are included by default.
		// If specified, only include those.
		if (includedFields.isEmpty()) {
			return true;
		}
		return includedFields.contains(fieldName);
	}

	/** Test whether a field should be excluded from the conversion
	 *
	 * @param fieldName  field to check
	 * @return 'false' if the list of excluded fields is empty otherwise whether the field is in the list
	 */
	public boolean isFieldExcluded(String fieldName) {
		// If no excluded fields are specified then exclusion logic is not used so don't exclude anything.
		if (excludedFields.isEmpty()) {
			return false;
		}
		return excludedFields.contains(fieldName);
	}

	/**
	 * Appends to the current set and never clears it. Once any field is added, every field not
	 * listed stops being included.
	 */
	public void addIncludedFields(String fieldsStr) {
		includedFields.addAll(CsvUtils.stringListToSet(fieldsStr));
	}

	public boolean matches(String name) {
		return GlobUtils.matchesOneOfPatterns(name, names);
	}
}
