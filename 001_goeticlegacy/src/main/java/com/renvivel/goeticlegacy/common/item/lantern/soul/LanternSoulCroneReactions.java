/*
 * Reflects a harmful effect back at the living enemy that applied it to a player with an active
 * crone aura, by wrapping the original add-effect operation. It also speeds up brews that player
 * throws. A successful reflection stores a 100-tick cooldown compound under DATA in the player's
 * persistent data. tick counts that cooldown down, and cloneCooldown carries it to a replacement
 * player with the same UUID.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.entities.projectiles.ThrownBrew;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LanternSoulCroneReactions {
    private static final String DATA = "goeticlegacy:crone_retaliation", BOOSTED = "goeticlegacy:crone_throw_boosted";
    // Guards against reflecting an effect that is itself being reflected.
    private static final ThreadLocal<Boolean> REFLECTING = new ThreadLocal<>();

    private LanternSoulCroneReactions() {
    }

    public static boolean apply(LivingEntity recipient, MobEffectInstance incoming, Entity source, Operation<Boolean> original) {
        MobEffectInstance before = recipient.m_21124_(incoming.m_19544_());
        // -1 stands for no existing instance, so any amplifier from 0 up counts as a rise.
        int oldAmplifier = before == null ? -1 : before.m_19564_();
        boolean accepted = original.call(incoming, source);
        // The original result is always returned. Reflection needs an accepted, harmful effect
        // that is not m_8093_ and whose amplifier exceeds the previous one. It must come from a
        // living enemy, with the crone aura active and no cooldown left.
        if (!accepted || Boolean.TRUE.equals(REFLECTING.get()) || incoming instanceof LanternSoulCroneReflectedState reflected && reflected.goeticlegacy$isCroneReflected() || !(recipient instanceof ServerPlayer player) || incoming.m_19544_().m_19483_() != MobEffectCategory.HARMFUL || incoming.m_19544_().m_8093_() || incoming.m_19564_() <= oldAmplifier || !(source instanceof LivingEntity attacker) || !LanternSoulBattleAuras.enemy(player, attacker) || !LanternSoulBattleAuras.active(player, LanternSoulKind.CRONE) || remaining(player) > 0) return accepted;
        MobEffectInstance actual = player.m_21124_(incoming.m_19544_());
        // Rereads the stored effect so that only the level the player actually ended up with is
        // reflected, then requires a random check to pass.
        if (actual == null || actual.m_19564_() != incoming.m_19564_() || !actual.m_267577_() && actual.m_19557_() <= 0 || !player.m_217043_().m_188499_()) return accepted;
        // The reflected copy lasts at most 200 ticks: 600 becomes 200, 80 stays 80, and an
        // m_267577_ effect becomes 200.
        int duration = actual.m_267577_() ? 200 : Math.min(200, actual.m_19557_());
        Boolean previous = REFLECTING.get();
        REFLECTING.set(true);
        try {
            MobEffectInstance reflectedEffect = new MobEffectInstance(actual.m_19544_(), duration, actual.m_19564_(), actual.m_19571_(), actual.m_19572_(), actual.m_19575_());
            ((LanternSoulCroneReflectedState) reflectedEffect).goeticlegacy$setCroneReflected(true);
            if (attacker.m_147207_(reflectedEffect, player)) {
                CompoundTag data = new CompoundTag();
                data.m_128405_("Version", 1);
                data.m_128405_("CooldownTicks", 100);
                player.getPersistentData().m_128365_(DATA, data);
            }
        } finally {
            // Restores the prior value rather than clearing it, so that nested calls keep their
            // own state.
            if (previous == null) REFLECTING.remove();
            else REFLECTING.set(previous);
        }
        return accepted;
    }

    public static void boostNativeThrow(Entity entity) {
        // The BOOSTED flag makes the 1.5 velocity scale apply only once, even if this runs again
        // for the same brew.
        if (!(entity instanceof ThrownBrew brew) || !(brew.m_19749_() instanceof ServerPlayer player) || brew.getPersistentData().m_128471_(BOOSTED) || !LanternSoulBattleAuras.active(player, LanternSoulKind.CRONE)) return;
        brew.getPersistentData().m_128379_(BOOSTED, true);
        brew.m_20256_(brew.m_20184_().m_82490_(1.5));
    }

    public static void tick(ServerPlayer player) {
        // Type 10 is the NBT compound tag; without that entry there is no cooldown to count down.
        if (!player.getPersistentData().m_128425_(DATA, 10)) return;
        int ticks = remaining(player);
        if (ticks > 0) player.getPersistentData().m_128469_(DATA).m_128405_("CooldownTicks", ticks - 1);
    }

    public static void cloneCooldown(ServerPlayer before, ServerPlayer after) {
        if (before.m_20148_().equals(after.m_20148_()) && before.getPersistentData().m_128425_(DATA, 10))
            after.getPersistentData().m_128365_(DATA, before.getPersistentData().m_128469_(DATA).m_6426_());
    }

    private static int remaining(ServerPlayer player) {
        // Clamps to 0..100, so a stored value out of range cannot lengthen the cooldown.
        return Math.max(0, Math.min(100, player.getPersistentData().m_128469_(DATA).m_128451_("CooldownTicks")));
    }
}
