// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (host type; only what the mod uses).
package net.minecraft.world.effect;

public class MobEffects {
    /**
     * Every effect here has colour 0 and no attribute modifiers; Minecraft gives each its own
     * colour, and effects such as speed, slowness, strength and weakness change attributes.
     */
    public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("slow_falling");
    public static final MobEffect f_19593_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("dolphins_grace");
    public static final MobEffect f_19594_ = new MobEffect(MobEffectCategory.NEUTRAL, 0).named("bad_omen");
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("speed");
    public static final MobEffect MOVEMENT_SPEED = f_19596_;
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("slowness");
    public static final MobEffect f_19598_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("haste");
    public static final MobEffect f_19599_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("mining_fatigue");
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("strength");
    public static final MobEffect DAMAGE_BOOST = f_19600_;
    public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("jump_boost");
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("regeneration");
    public static final MobEffect REGENERATION = f_19605_;
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("resistance");
    public static final MobEffect DAMAGE_RESISTANCE = f_19606_;
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("fire_resistance");
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("invisibility");
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("blindness");
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("night_vision");
    public static final MobEffect f_19612_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("hunger");
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("weakness");
    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("poison");
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("wither");
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0).named("absorption");
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0).named("glowing");
    public static final MobEffect f_19620_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("levitation");
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0).named("darkness");
}
