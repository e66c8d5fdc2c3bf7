/*
 * Decides when a held Nihil sword launches a wave entity. Each player is in one of two modes per
 * server: listed in LEFT_CLICK_PLAYERS means left click launches, and otherwise right click does.
 * launch accepts only the click that matches the mode. The mode is set by setLeftClick and cleared
 * on logout and when the server stops.
 */
package com.renvivel.goeticlegacy.common.item.nihilsword;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.renvivel.goeticlegacy.common.entity.nihilsword.NihilSwordWaveEntity;
import com.renvivel.goeticlegacy.common.item.NihilSwordItem;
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
public final class NihilSwordInput {
    // Players who launch waves with left click, per server.
    private static final Map<MinecraftServer, Set<UUID>> LEFT_CLICK_PLAYERS = new HashMap<>();

    private NihilSwordInput() {}

    public static boolean leftClickEnabled(ServerPlayer player) {
        Set<UUID> players = LEFT_CLICK_PLAYERS.get(player.f_8924_);
        // A missing server entry or a missing UUID means right-click mode.
        return players != null && players.contains(player.m_20148_());
    }

    public static void setLeftClick(ServerPlayer player, boolean enabled) {
        if (enabled) {
            // Enabling is idempotent, since adding the same UUID twice changes nothing.
            LEFT_CLICK_PLAYERS.computeIfAbsent(player.f_8924_, server -> new HashSet<>())
                    .add(player.m_20148_());
        } else {
            Set<UUID> players = LEFT_CLICK_PLAYERS.get(player.f_8924_);
            if (players == null) return;
            players.remove(player.m_20148_());
            // The empty set is dropped here, which keeps the map invariant.
            if (players.isEmpty()) LEFT_CLICK_PLAYERS.remove(player.f_8924_);
        }
    }

    // A shield or a wand that is off cooldown in the offhand takes precedence over right click.
    public static boolean offhandHasPriority(Player player) {
        ItemStack offhand = player.m_21206_();
        return offhand.canPerformAction(ToolActions.SHIELD_BLOCK)
                || offhand.m_41720_() instanceof IWand wand && !wand.isOnCooldown(player, offhand);
    }

    public static boolean canLaunch(Player player) {
        // The main-hand item must be a NihilSwordItem that is not on cooldown, and that same
        // cooldown is the one launch sets.
        return player.m_21205_().m_41720_() instanceof NihilSwordItem
                && player.m_6084_() && !player.m_5833_() && !player.m_6117_()
                && !player.m_36335_().m_41519_(player.m_21205_().m_41720_());
    }

    public static boolean launch(ServerPlayer player, boolean leftClick) {
        // A click that does not match the mode is refused; offhand priority only blocks right
        // click.
        if (leftClick != leftClickEnabled(player) || !canLaunch(player)
                || !leftClick && offhandHasPriority(player)) return false;
        ItemStack stack = player.m_21205_();
        // If the wave entity fails to spawn, launch returns false before the sound, cooldown and
        // durability cost are applied.
        if (!player.m_284548_().m_7967_(NihilSwordWaveEntity.launch(player))) return false;
        player.m_284548_().m_6269_(null, player, ModSounds.NIHIL_SWORD_WAVE.get(),
                player.m_5720_(), 0.85F, 1F);
        // Puts the sword item on a cooldown of 10, which canLaunch checks before the next launch.
        player.m_36335_().m_41524_(stack.m_41720_(), 10);
        // Costs 1 durability and passes a main-hand callback to the stack.
        stack.m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));
        // Right click also swings the sword.
        if (!leftClick) player.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out resets the player to right-click mode.
        if (event.getEntity() instanceof ServerPlayer player) setLeftClick(player, false);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drop the stopped server's entry.
        LEFT_CLICK_PLAYERS.remove(event.getServer());
    }
}
