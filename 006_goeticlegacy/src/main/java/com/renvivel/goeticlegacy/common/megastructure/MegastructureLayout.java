package com.renvivel.goeticlegacy.common.megastructure;

/**
 * Assigns a coarse special terrain (an {@link Archetype}) and visible sub-field profile to each megastructure cell.
 * It only consumes {@link MegastructureField.Type}.
 *
 * <p>
 * This is a stateless layout: rarity is a per-cell hash, so all five archetypes occur
 * somewhere in the infinite world.
 */
public final class MegastructureLayout {
    private static final long ARCHETYPE_SALT = 0x5eedac072019L;

    public enum Archetype {
        VOID, DEAD_FIELD, CONTINENT, ABYSS_FOREST, WEB_REALM
    }

    /** Share of one candidate type within a cell, with its scale and Y envelope. */
    public record TypeSpec(MegastructureField.Type type, double cumWeight, double scaleMin, double scaleMax, double yMin, double yMax) {
    }

    /** Per-cell recipe: instance-count interval plus the cumulative type table spanning roll [0,100). */
    public record CellProfile(int minCount, int maxCount, TypeSpec[] specs) {
    }

    private MegastructureLayout() {
    }

    // Cumulative rarity table over a [0,100) roll: [0,20)=VOID, [20,40)=DEAD_FIELD,
    // [40,60)=CONTINENT, [60,85)=ABYSS_FOREST, [85,100)=WEB_REALM.
    private static final int[] ROLL_BOUNDS = {20, 40, 60, 85, 100};

    /** Stateless hashed archetype per cell. */
    public static Archetype archetypeOf(long seed, int cellX, int cellZ) {
        // Cell coordinates are mixed with the seed and a salt so the archetype differs from other
        // per-cell hashes.
        long h = seed ^ (cellX * 0x9E3779B97F4A7C15L) ^ (cellZ * 0xBF58476D1CE4E5B9L) ^ ARCHETYPE_SALT;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The top 53 bits modulo 100 give a roll in [0,100); a very slight bias toward low rolls
        // remains.
        int roll = (int) ((h >>> 11) % 100L);
        for (int i = 0; i < ROLL_BOUNDS.length; i++) {
            // The archetype at index i must line up with ROLL_BOUNDS[i], so reordering either
            // breaks the table.
            if (roll < ROLL_BOUNDS[i]) return Archetype.values()[i];
        }
        // Unreachable while the last bound is 100, since every roll is below it.
        return Archetype.VOID;
    }

    /** Profile per archetype. */
    public static CellProfile profileOf(Archetype a) {
        // cumWeight values are running totals ending at 100; a type owns the gap since the
        // previous entry, so the CONTINENT sheet gets only 4%.
        return switch (a) {
            // Sparse field of cores and shards over a sheet.
            case VOID -> new CellProfile(3, 12, new TypeSpec[] {
                    new TypeSpec(MegastructureField.Type.CORE, 40.0, 120.0, 240.0, -40.0, 900.0),
                    new TypeSpec(MegastructureField.Type.SHARD, 80.0, 60.0, 180.0, -40.0, 900.0),
                    new TypeSpec(MegastructureField.Type.SHEET, 100.0, 450.0, 650.0, 40.0, 500.0),
            });
            case DEAD_FIELD -> new CellProfile(25, 50, new TypeSpec[] {
                    new TypeSpec(MegastructureField.Type.SHARD, 40.0, 40.0, 180.0, -40.0, 900.0),
                    new TypeSpec(MegastructureField.Type.CORE, 72.0, 90.0, 220.0, -40.0, 900.0),
                    new TypeSpec(MegastructureField.Type.STONE, 100.0, 2.0, 12.0, -40.0, 900.0),
            });
            // Large sheet continent with shard wreckage.
            case CONTINENT -> new CellProfile(25, 45, new TypeSpec[] {
                    new TypeSpec(MegastructureField.Type.SHEET, 4.0, 450.0, 700.0, 40.0, 500.0),
                    new TypeSpec(MegastructureField.Type.SHARD, 50.0, 30.0, 160.0, 40.0, 600.0),
                    new TypeSpec(MegastructureField.Type.CORE, 75.0, 90.0, 180.0, 40.0, 600.0),
                    new TypeSpec(MegastructureField.Type.STONE, 100.0, 2.0, 12.0, 40.0, 600.0),
            });
            // Spire-dominated cell with high-placed spires and some shards.
            case ABYSS_FOREST -> new CellProfile(32, 68, new TypeSpec[] {
                    new TypeSpec(MegastructureField.Type.SPIRE, 82.0, 6.0, 55.0, 220.0, 420.0),
                    new TypeSpec(MegastructureField.Type.SHARD, 94.0, 20.0, 80.0, -40.0, 600.0),
                    new TypeSpec(MegastructureField.Type.STONE, 100.0, 2.0, 12.0, -40.0, 600.0),
            });
            // One web per cell; yMin equals yMax, so its height is fixed at 320.
            case WEB_REALM -> new CellProfile(1, 1, new TypeSpec[] {
                    new TypeSpec(MegastructureField.Type.WEB, 100.0, 620.0, 820.0, 320.0, 320.0),
            });
        };
    }
}
