/*
 * Builds particle options for Goety effects by loading a candidate option class by name and
 * calling its public constructor with an exact list of primitive and ColorUtil parameter types.
 * Each factory walks its candidate list in order and returns the first instance that constructs.
 * In the two-row tables the top-level ParticleOption name is tried before the nested $Option name.
 * When every candidate fails, each factory returns the same vanilla particle type. tryInstantiate
 * is the single reflection point and turns any lookup or construction failure into null, which
 * moves the loops on to the next candidate. Nothing is cached, so every call repeats the class and
 * constructor lookup.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.utils.ColorUtil;

import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Centralized particle-option factory for Goety. The Goety particle options are bound by
 * reflection.
 *
 * <p>All factory methods fall back to a vanilla particle when the Goety class is absent or its
 * constructor signature has drifted, so a renamed/moved particle degrades to a visible puff rather
 * than a crash.
 */
public final class GoetyParticleHelper {
    private GoetyParticleHelper() {
    }

    /**
     * Each inner array holds one class name and only index 0 is read; rows are tried top to
     * bottom, the standalone option class first, then the nested Option class.
     */
    private static final String[][] MAGIC_SMOKE_CLASSES = new String[][]{
            {"com.Polarice3.Goety.client.particles.MagicSmokeParticleOption"},
            {"com.Polarice3.Goety.client.particles.MagicSmokeParticle$Option"}
    };

    private static final String[][] MAGIC_ASH_SMOKE_CLASSES = new String[][]{
            {"com.Polarice3.Goety.client.particles.MagicAshSmokeParticleOption"},
            {"com.Polarice3.Goety.client.particles.MagicAshSmokeParticle$Option"}
    };

    /**
     * A single-name list keeps the same loop shape as the two-row tables; only this one class is
     * tried before the fallback.
     */
    private static final String[] SLAM_CLASSES = new String[]{
            "com.Polarice3.Goety.client.particles.SlamParticleOption"
    };

    private static final String[] SPHERE_EXPLODE_CLASSES = new String[]{
            "com.Polarice3.Goety.client.particles.SphereExplodeParticleOption"
    };

    private static final String[] WIND_GATHER_CLASSES = new String[]{
            "com.Polarice3.Goety.client.particles.WindGatherParticleOption"
    };

    private static final String[] SMASH_CLASSES = new String[]{
            "com.Polarice3.Goety.client.particles.SmashParticleOption"
    };

    private static final String[][] WIND_BLOW_CLASSES = new String[][]{
            {"com.Polarice3.Goety.client.particles.WindBlowParticleOption"},
            {"com.Polarice3.Goety.client.particles.WindBlowParticle$Option"}
    };

    private static final String[][] WIND_SHOCKWAVE_CLASSES = new String[][]{
            {"com.Polarice3.Goety.client.particles.WindShockwaveParticleOption"},
            {"com.Polarice3.Goety.client.particles.WindShockwaveParticle$Option"}
    };

    /**
     * MagicSmokeParticleOption(from, to, duration, size, gravity).
     */
    public static ParticleOptions createMagicSmoke(int from, int to,
                                                   int duration, float size, float gravity) {
        // Example: createMagicSmoke(a, b, 20, 1.0F, 0.0F) first looks for a public (int, int, int,
        // float, float) constructor on MagicSmokeParticleOption. If that class is absent,
        // tryInstantiate returns null and the nested Option class is tried. If both fail, the
        // vanilla fallback is returned.
        for (String[] candidate : MAGIC_SMOKE_CLASSES) {
            // Constructor.newInstance unboxes the boxed arguments to the primitive parameter
            // types. The arguments must line up position by position with paramTypes; otherwise
            // the call throws, the exception is caught, and this candidate is skipped.
            ParticleOptions opt = tryInstantiate(candidate[0],
                    new Class[]{int.class, int.class, int.class, float.class, float.class},
                    from, to, duration, size, gravity);
            if (opt != null) {
                return opt;
            }
        }
        // Returned when no candidate constructed, so callers always get a non-null option but
        // cannot tell a real Goety particle from this fallback.
        return ParticleTypes.f_123771_;
    }

