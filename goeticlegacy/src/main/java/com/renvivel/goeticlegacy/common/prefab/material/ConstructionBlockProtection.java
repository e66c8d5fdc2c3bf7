/*
 * Cancels a server player's break of a block whose entity is a PlacedShapingStaffBlockEntity when
 * manufacturing or design capture reports something pending for that player at that position, and
 * tells the player why. Other breaks go ahead untouched.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps construction blocks intact until manufacturing or blueprint extraction. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ConstructionBlockProtection {
    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        // Non-server players and other blocks return at once and are never cancelled.
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !(event.getLevel().m_7702_(event.getPos()) instanceof PlacedShapingStaffBlockEntity)) return;
        try {
            // The break is only allowed when both lookups return null.
            if (ConstructionManufacturingService.pending(player, event.getPos()) == null
                    && DesignCaptureService.pending(player, event.getPos()) == null) {
                return;
            }
        } catch (Exception ignored) {
            // A failed lookup keeps the block locked.
        }
        event.setCanceled(true);
        player.m_5661_(Component.m_237115_(
                "gui.goeticlegacy.construction.break_locked"), true);
    }
}
