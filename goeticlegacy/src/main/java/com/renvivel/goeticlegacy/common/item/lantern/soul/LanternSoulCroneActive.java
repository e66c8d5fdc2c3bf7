/*
 * Runs the crone soul's activated ability. It raises the amplifier of each eligible brew effect on
 * the player by one, then starts an 1800-tick cooldown stored as a compound under DATA. tick
 * counts the cooldown down while the player is current, and itemCooldownRemaining reports it.
 * cloneCooldown carries it to a replacement player with the same UUID. Raised instances are marked
 * through LanternSoulCroneBrewState so that they are never raised again.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;
import com.Polarice3.Goety.common.effects.brew.BrewEffect;
import com.Polarice3.Goety.common.effects.brew.BrewEffects;
import com.Polarice3.Goety.common.effects.brew.PotionBrewEffect;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class LanternSoulCroneActive {
    private static final String DATA = "goeticlegacy:crone_instant_active", REMAINING = "CooldownTicks";
    public static final int COOLDOWN_TICKS = 1800;

    private LanternSoulCroneActive() {
    }

    // An effect counts as a brew effect if a built-in potion brew or a brewing recipe produces it.
    private static boolean recipeEffect(ServerPlayer player, MobEffect effect) {
        // Effects flagged by m_8093_ never qualify.
        if (effect.m_8093_()) return false;
        BrewEffect builtin = BrewEffects.INSTANCE.getBrewEffect(effect.m_19481_());
        if (builtin instanceof PotionBrewEffect potion && potion.mobEffect == effect) return true;
        // Otherwise, scans the level's brewing recipes for one whose output is this exact effect.
        return player.m_9236_().m_7465_().m_44013_(ModRecipeSerializer.BREWING_TYPE.get()).stream().anyMatch(recipe -> recipe.getOutput() == effect);
    }

    public static int itemCooldownRemaining(ServerPlayer player) {
        return remaining(player);
    }

    public static boolean activate(ServerPlayer player) {
        if (!current(player) || !player.m_6084_() || player.m_5833_() || LanternSoulActiveDispatcher.activeSources(player).stream().noneMatch(soul -> soul.kind() == LanternSoulKind.CRONE)) {
            return false;
        }
        int remaining = remaining(player);
        if (remaining > 0) {
            // The cooldown is shown in seconds, rounded up at 20 ticks each: 25 ticks shows 2, and
            // 20 shows 1.
            PacketShowPrefabMessage.sendToPlayer(player, Component.m_237110_("message.goeticlegacy.crone_active.cooldown", (remaining + 19) / 20), 1, 80);
            return false;
        }
        // Iterates a snapshot because adding the raised effect below changes the player's live
        // effect collection.
        for (MobEffectInstance instance : new ArrayList<>(player.m_21220_())) {
            // Skips instances already raised, non-brew effects, effects with no duration left
            // unless m_19567_ holds, and Integer.MAX_VALUE amplifiers, which would overflow on the
            // increment.
            if (instance instanceof LanternSoulCroneBrewState state && !state.goeticlegacy$isCroneStrengthened() && recipeEffect(player, instance.m_19544_()) && (instance.m_19567_() || instance.m_19557_() > 0) && instance.m_19564_() != Integer.MAX_VALUE) {
                int amplifier = instance.m_19564_() + 1;
                // Resistance is capped so the upgrade cannot reach full damage immunity.
                if (instance.m_19544_() == MobEffects.f_19606_) amplifier = Math.min(amplifier, 3);
                // Skips the effect when the cap leaves nothing to raise: Resistance at 3 stays at
                // 3, while 2 goes to 3.
                if (amplifier <= instance.m_19564_()) continue;
                MobEffectInstance strengthened = new MobEffectInstance(instance.m_19544_(), instance.m_19557_(), amplifier, instance.m_19571_(), instance.m_19572_(), instance.m_19575_());
                // Carries the curative items over so the stronger instance can be cured the same
                // way.
                strengthened.setCurativeItems(new ArrayList<>(instance.getCurativeItems()));
                ((LanternSoulCroneBrewState) strengthened).goeticlegacy$setCroneStrengthened(true);
                player.m_7292_(strengthened);
            }
        }
        // The cooldown starts even when no effect was raised.
        CompoundTag data = data(player);
        data.m_128405_("Version", 1);
        data.m_128405_("CooldownTicks", COOLDOWN_TICKS);
        return true;
    }

    public static void tick(ServerPlayer player) {
        if (!current(player) || !player.getPersistentData().m_128425_(DATA, 10)) return;
        int remaining = remaining(player);
        // One tick is removed per call, so the full 1800 ticks last 90 seconds at 20 ticks per
        // second.
        if (remaining > 0) data(player).m_128405_("CooldownTicks", remaining - 1);
    }

    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        if (original.m_20148_().equals(replacement.m_20148_()) && original.getPersistentData().m_128425_(DATA, 10))
            replacement.getPersistentData().m_128365_(DATA, original.getPersistentData().m_128469_(DATA).m_6426_());
    }

    private static int remaining(ServerPlayer player) {
        // Clamps to 0..COOLDOWN_TICKS, so a stored value out of range cannot lengthen the
        // cooldown.
        return Math.max(0, Math.min(COOLDOWN_TICKS, player.getPersistentData().m_128469_(DATA).m_128451_(REMAINING)));
    }

    private static CompoundTag data(ServerPlayer player) {
        var persistent = player.getPersistentData();
        // Creates the compound when it is absent or of another tag type (10 is compound), so
        // writes always land in the stored entry.
        if (!persistent.m_128425_(DATA, 10)) persistent.m_128365_(DATA, new CompoundTag());
        return persistent.m_128469_(DATA);
    }

    private static boolean current(ServerPlayer player) {
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }
}
