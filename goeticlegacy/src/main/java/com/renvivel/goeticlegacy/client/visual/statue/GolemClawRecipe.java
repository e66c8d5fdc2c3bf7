/*
 * Holds the timing and colour rules for golem claw trails: the active window of each state in
 * animation ticks, how many paws to trace, phase-two time scaling, sample spacing and the colour
 * ramp along a trail.
 */
package com.renvivel.goeticlegacy.client.visual.statue;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;

import net.minecraft.util.Mth;

public final class GolemClawRecipe {
    public static final float LIFE_TICKS = 2.0F;
    public static final double STEP_TICKS = 1.0D / 12.0D;
    private GolemClawRecipe() {}
    /**
     * States that are not attacks get an infinite start and a negative-infinite end, so no age
     * falls inside their window and attack returns false.
     */
    public static float start(StatueEntityState state) { return switch (state) { case GOLEM_LIGHT_ATTACK -> 11.7F; case GOLEM_HEAVY_ATTACK -> 15.3F; case GOLEM_SPIN -> 16.667F; default -> Float.POSITIVE_INFINITY; }; }
    public static float end(StatueEntityState state) { return switch (state) { case GOLEM_LIGHT_ATTACK -> 14.0F; case GOLEM_HEAVY_ATTACK -> 18.3F; case GOLEM_SPIN -> 96.667F; default -> Float.NEGATIVE_INFINITY; }; }
    public static boolean attack(StatueEntityState state) { return Float.isFinite(start(state)); }
    /**
     * The light attack traces two paws, and every other state reports four.
     */
    public static int paws(StatueEntityState state) { return state == StatueEntityState.GOLEM_LIGHT_ATTACK ? 2 : 4; }
    /**
     * Phase two runs time 25% faster, so render age 10 becomes 12.5, which is inside the
     * light-attack window of 11.7 to 14.
     */
    public static float normalizedAge(float renderAge, boolean phaseTwo) { return renderAge * (phaseTwo ? 1.25F : 1.0F); }
    // fades white -> violet -> deep purple over the first 1.5 ticks of a trail segment's age
    public static int color(float age) { float life=Mth.m_14036_(age/1.5F,0,1); float k=life<.45F?life/.45F:(life-.45F)/.55F; float[] f=life<.45F?new float[]{1,.96F,1}:new float[]{.64F,.3F,.92F}; float[] t=life<.45F?new float[]{.64F,.3F,.92F}:new float[]{.36F,.07F,.62F}; return 0xff000000|(Math.round(Mth.m_14179_(k,f[0],t[0])*255)<<16)|(Math.round(Mth.m_14179_(k,f[1],t[1])*255)<<8)|Math.round(Mth.m_14179_(k,f[2],t[2])*255); }
}
