/*
 * Before an offscreen GUI draw, calls m_280262_ on the GuiGraphics and, when ImmediatelyFast is
 * loaded, forces it to draw any batched HUD buffers. The batching API is found by reflection once,
 * on first use, and bound into a Batching object. If the mod is absent, that object does nothing
 * and reports success. Any lookup or call failure marks it failed for the rest of the session,
 * after which it reports false without calling the API.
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
     * Must run on the render thread. Returns false once batching has failed, otherwise true.
     * m_280262_ still runs on every call, even after a failure.
     */
    public static boolean beforeOffscreen(GuiGraphics gui) {
        RenderSystem.assertOnRenderThread();
        gui.m_280262_();
        return BackendHolder.BATCHING.submitPending();
    }

    /**
     * Holder class so the reflective lookup runs on the first beforeOffscreen call, not when
     * GuiItemDrawBoundary itself loads.
     */
    private static final class BackendHolder {
        private static final Batching BATCHING = Batching.resolve(
                ModList.get().isLoaded("immediatelyfast"),
                GuiItemDrawBoundary.class.getClassLoader()
        );
    }

    /**
     * The target and the three methods are either all set by bind or all null. The failed flag
     * never clears: once set, submitPending returns false without calling anything.
     */
    static final class Batching {
        private final Object target;
        private final Method active;
        private final Method pending;
        private final Method submit;
        private boolean failed;

        private Batching(Object target, Method active, Method pending, Method submit) {
            this.target = target;
            this.active = active;
            this.pending = pending;
            this.submit = submit;
        }

        /**
         * Only the entry class is initialized; the other two are just looked up. An Error thrown
         * inside getApiImpl or getBatching is rethrown. Every other failure, including a
         * LinkageError raised directly, is logged and yields a failed instance.
         */
        static Batching resolve(boolean installed, ClassLoader loader) {
            if (!installed) {
                return new Batching(null, null, null, null);
            }
            try {
                Class<?> api = Class.forName("net.raphimc.immediatelyfastapi.ImmediatelyFastApi", true, loader);
                Class<?> access = Class.forName("net.raphimc.immediatelyfastapi.ApiAccess", false, loader);
                Class<?> contract = Class.forName("net.raphimc.immediatelyfastapi.BatchingAccess", false, loader);
                Object impl = api.getMethod("getApiImpl").invoke(null);
                Object batching = access.getMethod("getBatching").invoke(impl);
                return bind(batching, contract);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
                rethrowFatalCause(error);
                Batching unavailable = new Batching(null, null, null, null);
                unavailable.fail(error);
                return unavailable;
            }
        }

        /**
         * Checks the object type and the three method signatures up front, so submitPending can
         * trust their results. Both exceptions thrown here are caught by resolve.
         */
        static Batching bind(Object target, Class<?> contract) throws ReflectiveOperationException {
            if (target == null || !contract.isInstance(target)) {
                throw new IllegalStateException("ImmediatelyFast returned no compatible batching API");
            }
            Method active = contract.getMethod("isHudBatching");
            Method pending = contract.getMethod("hasDataToDraw");
            Method submit = contract.getMethod("forceDrawBuffers");
            if (active.getReturnType() != boolean.class
                    || pending.getReturnType() != boolean.class
                    || submit.getReturnType() != void.class) {
                throw new NoSuchMethodException("Unexpected ImmediatelyFast batching API signatures");
            }
            return new Batching(target, active, pending, submit);
        }

        /**
         * Submits only when isHudBatching and hasDataToDraw both return TRUE. A false or null
         * result skips the flush but still returns true.
         */
        boolean submitPending() {
            if (failed) {
                return false;
            }
            if (target == null) {
                return true;
            }
            try {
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
                throw new IllegalStateException("ImmediatelyFast GUI batch submission failed", cause);
            } catch (IllegalAccessException | RuntimeException error) {
                fail(error);
                return false;
            }
        }

        private void fail(Throwable error) {
            failed = true;
            LogUtils.getLogger().warn(
                    "[GuiItemDrawBoundary] Cannot complete ImmediatelyFast GUI batches; "
                            + "offscreen inventory effects bypassed for this session, original item rendering retained",
                    error
            );
        }

        private static void rethrowFatalCause(Throwable error) {
            if (error instanceof InvocationTargetException invoked && invoked.getCause() instanceof Error fatal) {
                throw fatal;
            }
        }
    }
}
