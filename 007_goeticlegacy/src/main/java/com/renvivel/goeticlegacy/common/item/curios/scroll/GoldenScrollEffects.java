package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the Golden Scroll's LUCK multiplier in sync with whether a Golden Scroll is worn in the scroll slot,
 * refreshing it at the end of every server player tick.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GoldenScrollEffects {

    private GoldenScrollEffects() {}

    /**
     * Converges {@code player}'s LUCK multiplier to the scroll slot: applied while a Golden Scroll is worn, removed
     * once it is gone. The modifier is rebuilt only when it is missing or its amount or operation no longer matches
     * the config.
     */
    public static void refresh(ServerPlayer player) {
        // Without a LUCK attribute there is nothing to keep in sync.
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        if (luck == null) {
            return;
        }
        boolean wearing = ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                stack -> stack.getItem() instanceof GoldenScrollItem).isPresent();
        AttributeModifier existing = luck.getModifier(GoldenScrollItem.LUCK);
        if (!wearing) {
            if (existing != null) {
                luck.removeModifier(GoldenScrollItem.LUCK);
            }
            return;
        }
        // The amount is compared exactly with the config, so a changed setting is applied on the
        // next refresh.
        if (existing == null
                || existing.getAmount() != Config.read(Config.SCROLLS.goldenLuck)
                || existing.getOperation() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
            // Removed first, because adding a modifier whose id is already applied throws.
            luck.removeModifier(GoldenScrollItem.LUCK);
            luck.addPermanentModifier(new AttributeModifier(GoldenScrollItem.LUCK,
                    "golden_scroll_luck", Config.read(Config.SCROLLS.goldenLuck),
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Server players only, once per tick at the END phase.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            refresh(player);
        }
    }

    /**
     * Removes the LUCK modifier when the player logs out.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Permanent modifiers are saved with the player, so the multiplier is dropped here. It is
        // re-added on a later tick if the scroll is still worn.
        if (event.getEntity() instanceof ServerPlayer player) {
            AttributeInstance luck = player.getAttribute(Attributes.LUCK);
            if (luck != null) {
                luck.removeModifier(GoldenScrollItem.LUCK);
            }
        }
    }
}
