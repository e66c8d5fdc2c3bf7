// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A saved box of blocks (state and block entity NBT by position relative to its corner), its size
 * and its entities as NBT. Reads and writes the vanilla structure NBT layout.
 */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<CompoundTag> entities = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i m_163801_() {
        return size;
    }

    /** Reads size, palette, blocks and entities; what was held before is dropped. */
    public void m_246595_(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2)) : new Vec3i(0, 0, 0);
        // Only the first of several palettes is read, while Minecraft keeps them all and picks one
        // at random at placement.
        ListTag paletteTag = tag.m_128425_("palettes", Tag.TAG_LIST)
                ? tag.m_128437_("palettes", Tag.TAG_LIST).m_128744_(0)
                : tag.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.m_247651_(blockLookup, paletteTag.m_128728_(i)));
        ListTag blockList = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.m_128728_(i);
            ListTag pos = entry.m_128437_("pos", Tag.TAG_INT);
            int stateIndex = entry.m_128451_("state");
            if (stateIndex < 0 || stateIndex >= palette.size()) continue;
            CompoundTag nbt = entry.m_128425_("nbt", Tag.TAG_COMPOUND) ? entry.m_128469_("nbt") : null;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    palette.get(stateIndex), nbt));
        }
        ListTag entityList = tag.m_128437_("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) entities.add(entityList.m_128728_(i));
    }

    /** Writes size, one palette, blocks and entities into the tag and returns it. */
    public CompoundTag m_74618_(CompoundTag tag) {
        Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = paletteIndex.computeIfAbsent(info.f_74676_(), state -> paletteIndex.size());
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("pos", intList(info.f_74675_().m_123341_(), info.f_74675_().m_123342_(), info.f_74675_().m_123343_()));
            entry.m_128405_("state", index);
            if (info.f_74677_() != null) entry.m_128365_("nbt", info.f_74677_());
            blockList.add(entry);
        }
        ListTag palette = new ListTag();
        for (BlockState state : paletteIndex.keySet()) palette.add(NbtUtils.m_129202_(state));
        ListTag entityList = new ListTag();
        entityList.addAll(entities);
        // No DataVersion is written, unlike Minecraft's save, which stamps the current data
        // version into the tag.
        tag.m_128365_("size", intList(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128365_("blocks", blockList);
        tag.m_128365_("entities", entityList);
        tag.m_128365_("palette", palette);
        return tag;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.m_128679_(value));
        return list;
    }

    /** Where a template-relative position ends up after the settings' mirror and rotation about their pivot. */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        return m_74593_(pos, settings.m_74401_(), settings.m_74404_(), settings.m_74407_());
    }

    /** Mirrors the position, then turns it about the pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
        };
    }

    /** The box the template covers when placed at pos with the settings. */
    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = m_74563_(settings, BlockPos.f_121853_);
        BlockPos b = m_74563_(settings, new BlockPos(Math.max(0, size.m_123341_() - 1), Math.max(0, size.m_123342_() - 1),
                Math.max(0, size.m_123343_() - 1)));
        return new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()) + pos.m_123341_(),
                Math.min(a.m_123342_(), b.m_123342_()) + pos.m_123342_(),
                Math.min(a.m_123343_(), b.m_123343_()) + pos.m_123343_(),
                Math.max(a.m_123341_(), b.m_123341_()) + pos.m_123341_(),
                Math.max(a.m_123342_(), b.m_123342_()) + pos.m_123342_(),
                Math.max(a.m_123343_(), b.m_123343_()) + pos.m_123343_());
    }

    /**
     * Places every block (through the settings' processors) with the settings' mirror and
     * rotation, offset by pos; block entity NBT is loaded into the new block entities.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        // Only blocks are placed here: the stored entity tags are never spawned, while Minecraft
        // also spawns the template's entities unless the settings ignore them.
        if (blocks.isEmpty()) return false;
        boolean placed = false;
        for (StructureBlockInfo raw : blocks) {
            BlockPos worldPos = m_74563_(settings, raw.f_74675_()).m_121955_(pos);
            StructureBlockInfo info = new StructureBlockInfo(worldPos, raw.f_74676_(), raw.f_74677_());
            for (StructureProcessor processor : settings.m_74411_()) {
                if (info == null) break;
                info = processor.m_7382_(level, pos, pivot, raw, info, settings);
            }
            if (info == null) continue;
            BlockState state = info.f_74676_().m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
            if (!level.m_7731_(info.f_74675_(), state, flags)) continue;
            placed = true;
            if (info.f_74677_() != null) {
                BlockEntity blockEntity = level.m_7702_(info.f_74675_());
                if (blockEntity != null) {
                    CompoundTag nbt = info.f_74677_().m_6426_();
                    nbt.m_128405_("x", info.f_74675_().m_123341_());
                    nbt.m_128405_("y", info.f_74675_().m_123342_());
                    nbt.m_128405_("z", info.f_74675_().m_123343_());
                    blockEntity.m_142466_(nbt);
                }
            }
        }
        return placed;
    }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }
}
