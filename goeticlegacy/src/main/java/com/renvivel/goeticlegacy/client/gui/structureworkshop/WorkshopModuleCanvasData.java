/*
 * Builds an immutable snapshot of a workshop module for the canvas from the tool item's tag and an
 * optional server detail tag. fromTag turns the two selection corners into a minimum-corner origin
 * and inclusive sizes. It then decides whether the server's compiled connector list still matches
 * this selection and records the result as a PortsState. Connectors, the anchor and the pending
 * connector target are all stored relative to that origin, so Port.valid can check them against
 * the sizes alone.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

/** Immutable canvas model decoded from the tool's tag and optional server detail. */
record WorkshopModuleCanvasData(
        int sizeX,
        int sizeY,
        int sizeZ,
        int cellSize,
        @Nullable BlockPos anchor,
        @Nullable BlockPos target,
        List<Port> ports,
        PortsState portsState) {
    /**
     * Chosen in fromTag. COMPLETE means the loaded connectors match this selection. Otherwise,
     * UNCOMPILED means the phase is not a compiled phase, LOADING means it is compiled but no
     * detail has arrived, and STALE means detail arrived but does not match.
     */
    enum PortsState { UNCOMPILED, LOADING, STALE, COMPLETE }

    /** A connector on a face of the module, in coordinates local to the selection. */
    record Port(String id, BlockPos position, Direction facing, String type, @Nullable WorkshopConnector.Role role) {
        /**
         * True only when the position lies inside the sizeX by sizeY by sizeZ box and on the face
         * it points out of. For a 4x3x3 module, (3,1,1) facing EAST passes because x equals sizeX
         * - 1, while the same position facing WEST fails.
         */
        boolean valid(int sizeX, int sizeY, int sizeZ) {
            if (position.m_123341_() < 0 || position.m_123342_() < 0 || position.m_123343_() < 0
                    || position.m_123341_() >= sizeX || position.m_123342_() >= sizeY || position.m_123343_() >= sizeZ)
                return false;
            return switch (facing) {
                case WEST -> position.m_123341_() == 0;
                case EAST -> position.m_123341_() == sizeX - 1;
                case DOWN -> position.m_123342_() == 0;
                case UP -> position.m_123342_() == sizeY - 1;
                case NORTH -> position.m_123343_() == 0;
                case SOUTH -> position.m_123343_() == sizeZ - 1;
            };
        }
    }

    WorkshopModuleCanvasData {
        // List.copyOf makes the ports unmodifiable, so later edits to the caller's list cannot
        // change the record; it throws if any element is null.
        ports = List.copyOf(ports);
    }

    boolean hasBounds() { return sizeX > 0 && sizeY > 0 && sizeZ > 0; }

    static WorkshopModuleCanvasData from(ItemStack tool, @Nullable CompoundTag detail) {
        CompoundTag data = tool.m_41783_() == null ? new CompoundTag() : tool.m_41783_();
        return fromTag(data, detail);
    }

    static WorkshopModuleCanvasData fromTag(CompoundTag data, @Nullable CompoundTag detail) {
        BlockPos a = position(data, "WorkshopPos1");
        BlockPos b = position(data, "WorkshopPos2");
        int cell = data.m_128451_("WorkshopCellSize");
        // A missing key reads as 0, so an absent or unsupported cell size falls back to 32.
        if (cell != 16 && cell != 32 && cell != 64) cell = 32;
        // Without both corners there are no bounds: every size is 0, so hasBounds is false, and
        // there are no ports, anchor or target.
        if (a == null || b == null)
            return new WorkshopModuleCanvasData(0, 0, 0, cell, null, null, List.of(), PortsState.UNCOMPILED);

        // Example: corners (10,64,-3) and (7,66,-1) give origin (7,64,-3) and sizes 4, 3 and 3,
        // since each size is the inclusive span.
        BlockPos origin = new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
        int x = Math.abs(a.m_123341_() - b.m_123341_()) + 1, y = Math.abs(a.m_123342_() - b.m_123342_()) + 1, z = Math.abs(a.m_123343_() - b.m_123343_()) + 1;
        String phase = data.m_128469_("WorkshopRuntimeStatus").m_128461_("Phase");
        // The same phase set that WorkshopModuleWorkflow treats as compiled.
        boolean compiled = switch (phase) {
            case "READY", "DEPLOYING_VALIDATION", "PAUSED_VALIDATION", "VALIDATED", "VALIDATION_FAILED", "APPROVED",
                    "CLEANING_VALIDATION", "PAUSED_CLEANUP" -> true;
            default -> false;
        };
        UUID project = data.m_128403_("WorkshopProjectId") ? data.m_128342_("WorkshopProjectId") : null;
        CompoundTag module = detail == null ? new CompoundTag() : detail.m_128469_("Module");
        int[] size = module.m_128465_("Size");
        // A SAVED phase whose detail reports DRAFT status can also have current ports, even though
        // that phase is not in the compiled set.
        boolean saved = "SAVED".equals(phase) && detail != null && "DRAFT".equals(detail.m_128461_("Status"));
        // The ProjectId check comes before the revision comparison, so with no detail the empty
        // module fails first and detail is never read. The size check rejects ports compiled for a
        // different selection box.
        boolean current = (compiled || saved) && project != null
                && module.m_128403_("ProjectId") && project.equals(module.m_128342_("ProjectId"))
                && module.m_128454_("ProjectRevision") == detail.m_128454_("Revision")
                && size.length == 3 && size[0] == x && size[1] == y && size[2] == z;
        // Example: a compiled phase with detail present but a revision mismatch gives STALE; the
        // same phase with no detail gives LOADING.
        PortsState state = current ? PortsState.COMPLETE : !compiled ? PortsState.UNCOMPILED
                : detail == null ? PortsState.LOADING : PortsState.STALE;
        List<Port> ports = new ArrayList<>();
        if (current) {
            // Type 10 selects compound entries, and each one is decoded by WorkshopConnector.load
            // in list order.
            ListTag connectors = module.m_128437_("Connectors", 10);
            for (int i = 0; i < connectors.size(); i++) {
                WorkshopConnector connector = WorkshopConnector.load(connectors.m_128728_(i));
                ports.add(new Port(connector.id(), connector.position(), connector.facing(), connector.type(), connector.role()));
            }
        }
        // Add the pending connector target as a port unless a loaded port already sits at its position.
        BlockPos target = position(data, "WorkshopConnectorTarget");
        if (target != null) {
            BlockPos local = target.m_121996_(origin);
            if (ports.stream().noneMatch(port -> port.position.equals(local))) {
                CompoundTag summary = data.m_128469_("WorkshopConnectorSummary");
                // An unknown or missing facing name yields null, and then the pending target is
                // not added as a port.
                Direction facing = Direction.m_122402_(data.m_128461_("WorkshopConnectorFacing"));
                WorkshopConnector.Role role = null;
                // An unrecognised role name leaves the role null instead of failing the whole
                // decode.
                try { role = WorkshopConnector.Role.valueOf(summary.m_128461_("Role")); }
                catch (IllegalArgumentException ignored) {}
                if (facing != null)
                    ports.add(new Port(summary.m_128461_("Name"), local, facing, summary.m_128461_("Type"), role));
            }
        }
        BlockPos anchor = position(data, "WorkshopAnchor");
        // The anchor and target are converted to origin-relative coordinates but are not checked
        // against the box, so they can fall outside it.
        return new WorkshopModuleCanvasData(x, y, z, cell,
                anchor == null ? null : anchor.m_121996_(origin),
                target == null ? null : target.m_121996_(origin), ports, state);
    }

    @Nullable private static BlockPos position(CompoundTag data, String key) {
        // Returns null unless the key holds a compound tag (type 10).
        return data.m_128425_(key, 10) ? NbtUtils.m_129239_(data.m_128469_(key)) : null;
    }
}
