/*
 * Runs material-backed prefab construction as a persisted transaction keyed to a placed staff
 * anchor. It previews costs, debits container slots and records what was taken, submits a deploy
 * request to the prefab job runtime, and then turns the finished blueprint or the refund into
 * items. Each transaction is an NBT record in ConstructionTransactionStore whose "Phase" string
 * moves from EXTRACTING through RESERVED and SUBMITTED to DELIVERED or REFUNDED, and each step is
 * saved before the next one starts. tick and the reconcile entry points resume any transaction
 * that a crash or failure left in a non-terminal phase.
 */
package com.renvivel.goeticlegacy.common.prefab.material;

import com.renvivel.goeticlegacy.common.prefab.block.PlacedShapingStaffBlockEntity;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionDesignRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionDesignState;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemProjection;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabDeploymentService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestContext;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/**
 * Stateless static service: all durable state lives in the transaction store, the blueprint
 * registry saved data and the player's persistent data, so every call re-reads it.
 */
public final class ConstructionManufacturingService {
    /**
     * Compound key under the player's "PlayerPersisted" tag where one boolean per delivered
     * receipt is kept, so a reward is never given twice.
     */
    private static final String RECEIPTS="GoeticConstructionReceipts";
    private ConstructionManufacturingService(){}
    /**
     * Every operation below needs the active runtime for its world root, blob store and
     * operations, and fails fast with IllegalStateException when none is active.
     */
    private static PrefabJobRuntime runtime(){PrefabJobRuntime r=PrefabJobRuntime.active();if(r==null)throw new IllegalStateException("Prefab runtime unavailable");return r;}

