/*
 * Flushes pending GUI draw work at a boundary before items are drawn, first through GuiGraphics
 * and then, if the ImmediatelyFast mod is loaded, through its batching API reached by reflection.
 * The batching backend is resolved once, lazily, the first time a boundary runs, and kept for the
 * session. The boolean that each boundary returns is true when nothing was left unsubmitted and
 * false once the backend is in a failed state. Calls must come from the render thread.
 */
package com.renvivel.goeticlegacy.client.render.buffer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.fml.ModList;

public final class GuiItemDrawBoundary {
    private GuiItemDrawBoundary() {
    }

    /**
     * Does exactly the same work as beforeImmediate and returns its result.
     */
    public static boolean beforeOffscreen(GuiGraphics guiGraphics) {
        return beforeImmediate(guiGraphics);
    }

    /**
     * Returns true when ImmediatelyFast is absent or its pending batch was handled; returns false
     * once resolution or a reflective call has failed.
     */
    public static boolean beforeImmediate(GuiGraphics guiGraphics) {
        RenderSystem.assertOnRenderThread();

        // Flush the vanilla GUI buffers, then any pending ImmediatelyFast HUD batch.
        guiGraphics.m_280262_();
        // The first call here triggers BackendHolder's class initialization, so the ModList lookup
        // and the reflection happen at that moment.
        return BackendHolder.BATCHING.submitPending();
    }

    /**
     * The JVM initializes this holder class only on first access to BATCHING, so resolve runs once
     * and every later call reuses the same instance.
     */
    private static final class BackendHolder {
        private static final Batching BATCHING = Batching.resolve(
                ModList.get().isLoaded("immediatelyfast"),
                GuiItemDrawBoundary.class.getClassLoader());
    }

    static final class Batching {
        private final Object target;
        private final Method active;
        private final Method pending;
        private final Method submit;
        /**
         * Once set, this is never cleared, so a single failure disables submission for the rest of
         * the session.
         */
        private boolean failed;

        private Batching(Object target, Method active, Method pending, Method submit) {
            this.target = target;
            this.active = active;
            this.pending = pending;
            this.submit = submit;
        }

        static Batching resolve(boolean installed, ClassLoader loader) {
            if (!installed) {
                // With all four fields null, submitPending takes the target == null branch and
                // reports success without doing anything.
                return new Batching(null, null, null, null);
            }
            try {
                // Only the entry class is initialized on load; the other two are used only for the
                // instance check and method lookup in bind.
                Class<?> api = Class.forName(
                        "net.raphimc.immediatelyfastapi.ImmediatelyFastApi", true, loader);
                Class<?> access = Class.forName(
                        "net.raphimc.immediatelyfastapi.ApiAccess", false, loader);
                Class<?> contract = Class.forName(
                        "net.raphimc.immediatelyfastapi.BatchingAccess", false, loader);
                Object impl = api.getMethod("getApiImpl").invoke(null);
                Object batching = access.getMethod("getBatching").invoke(impl);
                return bind(batching, contract);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
                // An Error thrown inside getApiImpl or getBatching is rethrown rather than turned
                // into a failed state. A LinkageError raised directly, such as a missing class,
                // falls through and is logged.
                rethrowFatalCause(error);
                Batching unavailable = new Batching(null, null, null, null);
                unavailable.fail(error);
                return unavailable;
            }
        }

        static Batching bind(Object target, Class<?> contract) throws ReflectiveOperationException {
            if (target == null || !contract.isInstance(target)) {
                throw new IllegalStateException("ImmediatelyFast returned no compatible batching API");
            }
            Method active = contract.getMethod("isHudBatching");
            Method pending = contract.getMethod("hasDataToDraw");
            Method submit = contract.getMethod("forceDrawBuffers");
            // A method that exists with a different return type counts as missing, so resolve logs
            // it and returns a failed instance.
            if (active.getReturnType() != boolean.class
                    || pending.getReturnType() != boolean.class
                    || submit.getReturnType() != void.class) {
                throw new NoSuchMethodException("Unexpected ImmediatelyFast batching API signatures");
            }
            return new Batching(target, active, pending, submit);
        }

        boolean submitPending() {
            if (failed) {
                return false;
            }
            if (target == null) {
                return true;
            }
            try {
                // Both calls must return TRUE before buffers are forced; a null or FALSE result
                // skips the submit. For example, with HUD batching active but nothing pending,
                // nothing is drawn and true is still returned.
                if (Boolean.TRUE.equals(active.invoke(target))
                        && Boolean.TRUE.equals(pending.invoke(target))) {
                    submit.invoke(target);
                }
                return true;
            } catch (InvocationTargetException error) {
                failed = true;
                Throwable cause = error.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error fatal) {
                    throw fatal;
                }
                throw new IllegalStateException(
                        "ImmediatelyFast GUI batch submission failed", cause);
            } catch (IllegalAccessException | RuntimeException error) {
                fail(error);
                return false;
            }
        }

        /**
         * This logs at most once per instance: resolve calls it on a new instance, and
         * submitPending only reaches it while failed is still false.
         */
        private void fail(Throwable error) {
            failed = true;
            LogUtils.getLogger().warn("[GuiItemDrawBoundary] Cannot complete ImmediatelyFast GUI batches; offscreen inventory effects bypassed for this session, original item rendering retained", error);
        }

        private static void rethrowFatalCause(Throwable error) {
            if (error instanceof InvocationTargetException invoked && invoked.getCause() instanceof Error fatal) {
                throw fatal;
            }
        }
    }
}
