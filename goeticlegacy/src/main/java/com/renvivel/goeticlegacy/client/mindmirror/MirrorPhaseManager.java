/*
 * Holds one client-wide reflectiveness that eases toward its target lazily. Nothing ticks it; the
 * catch-up for elapsed wall-clock time is applied on each getReflectiveness or setTarget call, and
 * setImmediate bypasses the easing.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 镜界阶段状态管理器。
 *
 * 以 setTarget(target) 设置目标反射度，getReflectiveness 返回插值后的当前值。
 * 过渡采用指数衰减，约 3 秒接近目标。
 */
@OnlyIn(Dist.CLIENT)
public final class MirrorPhaseManager {

    private static float currentReflectiveness = 1.0F;
    private static float targetReflectiveness = 1.0F;
    private static long lastUpdateMs = System.currentTimeMillis();
    private static final long   TRANSITION_MS     = 3000L;

    private MirrorPhaseManager() {
    }

    /**
     * 设置目标反射度（限制在 0..1）。插值由 getReflectiveness 完成。
     */
    public static void setTarget(float target) {
        target = Math.max(0.0F, Math.min(1.0F, target));
        if (Math.abs(target - targetReflectiveness) < 0.001F) return;
        // Applies the time elapsed so far toward the old target before the new target takes over.
        updateCurrent();
        targetReflectiveness = target;
    }

    /**
     * 获取当前插值后的反射度 [0=透明, 1=不透明]。
     */
    public static float getReflectiveness() {
        updateCurrent();
        return currentReflectiveness;
    }

    public static void setImmediate(float value) {
        currentReflectiveness = Math.max(0.0F, Math.min(1.0F, value));
        targetReflectiveness = currentReflectiveness;
        lastUpdateMs = System.currentTimeMillis();
    }

    private static void updateCurrent() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastUpdateMs;
        // Reads within the same millisecond leave the value unchanged.
        if (elapsed <= 0) return;

        float diff = targetReflectiveness - currentReflectiveness;
        if (Math.abs(diff) < 0.001F) {
            currentReflectiveness = targetReflectiveness;
            lastUpdateMs = now;
            return;
        }

        float t = elapsed / (float) TRANSITION_MS;
        // 95% of the gap closes in 3,000 ms. Example: moving from 1 toward 0, after 1,500 ms the
        // factor is 1 − √0.05 ≈ 0.776, so the value is about 0.224. Each call applies the factor
        // to the remaining gap, so spreading the time over many calls gives the same curve.
        float factor = 1.0F - (float) Math.pow(0.05, t);
        currentReflectiveness += diff * Math.min(factor, 1.0F);

        lastUpdateMs = now;

        // Snaps to the target if float rounding carries the value past it.
        if ((diff > 0 && currentReflectiveness > targetReflectiveness) ||
            (diff < 0 && currentReflectiveness < targetReflectiveness)) {
            currentReflectiveness = targetReflectiveness;
        }
    }
}
