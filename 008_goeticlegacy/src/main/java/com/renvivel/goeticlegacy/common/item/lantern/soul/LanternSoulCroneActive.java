/*
 * Implements the crone soul's active use, which raises the amplifier of each brew-derived effect
 * on the player by a configured bonus. activate first requires the player to be the server's
 * registered instance, pass m_6084_, fail m_5833_ and have an active crone source. Only then does
 * it start the cooldown and rewrite effects. Each rewritten effect is marked through
 * LanternSoulCroneBrewState, so later activations skip it.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.common.crafting.BrewingRecipe;
import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;
import com.Polarice3.Goety.common.effects.brew.BrewEffect;
import com.Polarice3.Goety.common.effects.brew.BrewEffects;
import com.Polarice3.Goety.common.effects.brew.PotionBrewEffect;
import com.renvivel.goeticlegacy.Config;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class LanternSoulCroneActive {
    public static final int COOLDOWN_TICKS = 1800;

    private LanternSoulCroneActive() {
    }

    /**
     * Returns true once the cooldown starts, even if no effect is raised. tryStart comes last, so
     * a failed earlier check does not use up the cooldown.
     */
    public static boolean activate(ServerPlayer player) {
        if (!current(player)
                || !player.m_6084_()
                || player.m_5833_()
                || LanternSoulActiveDispatcher.activeSources(player).stream()
                .noneMatch(source -> source.kind() == LanternSoulKind.CRONE)
                || !LanternItemCooldowns.tryStart(
                player,
                LanternSoulKind.CRONE,
                Config.read(Config.LANTERN_SOULS.croneCooldownTicks))) {
            return false;
        }
        // The loop walks a snapshot because m_7292_ changes the player's effects while it runs.
        var effects = new ArrayList<>(player.m_21220_());
        for (MobEffectInstance instance : effects) {
            if (!(instance instanceof LanternSoulCroneBrewState state)
                    || state.goeticlegacy$isCroneStrengthened()
                    || !recipeEffect(player, instance.m_19544_())) continue;
            // Skips effects with no time left unless m_267577_ holds.
            if (!instance.m_267577_() && instance.m_19557_() <= 0) continue;
            if (instance.m_19564_() == Integer.MAX_VALUE) continue;

            // The sum is done in long and clamped, so it cannot wrap negative. For example,
            // MAX_VALUE - 1 plus a bonus of 5 becomes MAX_VALUE.
            int next = (int) Math.min(Integer.MAX_VALUE,
                    (long) instance.m_19564_()
                            + Config.read(Config.LANTERN_SOULS.croneBrewAmplifierBonus));
            if (instance.m_19544_() == MobEffects.f_19606_) {
                // If this effect already has an amplifier of 3 or more, next is not above it and
                // the check below leaves it unchanged.
                next = Math.min(next, 3);
            }
            // Also skips every effect when the configured bonus is zero or negative.
            if (next <= instance.m_19564_()) continue;

            // Only the amplifier changes; the effect, duration and three flags are kept, and
            // curative items go into a new list.
            MobEffectInstance replacement = new MobEffectInstance(
                    instance.m_19544_(), instance.m_19557_(), next,
                    instance.m_19571_(), instance.m_19572_(),
                    instance.m_19575_());
            replacement.setCurativeItems(new ArrayList<>(instance.getCurativeItems()));
            ((LanternSoulCroneBrewState) replacement).goeticlegacy$setCroneStrengthened(true);
            player.m_7292_(replacement);
        }
        return true;
    }

    /**
     * An effect counts when it fails m_8093_ and either maps to a PotionBrewEffect wrapping this
     * same instance or is the output of a brewing recipe in the level's recipe manager.
     */
    private static boolean recipeEffect(ServerPlayer player, MobEffect effect) {
        if (effect.m_8093_()) return false;
        BrewEffect brewEffect = BrewEffects.INSTANCE.getBrewEffect(effect.m_19481_());
        if (brewEffect instanceof PotionBrewEffect potion && potion.mobEffect == effect) {
            return true;
        }
        for (BrewingRecipe recipe : player.m_9236_().m_7465_()
                .m_44013_(ModRecipeSerializer.BREWING_TYPE.get())) {
            if (recipe.getOutput() == effect) return true;
        }
        return false;
    }

    private static boolean current(ServerPlayer player) {
        // True only when the server's player list maps this UUID to this very object.
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }
}
