package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtDeploymentIds;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionAdmissionRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.storage.ChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.PermanentClearStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ScopeBaselineStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PrefabJobRuntime {

	private static final org.slf4j.Logger LOGGER =
			org.slf4j.LoggerFactory.getLogger(PrefabJobRuntime.class);

	private record ProjectionScan(int totalBlueprints, int matching, int withoutId) {
	}

	private final MinecraftServer server;
	private final Path worldRoot;
	private final StructureBlobStore blobs;
	private final ConstructionAdmissionRuntime constructionAdmission;
	private final PrefabJobCoordinator coordinator;
	private final DeploymentOperationStore operations;
	private final ChunkTaskStore manifestTasks;
	private final ScopeBaselineStore scopeBaselines;
	private final ManifestDeploymentRuntime manifestRuntime;
	private final ManifestRetractionStore manifestRetractions;
	private final SoulSettlementLedger settlementLedger;
	private final RetractionSoulCosts retractionSoulCosts;
	private final RetractQuarantineManager quarantines;
	/**
	 * Stops and suspension intents are kept in insertion order; both make hasActiveDeployment
	 * report busy for the blueprint they name.
	 */
	private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
	/**
	 * A paused id is exempt from the one-job-per-actor checks but still blocks its own blueprint.
	 */
	private final Set<UUID> pausedOperations = new HashSet<>();
	private final Map<UUID, CompoundTag> suspensionIntents = new LinkedHashMap<>();
	private boolean advancing;

	public void stopEncounterDeployment(DeploymentOperationRecord authorized)throws IOException{
		if(!server.m_18695_()||!EncounterPrefabService.isEncounterOperation(authorized))throw new IllegalArgumentException("Not an encounter deployment");
		DeploymentOperationRecord current=operations.getByKey(authorized.operationKey());
		// The caller's record must still equal the stored one for its key, so a stale
		// authorization cannot stop a newer operation.
		if(current==null||!current.equals(authorized))throw new IOException("Encounter operation changed");
		// Terminal phases are kept as they are; only a live operation is moved to ABORTED.
		if(!current.phase().terminal())operations.updatePhase(current.operationId(),DeploymentOperationPhase.ABORTED);
		manifestRuntime.suspend(current.operationId());
		ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,current.dimension()));
		// An unloaded or unknown dimension ends the stop after abort and suspend, without touching
		// the registry.
		if(level==null)return;
		BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(level);
		BlueprintRecord blueprint=registry.get(current.blueprintId());
		// The blueprint is marked broken only when every identity check passes: owner equals
		// actor, SYSTEM origin, and either this operation is still active on it or it is DEPLOYED
		// with the same transform. Any other blueprint is left untouched. A lost compare-and-set
		// throws, but the abort and suspend above have already happened.
		if(blueprint!=null&&current.actorId().equals(blueprint.ownerId())&&blueprint.traits().origin()==BlueprintOrigin.SYSTEM&&(current.operationId().equals(blueprint.activeOperationId())||(blueprint.lifecycle()==BlueprintLifecycle.DEPLOYED&&blueprint.deployment()!=null&&blueprint.deployment().transform().equals(current.transform())))&&!registry.compareAndSet(blueprint.revision(),blueprint.markBroken()))throw new IOException("Encounter stop CAS rejected");
	}

	public StructureBlobStore blobs(){return blobs;}
	public ConstructionAdmissionRuntime constructionAdmission(){return constructionAdmission;}
	public PrefabJobCoordinator coordinator(){return coordinator;}
	public SoulSettlementLedger settlementLedger(){return settlementLedger;}
	public RetractionSoulCosts retractionSoulCosts(){return retractionSoulCosts;}
	public SoulSettlement quoteRetraction(ServerPlayer player,BlueprintRecord blueprint,UUID idempotency)throws IOException{
		PrefabJobRecord legacy=coordinator.get(idempotency);
		ManifestRetractionRecord manifest=manifestRetractions.load(idempotency);
		SoulSettlement existing=legacy!=null?legacy.soulSettlement():manifest!=null?manifest.settlement():null;
		if(existing!=null){
			// A repeated quote with the same idempotency key returns the stored settlement, with a
			// legacy job taking precedence over a manifest retraction. A different player or
			// blueprint reusing the key throws.
			UUID actor=legacy!=null?legacy.actorId():manifest.actorId();UUID blueprintId=legacy!=null?legacy.blueprintId():manifest.blueprintId();if(!player.m_20148_().equals(actor)||!blueprint.blueprintId().equals(blueprintId))throw new IOException("retraction quote identity collision");if(RetractionSoulCosts.applies(idempotency,existing))retractionSoulCosts.validate(idempotency,actor,blueprintId,existing);return existing;}
		// Only fresh quotes pass the retraction-start policy. The final argument is true when the
		// ledger holds no intent for this settlement yet.
		PrefabServerPolicy.requireRetractionStart(player,blueprint.deployment());return retractionSoulCosts.quote(player,blueprint,idempotency,!settlementLedger.hasIntent(RetractionSoulCosts.settlementId(idempotency)));}
	public DeploymentOperationStore operations(){return operations;}
	public List<ChunkTaskRecord> durableDeploymentTasks(UUID operationId)throws IOException{
		return manifestTasks.loadOperation(operationId);
	}
	public boolean reconcileCompletedPersonalCourtPlatform(ServerLevel level,UUID player,int target)throws IOException{
		UUID blueprintId=PersonalCourtDeploymentIds.platformBlueprint(player,target);BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(level);BlueprintRecord current=registry.get(blueprintId);
		// An already DEPLOYED platform needs no recovery, so false means nothing was restored.
		if(current!=null&&current.lifecycle()==BlueprintLifecycle.DEPLOYED)return false;String prefix="personal_court/"+player+"/platform_l"+target+"/revision_";
		// The key must equal the prefix plus the operation's own expected revision, e.g.
		// ".../platform_l2/revision_5" with revision 5. The highest matching revision wins.
		DeploymentOperationRecord operation=operations.all().stream().filter(candidate->isSystemPlatformOperation(candidate)&&candidate.actorId().equals(player)&&candidate.blueprintId().equals(blueprintId)&&candidate.dimension().equals(level.m_46472_()
				.m_135782_())&&candidate.operationKey().equals(prefix+candidate.expectedBlueprintRevision())).max(Comparator.comparingLong(DeploymentOperationRecord::expectedBlueprintRevision)).orElse(null);
		if(operation==null||operation.phase()!=DeploymentOperationPhase.COMPLETED&&operation.phase()!=DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)return false;
		// An existing record is only overwritten if it is READY, at exactly the expected revision,
		// owned by the player and built from the same manifest.
		if(current!=null&&(current.lifecycle()!=BlueprintLifecycle.READY||current.revision()!=operation.expectedBlueprintRevision()||!player.equals(current.ownerId())||!current.structure().equals(operation.manifest())))return false;
		// A zero-task, zero-piece operation is accepted without sealed tasks, since the seal check
		// rejects a task count of zero.
		List<ChunkTaskRecord> tasks=manifestTasks.loadOperation(operation.operationId());StructureManifest manifest=new StructureBundleImporter(blobs).load(operation.manifest());boolean provablyEmpty=operation.taskCount()==0&&tasks.isEmpty()&&manifest.pieces().isEmpty();if(!provablyEmpty&&!completedPlatformTasksSealed(operation,tasks))throw new IOException("Completed platform journal has incomplete chunk tasks: "+operation.operationId());
		DeploymentRecord deployment=new DeploymentRecord(operation.dimension(),operation.transform(),StructureBounds.transformed(operation.transform()));
		// A recreated record takes the expected revision plus two, e.g. 5 becomes 7.
		if(current==null){BlueprintRecord recovered=new BlueprintRecord(blueprintId,BlueprintLifecycle.DEPLOYED,operation.manifest(),"Personal Court Platform L"+target,player,deployment,operation.expectedBlueprintRevision()+2L,null,BlueprintTraits.system());if(!registry.create(recovered))throw new IOException("Platform blueprint changed during recovery");}
		else if(!registry.compareAndSet(current.revision(),current.withDeployment(deployment)))throw new IOException("Platform blueprint changed during recovery");
		reconcileManifestDeployment(level,operation);
		LOGGER.warn("[PersonalCourt] restored platform L{} blueprint {} from completed operation {}",target,blueprintId,operation.operationId());
		return true;
	}

	static boolean completedPlatformTasksSealed(DeploymentOperationRecord operation,List<ChunkTaskRecord> tasks){
		// Tasks must be exactly taskCount long, stored in index order, belong to this operation
		// and all be SEALED.
		if(operation.taskCount()<=0||tasks.size()!=operation.taskCount())return false;for(int index=0;index<tasks.size();index++){ChunkTaskRecord task=tasks.get(index);if(task.taskIndex()!=index||!task.operationId().equals(operation.operationId())||task.phase()!=ChunkTaskPhase.SEALED)return false;}
		return true;
	}
	public ManifestDeploymentPreparer manifestPreparer(){
		return new ManifestDeploymentPreparer(operations,manifestTasks,blobs,scopeBaselines,new PermanentClearStore(worldRoot));
	}

	/**
	 * Payment needs an APPLIED settlement. A one-use operation also needs its id in the player's
	 * consumption list (NBT string tags), so it reads as unpaid while that player is offline.
	 */
	private boolean manifestDeploymentPaid(DeploymentOperationRecord operation)throws IOException{if(settlementLedger.state(operation)!=SoulSettlementState.APPLIED)return false;if(!operation.consumeOneUse())return true;ServerPlayer user=server.m_6846_().m_11259_(operation.actorId());if(user==null)return false;ListTag consumed=user.getPersistentData().m_128437_("GoeticLegacyManifestBlueprintConsumptions",8);String id=operation.operationId().toString();for(int index=0;index<consumed.size();index++)if(id.equals(consumed.m_128778_(index)))return true;return false;}

	public boolean requiresNewPlacementPermission(DeploymentOperationRecord operation)throws IOException{
		// Only full-box protection awaiting site admission or in LOCKING can need new permission.
		// An applied nonzero settlement waives it, checked in the ledger or against the online
		// player. Operations that are not one-use always need permission here.
		if(!operation.blockPlacementPolicy().requiresFullBoxProtection()||!operation.awaitingSiteAdmission()&&operation.phase()!=DeploymentOperationPhase.LOCKING)return false;if(operation.soulSettlement().delta()!=0){ServerPlayer user=server.m_6846_().m_11259_(operation.actorId());if(settlementLedger.state(operation)==SoulSettlementState.APPLIED||(user!=null&&settlementLedger.isApplied(operation,user)))return false;}return!operation.consumeOneUse()||!manifestDeploymentPaid(operation);
	}

	public void requireSafeClearRollback(DeploymentOperationRecord operation)throws IOException{
		// Version 1 operations never allow this rollback. For clear-then-build, any clearing task
		// with a pendingEnd other than -1 blocks rollback until reconciled.
		if(operation.lifecycleContractVersion()==1)throw new IOException("This operation uses Pause or Permanent abandonment; legacy rollback is unavailable");if(operation.blockPlacementPolicy()!=BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD)return;PermanentClearStore.State clearing=new PermanentClearStore(worldRoot).load(operation);if(clearing.tasks().stream().anyMatch(task->task.pendingEnd()!=-1))throw new IOException("Uncertain permanent clearing requires reconciliation before rollback");
	}

	public int activeManifestLeases(){return manifestRuntime.activeLeases();}
	public int decodedManifestPieces(){return manifestRuntime.decodedPieces();}
	public List<ManifestRetractionRecord> manifestRetractions()throws IOException{return manifestRetractions.all();}

	public void requireBlueprintRenameAvailable(BlueprintRecord blueprint)throws IOException{
		// Renaming is refused while an advance is in progress, and while any lock, active
		// retraction or active operation references this blueprint.
		UUID id=blueprint.blueprintId();if(advancing||blueprint.activeOperationId()!=null||coordinator.locks().all().stream().anyMatch(lock->lock.blueprintId().equals(id))||manifestRetractions.active().stream().anyMatch(op->op.blueprintId().equals(id))||operations.active().stream().anyMatch(op->op.blueprintId().equals(id)))throw new IOException("Finish or abandon this building's current operation before renaming it");
	}

	public void installRetractQuarantine(PrefabJobRecord cleanup,PlacementPlan plan){quarantines.install(cleanup,plan);}

	/**
	 * Both overloads use the non-platform rules, so same-actor work also counts.
	 */
	public boolean hasActiveJob(UUID blueprintId,UUID actorId){return hasActiveDeployment(blueprintId,actorId,false);}

	public boolean hasActiveDeployment(UUID blueprintId,UUID actorId){return hasActiveDeployment(blueprintId,actorId,false);}

	public boolean hasActiveDeployment(UUID blueprintId,UUID actorId,boolean systemPlatformRequest){
		// A blueprint counts as busy while a suspension intent or pending stop names it. If a
		// pending stop's record cannot be read, the blueprint is treated as busy rather than free.
		for(CompoundTag pending:suspensionIntents.values())if(pending.m_128342_("Blueprint").equals(blueprintId))return true;for(CompoundTag pending:pendingStops.values())try{UUID id=pending.m_128342_("Operation");DeploymentOperationRecord oldOperation=operations.getById(id);ManifestRetractionRecord retraction=manifestRetractions.getById(id);PrefabJobRecord legacy=coordinator.get(id);UUID target=oldOperation!=null?oldOperation.blueprintId():retraction!=null?retraction.blueprintId():legacy!=null?legacy.blueprintId():null;if(blueprintId.equals(target))return true;}catch(IOException failure){return true;}for(PrefabJobRecord job:coordinator.all()){
			boolean sameBlueprint=job.blueprintId().equals(blueprintId);
			// Paused jobs and system platform requests skip the same-actor rule; the
			// same-blueprint rule always applies.
			if(!legacyTerminal(job)&&(sameBlueprint||(!systemPlatformRequest&&job.actorId().equals(actorId)&&!pausedOperations.contains(job.jobId()))))return true;
			// A completed legacy job with a nonzero soul delta keeps its blueprint busy until the
			// settlement is durably applied.
			if(sameBlueprint&&requiresDurableSettlement(job))try{if(!settlementLedger.isDurablyApplied(job))return true;}catch(IOException failure){return true;}
		}
		for(DeploymentOperationRecord operation:operations.all()){
			boolean sameBlueprint=operation.blueprintId().equals(blueprintId);
			boolean sameActor=operation.actorId().equals(actorId)&&!systemPlatformRequest&&!isSystemPlatformOperation(operation)&&!pausedOperations.contains(operation.operationId());
			if(!operation.phase().terminal()&&(sameBlueprint||sameActor))return true;
			// A failed operation that moved souls keeps its blueprint busy until its settlement is
			// REFUNDED.
			if(sameBlueprint&&operation.phase()==DeploymentOperationPhase.FAILED&&operation.soulSettlement().delta()!=0)try{if(settlementLedger.state(operation)!=SoulSettlementState.REFUNDED)return true;}catch(IOException failure){return true;}
		}
		try{for(ManifestRetractionRecord operation:manifestRetractions.active())if(operation.blueprintId().equals(blueprintId)||(!systemPlatformRequest&&operation.actorId().equals(actorId)&&!pausedOperations.contains(operation.retractionId())))return true;}catch(IOException failure){return true;}return false;
	}

	/**
	 * Both the theme and the key prefix must match.
	 */
	public static boolean isSystemPlatformOperation(DeploymentOperationRecord operation){return"personal_court_expansion".equals(operation.visualTheme())&&operation.operationKey().startsWith("personal_court/");}

	public boolean hasActiveJob(UUID actorId){return hasOtherActiveJob(actorId,null);}

	public boolean hasOtherActiveJob(UUID actorId,@Nullable UUID excluded){
		// The excluded id skips one job across all three stores. Rolling-back operations, system
		// platform operations and encounter-owned top-down retractions never count against the
		// actor.
		for(PrefabJobRecord job:coordinator.all())if(!job.jobId().equals(excluded)&&job.actorId().equals(actorId)&&!legacyTerminal(job)&&!pausedOperations.contains(job.jobId()))return true;for(DeploymentOperationRecord job:operations.active())if(!job.operationId().equals(excluded)&&job.actorId().equals(actorId)&&!isSystemPlatformOperation(job)&&!pausedOperations.contains(job.operationId())&&job.phase()!=DeploymentOperationPhase.ROLLING_BACK)return true;try{for(ManifestRetractionRecord job:manifestRetractions.active())if(!job.retractionId().equals(excluded)&&job.actorId().equals(actorId)&&job.mode()!=ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN&&!pausedOperations.contains(job.retractionId()))return true;}catch(IOException failure){return true;}return false;
	}

	private static boolean legacyTerminal(PrefabJobRecord job){
		return job.phase()==JobPhase.COMPLETED||job.phase()==JobPhase.FAILED||job.phase()==JobPhase.CONFLICTED;
	}

	static boolean requiresDurableSettlement(PrefabJobRecord job){return job.phase()==JobPhase.COMPLETED&&job.soulSettlement().delta()!=0;}

	/**
	 * Re-stamps the player's carried blueprint copies from the authoritative registry and settles
	 * the pending projections that were repaired.
	 */
	public void syncPlayerBlueprints(ServerPlayer player){
		BlueprintRegistrySavedData registry=BlueprintRegistrySavedData.get(player.m_284548_());
		List<BlueprintProjectionSettlement> pending=pendingProjections(player.m_20148_());
		for(BlueprintProjectionSettlement projection:pending){
			ProjectionScan scan=scanPlayerBlueprints(player,projection.blueprintId());
			// Only a warning. Without a carried copy holding this blueprint UUID, the projection
			// stays pending.
			if(scan.matching()==0){
				LOGGER.warn("[PrefabBlueprintSync] Pending projection cannot be applied on player sync: player={} (uuid={}), blueprintId={}, jobId={}, blueprintCarriers={}, carriersWithoutId={}. The authoritative record may exist, but no carried blueprint has the UUID needed to correlate it.",
						player.m_7755_().getString(),player.m_20148_(),projection.blueprintId(),projection.jobId(),scan.totalBlueprints(),scan.withoutId());
			}
		}
		java.util.Set<UUID> repaired=new java.util.HashSet<>();
		// The inventory list and one further held stack are repaired; only the ids actually
		// repaired are settled below.
		for(ItemStack stack:player.m_150109_().f_35974_)repaired.addAll(repairCarrier(player.m_284548_(),stack,registry));
		repaired.addAll(repairCarrier(player.m_284548_(),player.m_21206_(),registry));
		player.f_36095_.m_38946_();
		settleRepairedProjections(player.m_20148_(),repaired);
		// One-use consumption runs after repair, so it sees the re-stamped carriers.
		consumeCommittedOneUseBlueprints(player,registry);
		LOGGER.debug("[PrefabBlueprintSync] Player projection sync finished: player={} (uuid={}), pendingBefore={}, repaired={}",
				player.m_7755_().getString(),player.m_20148_(),pending.size(),repaired);
	}
}
