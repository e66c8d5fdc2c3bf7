/*
 * Lifecycle callbacks for Goety spells cast by a server player; only `onCast` does any work. When
 * the spell is a `WeakeningSpell` and the caster's Night Cube holds an active
 * `TheAcknowledgmentContent`, it recomputes potency, radius and duration with the focus
 * enchantments. It then puts a vulnerability mark on every non-allied living entity in range. The
 * start, stop and per-tick hooks are empty.
 */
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
 * Goety 法术生命周期钩子。
 */
public class GoetySpellHooks {

    public static void onStart(ServerPlayer player, ISpell spell) {
    }

    public static void onCast(ServerPlayer player, ISpell spell) {
        // TheAcknowledgment：施放 WeakeningSpell 时给非友方 LivingEntity 施加易伤标记
        if (spell instanceof WeakeningSpell weakeningSpell) {
            // This bails out before any stat work, so players without the content pay only the
            // cube lookup.
            if (!playerHasAcknowledgment(player)) return;

            // 计算实际 potency / radius / duration
            int potency  = weakeningSpell.defaultStats().getPotency();
            int radius   = (int) weakeningSpell.defaultStats().getRadius();
            int duration = weakeningSpell.defaultStats().getDuration();
            ItemStack focus = WandUtil.findFocus(player);
            // Enchantment bonuses apply only when a focus is found and it is enchanted. For
            // example, two Potency levels with `PotencyPower` 1 add 2 to potency.
            if (!focus.m_41619_() && focus.m_41793_()) {
                potency  += WandUtil.getLevels(ModEnchantments.POTENCY.get(), player)
                        * SpellConfig.PotencyPower.get();
                radius   += WandUtil.getLevels(ModEnchantments.RADIUS.get(), player);
                duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), player);
            }

            // TheAcknowledgment 虚弱增幅：标记等级 = 虚弱等级 + 4
            int vulnAmplifier = potency + 4;

            // The search area is the player's bounding box grown by `radius` on every side, so it
            // is a box, not a sphere.
            for (LivingEntity target : player.m_284548_().m_45976_(
                    LivingEntity.class, player.m_20191_().m_82400_(radius))) {
                if (MobUtil.areAllies(player, target)) continue;
                // `duration` is in seconds and is converted to ticks here; 10 seconds becomes 200
                // ticks.
                VulnerabilityMarkHelper.applyMark(target,
                        MathHelper.secondsToTicks(duration), vulnAmplifier);
            }
        }
    }

    public static void onStop(ServerPlayer player, ISpell spell) {
    }

    public static void onCasting(ServerPlayer player, ISpell spell, int tick) {
    }

    // ── 工具方法 ──

    private static boolean playerHasAcknowledgment(ServerPlayer player) {
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        // A player with no Night Cube never qualifies.
        if (cube.m_41619_()) return false;
        for (var entry : NightCubeContentHandler.getActiveContents(cube)) {
            if (entry.content() instanceof TheAcknowledgmentContent) return true;
        }
        return false;
    }
}
