/*
 * Pairs a caster UUID with at most 16 distinct school ids, keeping first-seen order. The size
 * check runs before deduplication, so 17 entries are rejected even if some repeat. withSchools
 * goes back through the constructor and throws when the merged set exceeds 16. Valid ids are 1 to
 * 128 characters of lowercase letters, digits and _ . : / -.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Immutable caster and canonical, deduplicated spell-school set.
 */
public record SpellSchoolOrigin(UUID caster, List<String> schools) {
    public static final int MAX_SCHOOLS = 16;
    public static final int MAX_ID_LENGTH = 128;

    public SpellSchoolOrigin {
        if (caster == null || schools == null || schools.size() > MAX_SCHOOLS) {
            throw new IllegalArgumentException("invalid spell origin");
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String school : schools) {
            if (!validId(school)) {
                throw new IllegalArgumentException("invalid school id");
            }
            unique.add(school);
        }
        schools = List.copyOf(unique);
    }

    public SpellSchoolOrigin withSchools(Collection<String> additional) {
        LinkedHashSet<String> combined = new LinkedHashSet<>(schools);
        combined.addAll(additional);
        return new SpellSchoolOrigin(caster, List.copyOf(combined));
    }

    static boolean validId(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_ID_LENGTH
            && id.matches("[a-z0-9_.:/-]+");
    }
}
