/*
 * Mirrors a design-capture session on the client and, while it is active, turns attack and use
 * presses into corner packets for the server. sync sets the anchor and first corner and resets the
 * preview override in CreateSelectionRenderer; interaction updates that override as corners are
 * picked, so the outline follows each click.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketDesignCaptureCorner;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class DesignCaptureClient {
    private static BlockPos anchor;
    private static BlockPos first;

    private DesignCaptureClient() {}

    /**
     * When inactive, both fields are cleared; the override's second corner is reset to null either
     * way.
     */
    public static void sync(boolean active, BlockPos value, BlockPos firstCorner) {
        anchor = active ? value : null;
        first = active ? firstCorner : null;
        CreateSelectionRenderer.setExternal(first, null);
    }

    public static boolean active() {
        return anchor != null;
    }

    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;

        // Use while that key mapping is held cancels the session, with the anchor sent as both
        // positions.
        if (event.isUseItem() && minecraft.f_91066_.f_92090_.m_90857_()) {
            ModNetwork.INSTANCE.sendToServer(new PacketDesignCaptureCorner(anchor, anchor, PacketDesignCaptureCorner.Action.CANCEL));
        } else if ((event.isAttack() || event.isUseItem()) && minecraft.f_91077_ instanceof BlockHitResult hit
                && hit.m_6662_() != HitResult.Type.MISS) {
            // Attack picks the first corner; use sends a second corner only once a first exists.
            if (event.isAttack()) {
                first = hit.m_82425_();
                CreateSelectionRenderer.setExternal(first, null);
                ModNetwork.INSTANCE.sendToServer(new PacketDesignCaptureCorner(anchor, first, PacketDesignCaptureCorner.Action.FIRST));
            } else if (first != null) {
                CreateSelectionRenderer.setExternal(first, hit.m_82425_());
                ModNetwork.INSTANCE.sendToServer(new PacketDesignCaptureCorner(anchor, hit.m_82425_(), PacketDesignCaptureCorner.Action.SECOND));
            }
        }
        // Every press while active is cancelled without a hand swing, even on a miss, so the
        // normal attack and use actions never run.
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
