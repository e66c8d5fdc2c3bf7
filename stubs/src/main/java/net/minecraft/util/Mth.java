// Stand-in for net.minecraft.util.Mth (host/library type; only what the mod uses).
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float f_14135_ = PI;
    public static final float HALF_PI = PI / 2.0F;
    public static final float TWO_PI = PI * 2.0F;
    public static final float RAD_TO_DEG = 180.0F / PI;

    private Mth() {
    }

    /**
     * This stub calls Math.sin exactly, while Minecraft's Mth.sin reads a precomputed lookup
     * table, so the two give slightly different results.
     */
    public static float m_14031_(float value) {
        return (float) Math.sin(value);
    }

    public static float sin(float value) {
        return m_14031_(value);
    }

    /**
     * This stub calls Math.cos exactly, while Minecraft's Mth.cos reads the same lookup table as
     * its sin.
     */
    public static float m_14089_(float value) {
        return (float) Math.cos(value);
    }

    public static float cos(float value) {
        return m_14089_(value);
    }

    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    public static float sqrt(float value) {
        return m_14116_(value);
    }

    /**
     * This stub uses plain Math.atan2, while Minecraft's Mth.atan2 computes its own approximation,
     * so low-order bits can differ.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int m_14143_(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static int m_14107_(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static int m_14167_(float value) {
        int i = (int) value;
        return value > i ? i + 1 : i;
    }

    public static int m_14165_(double value) {
        int i = (int) value;
        return value > i ? i + 1 : i;
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return m_14045_(value, min, max);
    }

    public static float clamp(float value, float min, float max) {
        return m_14036_(value, min, max);
    }

    public static double clamp(double value, double min, double max) {
        return m_14008_(value, min, max);
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int m_269140_(float delta, int start, int end) {
        return start + m_14143_(delta * (end - start));
    }

    public static float m_184655_(float value, float start, float end) {
        return (value - start) / (end - start);
    }

    public static float m_14187_(float value) {
        return value - m_14143_(value);
    }

    public static double m_14197_(double value) {
        return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
    }

    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** Moves {@code current} towards {@code target} (degrees) by at most {@code step}. */
    public static float m_14148_(float current, float target, float step) {
        float difference = m_14177_(target - current);
        return current + m_14036_(difference, -step, step);
    }

    /** Keeps {@code current} within {@code max} degrees of {@code target}. */
    public static float m_14094_(float current, float target, float max) {
        float difference = m_14177_(current - target);
        return target + m_14036_(difference, -max, max);
    }

    public static float m_216244_(float delta, float p0, float p1, float p2, float p3) {
        return 0.5F * (2.0F * p1 + (p2 - p0) * delta
                + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * delta * delta
                + (3.0F * p1 - p0 - 3.0F * p2 + p3) * delta * delta * delta);
    }
}
