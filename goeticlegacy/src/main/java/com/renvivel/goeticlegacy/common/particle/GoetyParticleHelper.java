/*
 * Builds Goety particle option objects by reflection, so the same code works whether a Goety build
 * has a top-level option class or an Option class nested in the particle class. Each public create
 * method calls ensureInit, then uses tryInstantiate on the top-level class name and then the
 * nested name, and returns the first instance built. ensureInit records in static fields whether
 * any candidate class for each particle can be loaded. When nothing can be built, the wind methods
 * throw a RuntimeException, while createSmash returns null.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.Polarice3.Goety.utils.ColorUtil;

import java.lang.reflect.Constructor;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;

/**
 * Unified particle factory that tries multiple known Goety class path variants.
 */
public class GoetyParticleHelper {

    /**
     * Set by ensureInit to a non-null supplier when a candidate class loads, otherwise null.
     * Calling the supplier always throws, so only whether the field is null matters.
     */
    @Nullable private static Supplier<ParticleOptions> windBlowFactory;
    @Nullable private static Supplier<ParticleOptions> windShockwaveFactory;
    @Nullable private static Supplier<ParticleOptions> smashFactory;
    /**
     * Set to true before the lookups run, so later calls skip them even when every lookup found
     * nothing.
     */
    private static boolean initialized = false;

    private static void ensureInit() {
        if (initialized) return;
        initialized = true;

        // Try wind blow particle option
        windBlowFactory = resolveFactory(
            "com.Polarice3.Goety.client.particles.WindBlowParticleOption",
            "com.Polarice3.Goety.client.particles.WindBlowParticle$Option"
        );
        // Try wind shockwave particle option
        windShockwaveFactory = resolveFactory(
            "com.Polarice3.Goety.client.particles.WindShockwaveParticleOption",
            "com.Polarice3.Goety.client.particles.WindShockwaveParticle$Option"
        );
        // Try smash particle option
        smashFactory = resolveFactory(
            "com.Polarice3.Goety.client.particles.SmashParticleOption",
            null
        );
    }

    /**
     * Returns a marker for the first non-null candidate name whose class can be loaded, or null
     * when none loads. Null entries are skipped, which lets the smash lookup pass one real name
     * plus null.
     */
    @Nullable
    private static Supplier<ParticleOptions> resolveFactory(String... candidates) {
        for (String className : candidates) {
            if (className == null) continue;
            try {
                // Passing false loads the class without running its static initializers. Only a
                // missing class moves on to the next candidate.
                Class.forName(className, false, GoetyParticleHelper.class.getClassLoader());
                return () -> { throw new UnsupportedOperationException("Use dedicated create method"); };
            } catch (ClassNotFoundException ignored) {}
        }
        return null;
    }

    /**
     * Only this overload reads a factory field. If windBlowFactory is null, for example because
     * neither wind blow class exists, it throws at once without trying any constructors.
     */
    public static ParticleOptions createWindBlow(ColorUtil color, int width, float height) {
        ensureInit();
        if (windBlowFactory != null) {
            ParticleOptions opt = tryInstantiate(
                "com.Polarice3.Goety.client.particles.WindBlowParticleOption",
                new Class[]{ColorUtil.class, int.class, float.class}, color, width, height);
            if (opt != null) return opt;
            opt = tryInstantiate(
                "com.Polarice3.Goety.client.particles.WindBlowParticle$Option",
                new Class[]{ColorUtil.class, int.class, float.class}, color, width, height);
            if (opt != null) return opt;
        }
        throw new RuntimeException("Cannot create WindBlowParticleOption - no Goety class found");
    }

    /**
     * Does not read windBlowFactory. It needs a public four-parameter constructor (ColorUtil, int,
     * float, int), tried first on the top-level class and then on the nested class.
     */
    public static ParticleOptions createWindBlow(ColorUtil color, int width, float height, int life) {
        ensureInit();
        ParticleOptions opt = tryInstantiate(
            "com.Polarice3.Goety.client.particles.WindBlowParticleOption",
            new Class[]{ColorUtil.class, int.class, float.class, int.class}, color, width, height, life);
        if (opt != null) return opt;
        opt = tryInstantiate(
            "com.Polarice3.Goety.client.particles.WindBlowParticle$Option",
            new Class[]{ColorUtil.class, int.class, float.class, int.class}, color, width, height, life);
        if (opt != null) return opt;
        throw new RuntimeException("Cannot create WindBlowParticleOption - no Goety class found");
    }

    /**
     * Needs a public constructor taking (ColorUtil, float, float, float, float, int), with ownerId
     * last. The argument order must match the parameter array exactly.
     */
    public static ParticleOptions createWindShockwave(ColorUtil color, float width, float height, float increase, float startYRot, int ownerId) {
        ensureInit();
        ParticleOptions opt = tryInstantiate(
            "com.Polarice3.Goety.client.particles.WindShockwaveParticleOption",
            new Class[]{ColorUtil.class, float.class, float.class, float.class, float.class, int.class},
            color, width, height, increase, startYRot, ownerId);
        if (opt != null) return opt;
        opt = tryInstantiate(
            "com.Polarice3.Goety.client.particles.WindShockwaveParticle$Option",
            new Class[]{ColorUtil.class, float.class, float.class, float.class, float.class, int.class},
            color, width, height, increase, startYRot, ownerId);
        if (opt != null) return opt;
        throw new RuntimeException("Cannot create WindShockwaveParticleOption - no Goety class found");
    }

    /**
     * Same as the six-argument overload, except life comes before ownerId. Swapping them would
     * still match the two int slots but give each the other's value.
     */
    public static ParticleOptions createWindShockwave(ColorUtil color, float width, float height, float increase, float startYRot, int life, int ownerId) {
        ensureInit();
        ParticleOptions opt = tryInstantiate(
            "com.Polarice3.Goety.client.particles.WindShockwaveParticleOption",
            new Class[]{ColorUtil.class, float.class, float.class, float.class, float.class, int.class, int.class},
            color, width, height, increase, startYRot, life, ownerId);
        if (opt != null) return opt;
        opt = tryInstantiate(
            "com.Polarice3.Goety.client.particles.WindShockwaveParticle$Option",
            new Class[]{ColorUtil.class, float.class, float.class, float.class, float.class, int.class, int.class},
            color, width, height, increase, startYRot, life, ownerId);
        if (opt != null) return opt;
        throw new RuntimeException("Cannot create WindShockwaveParticleOption - no Goety class found");
    }

    /**
     * Unlike the wind methods, returns null when the class or its constructor is missing, so
     * callers must check the result before using it.
     */
    public static ParticleOptions createSmash(ColorUtil color, float width, int lifespan) {
        ensureInit();
        ParticleOptions opt = tryInstantiate(
            "com.Polarice3.Goety.client.particles.SmashParticleOption",
            new Class[]{ColorUtil.class, float.class, int.class}, color, width, lifespan);
        if (opt != null) return opt;
        return null; // SmashParticle may not exist in this Goety version
    }

    /**
     * Reports every failure as null, so callers can fall through to their next candidate class
     * name.
     */
    @Nullable
    private static ParticleOptions tryInstantiate(String className, Class<?>[] paramTypes, Object... args) {
        try {
            Class<?> cls = Class.forName(className, false, GoetyParticleHelper.class.getClassLoader());
            // getConstructor finds only public constructors whose parameter types match exactly.
            // Primitive types such as int.class match primitive parameters, and newInstance
            // unboxes the boxed arguments.
            Constructor<?> ctor = cls.getConstructor(paramTypes);
            return (ParticleOptions) ctor.newInstance(args);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
