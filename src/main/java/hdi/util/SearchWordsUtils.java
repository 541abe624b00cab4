/*
 * Builds sets of lower-case search words: free text is split into letter-and-digit tokens, while
 * codes and dates are added whole under a SearchWordsPrefix such as "code:". The add methods fill
 * the caller's set in place, so all words of one object can be gathered into one set.
 */
package hdi.util;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Search words are lower-case tokens. The returned sets are mutable and accept nulls.
 */
public class SearchWordsUtils {

    private SearchWordsUtils() {
    }

    public static Set<String> tokenizeTextFields(String... fields) {
        return tokenizeTextFields(Arrays.asList(fields));
    }

    /**
     * Splits every non-null field on characters other than letters and digits.
     */
    public static Set<String> tokenizeTextFields(Collection<String> fields) {
        Set<String> words = new HashSet<>();
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            // Lower-casing first makes tokens case-insensitive, and the split keeps Unicode
            // letters and digits, so "J-1234, Knee" gives "j", "1234" and "knee". A leading
            // separator leaves an empty first token, which the check below drops.
            for (String token : field.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (!token.isEmpty()) {
                    words.add(token);
                }
            }
        }
        return words;
    }

    /**
     * Blank words are skipped.
     */
    public static void addWordWithPrefix(Set<String> words, SearchWordsPrefix prefix, String word) {
        if (StringUtils.isNotBlank(word)) {
            // The word is stripped before prefixing, so " J1234 " under CODE becomes "code:j1234".
            words.add(prefix.prefix(word.strip().toLowerCase()));
        }
    }

    public static void addWordWithPrefix(Set<String> words, SearchWordsPrefix prefix, LocalDate date) {
        if (date != null) {
            words.add(prefix.prefix(date.toString()));
        }
    }

    public static void addWordsWithPrefix(Set<String> words, SearchWordsPrefix prefix, Set<String> wordsToAdd) {
        if (wordsToAdd != null) {
            for (String word : wordsToAdd) {
                addWordWithPrefix(words, prefix, word);
            }
        }
    }
}