    /**
     * MagicAshSmokeParticleOption(colorFrom, colorTo).
     */
    public static ParticleOptions createMagicAshSmoke(int colorFrom, int colorTo) {
        for (String[] candidate : MAGIC_ASH_SMOKE_CLASSES) {
            ParticleOptions opt = tryInstantiate(candidate[0],
                    new Class[]{int.class, int.class},
                    colorFrom, colorTo);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * SlamParticleOption(red, green, blue, size, life).
     */
    public static ParticleOptions createSlam(float red, float green, float blue, float size, int life) {
        for (String className : SLAM_CLASSES) {
            ParticleOptions opt = tryInstantiate(className,
                    new Class[]{float.class, float.class, float.class, float.class, int.class},
                    red, green, blue, size, life);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * SphereExplodeParticleOption(red, green, blue, size, life).
     */
    public static ParticleOptions createSphereExplode(float red, float green, float blue, float size, int life) {
        // Same parameter list as createSlam but resolved against a different class, so one factory
        // can fall back while the other succeeds.
        for (String className : SPHERE_EXPLODE_CLASSES) {
            ParticleOptions opt = tryInstantiate(className,
                    new Class[]{float.class, float.class, float.class, float.class, int.class},
                    red, green, blue, size, life);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * WindGatherParticleOption(red, green, blue, width, height, life, ownerId).
     */
    public static ParticleOptions createWindGather(float red, float green, float blue,
                                                   int width, float height, int life, int ownerId) {
        // paramTypes must mirror the Goety constructor exactly: width is int here but float in
        // createSmash, and getConstructor does no widening. If the Goety constructor changes width
        // from int to float, this factory returns the fallback.
        for (String className : WIND_GATHER_CLASSES) {
            ParticleOptions opt = tryInstantiate(className,
                    new Class[]{float.class, float.class, float.class, int.class, float.class, int.class, int.class},
                    red, green, blue, width, height, life, ownerId);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * SmashParticleOption(ColorUtil, width, lifespan).
     */
    public static ParticleOptions createSmash(ColorUtil color, float width, int lifespan) {
        // The ColorUtil argument is forwarded as an object reference; the lookup matches the
        // declared ColorUtil parameter type exactly, not a subtype.
        for (String className : SMASH_CLASSES) {
            ParticleOptions opt = tryInstantiate(className,
                    new Class[]{ColorUtil.class, float.class, int.class},
                    color, width, lifespan);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * WindBlowParticleOption(ColorUtil, width, height).
     */
    public static ParticleOptions createWindBlow(ColorUtil color, int width, float height) {
        for (String[] candidate : WIND_BLOW_CLASSES) {
            ParticleOptions opt = tryInstantiate(candidate[0],
                    new Class[]{ColorUtil.class, int.class, float.class},
                    color, width, height);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * WindBlowParticleOption(ColorUtil, width, height, life).
     */
    public static ParticleOptions createWindBlow(ColorUtil color, int width, float height, int life) {
        // The three- and four-argument overloads look up different constructors on the same
        // candidates. A Goety build with only one of them serves one overload and sends the other
        // to the fallback.
        for (String[] candidate : WIND_BLOW_CLASSES) {
            ParticleOptions opt = tryInstantiate(candidate[0],
                    new Class[]{ColorUtil.class, int.class, float.class, int.class},
                    color, width, height, life);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * WindShockwaveParticleOption(ColorUtil, width, height, increase, startYRot, ownerId).
     */
    public static ParticleOptions createWindShockwave(ColorUtil color, float width, float height,
                                                      float increase, float startYRot, int ownerId) {
        for (String[] candidate : WIND_SHOCKWAVE_CLASSES) {
            ParticleOptions opt = tryInstantiate(candidate[0],
                    new Class[]{ColorUtil.class, float.class, float.class, float.class, float.class, int.class},
                    color, width, height, increase, startYRot, ownerId);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * WindShockwaveParticleOption(ColorUtil, width, height, increase, startYRot, life, ownerId).
     */
    public static ParticleOptions createWindShockwave(ColorUtil color, float width, float height,
                                                      float increase, float startYRot, int life, int ownerId) {
        // Differs from the six-argument overload only by the extra int life before ownerId, which
        // selects a different constructor on the same candidates.
        for (String[] candidate : WIND_SHOCKWAVE_CLASSES) {
            ParticleOptions opt = tryInstantiate(candidate[0],
                    new Class[]{ColorUtil.class, float.class, float.class, float.class, float.class, int.class, int.class},
                    color, width, height, increase, startYRot, life, ownerId);
            if (opt != null) {
                return opt;
            }
        }
        return ParticleTypes.f_123771_;
    }

    /**
     * Loads the class with initialize set to false through this class's loader, so resolving it
     * does not run static initializers; they run at newInstance. getConstructor finds only public
     * constructors with exactly these parameter types. A missing class, a missing constructor, a
     * constructor that throws, or a result that is not a ParticleOptions (a ClassCastException)
     * all end in null.
     */
    @Nullable
    private static ParticleOptions tryInstantiate(String className, Class<?>[] paramTypes, Object... args) {
        try {
            Class<?> clazz = Class.forName(className, false, GoetyParticleHelper.class.getClassLoader());
            Constructor<?> ctor = clazz.getConstructor(paramTypes);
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
