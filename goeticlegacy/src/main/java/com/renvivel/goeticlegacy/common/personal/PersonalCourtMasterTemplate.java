/*
 * Loads one master platform NBT per layout on demand and caches it, together with its detected
 * floor Y, in an EnumMap. ring slices a level shell from that master anew on each call. load is
 * synchronized and records a missing LEGACY master as a null entry; a missing or empty master for
 * any other layout throws IOException and leaves no entry. floorY answers ELEVATED from a constant
 * without loading, while load rejects an ELEVATED master whose detected floor differs from that
 * constant.
 */
package com.renvivel.goeticlegacy.common.personal;

import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loads the master platform templates and slices each level ring out of them, shifted so the
 * ring's outer edge starts at the origin.
 */
public final class PersonalCourtMasterTemplate {
    /**
     * Holds null for a layout whose master is known to be absent, so containsKey, not get, decides
     * whether loading already happened. Only load writes to it, under the instance lock.
     */
    private final Map<PersonalCourtLayout, Master> masters = new EnumMap<>(PersonalCourtLayout.class);

    /** @return the ring slice, or null when no platform master ships for the layout (legacy). */
    @Nullable
    CompoundTag ring(MinecraftServer server, PersonalCourtLayout layout, int level) throws IOException {
        Master master = this.load(server, layout);
        // No result is cached: each call rebuilds the slice from the stored master.
        return master == null ? null : slice(master.nbt(), level);
    }

    int floorY(MinecraftServer server, PersonalCourtLayout layout) throws IOException {
        if (layout == PersonalCourtLayout.ELEVATED) {
            // This returns before load, so ELEVATED reports the constant even when its master is
            // missing or broken.
            return PersonalCourtLayout.ELEVATED_LOCAL_FLOOR_Y;
        }
        Master master = this.load(server, layout);
        return master == null ? 0 : master.floorY();
    }

    @Nullable
    private synchronized Master load(MinecraftServer server, PersonalCourtLayout layout) throws IOException {
        // Covers both a stored master and a stored null for LEGACY.
        if (this.masters.containsKey(layout)) {
            return this.masters.get(layout);
        }
        ResourceLocation path = ResourceLocation.fromNamespaceAndPath("goeticlegacy", layout.masterPath());
        Optional<Resource> resource = server.m_177941_().m_213713_(path);
        if (resource.isEmpty()) {
            // Only LEGACY may lack a master. For other layouts the throw stores nothing, so a
            // later call tries again.
            if (layout != PersonalCourtLayout.LEGACY) {
                throw new IOException("Missing platform master: " + path);
            }
            this.masters.put(layout, null);
            return null;
        }
        try (InputStream in = ImportCancellation.input(resource.get().m_215507_())) {
            CompoundTag nbt = NbtIo.m_128939_(in);
            if (nbt == null) {
                throw new IOException("Empty platform master: " + path);
            }
            // A nested palette list is flattened to its first palette.
            normalizePalette(nbt);
            // Detected once per layout and stored with the tree in Master.
            int floor = detectFloorY(nbt);
            // The constant that floorY returns must agree with the actual master. If it does not,
            // nothing is stored and every call for ELEVATED throws.
            if (layout == PersonalCourtLayout.ELEVATED && floor != PersonalCourtLayout.ELEVATED_LOCAL_FLOOR_Y) {
                throw new IOException("Unexpected elevated platform floor Y=" + floor + " in " + path);
            }
            Master master = new Master(nbt, floor);
            this.masters.put(layout, master);
            return master;
        }
    }

    private static void normalizePalette(CompoundTag nbt) {
        Tag palette = nbt.m_128423_("palette");
        // 9 = list tag: only a list of palette lists is flattened
        if (!(palette instanceof ListTag list) || list.isEmpty() || list.m_7264_() != 9) {
            return;
        }
        ListTag flat = new ListTag();
        ListTag first = list.m_128744_(0);
        for (int i = 0; i < first.size(); i++) {
            flat.add(first.get(i));
        }
        nbt.m_128365_("palette", flat);
    }

