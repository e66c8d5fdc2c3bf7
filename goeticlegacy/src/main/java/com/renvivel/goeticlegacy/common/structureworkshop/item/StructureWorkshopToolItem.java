/*
 * Implements a creative-only workshop staff whose behaviour depends on the mode that
 * WorkshopToolState stores on its stack. In SELECT mode, successive clicks set two corners.
 * Holding use for SELECTION_CONFIRM_TICKS then confirms the box and switches the stack to ANCHOR
 * mode. The other modes place an anchor, a room-slot anchor or a connector, mark or unmark loot
 * containers, cycle a connector's facing, or report the project through WorkshopProjectInspector.
 * Both use entry points first require the player to pass creative; every branch that edits stack
 * state then calls sync for the player.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.item;

import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.structureworkshop.WorkshopProjectInspector;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.ConnectorFacing;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlock;
import com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlockEntity;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.InlineWorkshopMarker;
import com.renvivel.goeticlegacy.common.structureworkshop.marker.LootTier;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * A single item class serves every mode; what a click does comes only from WorkshopToolState.mode
 * of the stack in hand, so two staffs can be in different modes at once.
 */
public final class StructureWorkshopToolItem extends Item {
    /**
     * Hold length in ticks. m_5929_ compares it with 72000 minus remaining, so confirmation fires
     * once remaining falls to 71988 or below.
     */
    private static final int SELECTION_CONFIRM_TICKS = 12;

    /**
     * One renderer shared by all stacks, created lazily by getCustomRenderer. It is held as Object
     * and cast back on each return.
     */
    private static Object renderer;

