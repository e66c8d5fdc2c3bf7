/*
 * Carries every structure workshop tool command from client to server as one record holding an
 * action, an int, a block position and text of at most 64 characters. The factory methods fill the
 * fields they don't use with zero, BlockPos.f_121853_ and an empty string. On the server, handle
 * checks the sender and finds the workshop tool in either hand. It then edits the tool through
 * WorkshopToolState or forwards the command to the active StructureWorkshopRuntime. Any exception
 * becomes a red chat message built by failureMessage, which the other workshop packets reuse.
 */
package com.renvivel.goeticlegacy.network.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.network.NetworkEvent;

/**
 * The meaning of value depends on the action. It holds a mode ordinal for SET_MODE, a Direction
 * index for SET_CONNECTOR_TARGET, a rotation index for the validation and composition preview
 * starts, and a raw cell size for SET_CELL_SIZE. The text field carries names, project UUIDs and
 * publication arguments.
 */
public record PacketWorkshopAction(Action action, int value, BlockPos position, String text) {
    public enum Action {
        SET_MODE, SET_POS_1, SET_POS_2, SET_CONNECTOR_TARGET, CLEAR_SELECTION, CLEAR_ROOM_SLOT,
        CLEAR_CONNECTOR_TARGET, REFRESH_CATALOG, SELECT_PROJECT, NEW_MODULE, RENAME, SET_CELL_SIZE,
        CHECK, START_COMPILE, START_VALIDATION, CLEAN_VALIDATION, APPROVE, PAUSE, CANCEL,
        TELEPORT_MASTER, TELEPORT_VALIDATION, REPORT, START_COMPOSITION_PREVIEW,
        APPROVE_COMPOSITION_PREVIEW, CLEAN_COMPOSITION_PREVIEW, TELEPORT_COMPOSITION_PREVIEW,
        PUBLICATION_PREFLIGHT, PUBLISH, PUBLISH_REPLACE, VERIFY_LOADED_PUBLICATION
    }

    /**
     * Sends the mode's ordinal, which the server turns back into a mode with Mode.byId, so client
     * and server depend on the same Mode order.
     */
    public static PacketWorkshopAction mode(WorkshopToolState.Mode mode) { return new PacketWorkshopAction(Action.SET_MODE, mode.ordinal(), BlockPos.f_121853_, ""); }
    public static PacketWorkshopAction position(Action action, BlockPos position) { return new PacketWorkshopAction(action, 0, position, ""); }
    public static PacketWorkshopAction simple(Action action) { return new PacketWorkshopAction(action, 0, BlockPos.f_121853_, ""); }
    public static PacketWorkshopAction rename(String name) { return new PacketWorkshopAction(Action.RENAME, 0, BlockPos.f_121853_, name); }

