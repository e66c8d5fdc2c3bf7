/*
 * Launches void sword waves from player clicks. A per-server set records the players who launch
 * with left click, and launch only proceeds when the click kind matches that setting, the player
 * can launch and, for right clicks, the offhand does not take priority. A successful spawn plays a
 * sound, sets a 10-tick cooldown and costs one durability. Logout removes the player from the set,
 * and server stop drops that server's entry.
 */
package com.renvivel.goeticlegacy.common.item.voidsword;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.renvivel.goeticlegacy.common.entity.voidsword.VoidSwordWaveEntity;
import com.renvivel.goeticlegacy.common.item.VoidSwordItem;
import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class VoidSwordInput {
    /**
     * Keyed by server instance so that state from one server never applies to another; empty sets
     * are removed.
     */
    private static final Map<MinecraftServer, Set<UUID>> LEFT_CLICK_PLAYERS = new HashMap<>();

    private VoidSwordInput() {
    }

    public static boolean leftClickEnabled(ServerPlayer player) {
        Set<UUID> players = LEFT_CLICK_PLAYERS.get(player.f_8924_);
        return players != null && players.contains(player.m_20148_());
    }

    public static void setLeftClick(ServerPlayer player, boolean enabled) {
        if (enabled) {
            LEFT_CLICK_PLAYERS.computeIfAbsent(player.f_8924_, key -> new HashSet<>())
                    .add(player.m_20148_());
            return;
        }
        Set<UUID> players = LEFT_CLICK_PLAYERS.get(player.f_8924_);
        if (players == null) {
            return;
        }
        players.remove(player.m_20148_());
        if (players.isEmpty()) {
            LEFT_CLICK_PLAYERS.remove(player.f_8924_);
        }
    }

    /**
     * A shield-capable offhand item, or a wand not on cooldown, claims the right click instead of
     * the sword.
     */
    public static boolean offhandHasPriority(Player player) {
        ItemStack offhand = player.m_21206_();
        return offhand.canPerformAction(ToolActions.SHIELD_BLOCK)
                || offhand.m_41720_() instanceof IWand wand && !wand.isOnCooldown(player, offhand);
    }

    public static boolean canLaunch(Player player) {
        return player.m_21205_().m_41720_() instanceof VoidSwordItem
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && !player.m_36335_().m_41519_(player.m_21205_().m_41720_());
    }

    public static boolean launch(ServerPlayer player, boolean leftClick) {
        // Each click kind only launches for players whose setting matches it.
        if (leftClick != leftClickEnabled(player)
                || !canLaunch(player)
                || !leftClick && offhandHasPriority(player)) {
            return false;
        }
        ItemStack stack = player.m_21205_();
        // If the wave fails to spawn, no sound, cooldown or durability cost follows.
        if (!player.m_284548_().m_7967_(VoidSwordWaveEntity.launch(player))) {
            return false;
        }
        player.m_284548_().m_6269_(null, player, ModSounds.VOID_SWORD_WAVE.get(),
                player.m_5720_(), 0.85F, 1.0F);
        // canLaunch reads this cooldown to block launches for the next 10 ticks.
        player.m_36335_().m_41524_(stack.m_41720_(), 10);
        // The callback runs the main-hand break effect if the stack breaks.
        stack.m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));
        if (!leftClick) {
            // Only right-click launches trigger a main-hand swing here.
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        return true;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            setLeftClick(player, false);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LEFT_CLICK_PLAYERS.remove(event.getServer());
    }
}
