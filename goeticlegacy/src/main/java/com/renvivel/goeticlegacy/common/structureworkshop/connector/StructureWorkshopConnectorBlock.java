/*
 * Defines the connector block placed inside a workshop template, with a facing property backed by
 * StructureWorkshopConnectorBlockEntity. On placement it looks for a StructureWorkshopToolItem
 * among the player's hand items. When the tool reports template bounds, ConnectorFacing turns the
 * facing to point out of the box. On the server it then writes a position-based id, type "door"
 * and a bidirectional role into the block entity, which ConnectorResolutionPass later reads back
 * from the saved structure.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.connector;

import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;

public final class StructureWorkshopConnectorBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public StructureWorkshopConnectorBlock() {
        // Copies the properties of an existing vanilla block and turns off occlusion.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50678_).m_60955_());
        // NORTH is only the registered default. Placement always sets FACING explicitly.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        return new StructureWorkshopConnectorBlockEntity(position, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Starts from the face that was clicked. This stays the result when there is no player or
        // the tool reports no bounds.
        Direction base = context.m_43719_();
        if (context.m_43723_() != null) {
            ItemStack stack = ItemStack.f_41583_;
            // Uses the first workshop tool found among the hand slots. If none is found, the empty
            // stack is passed to WorkshopToolState.
            for (ItemStack candidate : context.m_43723_().m_6167_()) {
                if (candidate.m_41720_() instanceof StructureWorkshopToolItem) {
                    stack = candidate;
                    break;
                }
            }
            AABB bounds = WorkshopToolState.bounds(stack);
            if (bounds != null) {
                // Keeps the clicked face if it points out of the template box, otherwise takes the
                // first outward face. Inside the box it is kept unchanged.
                base = ConnectorFacing.choose(context.m_8083_(), bounds, base);
            }
        }
        return this.m_49966_().m_61124_(FACING, base);
    }

    @Override
    public void m_6402_(Level level, BlockPos position, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, position, state, placer, stack);
        // Runs only on the server and only when the block entity is this connector type.
        if (!level.f_46443_ && placer != null
                && level.m_7702_(position) instanceof StructureWorkshopConnectorBlockEntity connector) {
            ItemStack tool = ItemStack.f_41583_;
            for (ItemStack candidate : placer.m_6167_()) {
                if (candidate.m_41720_() instanceof StructureWorkshopToolItem) {
                    tool = candidate;
                    break;
                }
            }
            UUID projectId = WorkshopToolState.projectId(tool);
            // The id comes from the world position, for example "connector_4_-2_10". Two
            // connectors placed in the same spot would clash in the resolution pass's duplicate
            // check.
            String id = "connector_" + position.m_123341_() + "_"
                    + position.m_123342_() + "_" + position.m_123343_();
            connector.configure(projectId, id, "door", WorkshopConnector.Role.BIDIRECTIONAL);
        }
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotating or mirroring a structure turns only the facing. The block entity's id and role
        // stay as they were.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }
}
