/*
 * Keeps a multiply-total luck modifier under GoldenScrollItem.LUCK in line with whether a
 * GoldenScrollItem fills the player's goeticlegacy_scroll curio slot, and turns luck into extra
 * looting. refresh runs at the end of each server player tick and from the item's curio hooks, and
 * the modifier is dropped on logout. Looting goes to the player who caused the damage, or to the
 * owner of the servant the damage is attributed to, and only when that player's scroll has the
 * golden correction enabled.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.server.level.ServerPlayer;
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

    /**
     * Divides luck by the configured luck-per-looting and floors it, so with 10 per level a luck
     * of 25 gives 2 and 9.9 gives 0. NaN, infinite, zero and negative luck give 0 without
     * dividing.
     */
    public static long extraLooting(double luck) {
        return Double.isFinite(luck) && luck > 0D
            ? (long) Math.floor(luck / Config.read(Config.SCROLLS.goldenLuckPerLooting))
            : 0L;
    }

    public static void refresh(ServerPlayer player) {
        var attribute = player.m_21051_(Attributes.f_22286_);
        if (attribute == null) {
            return;
        }
        var scroll = ItemEffectQuery.curio(player, "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof GoldenScrollItem
        );
        var current = attribute.m_22111_(GoldenScrollItem.LUCK);
        // With no scroll the modifier is removed. With one, it is rebuilt only when it is missing
        // or its amount or operation differs from config, and the old one is removed first so the
        // new one can take the same UUID.
        if (scroll.isEmpty()) {
            if (current != null) attribute.m_22120_(GoldenScrollItem.LUCK);
        } else if (current == null
            || current.m_22218_() != Config.read(Config.SCROLLS.goldenLuck)
            || current.m_22217_() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
            attribute.m_22120_(GoldenScrollItem.LUCK);
            attribute.m_22118_(new AttributeModifier(GoldenScrollItem.LUCK,
                "golden_scroll_luck", Config.read(Config.SCROLLS.goldenLuck),
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void looting(LootingLevelEvent event) {
        // Dismissal damage and a missing damage source never grant looting.
        if (event.getEntity().m_9236_().f_46443_ || event.getDamageSource() == null) return;
        var source = event.getDamageSource();
        if (source.m_276093_(ModDamageSource.DISMISSED)) return;
        // A player who caused the damage directly is credited first; otherwise the owner of the
        // attributed servant, but only if the helper confirms the servant belongs to that owner.
        ServerPlayer player = source.m_7639_() instanceof ServerPlayer direct ? direct : null;
        if (player == null) {
            var attack = ServantAttackAttribution.from(source);
            if (attack != null && attack.owner() instanceof ServerPlayer owner
                && GoetyServantHelper.isOwnedByPlayer(attack.servant(), owner)) {
                player = owner;
            }
        }
        if (player == null) return;
        var scroll = ItemEffectQuery.curio(player, "goeticlegacy_scroll",
            stack -> stack.m_41720_() instanceof GoldenScrollItem
        );
        if (scroll.isEmpty() || !scroll.get().correctionEnabled(GoldenScrollItem.CORRECTION)) {
            return;
        }
        var luck = player.m_21133_(Attributes.f_22286_);
        if (!Double.isFinite(luck) || luck <= 0D) return;
        long bonus = extraLooting(luck);
        // The sum is done in long and clamped to Integer.MAX_VALUE, so a very large luck cannot
        // wrap the looting level negative.
        event.setLootingLevel((int) Math.min(Integer.MAX_VALUE, event.getLootingLevel() + bonus));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var attr = player.m_21051_(Attributes.f_22286_);
            if (attr != null) attr.m_22120_(GoldenScrollItem.LUCK);
        }
    }
}
