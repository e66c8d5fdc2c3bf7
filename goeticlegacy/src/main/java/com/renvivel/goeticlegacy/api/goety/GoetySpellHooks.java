package com.renvivel.goeticlegacy.api.goety;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.spells.WeakeningSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.MathHelper;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.nightcube.content.book.TheAcknowledgmentContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.VulnerabilityMarkHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Hooks for the lifecycle of Goety's spells.
 *
 *   onStart     — when a spell starts.
 *   onCasting   — each casting tick.
 *   onCast      — where the effect of the spell occurs.
 *   onStop      — when a spell stops.
 */
public class GoetySpellHooks {

    public static void onStart(ServerPlayer player, ISpell spell) {
    }

    /**
     * Runs at the point the spell takes effect. It adds a vulnerability mark only for Weakening
     * casts, and only when the caster has The Acknowledgment active in a Night Cube.
     */
    public static void onCast(ServerPlayer player, ISpell spell) {
        // Only the Weakening spell is hooked
        if (!(spell instanceof WeakeningSpell weakeningSpell)) return;
        // No acknowledgment found
        if (!playerHasAcknowledgment(player)) return;

        // --- Goety's stat formulas ---
        int potency  = weakeningSpell.defaultStats().getPotency();
        // The radius is cut to whole blocks before any enchantment levels are added.
        int radius = (int) weakeningSpell.defaultStats().getRadius();
        int duration = weakeningSpell.defaultStats().getDuration();

        ItemStack wand = WandUtil.findFocus(player);
        // Enchantment bonuses count only when the found focus is non-empty and enchanted.
        // Otherwise the default stats are used unchanged.
        if (!wand.m_41619_() && wand.m_41793_()) {
            // Each Potency level adds SpellConfig.PotencyPower. For example, 2 levels at power 1
            // raise potency by 2.
            potency  += WandUtil.getLevels(ModEnchantments.POTENCY.get(), player)
                    * SpellConfig.PotencyPower.get();
            radius   += WandUtil.getLevels(ModEnchantments.RADIUS.get(), player);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), player);
        }

        // The amplifier sits 4 above potency, so base potency 0 gives amplifier 4.
        int vulnAmplifier = potency + 4;

        // Mark every non-allied living entity within the radius
        for (LivingEntity target : player.m_284548_().m_45976_(
                LivingEntity.class,
                player.m_20191_().m_82400_(radius))) {
            // The search area is the player's box grown by the radius on every side, not a sphere.
            // Allies inside it are skipped.
            if (MobUtil.areAllies(player, target)) continue;
            VulnerabilityMarkHelper.applyMark(target,
                    MathHelper.secondsToTicks(duration),
                    vulnAmplifier);
        }
    }

    public static void onStop(ServerPlayer player, ISpell spell) {
    }

    public static void onCasting(ServerPlayer player, ISpell spell, int tick) {
    }

    /**
     * False when the player has no Night Cube. True as soon as any active slot holds The
     * Acknowledgment.
     */
    private static boolean playerHasAcknowledgment(ServerPlayer player) {
        // Obtain the player's Night Cube
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        // Not found
        if (cube.m_41619_()) return false;
        //Check if the active contents contain The Acknowledgment
        for (NightCubeContentHandler.SlotEntry entry :
                NightCubeContentHandler.getActiveContents(cube, player)) {
            if (entry.content() instanceof TheAcknowledgmentContent) return true;
        }
        return false;
    }
}
