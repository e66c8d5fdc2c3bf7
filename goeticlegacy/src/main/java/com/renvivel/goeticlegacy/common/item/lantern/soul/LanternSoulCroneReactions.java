/*
 * Handles crone soul reactions around effect application and thrown brews. apply wraps the
 * original effect-adding operation: it can send a copy of a new or stronger harmful effect back to
 * a living enemy while the crone battle aura is active. It stores a cooldown in the player's
 * persistent data only after a successful reflection. tick counts that cooldown down,
 * cloneCooldown carries it to a replacement player object, and boostNativeThrow speeds up a crone
 * player's thrown brew once.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.projectiles.ThrownBrew;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.Config;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LanternSoulCroneReactions {
    private static final int CRONE_REFLECT_MAX_DURATION_TICKS = 10 * 20;
    private static final String DATA = "goeticlegacy:crone_retaliation";
    private static final String BOOSTED = "goeticlegacy:crone_throw_boosted";
    /**
     * Set while a reflected effect is being applied, so the nested apply call on the attacker does
     * not reflect again.
     */
    private static final ThreadLocal<Boolean> REFLECTING = new ThreadLocal<>();

    private LanternSoulCroneReactions() {}

    public static boolean apply(LivingEntity recipient, MobEffectInstance incoming,
                                Entity source, Operation<Boolean> original) {
        MobEffectInstance before = recipient.m_21124_(incoming.m_19544_());
        // -1 stands for no earlier instance, so any incoming amplifier of 0 or more counts as an
        // increase.
        int oldAmplifier = before == null ? -1 : before.m_19564_();
        // The original operation always runs first, and every path returns its result unchanged,
        // so reflection never blocks the effect on the player.
        boolean accepted = original.call(incoming, source);
        if (!accepted || Boolean.TRUE.equals(REFLECTING.get())
                || incoming instanceof LanternSoulCroneReflectedState reflected
                && reflected.goeticlegacy$isCroneReflected()
                || !(recipient instanceof ServerPlayer player)
                || incoming.m_19544_().m_19483_() != MobEffectCategory.HARMFUL
                || incoming.m_19544_().m_8093_()
                || incoming.m_19564_() <= oldAmplifier
                || !(source instanceof LivingEntity attacker)
                || !LanternSoulBattleAuras.enemy(player, attacker)
                || !LanternSoulBattleAuras.active(player, LanternSoulKind.CRONE)
                || remaining(player) > 0) return accepted;
        MobEffectInstance actual = player.m_21124_(incoming.m_19544_());
        // Re-reads the stored effect and gives up if its amplifier differs from the incoming one,
        // if its time has run out, or if the chance roll fails. A chance of 0.5 uses a coin flip;
        // other values compare a uniform double against it.
        if (actual == null || actual.m_19564_() != incoming.m_19564_()
                || !actual.m_267577_() && actual.m_19557_() <= 0
                || (Config.read(Config.LANTERN_SOULS.croneReflectChance) == 0.5D
                ? !player.m_217043_().m_188499_()
                : !(player.m_217043_().m_188500_()
                < Config.read(Config.LANTERN_SOULS.croneReflectChance)))) return accepted;
        // Example: a 600-tick effect is reflected for 200 ticks and a 100-tick effect for its full
        // 100. An effect for which m_267577_ holds gets the 200-tick cap.
        int duration = actual.m_267577_() ? CRONE_REFLECT_MAX_DURATION_TICKS
                : Math.min(CRONE_REFLECT_MAX_DURATION_TICKS, actual.m_19557_());
        // The earlier flag is saved so a nested use restores it instead of clearing it.
        Boolean previous = REFLECTING.get();
        REFLECTING.set(Boolean.TRUE);
        try {
            var reflectedEffect = new MobEffectInstance(actual.m_19544_(), duration,
                    actual.m_19564_(), actual.m_19571_(), actual.m_19572_(), actual.m_19575_());
            ((LanternSoulCroneReflectedState) reflectedEffect).goeticlegacy$setCroneReflected(true);
            // The cooldown starts only when the attacker accepts the reflected effect.
            if (attacker.m_147207_(reflectedEffect, player)) {
                CompoundTag data = new CompoundTag();
                data.m_128405_("Version", 1);
                data.m_128405_("CooldownTicks", Config.read(Config.LANTERN_SOULS.croneReflectCooldownTicks));
                player.getPersistentData().m_128365_(DATA, data);
            }
        } finally {
            if (previous == null) REFLECTING.remove();
            else REFLECTING.set(previous);
        }
        return accepted;
    }

    public static void boostNativeThrow(Entity entity) {
        if (!(entity instanceof ThrownBrew brew)
                || !(brew.m_19749_() instanceof ServerPlayer player)
                || brew.getPersistentData().m_128471_(BOOSTED)
                || !LanternSoulBattleAuras.active(player, LanternSoulKind.CRONE)) return;
        // The persistent flag means the speed boost applies only once per projectile, however
        // often this is called.
        brew.getPersistentData().m_128379_(BOOSTED, true);
        brew.m_20256_(brew.m_20184_().m_82490_(
                Config.read(Config.LANTERN_SOULS.croneThrowSpeedMultiplier)));
    }

    public static void tick(ServerPlayer player) {
        // 10 is the compound tag type id
        if (!player.getPersistentData().m_128425_(DATA, 10)) return;
        // Decrements by one per call until it reaches zero; the tag itself stays in place.
        int ticks = remaining(player);
        if (ticks > 0) {
            player.getPersistentData().m_128469_(DATA).m_128405_("CooldownTicks", ticks - 1);
        }
    }

    public static void cloneCooldown(ServerPlayer before, ServerPlayer after) {
        // Copies only between objects with the same UUID. The copied tag keeps the two players'
        // data independent.
        if (!before.m_20148_().equals(after.m_20148_())
                || !before.getPersistentData().m_128425_(DATA, 10)) return;
        after.getPersistentData().m_128365_(DATA,
                before.getPersistentData().m_128469_(DATA).m_6426_());
    }

    private static int remaining(ServerPlayer player) {
        // Clamps the stored count to 0..72000, so a missing or negative value reads as 0.
        return Math.max(0, Math.min(72000,
                player.getPersistentData().m_128469_(DATA).m_128451_("CooldownTicks")));
    }
}
