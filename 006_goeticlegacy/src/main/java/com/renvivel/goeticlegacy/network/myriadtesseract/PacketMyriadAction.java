/*
 * Defines the client-to-server packet behind the Myriad Tesseract's basic actions: opening one of
 * its three menus, changing the active row and picking a column. The server resolves which hand
 * holds a Myriad Tesseract item, then dispatches on the action and uses the single int value as a
 * row step, a row index or a column index, depending on the action. Every branch works on the same
 * held stack, edits its data through MyriadStorageResolver, then marks the player's inventory
 * changed. The menu-opening helpers write the hand, and for loot also the capacity, into the
 * open-screen buffer so the client can build the matching menu.
 */
package com.renvivel.goeticlegacy.network.myriadtesseract;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadExtensionMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootStorage;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * The meaning of value depends on the action: OPEN, OPEN_EXTENSIONS and OPEN_LOOT ignore it;
 * CYCLE_ROW treats it as a step; SET_ROW treats it as a row index; SELECT_COLUMN treats it as a
 * column from 0 to 7.
 */
public record PacketMyriadAction(PacketMyriadAction.Action action, int value) {
    public enum Action {OPEN, OPEN_EXTENSIONS, OPEN_LOOT, CYCLE_ROW, SET_ROW, SELECT_COLUMN}

    public static void encode(PacketMyriadAction packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.action);
        buf.m_130130_(packet.value);
    }

    public static PacketMyriadAction decode(FriendlyByteBuf buf) {
        // Reads the action and then the value, in the same order that encode writes them; changing
        // one side without the other breaks the packet.
        return new PacketMyriadAction(buf.m_130066_(Action.class), buf.m_130242_());
    }

    public static void handle(PacketMyriadAction packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        // The work is queued onto the server thread, so touching the player and the stack there
        // does not race with the game tick.
        context.enqueueWork(() -> {
            var player = context.getSender();
            if (player == null) return;
            var hand = findHand(player);
            // If neither hand holds a Myriad Tesseract item, the packet does nothing.
            if (hand == null) return;
            var stack = player.m_21120_(hand);
            switch (packet.action) {
                case OPEN -> open(player, hand);
                case OPEN_EXTENSIONS -> openExtensions(player, hand);
                case OPEN_LOOT -> openLoot(player, hand, stack);
                case CYCLE_ROW -> {
                    // A step of zero would change nothing, so it returns before any data is edited
                    // or synced.
                    if (packet.value == 0) return;
                    MyriadStorageResolver.cycleRow(stack, packet.value);
                    player.m_150109_().m_6596_();
                    // The open menu is refreshed only when it is the tesseract menu, since only
                    // that menu shows the active row.
                    if (player.f_36096_ instanceof MyriadTesseractMenu) {
                        player.f_36096_.m_38946_();
                    }
                }
                case SET_ROW -> {
                    // Row indexes the resolver does not know are ignored rather than stored.
                    if (!MyriadStorageResolver.rowExists(stack, packet.value)) return;
                    MyriadStorageResolver.setActiveRow(stack, packet.value);
                    player.m_150109_().m_6596_();
                }
                case SELECT_COLUMN -> {
                    // Only columns 0 to 7 are accepted, the same eight columns that
                    // PacketMyriadLayoutAction uses when it packs an address.
                    if (packet.value < 0 || packet.value >= 8) return;
                    var row = MyriadStorageResolver.normalizeActiveRow(stack);
                    var resolved = MyriadStorageResolver.resolve(stack, new MyriadAddress(row, packet.value));
                    // The column is stored only if the slot at the active row and that column
                    // resolves and is covered by the esoteric adapter. Any other slot leaves the
                    // earlier selection unchanged and plays no sound.
                    if (resolved == null
                            || EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot()) == null) return;
                    stack.m_41784_().m_128405_("selectedColumn", packet.value);
                    player.m_150109_().m_6596_();
                    // The sound packet is sent only to this player's connection, at the player's
                    // own position with a seed from the level's random source, so nearby players
                    // do not hear the selection sound.
                    player.f_8906_.m_9829_(new ClientboundSoundPacket(
                            ModSounds.FOCUS_PICK.getHolder().get(), SoundSource.PLAYERS,
                            player.m_20185_(), player.m_20186_(), player.m_20189_(), 1.0F, 1.0F,
                            player.m_9236_().m_213780_().m_188505_()));
                }
            }
        });
        // The packet is marked handled right away, while the queued work runs later on the server
        // thread.
        context.setPacketHandled(true);
    }

    /**
     * Checks the main hand before the off hand, so a player holding two tesseracts always acts on
     * the main-hand one; returns null when neither hand holds one.
     */
    private static InteractionHand findHand(ServerPlayer player) {
        if (player.m_21205_().m_41720_() instanceof MyriadTesseractItem) return InteractionHand.MAIN_HAND;
        if (player.m_21206_().m_41720_() instanceof MyriadTesseractItem) return InteractionHand.OFF_HAND;
        return null;
    }

    private static void open(ServerPlayer player, InteractionHand hand) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("container.goeticlegacy.myriad_tesseract");
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player menuPlayer) {
                return new MyriadTesseractMenu(containerId, inventory, hand);
            }
        };
        // The hand is written into the open-screen buffer so the client-side menu binds to the
        // same hand as the server-side one.
        NetworkHooks.openScreen(player, provider, buffer -> buffer.m_130068_(hand));
    }

    private static void openExtensions(ServerPlayer player, InteractionHand hand) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("container.goeticlegacy.myriad_extensions");
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player menuPlayer) {
                return new MyriadExtensionMenu(containerId, inventory, hand);
            }
        };
        NetworkHooks.openScreen(player, provider, buffer -> buffer.m_130068_(hand));
    }

    private static void openLoot(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        // The loot menu opens only for an awakened stack; otherwise the packet has no effect.
        if (!MyriadAwakening.isAwakened(stack)) return;
        var lootSlots = (int) Config.MYRIAD_TESSERACT.lootStorageSlots.get();
        // The capacity is taken from the size of the opened storage's item list, which may differ
        // from the configured slot count. That size is what both sides use.
        var capacity = MyriadLootStorage.open(player.m_284548_(), stack, lootSlots).items().size();
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("container.goeticlegacy.myriad_loot");
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player menuPlayer) {
                return new MyriadLootMenu(containerId, inventory, hand, capacity);
            }
        };
        NetworkHooks.openScreen(player, provider, buffer -> {
            buffer.m_130068_(hand);
            // The capacity follows the hand in the buffer, so the client must read the hand first
            // and the capacity second.
            buffer.m_130130_(capacity);
        });
    }
}
