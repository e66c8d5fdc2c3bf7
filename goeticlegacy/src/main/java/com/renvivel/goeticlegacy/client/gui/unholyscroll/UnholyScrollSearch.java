/*
 * Builds and matches search keys for spell entries. index normalizes the name, the spell id, an
 * ICU Han-to-Latin romanization of the name, and the initials of that romanization. matches tests
 * whether the normalized query is a substring of any of those four. This lets typed pinyin or
 * initials find Han-script names.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.ibm.icu.text.Transliterator;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

final class UnholyScrollSearch {
    private static final Transliterator PINYIN = Transliterator.getInstance(
            "Han-Latin; Latin-ASCII");
    /**
     * Phrases listed here are swapped for their romanization, padded with spaces, before
     * transliteration so they come out as separate words. For example, "di zhen" contributes the
     * initials "dz".
     */
    private static final Map<String, String> PHRASE_PRONUNCIATIONS = Map.of(
            "\u5730\u9707", "di zhen");

    private UnholyScrollSearch() {}

    static Terms index(String name, String spellId) {
        String forPinyin = name;
        for (Map.Entry<String, String> phrase : PHRASE_PRONUNCIATIONS.entrySet()) {
            forPinyin = forPinyin.replace(
                    phrase.getKey(), " " + phrase.getValue() + " ");
        }
        String romanized = PINYIN.transliterate(forPinyin);
        StringBuilder initials = new StringBuilder();
        boolean startOfWord = true;
        // Takes the first letter or digit of each run. Any other character, such as a space or
        // punctuation, starts a new word.
        for (int cp, i = 0; i < romanized.length(); i += Character.charCount(cp)) {
            cp = romanized.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                if (startOfWord) initials.appendCodePoint(Character.toLowerCase(cp));
                startOfWord = false;
            } else {
                startOfWord = true;
            }
        }
        return new Terms(normalize(name), normalize(spellId),
                normalize(romanized), normalize(initials.toString()));
    }

    static boolean matches(String query, Terms terms) {
        String key = normalize(query);
        // A query that normalizes to empty, such as only spaces or punctuation, matches
        // everything, even null terms.
        return key.isEmpty() || terms != null && (terms.name.contains(key)
                || terms.spellId.contains(key) || terms.pinyin.contains(key)
                || terms.initials.contains(key));
    }

    /**
     * NFKC folds compatibility forms such as full-width letters. The result is then lower-cased in
     * Locale.ROOT and stripped to letters and digits, so "Fire Ball" and "fireball" produce the
     * same key.
     */
    private static String normalize(String value) {
        String lower = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(lower.length());
        lower.codePoints()
                .filter(Character::isLetterOrDigit)
                .forEach(normalized::appendCodePoint);
        return normalized.toString();
    }

    record Terms(String name, String spellId, String pinyin, String initials) {}
}
