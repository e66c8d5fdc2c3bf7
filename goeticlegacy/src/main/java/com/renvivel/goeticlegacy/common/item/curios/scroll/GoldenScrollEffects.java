/*
 * Server-side Forge handlers that keep the golden scroll's Attributes.f_22286_ modifier in sync
 * and raise looting levels for kills credited to a scroll wearer. Each player tick end calls
 * refresh, which adds, rewrites or removes the GoldenScrollItem.LUCK modifier based on what
 * ItemEffectQuery.curio finds in the scroll slot; logout strips it. For looting, credit goes to
 * the direct player attacker or, failing that, to the owning player of a servant behind the
 * damage. That player's level then grows by extraLooting of their full attribute value when the
 * scroll's correction is enabled.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenScrollEffects {
    private GoldenScrollEffects() {
    }

    // One extra looting level per 2.5 points of luck.
    public static long extraLooting(double playerLuckAttribute) {
        // Non-finite, zero and negative values give 0; otherwise the quotient is floored, so 4.9
        // gives floor(1.96) = 1 and 5 gives 2.
        return Double.isFinite(playerLuckAttribute) && playerLuckAttribute > 0
                ? (long) Math.floor(playerLuckAttribute / 2.5) : 0;
    }

    /**
     * Keeps the configured multiplicative luck modifier in step with whether a golden scroll is worn. It
     * is rewritten only when missing or different, so calling it every tick does not churn
     * modifiers.
     */
    public static void refresh(ServerPlayer player) {
        // If this player has no such attribute there is nothing to keep in sync.
        AttributeInstance luck = player.m_21051_(Attributes.f_22286_);
        if (luck == null) {
            return;
        }
        boolean equipped = ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof GoldenScrollItem).isPresent();
        AttributeModifier installed = luck.m_22111_(GoldenScrollItem.LUCK);
        if (!equipped) {
            if (installed != null) {
                luck.m_22120_(GoldenScrollItem.LUCK);
            }
            return;
        }
        // Amount is compared by exact double equality with the current config value, so a config
        // change rewrites the modifier on the next tick. An entry under the same id with another
        // operation is also replaced.
        if (installed == null || installed.m_22218_() != Config.read(Config.SCROLLS.goldenLuck)
                || installed.m_22217_() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
            // The old entry is removed before the new one is added, so only one modifier ever sits
            // under LUCK.
            luck.m_22120_(GoldenScrollItem.LUCK);
            luck.m_22118_(new AttributeModifier(GoldenScrollItem.LUCK,
                    "golden_scroll_luck", Config.read(Config.SCROLLS.goldenLuck), AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and server players pass, so refresh runs once per player tick.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void looting(LootingLevelEvent event) {
        // Client-side levels and kills with no damage source get no bonus.
        if (event.getEntity().m_9236_().f_46443_ || event.getDamageSource() == null) {
            return;
        }
        DamageSource source = event.getDamageSource();
        // Dismissal damage is excluded, so dismissing a servant never raises looting.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        // The causing entity is checked first. Only when it is not a server player is the damage
        // traced to a servant, and credit goes to its owner if GoetyServantHelper confirms the
        // ownership.
        ServerPlayer player = source.m_7639_() instanceof ServerPlayer direct ? direct : null;
        if (player == null) {
            ServantAttackAttribution attack = ServantAttackAttribution.from(source);
            if (attack != null && attack.owner() instanceof ServerPlayer owner
                    && GoetyServantHelper.isOwnedByPlayer(attack.servant(), owner)) {
                player = owner;
            }
        }
        if (player == null) {
            return;
        }
        Optional<ItemEffectContext> carrier = ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                stack -> stack.m_41720_() instanceof GoldenScrollItem);
        // Both a worn golden scroll and its enabled correction flag are required.
        if (carrier.isEmpty() || !carrier.get().correctionEnabled(GoldenScrollItem.CORRECTION)) {
            return;
        }
        // Uses the full luck value, including the scroll's own multiplier.
        double playerLuck = player.m_21133_(Attributes.f_22286_);
        // Returns before touching the event when the value cannot yield a bonus.
        if (!Double.isFinite(playerLuck) || playerLuck <= 0) {
            return;
        }
        long bonusLooting = extraLooting(playerLuck);
        // The sum is done in long and clamped so a huge bonus cannot wrap past Integer.MAX_VALUE;
        // e.g. level 3 plus bonus 2 sets 5.
        event.setLootingLevel((int) Math.min(Integer.MAX_VALUE, event.getLootingLevel() + bonusLooting));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance attr = player.m_21051_(Attributes.f_22286_);
            if (attr != null) {
                // refresh re-adds the modifier on a later tick if the scroll is still worn.
                attr.m_22120_(GoldenScrollItem.LUCK);
            }
        }
    }
}
