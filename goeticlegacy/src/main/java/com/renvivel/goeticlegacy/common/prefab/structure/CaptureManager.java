/*
 * Stores captured structure tags as separate .nbt files under the config directory, with one
 * subdirectory per CaptureSource and each file named by a dash-free random UUID that serves as the
 * capture ID. saveCapture can add a GoeticMeta child holding a display name and save time.
 * listCaptures reads that child back for names and ordering, and falls back to the ID and the file
 * time when it is missing. loadCapture and deleteCapture take only the ID and probe created,
 * retracted and then the root, in that order. Everything is static and lives on disk.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 捕获 NBT 文件管理器。
 * 保存到 config/goeticlegacy/captures/[来源子目录]/ 下，以 UUID 命名 (.nbt)。
 */
public class CaptureManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CaptureManager.class);

    /** 配置目录下的子目录 */
    private static final String CAPTURES_DIR = "goeticlegacy/captures";
    private static final String EXTENSION = ".nbt";

    /** NBT 元数据标签名 */
    public static final String TAG_GOETIC_META = "GoeticMeta";
    public static final String TAG_DISPLAY_NAME = "DisplayName";
    public static final String TAG_CAPTURE_TIME = "CaptureTime";

    /**
     * loadCapture and deleteCapture name CREATED and RETRACTED explicitly in their search arrays
     * rather than iterating the constants, so only these two folders and the root are probed
     * there.
     */
    public enum CaptureSource {
        CREATED("created"),
        RETRACTED("retracted");

        final String subDir;

        CaptureSource(String subDir) {
            this.subDir = subDir;
        }

        public String getSubDir() {
            return subDir;
        }
    }

    public static Path getCapturesDir() {
        return FMLPaths.CONFIGDIR.get().resolve(CAPTURES_DIR);
    }

    // ===================================================================
    // 保存捕获
    // ===================================================================

    /**
     * 保存捕获的结构 NBT 数据到独立文件（默认 CREATED 来源）。
     *
     * @param structureData 完整的 structure NBT 数据
     * @return captureId（UUID 字符串），失败返回 null
     */
    public static String saveCapture(CompoundTag structureData) {
        return saveCapture(structureData, null, CaptureSource.CREATED);
    }

    /**
     * 保存捕获的结构 NBT 数据到独立文件，支持显示名称（默认 CREATED 来源）。
     * 显示名称会写入 NBT 根部的 GoeticMeta 子标签中。
     *
     * @param structureData 完整的 structure NBT 数据
     * @param displayName   玩家自定义显示名称（null 则不写入）
     * @return captureId（UUID 字符串），失败返回 null
     */
    public static String saveCapture(CompoundTag structureData, @Nullable String displayName) {
        return saveCapture(structureData, displayName, CaptureSource.CREATED);
    }

    /**
     * 保存捕获的结构 NBT 数据到独立文件，支持显示名称与来源。
     * 显示名称会写入 NBT 根部的 GoeticMeta 子标签中。
     *
     * @param structureData 完整的 structure NBT 数据
     * @param displayName   玩家自定义显示名称（null 则不写入）
     * @param source        捕获来源（CREATED / RETRACTED），决定存放到对应子目录
     * @return captureId（UUID 字符串），失败返回 null
     */
    public static String saveCapture(CompoundTag structureData, @Nullable String displayName,
                                      CaptureSource source) {
        Path root = getCapturesDir();
        Path dir = root.resolve(source.getSubDir());
        try {
            // If the directory cannot be created, the save returns null before any ID is made, so
            // a null result always means no file was written.
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.error("Failed to create captures subdirectory: {}", dir, e);
            return null;
        }

        // Dropping the dashes gives a 32-character hex ID, which is also the file name stem that
        // loadCapture, deleteCapture and listCaptures look for.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        Path target = dir.resolve(uuid + EXTENSION);

        // Metadata, including CaptureTime, is added only when a non-empty name is given, so
        // unnamed captures are later listed under their ID and timed by the file modification
        // time. The child is put into the caller's structureData itself, so that object carries
        // GoeticMeta afterwards.
        if (displayName != null && !displayName.isEmpty()) {
            CompoundTag meta = new CompoundTag();
            meta.m_128359_(TAG_DISPLAY_NAME, displayName);
            meta.m_128356_(TAG_CAPTURE_TIME, System.currentTimeMillis());
            structureData.m_128365_(TAG_GOETIC_META, meta);
        }

        try {
            // The returned ID does not record the source subdirectory, so readers have to probe
            // each location.
            NbtIo.m_128944_(structureData, target.toFile());
            LOGGER.debug("Saved capture: {} (displayName={})", target, displayName);
            return uuid;
        } catch (IOException e) {
            LOGGER.error("Failed to save capture file: {}", target, e);
            return null;
        }
    }

    // ===================================================================
    // 加载捕获
    // ===================================================================

    /**
     * 从独立文件加载捕获的结构 NBT 数据。
     * 会依次搜索 created/、retracted/ 子目录和根目录。
     *
     * @param captureId UUID 字符串
     * @return structure NBT 数据，文件不存在返回 null
     */
    @Nullable
    public static CompoundTag loadCapture(String captureId) {
        // Null or empty IDs return null at once without touching the disk.
        if (captureId == null || captureId.isEmpty()) {
            return null;
        }
        Path root = getCapturesDir();
        // 依次搜索子目录与根目录
        for (String sub : new String[]{ CaptureSource.CREATED.getSubDir(), CaptureSource.RETRACTED.getSubDir(), "" }) {
            Path file = root.resolve(sub).resolve(captureId + EXTENSION);
            if (Files.exists(file)) {
                try {
                    return NbtIo.m_128937_(file.toFile());
                } catch (IOException e) {
                    // A read error returns null at once, without trying the remaining locations.
                    LOGGER.error("Failed to load capture file: {}", file, e);
                    return null;
                }
            }
        }
        LOGGER.warn("Capture file not found for id: {}", captureId);
        return null;
    }

    // ===================================================================
    // 列举捕获
    // ===================================================================

    /**
     * 列举捕获根目录及其一级子目录（created/、retracted/）下的所有 .nbt 文件。
     * 按捕获时间降序排列（最新在前）。
     *
     * @return 捕获条目列表
     */
    public static List<CaptureEntry> listCaptures() {
        // The root and its subdirectories are listed, one level deep, so files that saveCapture
        // writes into the created or retracted subdirectory appear here.
        Path dir = getCapturesDir();
        // With no captures folder yet, the result is an empty immutable list rather than an error.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }

        List<CaptureEntry> entries = new ArrayList<>();
        // Depth 2 reaches root files at depth 1 and files inside created or retracted at depth 2;
        // deeper files are not visited.
        try (Stream<Path> files = Files.walk(dir, 2)) {
            files.filter(p -> p.getFileName().toString().endsWith(EXTENSION))
                 .forEach(p -> {
                     String fileName = p.getFileName().toString();
                     // For a file named abc.nbt, the length 7 minus the 4 characters of EXTENSION
                     // leaves the ID abc.
                     String captureId = fileName.substring(0,
                             fileName.length() - EXTENSION.length());
                     String displayName = captureId; // 无 GoeticMeta 时用 ID
                     long captureTime = 0L;

                     try {
                         CompoundTag nbt = NbtIo.m_128937_(p.toFile());
                         // Files without GoeticMeta keep the ID as their name; a GoeticMeta
                         // without CaptureTime yields 0 here and falls through to the file time
                         // below.
                         if (nbt != null && nbt.m_128441_(TAG_GOETIC_META)) {
                             CompoundTag meta = nbt.m_128469_(TAG_GOETIC_META);
                             if (meta.m_128441_(TAG_DISPLAY_NAME)) {
                                 displayName = meta.m_128461_(TAG_DISPLAY_NAME);
                             }
                             captureTime = meta.m_128454_(TAG_CAPTURE_TIME);
                         }
                         // 降级：用文件最后修改时间
                         if (captureTime == 0) {
                             // A failure to read the modification time is ignored and leaves the
                             // time at 0.
                             try {
                                 FileTime ft =
                                     Files.getLastModifiedTime(p);
                                 captureTime = ft.toMillis();
                             } catch (IOException ignored) {}
                         }
                     } catch (IOException e) {
                         // On a read failure the entry is still added, with the ID as its name and
                         // time 0.
                         LOGGER.warn("Failed to read capture metadata: {}", p, e);
                     }

                     entries.add(new CaptureEntry(captureId, displayName, captureTime));
                 });
        } catch (IOException e) {
            // A walk failure is only logged, and entries gathered before it are still sorted and
            // returned.
            LOGGER.error("Failed to list captures directory", e);
        }

        // 按捕获时间降序排列
        entries.sort((a, b) -> Long.compare(b.captureTime(), a.captureTime()));
        // The comparator puts b before a, so larger times come first: 200 precedes 100, and
        // entries with time 0 sink to the end.
        return entries;
    }

    // ===================================================================
    // 删除捕获
    // ===================================================================

    /**
     * 删除指定的捕获文件。
     * 会搜索 created/、retracted/ 子目录和根目录。
     *
     * @param captureId UUID 字符串
     */
    public static void deleteCapture(String captureId) {
        // Null or empty IDs are ignored.
        if (captureId == null || captureId.isEmpty()) return;
        Path root = getCapturesDir();
        for (String sub : new String[]{ CaptureSource.CREATED.getSubDir(), CaptureSource.RETRACTED.getSubDir(), "" }) {
            Path file = root.resolve(sub).resolve(captureId + EXTENSION);
            try {
                // The search stops after the first file actually deleted; a missing file or an I/O
                // error moves on to the next location.
                if (Files.deleteIfExists(file)) {
                    return;
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to delete capture file: {}", file, e);
            }
        }
    }

    // ===================================================================
    // 辅助类型
    // ===================================================================

    /**
     * 捕获列表条目
     */
    public record CaptureEntry(String captureId, String displayName, long captureTime) {}
}