    public StructureWorkshopToolItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Only a slot change replays the re-equip animation, so the frequent stack edits made by
        // mode changes and selections do not make the held item re-equip.
        return slotChanged;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first call and cached, so later calls return the same instance.
                if (renderer == null) {
                    renderer = new VoidShapingStaffRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet()
                    );
                }
                return (BlockEntityWithoutLevelRenderer) renderer;
            }
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Non-creative players get the stack back unchanged through m_19100_; creative sends the
        // message only when f_46443_ is false.
        if (!creative(player, level)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // Evaluated before select can run below, so the use that completes the box does not also
        // start the hold. Holding only begins on a later use, once bounds already exist and are
        // unconfirmed.
        boolean confirming = WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SELECT
                && WorkshopToolState.bounds(stack) != null
                && !WorkshopToolState.selectionConfirmed(stack);
        if (!level.f_46443_ && WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SELECT) {
            if (WorkshopToolState.bounds(stack) == null) {
                // Air use with no box yet: a block hit within 20 blocks is selected, otherwise a
                // position 10 units along m_20154_ from m_20299_ is used, so a corner can be set
                // in empty space.
                HitResult hit = player.m_19907_(20.0D, 1.0F, false);
                BlockPos pos = hit.m_6662_() == HitResult.Type.BLOCK
                        ? ((BlockHitResult) hit).m_82425_()
                        : BlockPos.m_274446_(player.m_20299_(1.0F).m_82549_(player.m_20154_().m_82490_(10.0D)));
                select(stack, pos, player);
            }
        } else if (!level.f_46443_ && WorkshopToolState.mode(stack) == WorkshopToolState.Mode.CHECK) {
            describeProject(stack, player);
        }
        if (confirming) {
            // Starts the held use that m_5929_ counts toward SELECTION_CONFIRM_TICKS; the 72000
            // from m_8105_ keeps it running long past that.
            player.m_6672_(hand);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        // A missing player counts like a non-creative one and fails the use.
        if (player == null || !creative(player, level)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();
        // When f_46443_ is set, no stack state changes. The branch only starts the confirmation
        // hold under the same conditions the server checks, and returns SUCCESS.
        if (level.f_46443_) {
            if (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SELECT
                    && WorkshopToolState.bounds(stack) != null
                    && !WorkshopToolState.selectionConfirmed(stack)) {
                player.m_6672_(context.m_43724_());
            }
            return InteractionResult.SUCCESS;
        }
        // Sneak-use in SELECT or ANCHOR steps the selection back. PASS is returned when
        // undoSelection reports nothing to undo, so no message or sync happens then.
        if (player.m_6144_() && (WorkshopToolState.mode(stack) == WorkshopToolState.Mode.SELECT
                || WorkshopToolState.mode(stack) == WorkshopToolState.Mode.ANCHOR)) {
            if (!WorkshopToolState.undoSelection(stack)) {
                return InteractionResult.PASS;
            }
            WorkshopToolState.markInputsDirty(stack);
            // Falls back to SELECT when the undo left no second corner or an unconfirmed box, so
            // the next click places a corner again; a confirmed, complete box keeps its current
            // mode.
            if (WorkshopToolState.pos2(stack) == null || !WorkshopToolState.selectionConfirmed(stack)) {
                WorkshopToolState.setMode(stack, WorkshopToolState.Mode.SELECT);
            }
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.selection_undone"), true);
            sync(player);
            return InteractionResult.CONSUME;
        }
        // A sneak click with no room anchor set falls through to the switch and places one, rather
        // than clearing.
        if (player.m_6144_() && WorkshopToolState.mode(stack) == WorkshopToolState.Mode.ROOM_SLOT
                && WorkshopToolState.roomSlotAnchor(stack) != null) {
            WorkshopToolState.clearRoomSlotAnchor(stack);
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.room_anchor_cleared"), true);
            sync(player);
            return InteractionResult.CONSUME;
        }
        // As above for connectors: sneaking clears an existing target, and with none it falls
        // through to normal placement.
        if (player.m_6144_() && WorkshopToolState.mode(stack) == WorkshopToolState.Mode.CONNECTOR
                && WorkshopToolState.connectorTarget(stack) != null) {
            WorkshopToolState.clearConnectorTarget(stack);
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.connector_target_cleared"), true);
            sync(player);
            return InteractionResult.CONSUME;
        }
        // There is no default, so this switch expression must name every Mode constant; a new mode
        // needs a case here.
        return switch (WorkshopToolState.mode(stack)) {
            case SELECT -> {
                // The first two clicks set corners; once a box exists, clicks only start the
                // confirmation hold until it is confirmed.
                if (WorkshopToolState.bounds(stack) == null) {
                    select(stack, pos, player);
                } else if (!WorkshopToolState.selectionConfirmed(stack)) {
                    player.m_6672_(context.m_43724_());
                }
                yield InteractionResult.CONSUME;
            }
            case ANCHOR -> setAnchor(stack, pos, player);
            case LOOT_1 -> mark(level, stack, pos, player, LootTier.TIER_1);
            case LOOT_2 -> mark(level, stack, pos, player, LootTier.TIER_2);
            case LOOT_3 -> mark(level, stack, pos, player, LootTier.TIER_3);
            case CLEAR_MARKER -> clear(level, stack, pos, player);
            case SLICE_VIEW -> {
                player.m_5661_(Component.m_237115_(
                        "message.goeticlegacy.structure_workshop.slice_view_hint"), true);
                yield InteractionResult.CONSUME;
            }
            case CHECK -> {
                describeProject(stack, player);
                yield InteractionResult.CONSUME;
            }
            // The room anchor is stored on the block adjacent to the clicked face, not on the
            // clicked block itself.
            case ROOM_SLOT -> setRoomSlotAnchor(
                    stack,
                    pos.m_121945_(context.m_43719_()),
                    player
            );
            case CONNECTOR -> {
                // Clicking an existing connector retargets it; otherwise place against the clicked face
                boolean existing = level.m_8055_(pos).m_60713_(ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get());
                // An existing connector keeps its position and its own FACING; otherwise the
                // neighbour across the clicked face is targeted, facing along that face.
                var target = existing ? pos : pos.m_121945_(context.m_43719_());
                var facing = existing
                        ? level.m_8055_(pos).m_61143_(com.renvivel.goeticlegacy.common.structureworkshop.connector.StructureWorkshopConnectorBlock.FACING)
                        : context.m_43719_();
                yield setConnectorTarget(level, stack, target, facing, player);
            }
            case CONNECTOR_FACING -> adjustConnectorFacing(level, stack, pos, player);
        };
    }

    /**
     * Passes only when m_150110_().f_35937_ is set. The refusal message is sent only when f_46443_
     * is false, and the caller still returns its failure on both sides.
     */
    private static boolean creative(Player player, Level level) {
        if (player.m_150110_().f_35937_) {
            return true;
        }
        if (!level.f_46443_) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.creative_only"), true);
        }
        return false;
    }

    /**
     * Cycles corners: with none set it stores pos1, with only pos1 it stores pos2 and reports the
     * box size, and with both set it clears and restarts at pos1. Inputs are marked dirty first
     * because every branch changes the box.
     */
    private static void select(ItemStack stack, BlockPos pos, Player player) {
        WorkshopToolState.markInputsDirty(stack);
        if (WorkshopToolState.pos1(stack) == null) {
            WorkshopToolState.setPos1(stack, pos);
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.pos1", pos.m_123344_()), true);
        } else if (WorkshopToolState.pos2(stack) == null) {
            WorkshopToolState.setPos2(stack, pos);
            var box = WorkshopToolState.bounds(stack);
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.selection_adjust",
                    (int) box.m_82362_(), (int) box.m_82376_(), (int) box.m_82385_()), true);
        } else {
            WorkshopToolState.clearSelection(stack);
            WorkshopToolState.setPos1(stack, pos);
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.pos1", pos.m_123344_()), true);
        }
        sync(player);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
        // Runs on each tick of the hold. It returns early when f_46443_ is set, for non-players,
        // and unless an unconfirmed box exists in SELECT mode, so confirmation takes effect only
        // once.
        if (level.f_46443_
                || !(living instanceof Player player)
                || WorkshopToolState.mode(stack) != WorkshopToolState.Mode.SELECT
                || WorkshopToolState.selectionConfirmed(stack)
                || WorkshopToolState.bounds(stack) == null) {
            return;
        }
        // Holding use long enough confirms the selection and moves on to anchor placement
        if (m_8105_(stack) - remaining < SELECTION_CONFIRM_TICKS) {
            return;
        }
        WorkshopToolState.confirmSelection(stack);
        WorkshopToolState.setMode(stack, WorkshopToolState.Mode.ANCHOR);
        player.m_5661_(Component.m_237115_(
                "message.goeticlegacy.structure_workshop.selection_confirmed"), true);
        // After this call, later ticks return early anyway, since selectionConfirmed is now true
        // and the mode is ANCHOR.
        player.m_5810_();
        sync(player);
    }

    /**
     * The anchor must lie inside the box as WorkshopToolState.contains decides; a position outside
     * gives FAIL and keeps the previous anchor.
     */
    private static InteractionResult setAnchor(ItemStack stack, BlockPos pos, Player player) {
        if (!WorkshopToolState.contains(stack, pos)) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.anchor_outside"), true);
            return InteractionResult.FAIL;
        }
        WorkshopToolState.setAnchor(stack, pos);
        sync(player);
        WorkshopToolState.markInputsDirty(stack);
        player.m_5661_(Component.m_237110_(
                "message.goeticlegacy.structure_workshop.anchor_set", pos.m_123344_()), true);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult setRoomSlotAnchor(
            ItemStack stack, BlockPos pos, Player player
    ) {
        // Only a project id is required; unlike the connector and anchor paths, the position is
        // not checked against the box.
        if (WorkshopToolState.projectId(stack) == null) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.room_project_required"), true);
            return InteractionResult.FAIL;
        }
        WorkshopToolState.setRoomSlotAnchor(stack, pos);
        sync(player);
        player.m_5661_(Component.m_237110_(
                "message.goeticlegacy.structure_workshop.room_anchor_set", pos.m_123344_()), true);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult setConnectorTarget(
            Level level, ItemStack stack, BlockPos pos, net.minecraft.core.Direction facing,
            Player player
    ) {
        // Needs a project id, a box and a target inside the box; any of these missing gives the
        // same connector_project_required message.
        var box = WorkshopToolState.bounds(stack);
        if (WorkshopToolState.projectId(stack) == null || box == null
                || !WorkshopToolState.contains(stack, pos)) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.connector_project_required"), true);
            return InteractionResult.FAIL;
        }
        // The connector must sit on the side of the selection it faces out of
        boolean boundary = switch (facing) {
            // Low faces compare against the box minimum and high faces against max minus one, so
            // the max is exclusive: with f_82288_ 0 and f_82291_ 10, WEST needs x 0 and EAST needs
            // x 9.
            case WEST -> pos.m_123341_() == (int) box.f_82288_;
            case EAST -> pos.m_123341_() == (int) box.f_82291_ - 1;
            case DOWN -> pos.m_123342_() == (int) box.f_82289_;
            case UP -> pos.m_123342_() == (int) box.f_82292_ - 1;
            case NORTH -> pos.m_123343_() == (int) box.f_82290_;
            case SOUTH -> pos.m_123343_() == (int) box.f_82293_ - 1;
        };
        if (!boundary) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.connector_boundary_required"), true);
            return InteractionResult.FAIL;
        }
        // The target cell must pass m_60795_ or already hold a connector. An existing connector is
        // only retargeted, never re-placed or reconfigured.
        var state = level.m_8055_(pos);
        if (!state.m_60795_() && !state.m_60713_(
                ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get()
        )) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.connector_space_required"), true);
            return InteractionResult.FAIL;
        }
        if (state.m_60795_()) {
            level.m_7731_(pos, ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get().m_49966_()
                    .m_61124_(
                    StructureWorkshopConnectorBlock.FACING,
                    facing
            ), 3);
            if (level.m_7702_(pos) instanceof StructureWorkshopConnectorBlockEntity connector) {
                // The connector name comes from pos taken relative to the box minimum: pos
                // (12,65,-3) in a box starting at (10,64,-5) gives connector_2_1_2.
                var local = pos.m_121996_(net.minecraft.core.BlockPos.m_274561_(
                        box.f_82288_,
                        box.f_82289_,
                        box.f_82290_
                ));
                String generated = "connector_" + local.m_123341_() + "_"
                        + local.m_123342_() + "_" + local.m_123343_();
                // A new connector is configured with the stack's project id, the generated name,
                // the string door and the BIDIRECTIONAL role.
                connector.configure(
                        WorkshopToolState.projectId(stack),
                        generated,
                        "door",
                        WorkshopConnector.Role.BIDIRECTIONAL
                );
            }
        }
        // The stored target always uses the facing passed in, which for a clicked existing
        // connector is that block's own FACING.
        WorkshopToolState.setConnectorTarget(stack, pos, facing);
        sync(player);
        player.m_5661_(Component.m_237110_(
                "message.goeticlegacy.structure_workshop.connector_target_set",
                pos.m_123344_(),
                facing.m_122433_()
        ), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Rotates a connector inside the box to the facing ConnectorFacing.next picks for its position
     * and bounds, then writes both the block and the stack target.
     */
    private static InteractionResult adjustConnectorFacing(
            Level level, ItemStack stack, BlockPos pos, Player player
    ) {
        // Only an existing connector block can be adjusted; other blocks fail before the box is
        // consulted.
        if (!level.m_8055_(pos).m_60713_(ModBlocks.STRUCTURE_WORKSHOP_CONNECTOR.get())) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.connector_facing_target_required"
            ), true);
            return InteractionResult.FAIL;
        }
        var bounds = WorkshopToolState.bounds(stack);
        if (bounds == null || !WorkshopToolState.contains(stack, pos)) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.connector_boundary_required"), true);
            return InteractionResult.FAIL;
        }
        var state = level.m_8055_(pos);
        var facing = ConnectorFacing.next(
                pos,
                bounds,
                state.m_61143_(
                        com.renvivel.goeticlegacy.common.structureworkshop.connector
                                .StructureWorkshopConnectorBlock.FACING
                )
        );
        // next is computed before this check but applied only if outwardDirections is non-empty; a
        // connector with no outward direction fails and stays unchanged.
        if (ConnectorFacing.outwardDirections(pos, bounds).isEmpty()) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.connector_boundary_required"), true);
            return InteractionResult.FAIL;
        }
        level.m_7731_(pos, state.m_61124_(
                com.renvivel.goeticlegacy.common.structureworkshop.connector
                        .StructureWorkshopConnectorBlock.FACING,
                facing
        ), 3);
        WorkshopToolState.setConnectorTarget(stack, pos, facing);
        // Unlike setConnectorTarget, this path marks inputs dirty, since the connector's
        // orientation itself changed.
        WorkshopToolState.markInputsDirty(stack);
        sync(player);
        player.m_5661_(Component.m_237110_(
                "message.goeticlegacy.structure_workshop.connector_facing_set",
                facing.m_122433_()
        ), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Writes an inline loot-tier marker onto a container block entity inside the box. The marker
     * lives on the block entity, so the stack is neither edited nor synced.
     */
    private static InteractionResult mark(
            Level level,
            ItemStack stack,
            BlockPos pos,
            Player player,
            LootTier tier
    ) {
        if (!WorkshopToolState.contains(stack, pos)) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.marker_outside"), true);
            return InteractionResult.FAIL;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        // Only RandomizableContainerBlockEntity instances can carry a marker; any other block
        // entity, or none, fails with not_container.
        if (!(blockEntity instanceof RandomizableContainerBlockEntity)) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.not_container"), true);
            return InteractionResult.FAIL;
        }
        BlockState state = level.m_8055_(pos);
        // m_61138_ lets containers without the chest-type property skip this check. For chests,
        // any type other than SINGLE (either half of a double chest) is refused.
        if (state.m_61138_(ChestBlock.f_51479_)
                && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.double_chest"), true);
            return InteractionResult.FAIL;
        }
        InlineWorkshopMarker.set(blockEntity, tier);
        player.m_5661_(Component.m_237110_(
                "message.goeticlegacy.structure_workshop.inline_marked", tier.value()), true);
        return InteractionResult.CONSUME;
    }

    private static InteractionResult clear(
            Level level,
            ItemStack stack,
            BlockPos pos,
            Player player
    ) {
        // A position outside the box fails silently, unlike mark, which reports marker_outside.
        if (!WorkshopToolState.contains(stack, pos)) {
            return InteractionResult.FAIL;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        // A null block entity and a false result from InlineWorkshopMarker.clear both end in
        // no_marker and FAIL.
        if (blockEntity != null && InlineWorkshopMarker.clear(blockEntity)) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.marker_cleared"), true);
            return InteractionResult.CONSUME;
        }
        player.m_5661_(Component.m_237115_(
                "message.goeticlegacy.structure_workshop.no_marker"), true);
        return InteractionResult.FAIL;
    }

    /**
     * With no box it sends no_selection. Otherwise, for a ServerPlayer only, it runs
     * WorkshopProjectInspector.inspect over the player's level and sends two messages. Unlike the
     * tool's other messages, these pass false as the second argument.
     */
    public static void describeProject(ItemStack stack, Player player) {
        var box = WorkshopToolState.bounds(stack);
        if (box == null) {
            player.m_5661_(Component.m_237115_(
                    "message.goeticlegacy.structure_workshop.no_selection"
            ), false);
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            WorkshopProjectInspector.Report report =
                    WorkshopProjectInspector.inspect(serverPlayer.m_284548_(), stack);
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.project_status",
                    WorkshopToolState.projectName(stack),
                    (int) box.m_82362_(),
                    (int) box.m_82376_(),
                    (int) box.m_82385_(),
                    WorkshopToolState.anchor(stack) == null ? "-" : WorkshopToolState
                            .anchor(stack)
                            .m_123344_()
            ), false);
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.structure_workshop.check_result",
                    report.tier1(),
                    report.tier2(),
                    report.tier3(),
                    report.errors(),
                    report.unloadedChunks(),
                    report.anchorValid() ? "OK" : "MISSING"
            ), false);
        }
    }

    /**
     * Does nothing for players that are not ServerPlayer; for a ServerPlayer it invokes m_38946_
     * on its f_36096_ field after each stack edit.
     */
    private static void sync(Player player) {
        if (player instanceof ServerPlayer sp) {
            sp.f_36096_.m_38946_();
        }
    }
}
