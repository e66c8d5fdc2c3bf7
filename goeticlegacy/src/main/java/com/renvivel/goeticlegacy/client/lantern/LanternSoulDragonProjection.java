/*
 * Draws a quarter-scale ender dragon in place of each player for whom
 * LanternSoulDragonState.active is true, then cancels normal player rendering. Dragons are kept in
 * MODELS, keyed by player UUID and built against the level stored in owner. The end-of-tick
 * handler drops entries whose player is gone or inactive. The level is compared on every tick and
 * render, and logout clears everything, so no dragon outlives the level it was made for.
 */
package com.renvivel.goeticlegacy.client.lantern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulDragonState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class LanternSoulDragonProjection {
    /**
     * One dragon per player UUID, so animation fields carry over between frames instead of being
     * rebuilt.
     */
    private static final Map<UUID, EnderDragon> MODELS = new HashMap<>();
    private static ClientLevel owner;

    private LanternSoulDragonProjection() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A changed level, including becoming null, discards all dragons, since they were created
        // with the old level.
        if (level != owner) {
            MODELS.clear();
            owner = level;
        }
        if (level == null) {
            return;
        }
        // Players who are no longer found in the level, or whose dragon state is off, lose their
        // cached dragon.
        MODELS.keySet().removeIf(id -> {
            Player player = level.m_46003_(id);
            return player == null || !LanternSoulDragonState.active(player);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MODELS.clear();
        owner = null;
    }

    @SubscribeEvent
    public static void render(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Skips players whose dragon state is off, those for whom m_20145_ returns true, and
        // events another handler already cancelled.
        if (!LanternSoulDragonState.active(player) || player.m_20145_() || event.isCanceled()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The dragon is built against the client level, so players reporting a different level are
        // left to normal rendering.
        if (minecraft.f_91073_ == null || player.m_9236_() != minecraft.f_91073_) {
            return;
        }
        if (owner != minecraft.f_91073_) {
            MODELS.clear();
            owner = minecraft.f_91073_;
        }
        // Created on first render for a player, then reused.
        EnderDragon dragon = MODELS.computeIfAbsent(player.m_20148_(),
                ignored -> new EnderDragon(EntityType.f_20565_, owner));
        dragon.m_146884_(player.m_20182_());
        dragon.m_146922_(player.m_146908_());
        dragon.m_146926_(player.m_146909_());
        // The dragon's tick count and two derived fields follow the player's tick count. At tick
        // 40 those fields become 3.9 and 4.0, one tenth of the previous and current tick.
        dragon.f_19797_ = player.f_19797_;
        dragon.f_31081_ = (player.f_19797_ - 1) * 0.1F;
        dragon.f_31082_ = player.f_19797_ * 0.1F;
        dragon.f_31093_ = 0;
        // Every stored history entry gets the player's yaw and Y, so the body segments driven by
        // this history stay level with the head.
        for (double[] position : dragon.f_31092_) {
            position[0] = player.m_146908_();
            position[1] = player.m_20186_();
        }
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        try {
            // Scaling inside the push/pop pair leaves the caller's pose unchanged, even if the
            // dragon renderer throws.
            pose.m_85841_(0.25F, 0.25F, 0.25F);
            minecraft.m_91290_().m_114382_(dragon).m_7392_(dragon, player.m_146908_(),
                    event.getPartialTick(), pose, event.getMultiBufferSource(), event.getPackedLight());
        } finally {
            pose.m_85849_();
        }
        // Cancelling stops the normal player model from drawing under the dragon.
        event.setCanceled(true);
    }
}
