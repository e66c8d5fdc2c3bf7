package com.renvivel.goeticlegacy.client.util;

import java.lang.reflect.Method;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Detects when an externally-controlled shader pipeline would make direct
 * framebuffer capture or cached vanilla item geometry cross render domains.
 *
 * <p>Iris is queried through the public API first, falling back to its internal
 * class for the pack name. {@link #isShaderPackActive()} returns {@code null}
 * only when no supported detector is installed; callers then treat the state
 * as unknown.
 */
@OnlyIn(Dist.CLIENT)
public final class ShaderPackDetector {

    private static final String IRIS_API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";
    private static final String OPTIFINE_SHADERS_CLASS = "net.optifine.shaders.Shaders";

    /** Cached Iris lookups; {@link #IRIS_NOT_INSTALLED} records absence. */
    private static final IrisLookup IRIS_NOT_INSTALLED = new IrisLookup(null, null);

    /**
     * Racing first calls may both resolve the lookup; each stores an equivalent result, so no lock
     * is taken.
     */
    private static volatile IrisLookup irisLookup;
    private static volatile Boolean optiFinePresent;

    private ShaderPackDetector() {
    }

    /**
     * Whether a supported shader pipeline is currently active.
     *
     * @return {@code true}/{@code false} when a supported detector gives a
     *         definitive answer; {@code null} when no supported detector is
     *         installed (caution signals should degrade quietly)
     */
    @Nullable
    public static Boolean isShaderPackActive() {
        return detect();
    }

    /**
     * The active shader-pack name, when Iris exposes one. Returns {@code null}
     * when no non-empty name can be read.
     */
    @Nullable
    public static String getCurrentPackName() {
        String name = irisApiPackName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Reached when the public API is missing, gives no instance, or returns a null or empty
        // name.
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            Object nameObj = irisClass.getMethod("getCurrentPackName").invoke(null);
            return nameObj instanceof String s && !s.isEmpty() ? s : null;
        } catch (Throwable e) {
        }
        return null;
    }

    @Nullable
    private static String irisApiPackName() {
        try {
            Class<?> irisApi = Class.forName(IRIS_API_CLASS);
            Object instance = irisApi.getMethod("getInstance").invoke(null);
            if (instance == null) {
                return null;
            }
            Object nameObj = irisApi.getMethod("getCurrentShaderPackName").invoke(instance);
            return nameObj instanceof String s ? s : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Whether this frame may capture the mirror directly.
     *
     * <p>OptiFine always fails this gate. Without Oculus support, Iris must be
     * absent. With Oculus support, Iris must report no shader pack in use and
     * run its vanilla rendering pipeline with no current pack.
     */
    public static boolean canCaptureMirror(boolean expectsOculus) {
        try {
            if (hasOptiFine()) {
                return false;
            }
            IrisLookup lookup = findIris();
            // With Oculus support, a null state (Iris absent or no answer) fails just as an active
            // pack does. Without it, only a missing Iris passes.
            return expectsOculus
                ? Boolean.FALSE.equals(readIrisState(lookup)) && OculusClearance.isPackFree()
                : lookup == IRIS_NOT_INSTALLED;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return false;
        }
    }

    /**
     * Whether pooled ItemRenderer geometry may use a visual mode's core shader.
     *
     * <p>Oculus-compatible visuals follow {@link #canCaptureMirror(boolean)}.
     * Otherwise OptiFine forbids it, an installed Iris allows it only while no
     * shader pack is in use, and with neither installed it is allowed unless
     * the visual expects Iris.
     */
    public static boolean canUseItemCoreShader(boolean expectsIris, boolean expectsOculus) {
        // The Oculus path ignores expectsIris entirely.
        if (expectsOculus) {
            return canCaptureMirror(true);
        }
        try {
            if (hasOptiFine()) {
                return false;
            }
            IrisLookup lookup = findIris();
            if (lookup != IRIS_NOT_INSTALLED) {
                // An Iris that gives no answer counts as not allowed.
                return Boolean.FALSE.equals(readIrisState(lookup));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return false;
        }
        // Reached only when neither OptiFine nor Iris is installed.
        return !expectsIris;
    }

    /** Oculus acceptance by actual class identity rather than latest display name. */
    private record OculusClearance(Method manager,
                                   Method pipeline,
                                   Method pack,
                                   Class<?> vanilla) {
        /**
         * Assigned only after every lookup succeeds, so a failed resolution leaves it null and the
         * next call retries.
         */
        private static OculusClearance lookup;

        static boolean isPackFree() throws ReflectiveOperationException {
            if (lookup == null) {
                Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
                Method manager = iris.getMethod("getPipelineManager");
                lookup = new OculusClearance(
                    manager,
                    manager.getReturnType().getMethod("getPipelineNullable"),
                    iris.getMethod("getCurrentPack"),
                    Class.forName("net.irisshaders.iris.pipeline.VanillaRenderingPipeline"));
            }
            Object manager = lookup.manager.invoke(null);
            // Each check must hold: a non-null manager, a pipeline of the vanilla class, and an
            // empty Optional pack. Any other return type fails.
            return manager != null && lookup.vanilla.isInstance(lookup.pipeline.invoke(manager))
                && lookup.pack.invoke(null) instanceof Optional<?> pack && pack.isEmpty();
        }
    }

    /** Tri-state detection: {@code null} = no supported detector installed. */
    @Nullable
    private static Boolean detect() {
        try {
            IrisLookup lookup = findIris();
            if (lookup != IRIS_NOT_INSTALLED) {
                // With Iris installed, a missing instance or non-Boolean answer reports false, not
                // unknown.
                return Boolean.TRUE.equals(readIrisState(lookup));
            }
        } catch (Throwable e) {
            // Detection errors degrade to the optional detector below.
        }
        try {
            // OptiFine counts as an installed detector, but its shader state is never read, so it
            // reports false.
            return hasOptiFine() ? Boolean.FALSE : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Resolves the optional public-API probe once; absence is cached too. */
    private static IrisLookup findIris() throws ReflectiveOperationException {
        IrisLookup lookup = irisLookup;
        if (lookup == null) {
            try {
                Class<?> api = Class.forName(IRIS_API_CLASS);
                lookup = new IrisLookup(api, api.getMethod("getInstance"));
            } catch (ClassNotFoundException absent) {
                lookup = IRIS_NOT_INSTALLED;
            }
            irisLookup = lookup;
        }
        return lookup;
    }

    /** One reflective in-use probe; {@code null} = Iris absent or no answer. */
    private static Boolean readIrisState(IrisLookup lookup) throws ReflectiveOperationException {
        if (lookup == IRIS_NOT_INSTALLED) {
            return null;
        }
        Object instance = lookup.getInstance.invoke(null);
        if (instance == null) {
            return null;
        }
        Method shaderPackInUse = lookup.shaderPackInUse;
        if (shaderPackInUse == null) {
            // Resolved lazily and apart from getInstance; a missing method
            // leaves the cached lookup intact.
            shaderPackInUse = lookup.api.getMethod("isShaderPackInUse");
            // Stored only after getMethod succeeds; on failure the field stays null and the next
            // probe retries.
            lookup.shaderPackInUse = shaderPackInUse;
        }
        Object inUse = shaderPackInUse.invoke(instance);
        return inUse instanceof Boolean state ? state : null;
    }

    /** OptiFine declares a class literally named {@code net.optifine.shaders.Shaders}. */
    private static boolean hasOptiFine() {
        Boolean present = optiFinePresent;
        if (present == null) {
            try {
                // Passing false checks presence without running that class's static initializers.
                Class.forName(OPTIFINE_SHADERS_CLASS, false, ShaderPackDetector.class.getClassLoader());
                present = true;
            } catch (ClassNotFoundException absent) {
                present = false;
            }
            optiFinePresent = present;
        }
        return present;
    }

    /** Cached, already-resolved Iris API surface. */
    private static final class IrisLookup {
        final Class<?> api;
        final Method getInstance;
        /**
         * Volatile because it is filled in after the lookup is already shared.
         */
        volatile Method shaderPackInUse;

        IrisLookup(Class<?> api, Method getInstance) {
            this.api = api;
            this.getInstance = getInstance;
        }
    }
}