    private static int detectFloorY(CompoundTag nbt) {
        Vec3i size = StructurePlanCompiler.readSize(nbt);
        int radius = PersonalCourtSavedData.radius(0);
        // With size 17 × 17 and radius 4, the checked square is X and Z 4..11, and full is 8 × 8 =
        // 64.
        int minX = size.m_123341_() / 2 - radius;
        int maxX = size.m_123341_() / 2 + radius - 1;
        int minZ = size.m_123343_() / 2 - radius;
        int maxZ = size.m_123343_() / 2 + radius - 1;
        int full = radius * 2 * (radius * 2);
        Map<Integer, Integer> perLayer = new HashMap<>();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            ImportCancellation.check();
            int[] pos = readPos(blocks.m_128728_(i));
            // Entries without a readable pos, or outside the Lv0 square, count toward no layer.
            if (pos == null || pos[0] < minX || pos[0] > maxX || pos[2] < minZ || pos[2] > maxZ) {
                continue;
            }
            perLayer.merge(pos[1], 1, Integer::sum);
        }
        // The floor is the highest layer fully covering the level-0 square.
        int floor = 0;
        for (var e : perLayer.entrySet()) {
            // Because floor starts at 0, a full layer at Y 0 and no full layer at all both give 0.
            if (e.getValue() == full && e.getKey() > floor) {
                floor = e.getKey();
            }
        }
        return floor;
    }

    private static CompoundTag slice(CompoundTag m, int level) {
        int outer = PersonalCourtSavedData.radius(level);
        // inner −1 keeps every cell at level 0, since ringDistance never returns less than 1. At
        // higher levels, outer 8 and inner 4 keep distances 5..8.
        int inner = level == 0 ? -1 : PersonalCourtSavedData.radius(level - 1);
        Vec3i size = StructurePlanCompiler.readSize(m);
        // Half of the X size serves as the center on both horizontal axes.
        int center = size.m_123341_() / 2;
        int ns = outer * 2;

        ListTag paletteTag = m.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        // Every palette entry is resolved before the block loop, so blocks can look their state up
        // by index.
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(
                BuiltInRegistries.f_256975_.m_255303_(),
                paletteTag.m_128728_(i)
            ));
        }

        ListTag blocksTag = m.m_128437_("blocks", 10);
        Map<BlockState, Integer> newPalette = new LinkedHashMap<>();
        ListTag newBlocks = new ListTag();
        for (int i = 0; i < blocksTag.size(); i++) {
            ImportCancellation.check();
            CompoundTag entry = blocksTag.m_128728_(i);
            int[] pos = readPos(entry);
            if (pos == null) {
                continue;
            }
            int dist = Math.max(ringDistance(pos[0], center), ringDistance(pos[2], center));
            if (dist <= inner || dist > outer) {
                continue;
            }
            int stateIdx = entry.m_128451_("state");
            // A block whose index falls outside the palette is dropped rather than failing the
            // slice.
            if (stateIdx < 0 || stateIdx >= palette.size()) {
                continue;
            }
            BlockState state = palette.get(stateIdx);
            // New indices follow first-use order because size() is read before the insert. Master
            // states no kept block uses are left out.
            int newIdx = newPalette.computeIfAbsent(state, s -> newPalette.size());
            // Subtracting center − outer moves cell center − outer to 0 and cell center + outer −
            // 1 to ns − 1.
            int nx = pos[0] - (center - outer);
            int nz = pos[2] - (center - outer);
            CompoundTag block = new CompoundTag();
            block.m_128385_("pos", new int[] {nx, pos[1], nz});
            block.m_128405_("state", newIdx);
            // Block entity data is carried over only when nbt is a compound (type 10).
            if (entry.m_128425_("nbt", 10)) {
                block.m_128365_("nbt", entry.m_128469_("nbt"));
            }
            newBlocks.add(block);
        }

        CompoundTag out = new CompoundTag();
        // Y is not remapped, so the master's height is kept.
        out.m_128385_("size", new int[] {ns, size.m_123342_(), ns});
        ListTag newPaletteTag = new ListTag();
        // LinkedHashMap key order matches the indices assigned above, so the state indices stay
        // aligned.
        for (BlockState state : newPalette.keySet()) {
            newPaletteTag.add(NbtUtils.m_129202_(state));
        }
        out.m_128365_("palette", newPaletteTag);
        out.m_128365_("blocks", newBlocks);
        out.m_128365_("entities", filterEntities(m.m_128437_("entities", 10), center, inner, outer));
        return out;
    }

    private static int ringDistance(int x, int center) {
        // For center 8, x 7 and 8 give 1 and x 6 and 9 give 2. Cells center − r to center + r − 1
        // are exactly those at distance r or less.
        return (Math.abs((2 * x) - (2 * center) + 1) + 1) / 2;
    }

    private static ListTag filterEntities(ListTag entities, int center, int inner, int outer) {
        ListTag result = new ListTag();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entry = entities.m_128728_(i);
            float[] pos = readEntityPos(entry);
            if (pos == null) {
                continue;
            }
            // An entity is judged by the cell it stands in, with the same ring test as blocks.
            int bx = (int) Math.floor(pos[0]);
            int bz = (int) Math.floor(pos[2]);
            int dist = Math.max(ringDistance(bx, center), ringDistance(bz, center));
            if (dist <= inner || dist > outer) {
                continue;
            }
            // The tag from m_6426_ gets a new pos of three doubles, shifted like block X and Z. Y
            // and the entry's other fields stay unchanged.
            CompoundTag copy = entry.m_6426_();
            ListTag posList = new ListTag();
            posList.add(DoubleTag.m_128500_(pos[0] - (center - outer)));
            posList.add(DoubleTag.m_128500_(pos[1]));
            posList.add(DoubleTag.m_128500_(pos[2] - (center - outer)));
            copy.m_128365_("pos", posList);
            result.add(copy);
        }
        return result;
    }

    @Nullable
    private static int[] readPos(CompoundTag entry) {
        // 11 = int array, 3 = list of ints
        if (entry.m_128425_("pos", 11)) {
            return entry.m_128465_("pos");
        }
        ListTag list = entry.m_128437_("pos", 3);
        if (list.size() == 3) {
            return new int[] {list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)};
        }
        return null;
    }

    @Nullable
    private static float[] readEntityPos(CompoundTag entry) {
        // Type 6 is the NBT double tag. Anything other than three doubles yields null, and the
        // entity is left out.
        ListTag list = entry.m_128437_("pos", 6);
        if (list.size() == 3) {
            return new float[] {(float) list.m_128772_(0), (float) list.m_128772_(1), (float) list.m_128772_(2)};
        }
        return null;
    }

    /**
     * Bundles the tree with its floor so both are stored and read together under one map key.
     */
    private record Master(CompoundTag nbt, int floorY) {
    }
}
