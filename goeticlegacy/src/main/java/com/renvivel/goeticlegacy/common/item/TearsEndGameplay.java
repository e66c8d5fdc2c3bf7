/*
 * Runs a timed debuff: begin attaches a -0.9 MULTIPLY_TOTAL modifier to the player's
 * Attributes.f_22279_ instance and records a Window in the static ACTIVE map, keyed by player
 * UUID. At the end of each server tick ACTIVE is scanned, and once level time reaches a window's
 * expiry the modifier is removed and current health is halved. Dimension change, death, clone,
 * logout and server stop end the window early through clear or removal, which strips the modifier
 * without cutting health.
 */
package com.renvivel.goeticlegacy.common.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class TearsEndGameplay {
    /**
     * 128 ticks, compared against level time from m_46467_.
     */
    public static final int DURATION_TICKS = 8 * 16;

    private static final UUID SLOW_ID = UUID.fromString("6b40ef6d-4cdb-4c9d-8f05-6f4d8e41d7a1");

    /**
     * MULTIPLY_TOTAL scales the final attribute value by 1 + (-0.9), so a value of 0.1 becomes
     * 0.01.
     */
    private static final AttributeModifier SLOW = new AttributeModifier(SLOW_ID,
            "Tears End blood-tears drag", -0.9, AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * Keyed by player UUID, so each player has at most one window; the stored ServerPlayer
     * reference is compared against the live lookup in tick.
     */
    private static final Map<UUID, Window> ACTIVE = new HashMap<>();

    private TearsEndGameplay() {
    }

    /**
     * Applies the slow and schedules the health cut for when the window expires.
     */
    public static void begin(ServerPlayer player) {
        // Clearing first drops any earlier window, so a repeat call restarts the full 128 ticks
        // instead of stacking; the m_22109_ check keeps the same modifier from being added twice.
        clear(player);
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && !speed.m_22109_(SLOW)) {
            speed.m_22118_(SLOW);
        }
        ACTIVE.put(player.m_20148_(), new Window(player, player.m_284548_().m_46467_() + DURATION_TICKS));
    }

    private static void removeModifier(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SLOW_ID);
        }
    }

    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ACTIVE.remove(player.m_20148_());
        removeModifier(player);
    }

    /**
     * After the slow window ends, current health is cut in half.
     */
    private static void finish(Window window) {
        ServerPlayer player = window.player();
        removeModifier(player);
        if (!player.m_6084_()) {
            return;
        }
        float health = player.m_21223_();
        if (health > 0.0F) {
            // Health is halved rather than set, so 14 becomes 7; a window that ends on a player
            // failing m_6084_ only loses the modifier.
            player.m_21153_(health * 0.5F);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Window>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Window> entry = iterator.next();
            Window window = entry.getValue();
            ServerPlayer resolved = server.m_6846_().m_11259_(entry.getKey());
            // A missing player, a different ServerPlayer instance under the same UUID, or one
            // failing m_6084_ ends the window with no health cut; removal goes through the
            // iterator so the scan stays valid.
            if (resolved == null || resolved != window.player() || !resolved.m_6084_()) {
                removeModifier(window.player());
                iterator.remove();
                continue;
            }
            if (resolved.m_284548_().m_46467_() >= window.expiryTick()) {
                iterator.remove();
                finish(window);
            }
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        clear(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        clear(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            clear(original);
        }
        if (event.getEntity() instanceof ServerPlayer replacement) {
            clear(replacement);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        clear(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // ACTIVE is static, so it is emptied here to keep windows from carrying over to a later
        // server in the same process.
        for (Window window : ACTIVE.values()) {
            removeModifier(window.player());
        }
        ACTIVE.clear();
    }

    private record Window(ServerPlayer player, long expiryTick) {
    }
}