    /**
     * The field order here must match decode exactly. The same limit of 64 is passed when the text
     * is written and when it is read.
     */
    public static void encode(PacketWorkshopAction packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action);
        buffer.m_130130_(packet.value);
        buffer.m_130064_(packet.position);
        buffer.m_130072_(packet.text, 64);
    }

    public static PacketWorkshopAction decode(FriendlyByteBuf buffer) {
        return new PacketWorkshopAction(buffer.m_130066_(Action.class), buffer.m_130242_(),
                buffer.m_130135_(), buffer.m_130136_(64));
    }

    public static void handle(PacketWorkshopAction packet, Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> {
            ServerPlayer player = supplier.get().getSender();
            // Requests from senders who fail the m_150110_().f_35937_ check, or who hold no
            // workshop tool, are dropped silently with no reply.
            if (player == null || !player.m_150110_().f_35937_) return;
            ItemStack tool = find(player);
            if (tool.m_41619_()) return;
            try {
                // The runtime may be null. Actions that need it go through require, which throws
                // so the catch below reports the problem, while actions that only touch tool state
                // still work without a runtime.
                StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
                switch (packet.action) {
                    case SET_MODE -> WorkshopToolState.setMode(tool, WorkshopToolState.Mode.byId(packet.value));
                    case SET_POS_1 -> { WorkshopToolState.setPos1(tool, packet.position); WorkshopToolState.markInputsDirty(tool); }
                    case SET_POS_2 -> { WorkshopToolState.setPos2(tool, packet.position); WorkshopToolState.markInputsDirty(tool); }
                    // floorMod keeps any int in range instead of throwing. For example, with six
                    // directions a value of 7 selects index 1 and -1 selects the last Direction.
                    case SET_CONNECTOR_TARGET -> WorkshopToolState.setConnectorTarget(tool, packet.position, Direction.values()[Math.floorMod(packet.value, Direction.values().length)]);
                    // Besides clearing the selection, this drops the room slot anchor, forces
                    // SELECT mode and marks the inputs dirty, as the position edits do.
                    case CLEAR_SELECTION -> { WorkshopToolState.clearSelection(tool); WorkshopToolState.clearRoomSlotAnchor(tool); WorkshopToolState.setMode(tool, WorkshopToolState.Mode.SELECT); WorkshopToolState.markInputsDirty(tool); }
                    case CLEAR_ROOM_SLOT -> WorkshopToolState.clearRoomSlotAnchor(tool);
                    case CLEAR_CONNECTOR_TARGET -> WorkshopToolState.clearConnectorTarget(tool);
                    case REFRESH_CATALOG -> require(runtime).syncCatalog(player, tool);
                    // UUID.fromString throws on malformed text, and the exception lands in the
                    // catch below as a chat error.
                    case SELECT_PROJECT -> require(runtime).selectProject(player, tool, UUID.fromString(packet.text));
                    // A blank name leaves whatever name newModule set.
                    case NEW_MODULE -> { WorkshopToolState.newModule(tool); if (!packet.text.isBlank()) WorkshopToolState.setProjectName(tool, packet.text); }
                    case RENAME -> {
                        // A tool with no project id is renamed in its own state. Once a project id
                        // exists, the rename goes through the runtime instead.
                        if (WorkshopToolState.projectId(tool) == null) WorkshopToolState.setProjectName(tool, packet.text);
                        else require(runtime).renameModuleProject(player, tool, WorkshopToolState.projectId(tool), packet.text);
                    }
                    // The value is passed on as sent, with no clamping here.
                    case SET_CELL_SIZE -> { WorkshopToolState.setCellSize(tool, packet.value); WorkshopToolState.markInputsDirty(tool); }
                    case CHECK -> StructureWorkshopToolItem.describeProject(tool, player);
                    case START_COMPILE -> require(runtime).beginCompile(player, tool);
                    // floorMod by 4 maps any value onto the four Rotation constants. For example,
                    // 5 becomes index 1 and -1 becomes index 3.
                    case START_VALIDATION -> require(runtime).beginValidation(player, tool, Rotation.values()[Math.floorMod(packet.value, 4)]);
                    case CLEAN_VALIDATION -> require(runtime).beginCleanup(player, tool);
                    case APPROVE -> require(runtime).approve(player, tool);
                    case PAUSE -> require(runtime).togglePause(player, tool);
                    case CANCEL -> require(runtime).cancel(player, tool);
                    case TELEPORT_MASTER -> require(runtime).teleportMaster(player, tool);
                    case TELEPORT_VALIDATION -> require(runtime).teleportValidation(player, tool);
                    case REPORT -> require(runtime).describe(player, tool);
                    case START_COMPOSITION_PREVIEW -> require(runtime).beginCompositionPreview(player, tool, Rotation.values()[Math.floorMod(packet.value, 4)]);
                    case APPROVE_COMPOSITION_PREVIEW -> require(runtime).approveCompositionPreview(player, tool);
                    case CLEAN_COMPOSITION_PREVIEW -> require(runtime).cleanCompositionPreview(player, tool);
                    case TELEPORT_COMPOSITION_PREVIEW -> require(runtime).teleportCompositionPreview(player, tool);
                    case PUBLICATION_PREFLIGHT -> require(runtime).preflightPublication(player, tool, packet.text);
                    // PUBLISH and PUBLISH_REPLACE differ only in the boolean passed to publish.
                    case PUBLISH -> require(runtime).publish(player, tool, false, packet.text);
                    case PUBLISH_REPLACE -> require(runtime).publish(player, tool, true, packet.text);
                    case VERIFY_LOADED_PUBLICATION -> require(runtime).verifyLoadedPublication(player, tool, packet.text);
                }
            } catch (Exception exception) {
                // The error goes only to the sender and the exception is not rethrown, so a failed
                // action still reaches the menu call below.
                player.m_5661_(failureMessage(exception).m_130940_(ChatFormatting.RED), false);
            }
            // Runs after every action that got past the tool check, whether it succeeded or
            // failed.
            player.f_36096_.m_38946_();
        });
        supplier.get().setPacketHandled(true);
    }

    /**
     * Turns a missing runtime into an exception with the message "runtime unavailable", which
     * failureMessage shows as plain text.
     */
    private static StructureWorkshopRuntime require(StructureWorkshopRuntime runtime) {
        if (runtime == null) throw new IllegalStateException("runtime unavailable");
        return runtime;
    }

    /**
     * Checks the m_21205_ stack first and then the m_21206_ stack, so when both hands hold a tool
     * the first one wins.
     */
    private static ItemStack find(ServerPlayer player) {
        if (player.m_21205_().m_41720_() instanceof StructureWorkshopToolItem) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof StructureWorkshopToolItem) return player.m_21206_();
        return ItemStack.f_41583_;
    }

    /**
     * Maps known runtime messages to translation keys, by exact match or by prefix. For a prefix
     * match it passes the text after the prefix as the only argument: "module is still used by
     * room pool: X" gives the module_pool key with argument X. Any other message is shown as
     * literal text after "Structure workshop: ". If the message is null, the exception's simple
     * class name is used instead.
     */
    public static MutableComponent failureMessage(Exception exception) {
        String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        if (message.equals("project inputs changed; compile a new revision")) return Component.m_237115_(
                "message.goeticlegacy.structure_workshop.inputs_changed_recovery");
        if (message.equals("finish or cancel the active module task before deleting it"))
            return Component.m_237115_("message.goeticlegacy.structure_workshop.delete.active_module");
        // Two different messages share one translation key here.
        if (message.equals("clean the module validation copy before deleting it")
                || message.equals("clean the module sample before deleting it"))
            return Component.m_237115_("message.goeticlegacy.structure_workshop.delete.clean_module");
        if (message.equals("clean the assembly sample before deleting it"))
            return Component.m_237115_("message.goeticlegacy.structure_workshop.delete.clean_assembly");
        String poolPrefix = "module is still used by room pool: ";
        if (message.startsWith(poolPrefix))
            return Component.m_237110_("message.goeticlegacy.structure_workshop.delete.module_pool",
                    message.substring(poolPrefix.length()));
        String assemblyPrefix = "module is still used by assembly: ";
        if (message.startsWith(assemblyPrefix))
            return Component.m_237110_("message.goeticlegacy.structure_workshop.delete.module_assembly",
                    message.substring(assemblyPrefix.length()));
        String poolAssemblyPrefix = "room pool is still used by assembly: ";
        if (message.startsWith(poolAssemblyPrefix))
            return Component.m_237110_("message.goeticlegacy.structure_workshop.delete.pool_assembly",
                    message.substring(poolAssemblyPrefix.length()));
        String connectorFacingPrefix = "connector is not on its outward-facing boundary: ";
        if (message.startsWith(connectorFacingPrefix))
            return Component.m_237110_("message.goeticlegacy.structure_workshop.connector_facing_invalid",
                    message.substring(connectorFacingPrefix.length()));
        return Component.m_237113_("Structure workshop: " + message);
    }
}
