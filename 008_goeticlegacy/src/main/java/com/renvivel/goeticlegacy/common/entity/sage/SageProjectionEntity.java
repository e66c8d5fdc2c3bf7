/*
 * Keeps a synced, floating mob at a fixed offset from a SageEntity owner, mirrors the owner's
 * pose, replays one queued clone action at its release time and runs a damage-pulsing beam. bind
 * sets the owner, phase, offset, expiry, hit budget, damage scale and session, and it must run
 * before queueReplay, which checks all of them. On the server, each update calls followOwner to
 * reposition and copy the owner's action and spell, fires a due replay, then advances the beam.
 * Clients read the synced fields, with beam endpoints stored relative to the projection's own
 * position. The entity discards itself when the owner is lost, the phase changes, expiry passes,
 * the spot is unsafe or its hit budget runs out.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class SageProjectionEntity extends Mob implements SagePoseSource, IForcedDamagePolicy {
    /**
     * Synced state that clients read for pose and beam rendering; the server writes all of it, and
     * it keeps a stable pose even when the owner cannot be found on the client.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Byte> DATA_PHASE=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_ACTION=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_SPELL=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_PROJECTILE_ROLE=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> DATA_ACTION_START=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_RELEASE_AT=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_EXPIRE_AT=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_HIT_BUDGET=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE_SCALE=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_SESSION=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_REPLAYED=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Numeric owner id for a fast lookup in owner(); the UUID in DATA_OWNER is still checked,
     * because a numeric id alone may point at a different entity.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Vector3f> DATA_OFFSET=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_268676_);
    /**
     * Beam endpoints are offsets from the projection's position, not world positions, so
     * beamOrigin and beamEnd add the current position back.
     */
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_START=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Vector3f> DATA_BEAM_END=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Long> DATA_BEAM_UNTIL=SynchedEntityData.m_135353_(SageProjectionEntity.class, EntityDataSerializers.f_244073_);

    /**
     * Server-only fields, not synced: the queued replay fires once and is then nulled, and the
     * beam snapshot and spec are set together by startBeam and cleared together by clearBeam.
     */
    @Nullable private SageCloneActionSpec pendingReplay;
    @Nullable private SageBeamService.Snapshot beam;
    @Nullable private SageCloneActionSpec beamSpec;
    /**
     * Long.MIN_VALUE lets the first spec pass; after that, action starts must strictly increase,
     * so a repeated or older spec is rejected.
     */
    private long lastQueuedAction=Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE marks a fresh beam, so its first tick pulses at once whatever the timing
     * table says.
     */
    private long lastBeamPulse=Long.MIN_VALUE;

    public SageProjectionEntity(EntityType<? extends SageProjectionEntity> type,Level level){
        super(type,level); this.m_21557_(true); this.m_20242_(true); this.m_21553_(false); f_21364_=0;
    }
    public static AttributeSupplier.Builder createAttributes(){return Mob.m_21552_().m_22268_(Attributes.f_22276_,4).m_22268_(Attributes.f_22279_,0).m_22268_(Attributes.f_22278_,1);}
    protected void m_8099_(){}
    /**
     * Defaults stand until bind runs, including a 0.5 damage scale and session 0.
     */
    @Override protected void m_8097_(){super.m_8097_(); f_19804_.m_135372_(DATA_OWNER,Optional.empty()); f_19804_.m_135372_(DATA_TARGET,Optional.empty()); f_19804_.m_135372_(DATA_PHASE,(byte)SagePhase.PHASE_TWO_PLACEHOLDER.id()); f_19804_.m_135372_(DATA_ACTION,(byte)SageAction.IDLE.id()); f_19804_.m_135372_(DATA_SPELL,(byte)SageSpellId.NONE.id()); f_19804_.m_135372_(DATA_PROJECTILE_ROLE,(byte)0); f_19804_.m_135372_(DATA_ACTION_START,0L); f_19804_.m_135372_(DATA_RELEASE_AT,0L); f_19804_.m_135372_(DATA_EXPIRE_AT,0L); f_19804_.m_135372_(DATA_HIT_BUDGET,0); f_19804_.m_135372_(DATA_DAMAGE_SCALE,.5F); f_19804_.m_135372_(DATA_SESSION,0); f_19804_.m_135372_(DATA_REPLAYED,false); f_19804_.m_135372_(DATA_OWNER_ENTITY,0); f_19804_.m_135372_(DATA_OFFSET,new Vector3f()); f_19804_.m_135372_(DATA_BEAM_START,new Vector3f()); f_19804_.m_135372_(DATA_BEAM_END,new Vector3f()); f_19804_.m_135372_(DATA_BEAM_UNTIL,0L);}
    /**
     * Config values are read once here, so a later config change does not affect a projection that
     * is already bound.
     */
    void bind(SageEntity owner,Vec3 offset,long expire,int session){f_19804_.m_135381_(DATA_OWNER,Optional.of(owner.m_20148_())); f_19804_.m_135381_(DATA_OWNER_ENTITY,owner.m_19879_()); f_19804_.m_135381_(DATA_PHASE,(byte)owner.currentPhase().id()); f_19804_.m_135381_(DATA_OFFSET,offset.m_252839_()); f_19804_.m_135381_(DATA_EXPIRE_AT,expire); f_19804_.m_135381_(DATA_HIT_BUDGET,Config.read(Config.ENTITIES.sageProjectionHits)); f_19804_.m_135381_(DATA_DAMAGE_SCALE,((Double)Config.read(Config.ENTITIES.sageProjectionDamageScale)).floatValue()); f_19804_.m_135381_(DATA_SESSION,session);}
    /**
     * Rejects the spec on the client, on an owner mismatch (including an empty owner), on a
     * different session epoch, on a non-increasing action start (last 100, spec 100 fails and 101
     * passes) or on a release at or after expiry. Accepting a spec drops any running beam and
     * clears REPLAYED so clients see a pending action.
     */
    boolean queueReplay(SageCloneActionSpec spec){if(m_9236_().f_46443_||ownerId().filter(spec.ownerId()::equals).isEmpty()||spec.sessionEpoch()!=sessionEpoch()||spec.actionStart()<=lastQueuedAction||spec.releaseAt()>=expireAt())return false; lastQueuedAction=spec.actionStart(); pendingReplay=spec; clearBeam(); f_19804_.m_135381_(DATA_TARGET,Optional.of(spec.targetId())); f_19804_.m_135381_(DATA_RELEASE_AT,spec.releaseAt()); f_19804_.m_135381_(DATA_PROJECTILE_ROLE,(byte)spec.projectileRole().id()); f_19804_.m_135381_(DATA_REPLAYED,false); return true;}
    /**
     * After clearBeam the stored offsets are zero, so beamOrigin and beamEnd both return the
     * projection's own position.
     */
    public Optional<UUID>ownerId(){return f_19804_.m_135370_(DATA_OWNER);} public SagePhase phaseSnapshot(){return SagePhase.byId(f_19804_.m_135370_(DATA_PHASE)); } public Vec3 formationOffset(){return new Vec3(f_19804_.m_135370_(DATA_OFFSET));} public long expireAt(){return f_19804_.m_135370_(DATA_EXPIRE_AT);} public int hitBudget(){return f_19804_.m_135370_(DATA_HIT_BUDGET);} public float damageScale(){return f_19804_.m_135370_(DATA_DAMAGE_SCALE);} public int sessionEpoch(){return f_19804_.m_135370_(DATA_SESSION);} public boolean replayed(){return f_19804_.m_135370_(DATA_REPLAYED);} public Vec3 beamOrigin(){return m_20182_().m_82549_(new Vec3(f_19804_.m_135370_(DATA_BEAM_START)));} public Vec3 beamEnd(){return m_20182_().m_82549_(new Vec3(f_19804_.m_135370_(DATA_BEAM_END)));} public long beamUntil(){return f_19804_.m_135370_(DATA_BEAM_UNTIL);}
    /**
     * Tries the numeric id first and accepts it only if the UUID matches. On the server it then
     * falls back to a UUID lookup, while on the client it returns null.
     */
    @Nullable public SageEntity owner(){Entity e=m_9236_().m_6815_(f_19804_.m_135370_(DATA_OWNER_ENTITY)); if(e instanceof SageEntity s&&ownerId().filter(s.m_20148_()::equals).isPresent())return s; return m_9236_() instanceof ServerLevel level?ownerId().map(level::m_8791_).filter(SageEntity.class::isInstance).map(SageEntity.class::cast).orElse(null):null;}
    /**
     * Without a resolvable owner, the values last copied by followOwner are used.
     */
    @Override public SageAction currentAction(){SageEntity owner=owner(); return owner==null?SageAction.byId(f_19804_.m_135370_(DATA_ACTION)):owner.currentAction();}
    @Override public long actionStartGameTime(){SageEntity owner=owner(); return owner==null?f_19804_.m_135370_(DATA_ACTION_START):owner.actionStartGameTime();}
    /**
     * Clamped to the range 0 to Integer.MAX_VALUE, so an action start in the future reads as age
     * 0.
     */
    @Override public int actionAgeTicks(){return (int)Math.max(0,Math.min(Integer.MAX_VALUE,m_9236_().m_46467_()-actionStartGameTime()));}

    /**
     * Server-only. It returns false after discarding itself if the owner is gone, in another
     * level, in another phase, or past this projection's expiry, or if the target spot fails the
     * safety check.
     */
    boolean followOwner(SageEntity owner){
        if(!(m_9236_() instanceof ServerLevel level))return false;
        if(!owner.m_6084_()||owner.m_213877_()||owner.m_21525_()||owner.m_9236_()!=m_9236_()||owner.currentPhase()!=phaseSnapshot()||expireAt()<=level.m_46467_()){m_146870_(); return false;}
        Vec3 pos=owner.m_20182_().m_82549_(formationOffset());
        if(!SageCloneReplayService.safe(level,this,pos)){m_146870_(); return false;}
        // Velocity is zeroed so that only the formation offset decides the position.
        m_6034_(pos.f_82479_,pos.f_82480_,pos.f_82481_); m_20256_(Vec3.f_82478_); copyFacing(owner);
        // Copying the owner's action, start time and spell lets clients animate the projection
        // even when they cannot resolve the owner.
        f_19804_.m_135381_(DATA_ACTION,(byte)owner.currentAction().id()); f_19804_.m_135381_(DATA_ACTION_START,owner.actionStartGameTime()); f_19804_.m_135381_(DATA_SPELL,(byte)owner.currentSpell().id()); return true;
    }
    private void copyFacing(SageEntity owner){m_146922_(owner.m_146908_()); m_146926_(owner.m_146909_()); f_20883_=owner.f_20883_; f_20885_=owner.f_20885_; this.f_19859_=owner.f_19859_; this.f_19860_=owner.f_19860_; this.f_20884_=owner.f_20884_; this.f_20886_=owner.f_20886_;}
    /**
     * On the client, only facing is copied. On the server, a missing owner or a failed follow ends
     * the entity.
     */
    @Override public void m_8119_(){super.m_8119_(); SageEntity owner=owner(); if(m_9236_().f_46443_){if(owner!=null)copyFacing(owner); return;} if(owner==null||!followOwner(owner)){m_146870_(); return;}
        // The replay runs on the first update at or after releaseAt, after the projection has been
        // repositioned. The spec is nulled first, so it fires only once.
        long now=m_9236_().m_46467_(); if(pendingReplay!=null&&now>=pendingReplay.releaseAt()){SageCloneActionSpec spec=pendingReplay; pendingReplay=null; f_19804_.m_135381_(DATA_REPLAYED,true); SageCloneReplayService.replay(this,owner,spec);} tickBeam(owner,now);
    }
    /**
     * The beam lasts until the earlier of expiry and actionStart plus the spell's pulseEnd: for
     * example, start 1000 with pulseEnd 40 and expiry 1030 gives 1030. Resetting lastBeamPulse
     * makes the next tick pulse.
     */
    boolean startBeam(SageEntity owner,SageCloneActionSpec spec,Vec3 start,Vec3 direction){beamSpec=spec; beam=new SageBeamService.Snapshot(owner.m_20148_(),spec.actionStart(),owner.m_20182_(),start,direction,spec.context(),spec.targetId(),m_9236_().m_46467_()); f_19804_.m_135381_(DATA_BEAM_UNTIL,Math.min(expireAt(),spec.actionStart()+SageCombatTuning.timing(spec.spell()).pulseEnd())); lastBeamPulse=Long.MIN_VALUE; return true;}
    /**
     * The beam ends when it runs out of time, when the owner moves to another spell or action
     * start, when the target is missing, not living or no longer valid, or when the owner moves
     * more than 16 from the caster anchor by that measure.
     */
    private void tickBeam(SageEntity owner,long now){if(beam==null||beamSpec==null)return; if(!(m_9236_() instanceof ServerLevel level)||now>=beamUntil()||owner.currentSpell()!=beamSpec.spell()||owner.actionStartGameTime()!=beamSpec.actionStart()||!(level.m_8791_(beamSpec.targetId()) instanceof LivingEntity target)||!owner.isValidCombatTarget(target)||owner.m_20182_().m_82557_(beam.casterAnchor())>16){clearBeam(); return;}
        // Each update the beam is re-aimed from the staff point of the current action toward the
        // centre of the target's box, and the traced ends are stored relative to this entity.
        beam=beam.follow(SageStaffOrigin.atAction(m_20182_(),f_20883_,currentAction(),actionAgeTicks()),target.m_20191_().m_82399_(),now); SageBeamService.Path path=SageBeamService.traceReplay(level,owner,beam); f_19804_.m_135381_(DATA_BEAM_START,path.start().m_82546_(m_20182_()).m_252839_()); f_19804_.m_135381_(DATA_BEAM_END,path.end().m_82546_(m_20182_()).m_252839_());
        // A pulse fires on the first tick, or whenever pulseAt accepts the age since action start,
        // but never twice at the same game time. It deals configured corruption damage times the
        // spec's scale, and a pulse that hits no victim still counts.
        SageCombatTuning.Timing timing=SageCombatTuning.timing(beamSpec.spell()); if((lastBeamPulse==Long.MIN_VALUE||timing.pulseAt(now-beamSpec.actionStart()))&&lastBeamPulse!=now){lastBeamPulse=now; if(path.victim()!=null)GeomancyDamage.hurt(path.victim(),owner.m_269291_().m_269104_(this,owner),SageCombatTuning.configuredPhaseTwoCorruptionDamage()*beamSpec.damageScale(),beamSpec.context(),new CompoundTag());}
    }
    /**
     * Setting the end time to 0 makes beamUntil read as already passed.
     */
    private void clearBeam(){beam=null; beamSpec=null; f_19804_.m_135381_(DATA_BEAM_UNTIL,0L); f_19804_.m_135381_(DATA_BEAM_START,new Vector3f()); f_19804_.m_135381_(DATA_BEAM_END,new Vector3f());}

    /**
     * A dismissal source discards the projection on the server and reports no damage. Non-finite
     * or non-positive amounts, a dead entity, an allied attacker or an m_6673_ source are ignored.
     */
    @Override public boolean m_6469_(DamageSource source,float amount){if(source.m_276093_(ModDamageSource.DISMISSED)){if(!m_9236_().f_46443_)m_146870_(); return false;} if(m_6673_(source)||!Float.isFinite(amount)||amount<=0||!m_6084_()||source.m_7639_()!=null&&m_7307_(source.m_7639_()))return false;
        // Each accepted hit costs exactly one point of budget whatever the amount, and health is
        // untouched: with a budget of 3, the third hit reaches 0 and discards the entity.
        if(!m_9236_().f_46443_){f_19804_.m_135381_(DATA_HIT_BUDGET,Math.max(0,hitBudget()-1)); if(hitBudget()==0)m_146870_();} return true;
    }
    /**
     * Allies include the owner, other projections with the same owner UUID, and anything the owner
     * itself counts as allied.
     */
    @Override public boolean m_7307_(Entity other){UUID id=ownerId().orElse(null); if(id!=null&&(id.equals(other.m_20148_())||other instanceof SageProjectionEntity p&&p.ownerId().filter(id::equals).isPresent()))return true; SageEntity owner=owner(); return owner!=null&&owner.m_7307_(other)||super.m_7307_(other);}
    @Override public boolean m_6094_(){return false;} @Override public void m_5997_(double x,double y,double z){} @Override protected void m_6668_(DamageSource source){} @Override public boolean m_21532_(){return false;}
    @Override public LivingEntity goeticLegacy$forcedDamageTarget(){return null;} public boolean m_6785_(double distance){return true;}
    /**
     * For a jump over 64 by m_20275_, the entity snaps with zero interpolation steps and
     * overwrites the previous coordinates as well, so it does not slide from the stale spot.
     */
    @Override public void m_6453_(double x,double y,double z,float yaw,float pitch,int steps,boolean teleport){if(m_20275_(x,y,z)>64){super.m_6453_(x,y,z,yaw,pitch,0,true); m_6034_(x,y,z); f_19790_=x; f_19854_=x; f_19791_=y; f_19855_=y; f_19792_=z; f_19856_=z;}else super.m_6453_(x,y,z,yaw,pitch,steps,teleport);}
    @Override public Packet<ClientGamePacketListener>m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);} public void m_7380_(CompoundTag tag){}
    /**
     * Nothing is saved. Loading empties the owner UUID, so owner() returns null and the first
     * server update discards the loaded projection.
     */
    public void m_7378_(CompoundTag tag){pendingReplay=null; clearBeam(); f_19804_.m_135381_(DATA_OWNER,Optional.empty());}
}
