/*
 * Audits content-addressed structure blobs in a world folder against the references found in the
 * world's saved NBT data. scan first lists the blob directory, recording each blob with a valid
 * name as present, and as corrupt when its SHA-256 differs from its name. It then walks world data
 * and offline player data, parses each .nbt or .dat file and collects every string tag shaped like
 * a blob id. One file and byte budget covers both phases; once it is exceeded, the missing and
 * unreferenced sets are left empty rather than computed from partial results. The report also
 * records which sources were scanned, a fixed list of coverage gaps and whether two config export
 * folders exist.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class StructureBlobReferenceAudit {
    /**
     * Exactly 64 lowercase hex characters, the form HexFormat produces for a SHA-256 digest, so a
     * blob's file name can be compared directly with sha256 of its content.
     */
    private static final Pattern BLOB_ID = Pattern.compile("[a-f0-9]{64}");
    private static final String BLOB_DIRECTORY = "data/goeticlegacy/prefab/blobs";
    private static final String PLAYER_DATA_DIRECTORY = "playerdata";

    private StructureBlobReferenceAudit() {
    }

    /**
     * Same as the four-argument form with no config root, so both export flags in the report come
     * out false.
     */
    public static AuditReport scan(Path worldRoot, int maxFiles, long maxBytes) throws IOException {
        return scan(worldRoot, null, maxFiles, maxBytes);
    }

    public static AuditReport scan(Path worldRoot, Path configRoot, int maxFiles, long maxBytes) throws IOException {
        // Both budgets must be at least one; zero or negative limits are rejected before any file
        // is touched.
        if (maxFiles < 1 || maxBytes < 1L) {
            throw new IllegalArgumentException("invalid audit budget");
        }
        Path root = worldRoot.toAbsolutePath().normalize();
        Path blobs = root.resolve(BLOB_DIRECTORY).normalize();
        Set<String> present = new HashSet<>();
        Set<String> corrupt = new HashSet<>();
        int files = 0;
        long bytes = 0L;
        boolean budgetExceeded = false;
        if (Files.isDirectory(blobs)) {
            try (Stream<Path> blobFiles = Files.list(blobs)) {
                // Files.list is not recursive and links are not followed, so only regular files
                // sitting directly in the blob directory are considered.
                for (Path path : blobFiles.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
                    String name = path.getFileName().toString();
                    if (!name.toLowerCase(Locale.ROOT).endsWith(".nbt")) {
                        continue;
                    }
                    // Strips the four-character extension, so '<64 hex>.nbt' becomes the
                    // 64-character id; a file whose stem does not match is skipped without
                    // counting against the budget.
                    String id = name.substring(0, name.length() - 4);
                    if (!BLOB_ID.matcher(id).matches()) {
                        continue;
                    }
                    long size = Files.size(path);
                    // Written as a subtraction so that bytes + size cannot overflow: with maxBytes
                    // 100 and bytes 90, a 20-byte file fails because 20 > 10. Size is checked
                    // before hashing, so an over-budget blob is neither hashed nor marked present.
                    if (files >= maxFiles || size > maxBytes - bytes) {
                        budgetExceeded = true;
                        break;
                    }
                    files++;
                    bytes += size;
                    present.add(id);
                    // A corrupt blob stays in present, so it is never reported as missing, but it
                    // is kept out of unreferenced below.
                    if (!id.equals(sha256(path))) {
                        corrupt.add(id);
                    }
                }
            }
        }
        Set<String> referenced = new HashSet<>();
        List<String> malformed = new ArrayList<>();
        // Only these two trees are searched for references; region files and other locations are
        // not read, as the fixed coverageGaps set reports.
        List<Path> authoritativeRoots = List.of(root.resolve("data"), root.resolve(PLAYER_DATA_DIRECTORY));
        for (Path authoritativeRoot : authoritativeRoots) {
            if (!Files.isDirectory(authoritativeRoot)) {
                continue;
            }
            try (Stream<Path> stream = Files.walk(authoritativeRoot)) {
                for (Path path : (Iterable<Path>) stream.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                        .filter(StructureBlobReferenceAudit::isNbtCandidate)::iterator) {
                    // The blob directory lies under data, so Files.walk reaches it; blobs are
                    // skipped here so that strings inside them are not counted as references.
                    if (path.normalize().startsWith(blobs)) {
                        continue;
                    }
                    long size = Files.size(path);
                    // Uses the same counters as the blob phase, so the budget covers both phases
                    // together.
                    if (files >= maxFiles || size > maxBytes - bytes) {
                        budgetExceeded = true;
                        break;
                    }
                    files++;
                    bytes += size;
                    try {
                        CompoundTag tag = NbtIo.m_128937_(path.toFile());
                        // A null read and any IO or runtime failure both land in malformed as a
                        // path relative to the world root, and the scan continues with the next
                        // file.
                        if (tag == null) {
                            malformed.add(root.relativize(path).toString());
                            continue;
                        }
                        collect(tag, referenced);
                    } catch (IOException | RuntimeException invalid) {
                        malformed.add(root.relativize(path).toString());
                    }
                }
            }
        }
        // When the budget was hit, the reference data is incomplete, so both derived sets are left
        // as empty immutable sets and the removeAll steps are skipped, rather than reporting blobs
        // as missing or unreferenced from a partial scan.
        Set<String> missing = budgetExceeded ? Set.of() : new HashSet<>(referenced);
        if (!budgetExceeded) {
            missing.removeAll(present);
        }
        Set<String> unreferenced = budgetExceeded ? Set.of() : new HashSet<>(present);
        if (!budgetExceeded) {
            unreferenced.removeAll(referenced);
            unreferenced.removeAll(corrupt);
        }
        // The export folders are only tested for existence; nothing inside them is scanned.
        Path namedExports = configRoot == null ? null : configRoot.resolve("goeticlegacy/captures/named");
        Path explicitExports = configRoot == null ? null : configRoot.resolve("goeticlegacy/exports");
        boolean namedExportsPresent = namedExports != null && Files.isDirectory(namedExports);
        boolean explicitExportsPresent = explicitExports != null && Files.isDirectory(explicitExports);
        Set<String> scannedSources = new HashSet<>();
        if (Files.isDirectory(root.resolve("data"))) {
            scannedSources.add("world_data");
        }
        if (Files.isDirectory(root.resolve(PLAYER_DATA_DIRECTORY))) {
            scannedSources.add("offline_playerdata");
        }
        Set<String> coverageGaps = new HashSet<>(Set.of(
                "region_and_block_entities",
                "legacy_format_entrypoints",
                "external_backups"
        ));
        return new AuditReport(files, bytes, budgetExceeded, Set.copyOf(present), Set.copyOf(referenced),
                Set.copyOf(unreferenced), Set.copyOf(missing), Set.copyOf(corrupt), List.copyOf(malformed),
                Set.copyOf(scannedSources), Set.copyOf(coverageGaps), namedExportsPresent, explicitExportsPresent);
    }

    private static boolean isNbtCandidate(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".nbt") || name.endsWith(".dat");
    }

    /**
     * Recurses through compounds and lists; only string tags whose whole value matches BLOB_ID are
     * recorded, and every other tag type is ignored.
     */
    private static void collect(Tag value, Set<String> references) {
        if (value instanceof StringTag string) {
            String candidate = string.m_7916_();
            if (BLOB_ID.matcher(candidate).matches()) {
                references.add(candidate);
            }
            return;
        }
        if (value instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                collect(compound.m_128423_(key), references);
            }
        } else if (value instanceof ListTag list) {
            for (Tag entry : list) {
                collect(entry, references);
            }
        }
    }

    /**
     * Streams the file in 8192-byte chunks, so memory use does not grow with blob size, and
     * returns the digest as lowercase hex.
     */
    private static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(path)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    public record AuditReport(
            int filesScanned,
            long bytesScanned,
            boolean budgetExceeded,
            Set<String> present,
            Set<String> referenced,
            Set<String> unreferenced,
            Set<String> missing,
            Set<String> corrupt,
            List<String> malformedFiles,
            Set<String> scannedSources,
            Set<String> coverageGaps,
            boolean namedExportsPresent,
            boolean explicitExportsPresent
    ) {
        /**
         * Copies every collection so the record stays immutable; Set.copyOf and List.copyOf reject
         * null collections and null elements.
         */
        public AuditReport {
            present = Set.copyOf(present);
            referenced = Set.copyOf(referenced);
            unreferenced = Set.copyOf(unreferenced);
            missing = Set.copyOf(missing);
            corrupt = Set.copyOf(corrupt);
            malformedFiles = List.copyOf(malformedFiles);
            scannedSources = Set.copyOf(scannedSources);
            coverageGaps = Set.copyOf(coverageGaps);
        }
    }
}
