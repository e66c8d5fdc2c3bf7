/*
 * Server-side handler for tesseract actions sent by the client, where each packet carries one
 * Action and one int whose meaning depends on the action. handle runs on the server thread.
 * RECALL_ROW is checked against the player's aim and main hand and then passed to
 * MyriadDeploymentService. Every other action first finds a held tesseract and migrates its
 * servant storage, then either opens one of three menus or edits the stack's active row or
 * selected column.
 */
package com.renvivel.goeticlegacy.network.myriadtesseract;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAddress;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadDeploymentService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadExtensionMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootMenu;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadLootStorage;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadServantStorage;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadStorageResolver;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadTesseractMenu;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * value is not read by the three OPEN actions or by RECALL_ROW. For CYCLE_ROW it is a step passed
 * to cycleRow, for SET_ROW it is a row index, and for SELECT_COLUMN it is a column from 0 to 7.
 */
public record PacketMyriadAction(PacketMyriadAction.Action action, int value) {
    public enum Action {
        OPEN,
        OPEN_EXTENSIONS,
        OPEN_LOOT,
        CYCLE_ROW,
        SET_ROW,
        SELECT_COLUMN,
        RECALL_ROW
    }

    /**
     * The action is written before the value, and decode reads them back in that same order.
     */
    public static void encode(PacketMyriadAction packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.action);
        buf.m_130130_(packet.value);
    }

    public static PacketMyriadAction decode(FriendlyByteBuf buf) {
        return new PacketMyriadAction(buf.m_130066_(Action.class), buf.m_130242_());
    }

    /**
     * The work is queued onto the server thread because it touches the player and item stacks. The
     * packet is marked handled right away, before the queued work runs.
     */
    public static void handle(PacketMyriadAction packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // RECALL_ROW skips findHand and the storage migration below, and it works only with
            // the tesseract in the main hand.
            if (packet.action == Action.RECALL_ROW) {
                ItemStack held = player.m_21205_();
                // Reach comes from the Forge block-reach attribute and is clamped to at least 1.0,
                // so a lowered attribute still casts a short ray.
                double reach = Math.max(1.0D, player.m_21133_(ForgeMod.BLOCK_REACH.get()));
                HitResult hit = player.m_19907_(reach, 1.0F, false);
                // Every condition must hold: the player is sneaking, the main-hand item is a
                // tesseract, and the ray hit the top face of a block. Otherwise the request is
                // ignored and nothing is sent back.
                if (!player.m_6144_() || !(held.m_41720_() instanceof MyriadTesseractItem)
                        || !(hit instanceof BlockHitResult blockHit)
                        || hit.m_6662_() != HitResult.Type.BLOCK
                        || blockHit.m_82434_() != Direction.UP) {
                    return;
                }
                // The row comes from the stack's normalized active row, so the packet's value
                // plays no part in a recall.
                MyriadDeploymentService.recallActiveRow(
                        player,
                        held,
                        MyriadStorageResolver.normalizeActiveRow(held)
                );
                return;
            }
            // The main hand wins when both hands hold a tesseract. If neither hand holds one, the
            // packet is dropped.
            InteractionHand hand = findHand(player);
            if (hand == null) return;
            ItemStack stack = player.m_21120_(hand);
            // Migration runs on the stack before any branch below reads or edits it.
            MyriadServantStorage.ensureMigrated(player.m_284548_(), stack);
            switch (packet.action) {
                case OPEN -> open(player, hand);
                case OPEN_EXTENSIONS -> openExtensions(player, hand);
                case OPEN_LOOT -> openLoot(player, hand, stack);
                case CYCLE_ROW -> {
                    // A zero step is ignored without touching the stack.
                    if (packet.value == 0) return;
                    MyriadStorageResolver.cycleRow(stack, packet.value);
                    player.m_150109_().m_6596_();
                    // When the tesseract menu is open, its changes are broadcast at once so the
                    // client sees the new row. Other open menus are left alone.
                    if (player.f_36096_ instanceof MyriadTesseractMenu) {
                        player.f_36096_.m_38946_();
                    }
                }
                case SET_ROW -> {
                    // Only existing rows can be made active, and an unknown index is dropped
                    // silently. Unlike CYCLE_ROW, no menu broadcast follows.
                    if (!MyriadStorageResolver.rowExists(stack, packet.value)) return;
                    MyriadStorageResolver.setActiveRow(stack, packet.value);
                    player.m_150109_().m_6596_();
                }
                case SELECT_COLUMN -> {
                    // There are eight columns, 0 to 7, so a value of 8 is rejected before any
                    // storage lookup.
                    if (packet.value < 0 || packet.value >= 8) return;
                    int row = MyriadStorageResolver.normalizeActiveRow(stack);
                    // The column is resolved at the active row. It is stored only if that address
                    // maps to storage and an esoteric tesseract covers the resolved local slot.
                    MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack,
                            new MyriadAddress(row, packet.value));
                    if (resolved == null
                            || EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot()) == null) {
                        return;
                    }
                    // The choice is kept in the stack's tag under selectedColumn, and the tag is
                    // created if it is absent.
                    stack.m_41784_().m_128405_("selectedColumn", packet.value);
                    player.m_150109_().m_6596_();
                    // The pick sound goes straight to this player's connection, so only this
                    // player hears it. It plays at their position with volume and pitch 1 and a
                    // seed drawn from the level's random.
                    player.f_8906_.m_9829_(new ClientboundSoundPacket(
                            ModSounds.FOCUS_PICK.getHolder().get(),
                            SoundSource.PLAYERS,
                            player.m_20185_(),
                            player.m_20186_(),
                            player.m_20189_(),
                            1.0F,
                            1.0F,
                            player.m_9236_().m_213780_().m_188505_()
                    ));
                }
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Returns the hand holding a tesseract, checking the main hand first, or null when neither
     * hand holds one.
     */
    private static InteractionHand findHand(ServerPlayer player) {
        if (player.m_21205_().m_41720_() instanceof MyriadTesseractItem) return InteractionHand.MAIN_HAND;
        if (player.m_21206_().m_41720_() instanceof MyriadTesseractItem) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * The hand is written into the open-screen data so the client can build a MyriadTesseractMenu
     * bound to the same hand.
     */
    private static void open(ServerPlayer player, InteractionHand hand) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("container.goeticlegacy.myriad_tesseract");
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new MyriadTesseractMenu(id, inv, hand);
            }
        };
        NetworkHooks.openScreen(player, provider, buf -> buf.m_130068_(hand));
    }

    private static void openExtensions(ServerPlayer player, InteractionHand hand) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("container.goeticlegacy.myriad_extensions");
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new MyriadExtensionMenu(id, inv, hand);
            }
        };
        NetworkHooks.openScreen(player, provider, buf -> buf.m_130068_(hand));
    }

    /**
     * Only an awakened tesseract opens its loot storage. Otherwise nothing happens.
     */
    private static void openLoot(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        if (!MyriadAwakening.isAwakened(stack)) return;
        int configuredCapacity = Config.MYRIAD_TESSERACT.lootStorageSlots.get();
        // Capacity is the size of the item list the loot storage actually opens with, not the raw
        // configured count. Both the server menu and the client receive this same number, so their
        // slot counts agree.
        int capacity = MyriadLootStorage.open(player.m_284548_(), stack, configuredCapacity).items().size();
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("container.goeticlegacy.myriad_loot");
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new MyriadLootMenu(id, inv, hand, capacity);
            }
        };
        // The extra data is the hand followed by the capacity.
        NetworkHooks.openScreen(player, provider, buf -> {
            buf.m_130068_(hand);
            buf.m_130130_(capacity);
        });
    }
}