    /**
     * Phases that reconciliation no longer advances; pending and tick skip transactions in these
     * phases.
     */
    public static boolean terminal(String phase){return phase.equals("DELIVERED")||phase.equals("REFUNDED")||phase.equals("STOPPED_REVIEW");}
    /**
     * Returns the first unsettled transaction whose dimension is the player's current one and
     * whose packed anchor position equals this anchor, or null. begin refuses to start while one
     * exists, so there is at most one open transaction per staff.
     */
    public static CompoundTag pending(ServerPlayer player,BlockPos anchor)throws IOException{for(CompoundTag tx:new ConstructionTransactionStore(runtime().worldRoot()).all())if(!terminal(tx.m_128461_("Phase"))&&tx.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())&&tx.m_128454_("Anchor")==anchor.m_121878_())return tx;return null;}

    /**
     * Server-tick hook that resumes unsettled transactions for their actors.
     */
    public static void tick(MinecraftServer server){
        // Work runs only when overworld game time is a multiple of 20, for example at tick 40 but
        // not at tick 41, which is about once per second.
        ServerLevel overworld=server.m_129783_(); if(overworld.m_46467_()%20L!=0L)return;
        // A transaction is reconciled only while its actor is online and standing in its
        // dimension, because reconcile rejects any other player or dimension. One failing
        // transaction is logged and skipped so the rest are still processed.
        try{for(CompoundTag tx:new ConstructionTransactionStore(runtime().worldRoot()).all()){if(terminal(tx.m_128461_("Phase")))continue;ServerPlayer player=server.m_6846_().m_11259_(tx.m_128342_("Actor"));if(player!=null&&tx.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())){try{reconcile(player,tx);}catch(IOException failure){LoggerFactory.getLogger(ConstructionManufacturingService.class).warn("[PrefabConstruction] automatic reconciliation failed: tx={}",tx.m_128342_("Id"),failure);}}}}catch(IOException failure){LoggerFactory.getLogger(ConstructionManufacturingService.class).warn("[PrefabConstruction] could not scan construction transactions",failure);}
    }

    /**
     * Preview without side effects, unless a pending transaction exists; in that case it
     * reconciles that one instead. Bounds are shown unrotated and centred on the target. Each bill
     * line prints available over required, for example cost 10 with 3 missing prints "7/10".
     */
    public static void inspect(ServerPlayer player,BlockPos anchor,BlockPos target,ItemStack blueprint)throws IOException{CompoundTag pending=pending(player,anchor);if(pending!=null){reconcile(player,pending);return;}PrefabJobRuntime runtime=runtime();ConstructionDesignStore.Design design=design(blueprint);StructureManifest manifest=new StructureBundleImporter(runtime.blobs()).load(design.constructionManifest());BoundingBox bounds=StructureBounds.transformed(StructureTransform.centered(target,Rotation.NONE,Rotation.NONE,Mirror.NONE,manifest.size()));player.m_213846_(Component.m_237113_("Bounds: "+bounds.m_162395_()+","+bounds.m_162396_()+","+bounds.m_162398_()+" -> "+bounds.m_162399_()+","+bounds.m_162400_()+","+bounds.m_162401_()));var plan=ConstructionInventorySources.inspect(player,anchor,bounds,design.bill());player.m_213846_(Component.m_237110_("message.goeticlegacy.construction.requirements",target.m_123344_()));for(var cost:design.bill().items().entrySet()){int missing=plan.missing().getOrDefault(cost.getKey(),0);player.m_213846_(Component.m_237113_(cost.getKey()+": "+(cost.getValue()-missing)+"/"+cost.getValue()));}if(plan.missing().isEmpty())player.m_213846_(Component.m_237115_("message.goeticlegacy.construction.ready"));}
    /**
     * Accepts only ConstructionBlueprintItem stacks and resolves the design by the
     * "ConstructionDesignId" string stored on the stack.
     */
    public static ConstructionDesignStore.Design design(ItemStack blueprint)throws IOException{if(!(blueprint.m_41720_() instanceof ConstructionBlueprintItem))throw new IOException("A special construction blueprint is required");return new ConstructionDesignStore(runtime().blobs()).get(blueprint.m_41784_().m_128461_("ConstructionDesignId"));}
    /**
     * Issues a carrier with a fresh random blueprint identity.
     */
    public static ItemStack inscribe(ServerPlayer player,ConstructionDesignStore.Design design)throws IOException{return inscribe(player,design,UUID.randomUUID());}
    /**
     * Reactivates a non-ACTIVE design through a revision-checked update and then registers a READY
     * blueprint record owned by the player. Passing an identity that already exists is accepted
     * only when it is the same owner, READY and the same manifest, so reissuing a carrier is
     * idempotent. The returned stack carries the design, the record and the blueprint identifiers.
     */
    public static ItemStack inscribe(ServerPlayer player,ConstructionDesignStore.Design design,UUID blueprintId)throws IOException{BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(player.m_284548_());long now=player.m_9236_().m_46467_();ConstructionDesignRecord designRecord=registry.rememberDesign(player.m_20148_(),design.id(),design.name(),now);if(designRecord.state()!=ConstructionDesignState.ACTIVE){ConstructionDesignRecord active=designRecord.withState(ConstructionDesignState.ACTIVE,now);if(!registry.updateDesign(designRecord.revision(),active))throw new IOException("Construction design changed concurrently");designRecord=active;}BlueprintRecord record=new BlueprintRecord(blueprintId,BlueprintLifecycle.READY,design.constructionManifest(),designRecord.displayName(),player.m_20148_(),null,0L,null,BlueprintTraits.captured());BlueprintRecord existing=registry.get(blueprintId);if(existing==null&&!registry.create(record))throw new IOException("Construction carrier identity collision");if(existing!=null&&(!player.m_20148_().equals(existing.ownerId())||existing.lifecycle()!=BlueprintLifecycle.READY||!existing.structure().equals(design.constructionManifest())))throw new IOException("Construction carrier identity belongs to another result");ItemStack output=new ItemStack(ModItems.CONSTRUCTION_BLUEPRINT.get());CompoundTag tag=output.m_41784_();tag.m_128359_("ConstructionDesignId",design.id());tag.m_128362_("ConstructionDesignRecordId",designRecord.designId());tag.m_128356_("ConstructionDesignRevision",designRecord.revision());tag.m_128362_("BlueprintId",blueprintId);tag.m_128359_("DesignName",designRecord.displayName());return output;}
    /**
     * Prepares an existing carrier stack for begin: it rewrites the design tags on the stack,
     * gives it a random blueprint id if it has none, and creates the registry record if it is
     * missing. It rejects records that are foreign, not READY or built for a different manifest,
     * and syncs the record's display name by compare-and-set.
     */
    private static BlueprintRecord ensureCarrier(ServerPlayer player,ItemStack blueprint,ConstructionDesignStore.Design design)throws IOException{BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(player.m_284548_());ConstructionDesignRecord designRecord=registry.rememberDesign(player.m_20148_(),design.id(),design.name(),player.m_9236_().m_46467_());CompoundTag tag=blueprint.m_41784_();tag.m_128362_("ConstructionDesignRecordId",designRecord.designId());tag.m_128356_("ConstructionDesignRevision",designRecord.revision());tag.m_128359_("DesignName",designRecord.displayName());UUID blueprintId=ConstructionBlueprintItem.getBlueprintId(blueprint);if(blueprintId==null){blueprintId=UUID.randomUUID();tag.m_128362_("BlueprintId",blueprintId);}BlueprintRecord record=registry.get(blueprintId);if(record==null){record=new BlueprintRecord(blueprintId,BlueprintLifecycle.READY,design.constructionManifest(),designRecord.displayName(),player.m_20148_(),null,0L,null,BlueprintTraits.captured());if(!registry.create(record))throw new IOException("Construction carrier identity collision");}if(!player.m_20148_().equals(record.ownerId())||record.lifecycle()!=BlueprintLifecycle.READY||!record.structure().equals(design.constructionManifest()))throw new IOException("Construction carrier is not READY or belongs to another player");if(!record.displayName().equals(designRecord.displayName())){BlueprintRecord renamed=record.withDisplayName(designRecord.displayName());if(!registry.compareAndSet(record.revision(),renamed))throw new IOException("Construction carrier changed concurrently");record=renamed;}return record;}

    /**
     * Convenience form with no rotation and no mirror.
     */
    public static UUID begin(ServerPlayer player,BlockPos anchor,BlockPos target,ItemStack blueprint,ItemStack staff)throws IOException{return begin(player,anchor,target,blueprint,staff,Rotation.NONE,Mirror.NONE);}
    /**
     * All checks run before any transaction is written, so a rejection here leaves inventories and
     * stores untouched.
     */
    public static UUID begin(ServerPlayer player,BlockPos anchor,BlockPos target,ItemStack blueprint,ItemStack staff,Rotation rotation,Mirror mirror)throws IOException{if(pending(player,anchor)!=null)throw new IOException("This staff has an unsettled manufacturing transaction");
        // Squared distances: the anchor must be within 8 blocks of the player (64 = 8²) and the
        // target within 128 blocks of the anchor (16384 = 128²). ensureCarrier may mutate the
        // blueprint stack before the bill is validated.
        if(anchor.m_123331_(player.m_20183_())>64||anchor.m_123331_(target)>16384)throw new IOException("Construction anchor/target is too far away");PrefabJobRuntime runtime=runtime();ConstructionDesignStore.Design design=design(blueprint);BlueprintRecord carrier=ensureCarrier(player,blueprint,design);if(!design.bill().valid())throw new IOException("Unsupported construction content: "+design.bill().unsupported());
        // Rotation and mirror apply around the target, and the staff's anchor must lie outside the
        // transformed bounds. The interaction source is frozen now so later steps use the settings
        // captured at this moment.
        StructureManifest manifest=new StructureBundleImporter(runtime.blobs()).load(design.constructionManifest());StructureTransform transform=StructureTransform.centered(target,rotation,Rotation.NONE,mirror,manifest.size());BoundingBox bounds=StructureBounds.transformed(transform);if(bounds.m_71051_(anchor))throw new IOException("Construction would overwrite its staff");StaffPrefabInteractionSource source=StaffPrefabInteractionSource.freeze(player);
        // Creative players pay no soul energy. The material plan comes last and any missing item
        // aborts with the missing map in the message.
        PrefabDeploymentService.preflightConstruction(player,manifest,transform,runtime.blobs(),source.placementPolicy());int soulCost=player.m_7500_()?0:PrefabStructureDeployer.capSoulCost(player,PrefabStructureDeployer.calculateSoulCost(manifest.size()));if(soulCost>0&&!GoetySoulEnergyHelper.hasSoulEnergy(player,soulCost))throw new IOException("Not enough soul energy: requires "+soulCost);var plan=ConstructionInventorySources.inspect(player,anchor,bounds,design.bill());if(!plan.missing().isEmpty())throw new IOException("Missing materials: "+plan.missing());
        // The transaction (Version 2) freezes every setting that submit later needs, plus one
        // debit per planned slot holding the snapshot before extraction and the exact stack taken,
        // which is what refunds return. It is saved as EXTRACTING before any slot is touched, so a
        // crash mid-extraction leaves a record. Each slot must still match its snapshot, and the
        // removed count must equal the planned count.
        ConstructionTransactionStore store=new ConstructionTransactionStore(runtime.worldRoot());CompoundTag tx=new CompoundTag();UUID id=UUID.randomUUID();tx.m_128405_("Version",2);tx.m_128362_("Id",id);tx.m_128362_("Actor",player.m_20148_());tx.m_128362_("Blueprint",carrier.blueprintId());tx.m_128356_("BlueprintRevision",carrier.revision());tx.m_128359_("Design",design.id());tx.m_128356_("Anchor",anchor.m_121878_());tx.m_128356_("Target",target.m_121878_());tx.m_128359_("Rotation",rotation.name());tx.m_128359_("Mirror",mirror.name());tx.m_128359_("Dimension",player.m_9236_().m_46472_().m_135782_().toString());tx.m_128405_("Interval",source.executionProfile().processInterval());tx.m_128350_("Multiplier",source.executionProfile().blockMultiplier());tx.m_128379_("Effects",source.executionProfile().effectsEnabled());tx.m_128359_("PlacementPolicy",source.placementPolicy().name());tx.m_128405_("SoulCost",soulCost);ListTag debits=new ListTag();for(var slot:plan.slots()){CompoundTag debit=new CompoundTag();debit.m_128356_("Position",slot.position().m_121878_());debit.m_128405_("Slot",slot.slot());debit.m_128365_("Before",slot.before().m_41739_(new CompoundTag()));ItemStack take=slot.before().m_41777_();take.m_41764_(slot.count());debit.m_128365_("Taken",take.m_41739_(new CompoundTag()));debits.add(debit);}tx.m_128365_("Debits",debits);tx.m_128359_("Phase","EXTRACTING");store.save(tx);try{for(var slot:plan.slots()){if(!ItemStack.m_41728_(slot.container().m_8020_(slot.slot()),slot.before()))throw new IOException("Source inventory changed during extraction");ItemStack removed=slot.container().m_7407_(slot.slot(),slot.count());if(removed.m_41613_()!=slot.count()||!ItemStack.m_150942_(removed,slot.before()))throw new IOException("Source inventory extraction mismatch");slot.container().m_6596_();}
        // A full world save must succeed before the phase becomes RESERVED. Any exception marks
        // REVIEW_REQUIRED with the error text and rethrows, and that phase is left for manual
        // review rather than being resubmitted.
        if(!player.m_20194_().m_195514_(false,true,true))throw new IOException("World save did not complete");tx.m_128359_("Phase","RESERVED");store.save(tx);}catch(Exception failure){tx.m_128359_("Phase","REVIEW_REQUIRED");tx.m_128359_("Error",failure.toString());store.save(tx);throw new IOException("Material extraction needs review; retained transaction "+id,failure);}submit(player,tx,store);return id;}

    /**
     * Rebuilds the deploy request only from the stored transaction, so it gives the same request
     * on first submission and on retry. Rotation and mirror default to NONE when absent. Version 2
     * settles a negative soul amount equal to SoulCost, for example -40 for a cost of 40, while
     * older records settle 0. The effect profile is "prefab_default" (v2 with effects), "silent"
     * (v2 without) or "construction" (older). If the request fails but an operation with the key
     * already exists, the phase is still SUBMITTED; otherwise REFUND_PENDING.
     */
    private static void submit(ServerPlayer player,CompoundTag tx,ConstructionTransactionStore store)throws IOException{PrefabJobRuntime runtime=runtime();UUID id=tx.m_128342_("Id");BlueprintRecord record=BlueprintRegistrySavedData.get(player.m_284548_()).get(tx.m_128342_("Blueprint"));if(record==null)throw new IOException("Reserved construction output record missing");try{PrefabRequestContext context=new PrefabRequestContext(id,player.m_20148_(),player.m_9236_().m_46472_().m_135782_(),ResourceLocation.fromNamespaceAndPath("goeticlegacy","void_shaping_staff"));new PrefabRequestDispatcher(runtime).submit(player,new DeployRequest(context,record.blueprintId(),record.revision(),BlockPos.m_122022_(tx.m_128454_("Target")),tx.m_128441_("Rotation")?Rotation.valueOf(tx.m_128461_("Rotation")):Rotation.NONE,Rotation.NONE,tx.m_128441_("Mirror")?Mirror.valueOf(tx.m_128461_("Mirror")):Mirror.NONE,frozenPlacementPolicy(tx),new JobExecutionProfile(tx.m_128451_("Interval"),tx.m_128457_("Multiplier"),tx.m_128471_("Effects")),new SoulSettlement(id,tx.m_128451_("Version")>=2?-tx.m_128451_("SoulCost"):0),false,PrefabVisualTier.forRarity(PrefabRarity.fromStringOrDefault(new ConstructionDesignStore(runtime.blobs()).get(tx.m_128461_("Design")).rarity(),PrefabRarity.COMMON)),tx.m_128451_("Version")>=2&&tx.m_128471_("Effects")?"prefab_default":tx.m_128451_("Version")>=2?"silent":"construction","construction/"+id));tx.m_128359_("Phase","SUBMITTED");store.save(tx);}catch(Exception failure){boolean admitted=operation(tx)!=null;tx.m_128359_("Phase",admitted?"SUBMITTED":"REFUND_PENDING");tx.m_128359_("Error",failure.toString());store.save(tx);throw new IOException("Construction submission: "+failure.getMessage(),failure);}}
    /**
     * Finds the runtime operation for this transaction by its "construction/<id>" key, scanning
     * all operations, and returns null if none was admitted.
     */
    private static DeploymentOperationRecord operation(CompoundTag tx){String key="construction/"+tx.m_128342_("Id");return runtime().operations().all().stream().filter(o->o.operationKey().equals(key)).findFirst().orElse(null);}
    static BlockPlacementPolicy frozenPlacementPolicy(CompoundTag tx){
        // Version 1 transactions stored no policy, so they fall back to CHECK_THEN_OVERWRITE.
        return tx.m_128451_("Version")>=2?BlockPlacementPolicy.valueOf(tx.m_128461_("PlacementPolicy")):BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
    }
    /**
     * Automatic path used by tick and inspect: version 2 deliveries go only into the staff, never
     * into the inventory.
     */
    public static void reconcile(ServerPlayer player,CompoundTag tx)throws IOException{reconcile(player,tx,false);}
    /**
     * Explicit claim that also permits inventory delivery and reports the resulting phase to the
     * player.
     */
    public static void reconcileAndClaim(ServerPlayer player,CompoundTag tx)throws IOException{reconcile(player,tx,true);}
    /**
     * Only the actor, standing in the transaction's dimension, may advance it.
     */
    private static void reconcile(ServerPlayer player,CompoundTag tx,boolean allowInventoryRecovery)throws IOException{if(!tx.m_128342_("Actor").equals(player.m_20148_()))throw new IOException("This transaction belongs to another player");if(!tx.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString()))throw new IOException("Return to the construction dimension");PrefabJobRuntime runtime=runtime();ConstructionTransactionStore store=new ConstructionTransactionStore(runtime.worldRoot());
        // Each block below re-reads Phase, so one call can carry a transaction through several
        // phases in order.
        if(tx.m_128461_("Phase").equals("EXTRACTING")){tx.m_128359_("Phase",ConstructionRecovery.reconcile("EXTRACTING",null));store.save(tx);}
        // A RESERVED record whose operation already exists was submitted before a crash, so only
        // the phase is recorded and the request is not sent again.
        if(tx.m_128461_("Phase").equals("RESERVED")){if(operation(tx)==null)submit(player,tx,store);else{tx.m_128359_("Phase","SUBMITTED");store.save(tx);}}
        // Maps the runtime operation phase (or null when there is none) to the next transaction
        // phase, and saves only when it changed.
        if(tx.m_128461_("Phase").equals("SUBMITTED")){var op=operation(tx);String next=ConstructionRecovery.reconcile("SUBMITTED",op==null?null:op.phase());if(!next.equals("SUBMITTED")){tx.m_128359_("Phase",next);store.save(tx);}}
        // Delivery phases; REFUND_PENDING is handled in the else branch below.
        if(tx.m_128461_("Phase").equals("COMPLETED")||tx.m_128461_("Phase").equals("DELIVERY_PENDING")){
            // Converting the carrier held by the placed staff counts as delivery.
            if(tx.m_128451_("Version")>=2&&convertCarrierInPlace(player,tx)){tx.m_128359_("Phase","DELIVERED");store.save(tx);return;}
            // Without claim permission a version 2 delivery is parked until the player claims it
            // explicitly.
            if(tx.m_128451_("Version")>=2&&!allowInventoryRecovery){tx.m_128359_("Phase","DELIVERY_PENDING");store.save(tx);return;}
            // Output stays empty when the receipt is already recorded; giveOnce then skips the
            // give and only re-checks the saved player file.
            String receipt=tx.m_128342_("Id")+"/output";ItemStack output=ItemStack.f_41583_;
            // The prefab blueprint is built from the DEPLOYED record's manifest blob, with rarity
            // taken from the design (COMMON by default).
            if(!player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(RECEIPTS).m_128471_(receipt)){BlueprintRecord record=BlueprintRegistrySavedData.get(player.m_284548_()).get(tx.m_128342_("Blueprint"));if(record==null||record.lifecycle()!=BlueprintLifecycle.DEPLOYED)throw new IOException("Completed output is not DEPLOYED");output=new ItemStack(ModItems.PREFAB_BLUEPRINT.get());BlueprintItemProjection.apply(output,record,runtime.blobs().get(new StructureRef.Blob(((StructureRef.Manifest)record.structure()).blobId())));ConstructionDesignStore.Design design=new ConstructionDesignStore(runtime.blobs()).get(tx.m_128461_("Design"));PrefabBlueprintItem.setPrefabRarity(output,PrefabRarity.fromStringOrDefault(design.rarity(),PrefabRarity.COMMON));}
            // The phase becomes DELIVERED only after giveOnce confirms the receipt on disk; a full
            // inventory leaves the phase unchanged for a later retry.
            if(giveOnce(player,receipt,output)){tx.m_128359_("Phase","DELIVERED");store.save(tx);}
        } else if(tx.m_128461_("Phase").equals("REFUND_PENDING")){ListTag debits=tx.m_128437_("Debits",10);for(int i=0;i<debits.size();i++)if(!giveOnce(player,tx.m_128342_("Id")+"/refund/"+i,ItemStack.m_41712_(debits.m_128728_(i).m_128469_("Taken"))))return;tx.m_128359_("Phase","REFUNDED");store.save(tx);}        if(allowInventoryRecovery)player.m_213846_(Component.m_237113_("Construction "+tx.m_128342_("Id")+": "+tx.m_128461_("Phase")));}

    /**
     * Returns false, so the caller falls back, when no placed staff exists at the anchor or it
     * belongs to someone else.
     */
    private static boolean convertCarrierInPlace(ServerPlayer player,CompoundTag tx)throws IOException{BlockPos anchor=BlockPos.m_122022_(tx.m_128454_("Anchor"));if(!(player.m_284548_().m_7702_(anchor) instanceof PlacedShapingStaffBlockEntity staff))return false;if(!tx.m_128342_("Actor").equals(staff.owner))return false;
        UUID blueprintId=tx.m_128342_("Blueprint");
        // The staff already holds the converted blueprint, so a repeated call reports success
        // without changing anything.
        if(staff.design.m_41720_() instanceof PrefabBlueprintItem&&blueprintId.equals(PrefabBlueprintItem.getStableBlueprintId(staff.design)))return true;
        // Only the construction carrier issued for this transaction's blueprint id may be
        // replaced.
        if(!(staff.design.m_41720_() instanceof ConstructionBlueprintItem)||!blueprintId.equals(ConstructionBlueprintItem.getBlueprintId(staff.design)))return false;
        // The carrier is swapped only once the record is DEPLOYED with a manifest structure. The
        // block entity is marked changed and the world save must succeed, otherwise an exception
        // leaves the transaction pending.
        BlueprintRecord record=BlueprintRegistrySavedData.get(player.m_284548_()).get(blueprintId);if(record==null||record.lifecycle()!=BlueprintLifecycle.DEPLOYED||!(record.structure() instanceof StructureRef.Manifest))return false;ItemStack output=ordinaryOutput(record,tx.m_128461_("Design"));staff.design=output;staff.changed();if(!player.m_20194_().m_195514_(false,true,true))throw new IOException("Converted construction carrier was not durably saved");return true;}

    /**
     * Builds a prefab blueprint item from the deployed manifest blob and applies the design's
     * rarity, defaulting to COMMON.
     */
    private static ItemStack ordinaryOutput(BlueprintRecord record,String designId)throws IOException{PrefabJobRuntime runtime=runtime();ItemStack output=new ItemStack(ModItems.PREFAB_BLUEPRINT.get());BlueprintItemProjection.apply(output,record,runtime.blobs().get(new StructureRef.Blob(((StructureRef.Manifest)record.structure()).blobId())));ConstructionDesignStore.Design design=new ConstructionDesignStore(runtime.blobs()).get(designId);PrefabBlueprintItem.setPrefabRarity(output,PrefabRarity.fromStringOrDefault(design.rarity(),PrefabRarity.COMMON));return output;}
    /**
     * Gives the stack into the first free inventory slot and records the receipt in the same
     * player data. It returns false with a message when there is no free slot, and it rejects an
     * empty stack only when the receipt is still unrecorded. For refunds each debit index has its
     * own receipt, so after a partial refund later calls skip the indices already given.
     */
    private static boolean giveOnce(ServerPlayer player,String receipt,ItemStack stack)throws IOException{String persistedKey="PlayerPersisted";CompoundTag persisted=player.getPersistentData().m_128469_(persistedKey);CompoundTag receipts=persisted.m_128469_(RECEIPTS);if(!receipts.m_128471_(receipt)){if(stack.m_41619_())throw new IOException("Cannot deliver an empty construction receipt");int slot=player.m_150109_().m_36062_();if(slot<0){player.m_213846_(Component.m_237115_("message.goeticlegacy.construction.inventory_full"));return false;}player.m_150109_().m_6836_(slot,stack.m_41777_());receipts.m_128379_(receipt,true);persisted.m_128365_(RECEIPTS,receipts);player.getPersistentData().m_128365_(persistedKey,persisted);player.m_150109_().m_6596_();player.f_36096_.m_38946_();}
        // Only report success once the receipt is found in the player file written to disk
        player.m_20194_().m_6846_().m_11302_();Path file=player.m_20194_().m_129843_(LevelResource.f_78176_).resolve(player.m_20148_()+".dat");CompoundTag saved=NbtIo.m_128937_(file.toFile());if(saved==null||!saved.m_128469_("ForgeData").m_128469_(persistedKey).m_128469_(RECEIPTS).m_128471_(receipt))throw new IOException("Player receipt was not persisted; transaction remains pending");return true;}
}
