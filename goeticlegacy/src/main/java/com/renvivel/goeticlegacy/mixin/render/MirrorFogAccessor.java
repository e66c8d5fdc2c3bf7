/*
 * Gives static read and write access to six static fields of FogRenderer. These are the current
 * fog red, green and blue components, the target and previous biome fog colours, and the
 * biome-changed time.
 */
package com.renvivel.goeticlegacy.mixin.render;

import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FogRenderer.class)
public interface MirrorFogAccessor {
    /**
     * Each body only throws AssertionError. Mixin replaces these static accessor bodies with
     * direct field access, so the exception is reached only if this accessor was never applied.
     */
    @Accessor("fogRed") static float goeticlegacy$getFogRed() { throw new AssertionError(); }
    @Accessor("fogRed") static void goeticlegacy$setFogRed(float red) { throw new AssertionError(); }
    @Accessor("fogGreen") static float goeticlegacy$getFogGreen() { throw new AssertionError(); }
    @Accessor("fogGreen") static void goeticlegacy$setFogGreen(float green) { throw new AssertionError(); }
    @Accessor("fogBlue") static float goeticlegacy$getFogBlue() { throw new AssertionError(); }
    @Accessor("fogBlue") static void goeticlegacy$setFogBlue(float blue) { throw new AssertionError(); }
    /**
     * The biome fog colours are accessed as ints and the change time as a long, matching the types
     * of the fields these accessors bind to.
     */
    @Accessor("targetBiomeFog") static int goeticlegacy$getTargetBiomeFog() { throw new AssertionError(); }
    @Accessor("targetBiomeFog") static void goeticlegacy$setTargetBiomeFog(int color) { throw new AssertionError(); }
    @Accessor("previousBiomeFog") static int goeticlegacy$getPreviousBiomeFog() { throw new AssertionError(); }
    @Accessor("previousBiomeFog") static void goeticlegacy$setPreviousBiomeFog(int color) { throw new AssertionError(); }
    @Accessor("biomeChangedTime") static long goeticlegacy$getBiomeChangedTime() { throw new AssertionError(); }
    @Accessor("biomeChangedTime") static void goeticlegacy$setBiomeChangedTime(long nanos) { throw new AssertionError(); }
}
