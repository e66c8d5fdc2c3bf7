/*
 * Stores each retraction record as a compressed NBT file named after its retraction id in one
 * directory, and keeps an in-memory map from id to record that is built lazily. The first call to
 * all, matchesCurrentOwned or currentOwnedRecord scans the directory and loads every file. After
 * that, persist and saveProgress update the map whenever they touch a file, and clear drops the
 * map so the next read rescans. saveOwnedStepIfCurrent works as a compare-and-set for
 * encounter-owned retractions. saveProgress skips rewriting a current-world record whose file
 * already decodes to an equal tag. Every instance method that reads or writes the index is
 * synchronized on the store.
 */
package com.renvivel.goeticlegacy.common.prefab.storage;

import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionPhase;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.structure.ImportCancellation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.ReportedException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Durable manifest retraction records, indexed in memory after the first full scan. */
public final class ManifestRetractionStore {
    /**
     * Absolute and normalized, so every record path resolves against one fixed base.
     */
    private final Path directory;
    /**
     * Null before the first scan and after clear; while it is set it must mirror the files, which
     * is why each successful write also updates it.
     */
    @Nullable private Map<UUID, ManifestRetractionRecord> index;
    public ManifestRetractionStore(Path root){directory=root.toAbsolutePath().normalize();}
    public static ManifestRetractionStore inWorld(Path root){return new ManifestRetractionStore(root.resolve("data/goeticlegacy/prefab/manifest_retractions"));}
    public synchronized void save(ManifestRetractionRecord value) throws IOException{persist(value,encode(value));}
    /**
     * Only an APPLYING, encounter-owned record can match, and the match is full record equality,
     * so a cursor or phase moved by another writer returns false.
     */
    public synchronized boolean matchesCurrentOwned(ManifestRetractionRecord expected) throws IOException{
        if(expected.mode()!=ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN||expected.phase()!=ManifestRetractionPhase.APPLYING)return false;
        if(index==null)all();
        return expected.equals(index.get(expected.retractionId()));
    }
    /**
     * Loads the index if needed and returns the record indexed under that id whatever its mode, or
     * null if none is indexed.
     */
    @Nullable public synchronized ManifestRetractionRecord currentOwnedRecord(UUID id) throws IOException{
        if(index==null)all();return index.get(id);
    }
    public synchronized boolean saveOwnedStepIfCurrent(ManifestRetractionRecord expected,ManifestRetractionRecord next)throws IOException{
        // next must equal what expected.progress and phase build from next's own task index,
        // cursor and phase. Its cursor must not go back, its phase must be APPLYING or COMMITTING,
        // and its task index must stay the same or jump to taskCount; with task 2 of 5, a next
        // index of 2 or 5 passes and 3 throws.
        if(!next.equals(expected.progress(next.taskIndex(),next.cursor()).phase(next.phase()))||next.cursor()<expected.cursor()
            ||(next.phase()!=ManifestRetractionPhase.APPLYING&&next.phase()!=ManifestRetractionPhase.COMMITTING)
            ||(next.taskIndex()!=expected.taskIndex()&&next.taskIndex()!=expected.taskCount())){
            // A malformed successor throws, while a lost race returns false below, so callers can
            // tell the two apart.
            throw new IOException("Invalid owned cleanup publication");
        }
        // Compare the complete superseded state and commit the successor only if it is still current.
        if(!matchesCurrentOwned(expected))return false;
        save(next);
        return true;
    }
    /**
     * Only an unchanged, APPLYING, current-world record takes the read-and-compare path; every
     * other record is written immediately.
     */
    public synchronized void saveProgress(ManifestRetractionRecord previous,ManifestRetractionRecord next) throws IOException{
        if(!next.equals(previous)||next.phase()!=ManifestRetractionPhase.APPLYING||next.mode()!=ManifestRetractionMode.CURRENT_WORLD){save(next);return;}
        // Encoded before reading, so the file is compared against exactly the tag that would be
        // written.
        CompoundTag expected=encode(next);
        ImportCancellation.check();
        Path target=path(next.retractionId());
        CompoundTag actual=null;
        // A symlink or missing file leaves actual null, which forces a rewrite.
        if(Files.isRegularFile(target,LinkOption.NOFOLLOW_LINKS)){
            // An unreadable or corrupt file also leaves actual null and leads to a rewrite.
            try{actual=readProgressTarget(target);}
            catch(IOException ignored){ImportCancellation.check();}
            catch(ReportedException failure){
                ImportCancellation.check();
                // The NBT reader may wrap I/O failures in a ReportedException.
                if(!(failure.getCause() instanceof IOException))throw failure;
            }
        }
        ImportCancellation.check();
        // The file already holds this state, so nothing is written and only an index that is
        // already built gets refreshed.
        if(expected.equals(actual)){
            ImportCancellation.check();
            if(index!=null)index.put(next.retractionId(),next);
            return;
        }
        persist(next,expected);
    }
    /**
     * Opens the file without following links; if the file system cannot do that, the IOException
     * makes saveProgress treat the file as unreadable.
     */
    private static CompoundTag readProgressTarget(Path target)throws IOException{
        SeekableByteChannel channel;
        try{channel=Files.newByteChannel(target,Set.of(StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS));}
        catch(UnsupportedOperationException unavailable){throw new IOException("Non-following progress read unavailable",unavailable);}
        try(channel;
            GZIPInputStream compressed=new GZIPInputStream(Channels.newInputStream(channel));
            DataInputStream input=new DataInputStream(new BufferedInputStream(ImportCancellation.input(compressed)))){
            CompoundTag actual=NbtIo.m_128928_(input);
            // Drain any trailing bytes so the whole file is read.
            byte[] remainder=new byte[1024];
            while(input.read(remainder)!=-1)ImportCancellation.check();
            ImportCancellation.check();
            return actual;
        }
    }
    private void persist(ManifestRetractionRecord value,CompoundTag tag)throws IOException{
        // The index changes only after the write returns, so a failed write leaves the cached
        // record as it was.
        AtomicNbtFiles.writeCompressed(path(value.retractionId()),tag);if(index!=null)index.put(value.retractionId(),value);
    }
    private static CompoundTag encode(ManifestRetractionRecord value){
        // Always writes FormatVersion 7, including Mode and CaptureDecorativeEntities, which load
        // requires from versions 5 and 6 on.
        CompoundTag tag=new CompoundTag();tag.m_128405_("FormatVersion",7);tag.m_128362_("RetractionId",value.retractionId());tag.m_128362_("DeploymentId",value.deploymentOperationId());
        tag.m_128362_("BlueprintId",value.blueprintId());tag.m_128362_("ActorId",value.actorId());tag.m_128359_("Dimension",value.dimension().toString());tag.m_128405_("TaskIndex",value.taskIndex());
        tag.m_128405_("Cursor",value.cursor());tag.m_128405_("TaskCount",value.taskCount());tag.m_128362_("SettlementId",value.settlement().settlementId());
        tag.m_128405_("SoulDelta",value.settlement().delta());tag.m_128359_("Phase",value.phase().name());tag.m_128359_("LastError",value.lastError());
        tag.m_128405_("ProcessInterval",value.executionProfile().processInterval());tag.m_128350_("BlockMultiplier",value.executionProfile().blockMultiplier());
        tag.m_128379_("EffectsEnabled",value.executionProfile().effectsEnabled());tag.m_128359_("VisualTier",value.visualTier().name());
        tag.m_128379_("CaptureAllEntities",value.captureAllEntities());tag.m_128379_("CaptureDecorativeEntities",value.captureDecorativeEntities());
        tag.m_128359_("Mode",value.mode().name());return tag;
    }
    /**
     * Reads straight from disk and neither uses nor updates the index; a missing file gives null,
     * and an empty tag or bad dimension throws.
     */
    @Nullable public synchronized ManifestRetractionRecord load(UUID id)throws IOException{Path path=path(id);if(!Files.exists(path))return null;CompoundTag tag=NbtIo.m_128937_(path.toFile());if(tag==null)throw new IOException("empty retraction");
        ResourceLocation dim=ResourceLocation.m_135820_(tag.m_128461_("Dimension"));if(dim==null)throw new IOException("invalid retraction dimension");
        int version=tag.m_128451_("FormatVersion");
        if(version<0||version>7)throw new IOException("Unsupported retraction version: "+version);
        // Format 6 and later must store the decorative-entity policy explicitly.
        if(version>=6&&!tag.m_128425_("CaptureDecorativeEntities",1))throw new IOException("Retraction entity policy missing or invalid; retained for review");
        // Files older than version 5 default to CURRENT_WORLD, and an unknown mode name becomes an
        // IOException.
        ManifestRetractionMode mode;try{mode=version>=5?ManifestRetractionMode.valueOf(tag.m_128461_("Mode")):ManifestRetractionMode.CURRENT_WORLD;}
        catch(IllegalArgumentException invalid){throw new IOException("Unrecognized retraction mode; retained",invalid);}
        if(version<7&&mode==ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD)throw new IOException("Whole-box retraction requires format 7");
        // Files older than version 2 get the normal execution profile.
        JobExecutionProfile profile=version>=2?new JobExecutionProfile(tag.m_128451_("ProcessInterval"),tag.m_128457_("BlockMultiplier"),tag.m_128471_("EffectsEnabled")):JobExecutionProfile.normal();
        // Older files get defaults: before 3 the visual tier comes from the task count, before 4
        // captureAllEntities is false, and before 6 captureDecorativeEntities is true.
        return new ManifestRetractionRecord(tag.m_128342_("RetractionId"),tag.m_128342_("DeploymentId"),tag.m_128342_("BlueprintId"),tag.m_128342_("ActorId"),dim,tag.m_128451_("TaskIndex"),tag.m_128451_("Cursor"),tag.m_128451_("TaskCount"),new SoulSettlement(tag.m_128342_("SettlementId"),tag.m_128451_("SoulDelta")),ManifestRetractionPhase.valueOf(tag.m_128461_("Phase")),tag.m_128461_("LastError"),profile,version>=3?PrefabVisualTier.parseOrDefault(tag.m_128461_("VisualTier"),PrefabVisualTier.LIGHT):PrefabVisualTier.forRetraction(0L,tag.m_128451_("TaskCount")),version>=4&&tag.m_128471_("CaptureAllEntities"),mode,version<6||tag.m_128471_("CaptureDecorativeEntities"));}
    /**
     * Scans only files ending in .nbt and strips those four characters to get the UUID. A bad name
     * or any failed load aborts the scan and leaves the index null, so the next call scans again.
     * Records keep the directory listing order.
     */
    public synchronized List<ManifestRetractionRecord> all()throws IOException{if(index!=null)return List.copyOf(index.values());Map<UUID,ManifestRetractionRecord> recovered=new LinkedHashMap<>();if(Files.exists(directory))try(Stream<Path> stream=Files.list(directory)){for(Path p:stream.filter(x->x.toString().endsWith(".nbt")).toList()){String n=p.getFileName().toString();UUID id=UUID.fromString(n.substring(0,n.length()-4));ManifestRetractionRecord value=load(id);if(value==null)throw new IOException("Retraction disappeared during recovery: "+p);recovered.put(id,value);}}index=recovered;return List.copyOf(index.values());}
    public synchronized void clear(){index=null;}
    private Path path(UUID id){return directory.resolve(id+".nbt");}
}
