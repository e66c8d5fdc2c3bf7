/*
 * Handles a client request about the held Myriad Tesseract item on the server, carried as an
 * action plus one integer. The work is queued onto the server thread, and packets with no sending
 * player are dropped. Most actions first find the hand holding the item, preferring the main hand,
 * and migrate its servant storage. They then either open a menu or change the stack's row or
 * column state. RECALL_ROW is handled separately: it uses only the main hand and needs the player
 * to sneak while looking at the top face of a block within reach. Menus open through NetworkHooks,
 * which writes the hand into the extra data so the client can build the matching menu; the loot
 * menu also writes its capacity.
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
 * The meaning of value depends on the action: a row step for CYCLE_ROW, a row index for SET_ROW,
 * and a column from 0 to 7 for SELECT_COLUMN. The other actions ignore it.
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
     * writeEnum sends the constant's ordinal, so both sides must share the same order of Action
     * constants.
     */
    public static void encode(PacketMyriadAction packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.action);
        buf.writeVarInt(packet.value);
    }

    /**
     * Fields are read in the same order encode writes them.
     */
    public static PacketMyriadAction decode(FriendlyByteBuf buf) {
        return new PacketMyriadAction(buf.readEnum(Action.class), buf.readVarInt());
    }

    public static void handle(PacketMyriadAction packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // This branch runs before findHand because recall looks only at the main hand and
            // never falls back to the offhand.
            if (packet.action == Action.RECALL_ROW) {
                ItemStack held = player.getMainHandItem();
                // The reach is clamped to at least one block, so a zero or negative attribute
                // still gives a usable pick distance.
                double reach = Math.max(1.0D, player.getAttributeValue(ForgeMod.BLOCK_REACH.get()));
                HitResult hit = player.pick(reach, 1.0F, false);
                // pick returns a BlockHitResult of type MISS when nothing is hit, so the type
                // check is needed as well as the instanceof.
                if (player.isShiftKeyDown()
                        && held.getItem() instanceof MyriadTesseractItem
                        && hit instanceof BlockHitResult blockHit
                        && hit.getType() == HitResult.Type.BLOCK
                        && blockHit.getDirection() == Direction.UP) {
                    MyriadDeploymentService.recallActiveRow(player, held, MyriadStorageResolver.normalizeActiveRow(held));
                }
                return;
            }
            // If neither hand holds a tesseract, the request is ignored.
            InteractionHand hand = findHand(player);
            if (hand == null) {
                return;
            }
            ItemStack stack = player.getItemInHand(hand);
            // Migration runs before every remaining action reads or writes the stack's storage.
            MyriadServantStorage.ensureMigrated(player.serverLevel(), stack);
            switch (packet.action) {
                case OPEN -> open(player, hand);
                case OPEN_EXTENSIONS -> openExtensions(player, hand);
                case OPEN_LOOT -> openLoot(player, hand, stack);
                case CYCLE_ROW -> {
                    // A step of zero would change nothing, so the stack is not touched and the
                    // inventory is not marked changed.
                    if (packet.value == 0) {
                        return;
                    }
                    MyriadStorageResolver.cycleRow(stack, packet.value);
                    // Marks the player's inventory as changed after the stack's row was edited in
                    // place.
                    player.getInventory().setChanged();
                    // When the tesseract menu is open, its changes are pushed right away so the
                    // new row shows without waiting.
                    if (player.containerMenu instanceof MyriadTesseractMenu) {
                        player.containerMenu.broadcastChanges();
                    }
                }
                case SET_ROW -> {
                    // A row index that does not exist on this stack is ignored rather than
                    // clamped.
                    if (!MyriadStorageResolver.rowExists(stack, packet.value)) {
                        return;
                    }
                    MyriadStorageResolver.setActiveRow(stack, packet.value);
                    player.getInventory().setChanged();
                }
                case SELECT_COLUMN -> {
                    // Each row has 8 columns, 0 to 7, which matches the row * 8 + column packing
                    // in the layout packet.
                    if (packet.value < 0 || packet.value >= 8) {
                        return;
                    }
                    int row = MyriadStorageResolver.normalizeActiveRow(stack);
                    MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolve(stack, new MyriadAddress(row, packet.value));
                    // The column is stored only if the address resolves and
                    // EsotericTesseractAdapter.covering returns non-null for that storage slot.
                    // Otherwise the selection stays as it was.
                    if (resolved == null || EsotericTesseractAdapter.covering(resolved.storage(), resolved.localSlot()) == null) {
                        return;
                    }
                    stack.getOrCreateTag().putInt("selectedColumn", packet.value);
                    player.getInventory().setChanged();
                    // The sound goes through this player's own connection, so only the requesting
                    // player hears it.
                    player.connection.send(new ClientboundSoundPacket(ModSounds.FOCUS_PICK.getHolder().get(), SoundSource.PLAYERS, player.getX(), player.getY(), player.getZ(), 1.0F, 1.0F, player.level().getRandom().nextLong()));
                }
            }
        });
        // The packet is marked handled at once; the queued work runs later on the server thread.
        context.setPacketHandled(true);
    }

    /**
     * When both hands hold a tesseract, the main hand wins.
     */
    private static InteractionHand findHand(ServerPlayer player) {
        if (player.getMainHandItem().getItem() instanceof MyriadTesseractItem) {
            return InteractionHand.MAIN_HAND;
        }
        if (player.getOffhandItem().getItem() instanceof MyriadTesseractItem) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    /**
     * The anonymous provider captures the hand, so the server menu and the client, which reads it
     * from the buffer, bind to the same stack.
     */
    private static void open(ServerPlayer player, InteractionHand hand) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("container.goeticlegacy.myriad_tesseract");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player opener) {
                return new MyriadTesseractMenu(id, inv, hand);
            }
        };
        NetworkHooks.openScreen(player, provider, buf -> buf.writeEnum(hand));
    }

    /**
     * This follows the same pattern as open, but builds the extensions menu.
     */
    private static void openExtensions(ServerPlayer player, InteractionHand hand) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("container.goeticlegacy.myriad_extensions");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player opener) {
                return new MyriadExtensionMenu(id, inv, hand);
            }
        };
        NetworkHooks.openScreen(player, provider, buf -> buf.writeEnum(hand));
    }

    private static void openLoot(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        // Loot opens only from inside the main menu. The stack must be awakened, the player's
        // current tesseract menu must still be valid and hold this exact stack object (checked
        // with !=), and the loot storage must have items.
        if (!MyriadAwakening.isAwakened(stack) || !(player.containerMenu instanceof MyriadTesseractMenu menu)
                || !menu.stillValid(player)
                || menu.myriad() != stack
                || !MyriadLootStorage.hasItems(player.serverLevel(), stack)) {
            return;
        }
        int configuredCapacity = Config.read(Config.MYRIAD_TESSERACT.lootStorageSlots);
        // Capacity is taken from the size of the item list that open returns, not straight from
        // the config value. The client receives that same number, so both sides build the same
        // number of slots.
        int capacity = MyriadLootStorage.open(player.serverLevel(), stack, configuredCapacity).items().size();
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("container.goeticlegacy.myriad_loot");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player opener) {
                return new MyriadLootMenu(id, inv, hand, capacity);
            }
        };
        // The client must read the hand first and then the capacity, in the order they are written
        // here.
        NetworkHooks.openScreen(player, provider, buf -> {
            buf.writeEnum(hand);
            buf.writeVarInt(capacity);
        });
    }
}
