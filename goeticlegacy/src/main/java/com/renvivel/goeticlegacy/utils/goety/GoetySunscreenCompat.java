/*
 * Bridges to an optional static setSunscreen(LivingEntity, int) on Goety's MiscCapHelper. The
 * first call to isAvailable or apply resolves a MethodHandle once under a class lock and caches it
 * in a volatile field. apply then invokes that handle, and a failing call clears it, so later
 * calls return at once.
 */
package com.renvivel.goeticlegacy.utils.goety;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 兼容 Goety 的原生“防晒（sunscreen）”API。
 *
 * <p>通过 {@link MethodHandle} 反射查找 {@code MiscCapHelper.setSunscreen(LivingEntity, int)}：
 * 找到时调用它写入原生防晒标记；找不到时（旧版 Goety）不做任何事。</p>
 */
public final class GoetySunscreenCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoetySunscreenCompat.class);

    private static final String MISC_CAP_HELPER = "com.Polarice3.Goety.utils.MiscCapHelper";

    /** 找到时为写入原生 sunscreen 的句柄；未解析或不可用时为 null。*/
    private static volatile MethodHandle setSunscreen;

    /**
     * Written only after setSunscreen, so a thread that sees true also sees the cached handle. It
     * stays true after a failed invoke, so the lookup is never retried.
     */
    private static volatile boolean resolved;

    private GoetySunscreenCompat() {
    }

    /** 当前 Goety 版本是否原生支持 sunscreen API。 */
    public static boolean isAvailable() {
        resolve();
        return setSunscreen != null;
    }

    /**
     * 让实体写入 Goety 原生防晒标记（剩余 {@code ticks}）。
     *
     * <p>原生 API 不可用时直接返回。</p>
     *
     * @param entity 目标实体
     * @param ticks  剩余防晒时长
     */
    public static void apply(LivingEntity entity, int ticks) {
        resolve();
        // Read into a local so that a concurrent reset to null between the check and the call
        // cannot cause a NullPointerException.
        MethodHandle handle = setSunscreen;
        if (handle == null) {
            // 没有 sunscreen API：不写任何标记。
            return;
        }
        try {
            handle.invoke(entity, ticks);
        } catch (Throwable t) {
            // 调用出错后标记句柄不可用，之后不再尝试原生 API。
            setSunscreen = null;
            LOGGER.warn("Goety 原生防晒调用失败，已降级为自建防晒标记", t);
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        synchronized (GoetySunscreenCompat.class) {
            // Checked again under the lock because another thread may have finished resolving
            // while this one waited.
            if (resolved) {
                return;
            }
            MethodHandle handle = null;
            try {
                // Passing false loads the class without running its static initialiser.
                Class<?> helper = Class.forName(
                        MISC_CAP_HELPER, false, GoetySunscreenCompat.class.getClassLoader());
                handle = MethodHandles.lookup().findStatic(
                        helper,
                        "setSunscreen",
                        MethodType.methodType(void.class, LivingEntity.class, int.class));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignored) {
                // 当前 Goety 不含 sunscreen API。
                handle = null;
            }
            setSunscreen = handle;
            resolved = true;
            LOGGER.info(handle != null
                    ? "检测到 Goety 原生防晒 API，同时写入原生 sunscreen（完整覆盖巫妖自燃、阳光过敏等日光路径）"
                    : "当前 Goety 无原生防晒 API（2.5.50 之前），仅使用自建防晒标记");
        }
    }
}
