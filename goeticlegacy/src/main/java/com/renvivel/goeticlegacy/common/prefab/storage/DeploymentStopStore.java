/*
 * Persists one stop intent per operation as an NBT file named after the operation id, validating
 * each tag on save and on every read. DEPLOYMENT, RETRACTION and LEGACY intents need only an
 * operation and an actor. ABANDONMENT intents carry a cleanup fence whose residual placement and
 * cursor are checked against each other.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class DeploymentStopStore {
    private final Path directory;

    public DeploymentStopStore(Path worldRoot) { directory = worldRoot.resolve("data/goeticlegacy/prefab/deployment_stops"); }

    public void save(CompoundTag intent) throws IOException {
        validate(intent);
        AtomicNbtFiles.writeCompressed(directory.resolve(intent.m_128342_("Operation") + ".nbt"), intent);
    }

    public CompoundTag get(UUID operationId) throws IOException {
        Path file = directory.resolve(operationId + ".nbt");
        // A missing file yields null, while a present but invalid one throws.
        if (!Files.exists(file)) return null;
        CompoundTag tag = NbtIo.m_128937_(file.toFile());
        validate(tag);
        if (!operationId.equals(tag.m_128342_("Operation"))) throw new IOException("Stop identity mismatch");
        return tag;
    }

    public List<CompoundTag> all() throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        List<CompoundTag> records = new ArrayList<>();
        try (Stream<Path> stops = Files.list(directory)) {
            // Here identity is checked by file name, and one bad file fails the whole list.
            for (Path file : stops.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                CompoundTag tag = NbtIo.m_128937_(file.toFile());
                validate(tag);
                if (!file.getFileName().toString().equals(tag.m_128342_("Operation")+".nbt")) throw new IOException("Stop filename mismatch");
                records.add(tag);
            }
        }
        return records;
    }

    private static void validate(CompoundTag tag) throws IOException {
        if (tag == null || !tag.m_128403_("Operation") || !tag.m_128403_("Actor")) throw new IOException("Invalid stop intent");
        // A tag without TargetKind is treated as DEPLOYMENT, so records lacking that key still
        // validate.
        String kind = tag.m_128441_("TargetKind") ? tag.m_128461_("TargetKind") : "DEPLOYMENT";
        if (!Set.of("DEPLOYMENT","RETRACTION","LEGACY","ABANDONMENT").contains(kind)) throw new IOException("Unknown stop target kind");
        if (!"ABANDONMENT".equals(kind)) return;
        // ABANDONMENT also needs contract version 1, a blueprint, a non-negative revision, a
        // cursor, the residual placement and a Kind of DEPLOYMENT or RETRACTION.
        if (tag.m_128451_("ContractVersion") != 1 || !tag.m_128403_("Blueprint") || !tag.m_128425_("BlueprintRevision", 4) || tag.m_128454_("BlueprintRevision") < 0 || !tag.m_128425_("CleanupCursor", 4) || !tag.m_128425_("ResidualPlacement", 10) || !(tag.m_128461_("Kind").equals("DEPLOYMENT") || tag.m_128461_("Kind").equals("RETRACTION"))) throw new IOException("Incomplete abandonment fence");
        try {
            DeploymentRecord placement = PrefabDataCodec.readDeployment(tag.m_128469_("ResidualPlacement"));
            BoundingBox b = placement.bounds();
            // Multiplying in long with multiplyExact makes an overflowing product throw
            // ArithmeticException, which the catch turns into IOException.
            long volume = Math.multiplyExact(Math.multiplyExact((long)b.m_71056_(), b.m_71057_()), b.m_71058_());
            // The cursor must lie in 0..volume and equal volume once Complete is set; with box
            // measures 2, 3 and 4, volume is 24, so cursor 10 passes while incomplete but fails
            // with Complete. Bounds must list the placement box's six coordinates in this order,
            // and the dimension must match.
            if (placement.sourceOperationId() == null || !placement.dimension().toString().equals(tag.m_128461_("Dimension")) || !Arrays.equals(tag.m_128465_("Bounds"), new int[]{b.m_162395_(),b.m_162396_(),b.m_162398_(),b.m_162399_(),b.m_162400_(),b.m_162401_()}) || tag.m_128454_("CleanupCursor") < 0 || tag.m_128454_("CleanupCursor") > volume || tag.m_128471_("Complete") && tag.m_128454_("CleanupCursor") != volume) throw new IOException("Invalid abandonment placement or cleanup cursor");
        } catch (IllegalArgumentException | ArithmeticException e) { throw new IOException("Invalid abandonment fence", e); }
    }
}
