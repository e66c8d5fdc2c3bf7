/*
 * Turns a saved workshop structure tag into a publishable one. resolve copies the tag and checks
 * every block whose palette state is the connector block. It reads each one's block-entity data
 * into a WorkshopConnector, deletes the block, then rebuilds the palette from the blocks that
 * remain. The result pairs the cleaned tag with a module definition holding the project, revision,
 * size and connectors. requireResolved later rejects any tag where connector state or connector
 * data still remains.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.connector;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopConnector;
import com.renvivel.goeticlegacy.common.structureworkshop.runtime.WorkshopModuleDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ConnectorResolutionPass {
    public static final String CONNECTOR_BLOCK = "goeticlegacy:structure_workshop_connector";

    public record Result(CompoundTag structure, WorkshopModuleDefinition module) {}

    private ConnectorResolutionPass() {}

    public static Result resolve(CompoundTag source, UUID expectedProjectId, long revision) {
        // The blocks list is edited and the palette replaced, so the work is done on a copy and
        // the caller's tag stays as it was.
        CompoundTag output = source.m_6426_();
        Vec3i size = readSize(output);
        ListTag palette = palette(output);
        ListTag blocks = output.m_128437_("blocks", Tag.TAG_COMPOUND);
        List<WorkshopConnector> connectors = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<BlockPos> positions = new HashSet<>();

        // Walks backwards so removing block i leaves the indices of the blocks not yet visited
        // unchanged. Connectors therefore end up in reverse block order.
        for (int i = blocks.size() - 1; i >= 0; i--) {
            CompoundTag block = blocks.m_128728_(i);
            int stateIndex = block.m_128451_("state");
            if (stateIndex < 0 || stateIndex >= palette.size()) {
                throw new IllegalArgumentException("invalid palette state at block " + i);
            }
            CompoundTag state = palette.m_128728_(stateIndex);
            // Non-connector blocks stay as they are and keep their state index until
            // compactPalette renumbers them.
            if (!CONNECTOR_BLOCK.equals(state.m_128461_("Name"))) continue;

            BlockPos position = position(block, i);
            CompoundTag blockEntity = requireCompound(block, "nbt", position);
            if (blockEntity.m_128451_(StructureWorkshopConnectorBlockEntity.TAG_SCHEMA)
                    != StructureWorkshopConnectorBlockEntity.SCHEMA_VERSION) {
                throw new IllegalArgumentException("unsupported connector schema at " + position.m_123344_());
            }
            // The project check applies only when the tag carries a project UUID. Connectors saved
            // without one are accepted for any project.
            if (blockEntity.m_128403_(StructureWorkshopConnectorBlockEntity.TAG_PROJECT)
                    && !expectedProjectId.equals(blockEntity.m_128342_(StructureWorkshopConnectorBlockEntity.TAG_PROJECT))) {
                throw new IllegalArgumentException("connector belongs to another project at " + position.m_123344_());
            }

            String id = blockEntity.m_128461_(StructureWorkshopConnectorBlockEntity.TAG_ID);
            String type = blockEntity.m_128461_(StructureWorkshopConnectorBlockEntity.TAG_TYPE);
            Direction facing = facing(state, position);
            WorkshopConnector.Role role;
            try {
                // Role names match regardless of case. A missing role reads as an empty string,
                // which valueOf rejects, so it fails here with the position.
                role = WorkshopConnector.Role.valueOf(blockEntity.m_128461_(StructureWorkshopConnectorBlockEntity.TAG_ROLE)
                        .toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException failure) {
                throw new IllegalArgumentException("invalid connector role at " + position.m_123344_());
            }
            WorkshopConnector connector = new WorkshopConnector(
                    id, position, facing, type, role, Optional.empty());

            // Ids and positions must be unique across the whole structure. The first repeat aborts
            // the pass, and no partial result is returned.
            if (!ids.add(connector.id())) throw new IllegalArgumentException("duplicate connector id: " + connector.id());
            if (!positions.add(position)) {
                throw new IllegalArgumentException("duplicate connector position: " + position.m_123344_());
            }
            connectors.add(connector);
            blocks.remove(i);
        }

        // Must run after the removals so that palette entries used only by connectors drop out.
        // requireResolved depends on that.
        compactPalette(output);
        return new Result(output, new WorkshopModuleDefinition(
                expectedProjectId, revision, size, connectors));
    }

    /**
     * Fails if any palette entry names the connector block, or if any block's nbt still holds the
     * connector schema or id key. A block without nbt reads as an empty compound and passes.
     */
    public static void requireResolved(CompoundTag publishedStructure) {
        ListTag palette = palette(publishedStructure);
        for (int i = 0; i < palette.size(); i++) {
            if (CONNECTOR_BLOCK.equals(palette.m_128728_(i).m_128461_("Name"))) {
                throw new IllegalArgumentException("published template still contains workshop connector state");
            }
        }
        ListTag blocks = publishedStructure.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag blockEntity = blocks.m_128728_(i).m_128469_("nbt");
            if (blockEntity.m_128441_(StructureWorkshopConnectorBlockEntity.TAG_SCHEMA)
                    || blockEntity.m_128441_(StructureWorkshopConnectorBlockEntity.TAG_ID)) {
                throw new IllegalArgumentException("published template still contains workshop connector data at block " + i);
            }
        }
    }

    private static Vec3i readSize(CompoundTag source) {
        // Asking for an int list returns an empty list when the tag holds some other type, so a
        // wrong type also fails the length check.
        ListTag value = source.m_128437_("size", Tag.TAG_INT);
        if (value.size() != 3) throw new IllegalArgumentException("invalid structure size");
        return new Vec3i(value.m_128763_(0), value.m_128763_(1), value.m_128763_(2));
    }

    private static ListTag palette(CompoundTag source) {
        Tag raw = source.m_128423_("palette");
        if (!(raw instanceof ListTag)) throw new IllegalArgumentException("missing palette");
        ListTag list = (ListTag) raw;
        // A list of lists would mean several palettes, which this pass can't renumber. An empty
        // palette passes here, but then any block fails the state range check in resolve.
        if (!list.isEmpty() && list.m_7264_() == Tag.TAG_LIST) {
            throw new IllegalArgumentException("multiple palettes are not supported by connector resolution");
        }
        return list;
    }

    private static BlockPos position(CompoundTag block, int index) {
        ListTag position = block.m_128437_("pos", Tag.TAG_INT);
        if (position.size() != 3) throw new IllegalArgumentException("invalid connector position at block " + index);
        return new BlockPos(position.m_128763_(0), position.m_128763_(1), position.m_128763_(2));
    }

    private static Direction facing(CompoundTag state, BlockPos position) {
        // A missing Properties or facing entry reads as an empty name, which Direction's name
        // lookup turns into null.
        Direction facing = Direction.m_122402_(state.m_128469_("Properties").m_128461_("facing"));
        if (facing == null) throw new IllegalArgumentException("connector has no facing at " + position.m_123344_());
        return facing;
    }

    private static CompoundTag requireCompound(CompoundTag parent, String key, BlockPos position) {
        if (!parent.m_128425_(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("connector missing " + key + " at " + position.m_123344_());
        }
        return parent.m_128469_(key);
    }

    /**
     * Keeps only the states still used, in order of first use. Block states [3, 0, 3] become [0,
     * 1, 0], with the new palette holding copies of old entries 3 and 0.
     */
    private static void compactPalette(CompoundTag structure) {
        ListTag oldPalette = structure.m_128437_("palette", Tag.TAG_COMPOUND);
        ListTag blocks = structure.m_128437_("blocks", Tag.TAG_COMPOUND);
        LinkedHashMap<Integer, Integer> remap = new LinkedHashMap<>();
        ListTag compact = new ListTag();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            int state = block.m_128451_("state");
            // The mapping function runs only the first time a state index is seen. It appends that
            // entry, so its new index is the list size minus one.
            int replacement = remap.computeIfAbsent(state, value -> {
                compact.add(oldPalette.m_128728_(value).m_6426_());
                return compact.size() - 1;
            });
            block.m_128405_("state", replacement);
        }
        structure.m_128365_("palette", compact);
    }
}
