/*
 * Layout tables for megastructures. archetypeOf hashes the seed and the cell coordinates into a
 * 0..99 roll and maps it to one of five archetypes through cumulative bounds. profileOf maps an
 * archetype to its instance-count range and per-type weights, scales and heights. There are two
 * table generations, and the two-argument profileOf picks between them by layout version.
 */
package com.renvivel.goeticlegacy.common.megastructure;

/**
 * 雾海大型结构的布局表：按区域原型给出实例数量范围与各类型的生成参数。
 */
public final class MegastructureLayout {
    /**
     * A fixed salt mixed into the cell hash, so archetype rolls differ from other hashes of the
     * same seed and cell.
     */
    private static final long ARCHETYPE_SALT = 0x5EEDAC072019L;

    public enum Archetype { VOID, DEAD_FIELD, CONTINENT, ABYSS_FOREST, WEB_REALM }

    /**
     * 单类实例的生成参数。
     * <ul>
     *   <li>{@code cumWeight}：累计权重（到 100 为止）。</li>
     *   <li>{@code scaleMin/Max}：尺度区间。</li>
     *   <li>{@code yMin/Max}：高度区间。</li>
     * </ul>
     */
    public record TypeSpec(MegastructureField.Type type, double cumWeight,
                           double scaleMin, double scaleMax, double yMin, double yMax) {}

    /** 原型的生成参数：实例数量范围 + 各型的参数。 */
    public record CellProfile(int minCount, int maxCount, TypeSpec[] specs) {}

    private MegastructureLayout() {}

    /** 掷点 (0..99) 的累计边界，依次对应 {@link Archetype} 各值。 */
    private static final int[] ROLL_BOUNDS = {20, 40, 60, 85, 100};

    /**
     * With bounds 20/40/60/85/100, the shares come out as VOID 20%, DEAD_FIELD 20%, CONTINENT 20%,
     * ABYSS_FOREST 25% and WEB_REALM 15%.
     */
    public static Archetype archetypeOf(long seed, int cellX, int cellZ) {
        long h = seed ^ cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xBF58476D1CE4E5B9L
                ^ ARCHETYPE_SALT;
        // Xor-shift and multiply rounds spread the input bits across the whole word before the
        // roll is taken.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The unsigned shift keeps h non-negative, so the remainder is always in 0..99.
        int roll = (int) ((h >>> 11) % 100L);
        // The first bound greater than the roll wins. For example, roll 72 passes 20, 40 and 60
        // and stops at 85, giving ABYSS_FOREST.
        for (int i = 0; i < ROLL_BOUNDS.length; i++) if (roll < ROLL_BOUNDS[i]) return Archetype.values()[i];
        return Archetype.VOID;
    }

    /** 按布局版本选表：{@code layoutVersion} 不大于 31 时用旧表。 */
    public static CellProfile profileOf(Archetype a, int layoutVersion) {
        // layoutVersion 31 or lower uses the older table, and 32 or higher uses the current one.
        return layoutVersion <= 31 ? profileOfV31(a) : profileOf(a);
    }

    /** layout v31 及以前使用的布局行。 */
    public static CellProfile profileOfV31(Archetype a) {
        // Read as cumulative weights, each spec covers the range from the previous cumWeight up to
        // its own. For VOID here, that means CORE 40%, SHARD 40% and SHEET 20%.
        return switch (a) {
            case VOID -> new CellProfile(3, 12, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.CORE, 40, 120, 240, -40, 900),
                    new TypeSpec(MegastructureField.Type.SHARD, 80, 60, 180, -40, 900),
                    new TypeSpec(MegastructureField.Type.SHEET, 100, 450, 650, 40, 500)});
            case DEAD_FIELD -> new CellProfile(25, 50, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.SHARD, 40, 40, 180, -40, 900),
                    new TypeSpec(MegastructureField.Type.CORE, 72, 90, 220, -40, 900),
                    new TypeSpec(MegastructureField.Type.STONE, 100, 2, 12, -40, 900)});
            case CONTINENT -> new CellProfile(25, 45, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.SHEET, 4, 450, 700, 40, 500),
                    new TypeSpec(MegastructureField.Type.SHARD, 50, 30, 160, 40, 600),
                    new TypeSpec(MegastructureField.Type.CORE, 75, 90, 180, 40, 600),
                    new TypeSpec(MegastructureField.Type.STONE, 100, 2, 12, 40, 600)});
            case ABYSS_FOREST -> new CellProfile(32, 68, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.SPIRE, 82, 6, 55, 220, 420),
                    new TypeSpec(MegastructureField.Type.SHARD, 94, 20, 80, -40, 600),
                    new TypeSpec(MegastructureField.Type.STONE, 100, 2, 12, -40, 600)});
            // Exactly one instance, and since yMin equals yMax, the web always sits at height 320.
            case WEB_REALM -> new CellProfile(1, 1, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.WEB, 100, 620, 820, 320, 320)});
        };
    }

    public static CellProfile profileOf(Archetype a) {
        return switch (a) {
            // Compared with the older table, counts, scales and top heights are smaller, and
            // neither VOID nor CONTINENT lists SHEET.
            case VOID -> new CellProfile(2, 6, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.CORE, 48, 110, 210, -20, 520),
                    new TypeSpec(MegastructureField.Type.SHARD, 100, 55, 150, -20, 520)});
            case DEAD_FIELD -> new CellProfile(12, 24, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.SHARD, 42, 40, 150, -20, 560),
                    new TypeSpec(MegastructureField.Type.CORE, 76, 90, 200, -20, 560),
                    new TypeSpec(MegastructureField.Type.STONE, 100, 2, 10, -20, 560)});
            case CONTINENT -> new CellProfile(10, 20, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.SHARD, 52, 30, 130, 40, 460),
                    new TypeSpec(MegastructureField.Type.CORE, 78, 85, 160, 40, 460),
                    new TypeSpec(MegastructureField.Type.STONE, 100, 2, 10, 40, 460)});
            case ABYSS_FOREST -> new CellProfile(16, 30, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.SPIRE, 84, 6, 48, 200, 360),
                    new TypeSpec(MegastructureField.Type.SHARD, 95, 20, 70, -20, 480),
                    new TypeSpec(MegastructureField.Type.STONE, 100, 2, 10, -20, 480)});
            // As in the older table, a single web at a fixed height, here 240.
            case WEB_REALM -> new CellProfile(1, 1, new TypeSpec[]{
                    new TypeSpec(MegastructureField.Type.WEB, 100, 420, 560, 240, 240)});
        };
    }
}
