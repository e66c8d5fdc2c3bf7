/*
 * Loads one master structure NBT from the server's resources on first use, flattens its palette,
 * finds its floor Y, and keeps both in static fields. ring cuts out the square shell between the
 * previous level's radius and this level's radius, shifts it so its minimum corner sits at the
 * origin, and caches the result per level. floorY reports the detected floor. Every public method
 * calls load first, so master and masterFloorY are set before they are read. While the resource is
 * missing, empty or unreadable, the methods fall back to false, null or 0, and the next call tries
 * again.
 */
package com.renvivel.goeticlegacy.common.personal;

import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 個人の宮廷台の単一マスターNBTから、段ごとのリング欠片を生成するライブラリ。
 */
public final class PersonalCourtMasterTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalCourtMasterTemplate.class);

    private static final String MASTER_PATH = "structures/personal_court/platform_master.nbt";

    /**
     * Set only after a successful parse. It stays null after a missing, empty or unreadable
     * resource, so later calls read the resource again.
     */
    @Nullable
    private static CompoundTag master;
    /** マスター内で、Lv0の範囲を完全に埋める最上層のY。 */
    private static int masterFloorY = 0;
    /** level -> リング欠片NBT。 */
    private static final Map<Integer, CompoundTag> ringCache = new HashMap<>();

    private PersonalCourtMasterTemplate() {
    }

    /**
     * Triggers the load, so a true result also means masterFloorY has been computed.
     */
    public static boolean isAvailable(MinecraftServer server) {
        return load(server) != null;
    }

    /** リングLv{@code level}（level より内側のブロックを除いた薄殻）を返す。マスター未配置なら {@code null}。 */
    @Nullable
    public static CompoundTag ring(MinecraftServer server, int level) {
        CompoundTag m = load(server);
        if (m == null) {
            return null;
        }
        // Each level is sliced at most once. Later calls return the same stored tag object, so a
        // caller that modifies it changes what every later caller receives.
        return ringCache.computeIfAbsent(level, l -> slice(m, l));
    }

    /** マスター上の床のY。マスターを読み込めなければ 0。 */
    public static int floorY(MinecraftServer server) {
        if (load(server) == null) {
            return 0;
        }
        // This is valid only because load has just succeeded. Read before any load, masterFloorY
        // would still be its initial 0.
        return masterFloorY;
    }

    @Nullable
    private static CompoundTag load(MinecraftServer server) {
        // Once parsed, the resource is never read again.
        if (master != null) {
            return master;
        }
        ResourceLocation path = ResourceLocation.fromNamespaceAndPath("goeticlegacy", MASTER_PATH);
        Optional<Resource> optional = server.m_177941_().m_213713_(path);
        // A missing resource is not logged and leaves master null, so availability is checked
        // afresh on each call.
        if (optional.isEmpty()) {
            return null;
        }
        try (InputStream in = optional.get().m_215507_()) {
            master = NbtIo.m_128939_(in);
            // An empty result is logged but not kept, so the next call reads the resource again.
            if (master == null) {
                LOGGER.error("[PersonalCourt] master template is empty: {}", path);
            } else {
                // Flattening happens before the master is handed out, so slice can always read
                // palette as a list of compounds.
                normalizePalette(master);
                masterFloorY = detectFloorY(master);
            }
        } catch (IOException e) {
            LOGGER.error("[PersonalCourt] failed to load master template", e);
            // A failed read leaves nothing behind and counts as unavailable.
            master = null;
        }
        return master;
    }

    /**
     * パレットが入れ子のListTag（{@code [[...]]}）なら、最初の要素のリストを取り出して平坦なパレットに置き換える。
     * 平坦なパレットならそのまま。
     */
    private static void normalizePalette(CompoundTag nbt) {
        Tag palette = nbt.m_128423_("palette");
        // Tag type 9 means the elements are themselves lists. Only the first inner list is kept; a
        // flat or empty palette is left unchanged.
        if (palette instanceof ListTag list && !list.isEmpty() && list.m_7264_() == 9) {
            ListTag flat = new ListTag();
            ListTag first = list.m_128744_(0);
            for (int i = 0; i < first.size(); i++) {
                flat.add(first.get(i));
            }
            nbt.m_128365_("palette", flat);
        }
    }

    /** Lv0の範囲を全て埋める層のうち最も高いYを床とする。該当がなければ 0。 */
    private static int detectFloorY(CompoundTag nbt) {
        Vec3i size = StructurePlanCompiler.readSize(nbt);
        int radius = PersonalCourtSavedData.radius(0);
        int centerX = size.m_123341_() / 2;
        int centerZ = size.m_123343_() / 2;
        // The Lv0 square spans 2·radius cells per axis, from center − radius to center + radius −
        // 1. With size X 17 and radius 4, center is 8, X runs 4..11, and full is 8 × 8 = 64.
        int minX = centerX - radius;
        int maxX = centerX + radius - 1;
        int minZ = centerZ - radius;
        int maxZ = centerZ + radius - 1;
        int full = radius * 2 * radius * 2;
        Map<Integer, Integer> perLayer = new HashMap<>();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            int[] pos = readPos(blocks.m_128728_(i));
            if (pos == null) {
                continue;
            }
            if (pos[0] < minX || pos[0] > maxX || pos[2] < minZ || pos[2] > maxZ) {
                continue;
            }
            // Counts entries per Y inside the square. Entries without a readable pos are not
            // counted.
            perLayer.merge(pos[1], 1, Integer::sum);
        }
        int floor = 0;
        for (Map.Entry<Integer, Integer> e : perLayer.entrySet()) {
            // Because floor starts at 0, a full layer at Y 0 and no full layer at all both give 0.
            if (e.getValue() == full && e.getKey() > floor) {
                floor = e.getKey();
            }
        }
        return floor;
    }

    private static CompoundTag slice(CompoundTag m, int level) {
        // With outer 8 and inner 4, cells whose ring distance is 5..8 survive: a 16 × 16 square
        // with the inner 8 × 8 square cut out.
        int outer = PersonalCourtSavedData.radius(level);
        // Lv0は内側を除かず、中心まで含める。
        int inner = level == 0 ? -1 : PersonalCourtSavedData.radius(level - 1);
        Vec3i size = StructurePlanCompiler.readSize(m);
        // 中心はX方向サイズの半分。Z方向にも同じ値を使う。
        int center = size.m_123341_() / 2;
        // The new side length is 2·outer, which matches the shifted X and Z range 0..ns−1.
        int ns = outer * 2;
        ListTag paletteTag = m.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            // Every master palette entry is resolved to a BlockState up front, so blocks can look
            // their state up by index.
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(i)));
        }
        ListTag blocksTag = m.m_128437_("blocks", 10);
        Map<BlockState, Integer> newPalette = new LinkedHashMap<>();
        ListTag newBlocks = new ListTag();
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.m_128728_(i);
            int[] pos = readPos(entry);
            if (pos == null) {
                continue;
            }
            // 中心からのセル単位の正方形距離で、inner より外側かつ outer 以内のブロックだけを残す。
            int dist = Math.max(ringDistance(pos[0], center), ringDistance(pos[2], center));
            if (dist <= inner || dist > outer) {
                continue;
            }
            int stateIdx = entry.m_128451_("state");
            // A block whose index falls outside the palette is dropped instead of failing the
            // slice.
            if (stateIdx < 0 || stateIdx >= palette.size()) {
                continue;
            }
            BlockState state = palette.get(stateIdx);
            // Indices are assigned in first-use order because size() is read before the insert.
            // The first kept state gets 0, the next new one 1, and so on, and only states used by
            // the ring reach its palette.
            int newIdx = newPalette.computeIfAbsent(state, s -> newPalette.size());
            // リングの最小角を原点へ写す: x - (center - outer)、z - (center - outer)、y 不変。
            int nx = pos[0] - (center - outer);
            int nz = pos[2] - (center - outer);
            CompoundTag block = new CompoundTag();
            block.m_128385_("pos", new int[]{nx, pos[1], nz});
            block.m_128405_("state", newIdx);
            // Block entity data under nbt is carried over only when it is a compound (type 10).
            if (entry.m_128425_("nbt", 10)) {
                block.m_128365_("nbt", entry.m_128469_("nbt"));
            }
            newBlocks.add(block);
        }
        CompoundTag out = new CompoundTag();
        // Y is not remapped, so the master's full height is kept.
        out.m_128385_("size", new int[]{ns, size.m_123342_(), ns});
        ListTag newPaletteTag = new ListTag();
        for (BlockState state : newPalette.keySet()) {
            // Written in LinkedHashMap key order, which is the order of the indices assigned
            // above, so each block's state index points at its own entry.
            newPaletteTag.add(NbtUtils.m_129202_(state));
        }
        out.m_128365_("palette", newPaletteTag);
        out.m_128365_("blocks", newBlocks);
        out.m_128365_("entities", filterEntities(m.m_128437_("entities", 10), center, inner, outer));
        return out;
    }

    /** セル x の中心境界からの距離。center - 1 と center のセルが 1 になる。 */
    private static int ringDistance(int x, int center) {
        // For center 8, x 7 and 8 give 1 and x 6 and 9 give 2. In general, x from center − r to
        // center + r − 1 gives at most r, so radius r covers exactly 2r cells.
        return (Math.abs(2 * x - 2 * center + 1) + 1) / 2;
    }

    /** リング欠片内の実体だけを残し、座標を新原点へ写す。 */
    private static ListTag filterEntities(ListTag entities, int center, int inner, int outer) {
        ListTag result = new ListTag();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entry = entities.m_128728_(i);
            float[] pos = readEntityPos(entry);
            if (pos == null) {
                continue;
            }
            // An entity is judged by the cell it stands in, with the same ring test as blocks.
            // With center 8, X 7.9 counts as cell 7.
            int bx = (int) Math.floor(pos[0]);
            int bz = (int) Math.floor(pos[2]);
            int dist = Math.max(ringDistance(bx, center), ringDistance(bz, center));
            if (dist <= inner || dist > outer) {
                continue;
            }
            // The tag from m_6426_ gets a new pos of three doubles, shifted by the same offset as
            // blocks with Y unchanged. All other fields of the entry stay as they were.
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
        // Type 11 is an int array, returned at whatever length it has. Otherwise a list of ints
        // (type 3) must hold exactly three values. A null result makes the caller skip the entry.
        if (entry.m_128425_("pos", 11)) {
            return entry.m_128465_("pos");
        }
        ListTag list = entry.m_128437_("pos", 3);
        if (list.size() == 3) {
            return new int[]{list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)};
        }
        return null;
    }

    /** 実体タグの連続座標 pos（TAG_LIST of TAG_DOUBLE、または TAG_FLOAT）を読む。 */
    @Nullable
    private static float[] readEntityPos(CompoundTag entry) {
        // Double lists (type 6) are tried before float lists (type 5). Either way the values pass
        // through float before they are written back as doubles.
        ListTag doubles = entry.m_128437_("pos", 6);
        if (doubles.size() == 3) {
            return new float[]{(float) doubles.m_128772_(0), (float) doubles.m_128772_(1), (float) doubles.m_128772_(2)};
        }
        ListTag list = entry.m_128437_("pos", 5);
        if (list.size() == 3) {
            return new float[]{list.m_128775_(0), list.m_128775_(1), list.m_128775_(2)};
        }
        return null;
    }

}
