/*
 * Turns statue servants into size-limited tag snapshots and rebuilds entities from them.
 * captureLiving saves a living entity and removes keys tied to identity, placement, AI and
 * mounting, and capture adds lifespan and core flags on top. restoreExisting creates the role's
 * entity type, loads the snapshot through loadStock, then applies the supplied owner, UUID,
 * position and yaw. Every capture and restore passes through bounded.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class CoreSnapshot {
    /**
     * Upper bound in bytes for a snapshot's encoded form, enforced by bounded.
     */
    public static final int MAX_MEMBER_BYTES = 65536;
    private CoreSnapshot(){}

    /**
     * Maps every role to its registered servant type; CAVALRY maps to the sage cavalry type, which
     * restoreExisting can rebuild but createNew refuses.
     */
    public static EntityType<? extends StatueEntity> type(StatueRole role){ return switch (role){ case SPEARMAN->ModEntities.STATUE_SPEARMAN_SERVANT.get(); case SHIELD_GUARD->ModEntities.STATUE_SHIELD_GUARD_SERVANT.get(); case ARCHER->ModEntities.STATUE_ARCHER_SERVANT.get(); case GOLEM->ModEntities.STATUE_GOLEM_SERVANT.get(); case CAVALRY->ModEntities.SAGE_CAVALRY.get(); }; }

    /**
     * Size is checked inside captureLiving and again here, because LifeTicks, CoreFinite and
     * CoreExhausted can push a tag that just fit past the limit. CoreExhausted mirrors the
     * StatueCoreExhausted persistent flag that restoreExisting writes back.
     */
    public static CompoundTag capture(StatueEntity statue) throws IOException{ CompoundTag tag=captureLiving(statue); tag.m_128405_("LifeTicks",statue.getLifespan()); tag.m_128379_("CoreFinite",true); tag.m_128379_("CoreExhausted",statue.getPersistentData().m_128471_("StatueCoreExhausted")); bounded(tag); return tag; }
    // Strips identity, position and transient state so the snapshot can be respawned elsewhere.
    public static CompoundTag captureLiving(LivingEntity statue) throws IOException{ CompoundTag tag=new CompoundTag(); statue.m_20240_(tag); for(String key:List.of("UUID","Pos","Motion","Rotation","Passengers","Leash","Brain","PortalCooldown","DeathTime","HurtTime","HurtByTimestamp","StatueDismissal","StatueServantControl","CavalryMount","CavalryRider","CavalryExpiresAt","CavalryOrphanTicks","CavalryDismissal")) tag.m_128473_(key); tag.m_128469_("ForgeData").m_128473_("StatueCoreSource"); tag.m_128379_("NoAI",false); bounded(tag); return tag; }

    /**
     * Returns null for CAVALRY, so callers must handle a missing statue; other roles go through
     * StatueFocusSummoner with the role's type.
     */
    public static StatueEntity createNew(ServerLevel level, Player owner, StatueRole role, Vec3 position, float yaw){ if(role==StatueRole.CAVALRY) return null; return StatueFocusSummoner.prepareStatue(level,owner,type(role),position,yaw,-1,false); }
    /**
     * The snapshot is loaded before identity, owner, life and position are set, so tag values
     * cannot override them. A null entity is reported as an IOException, like an oversized tag.
     * The statue comes back in the AWAKENING state with pitch 0.
     */
    public static StatueEntity restoreExisting(ServerLevel level, StatueRole role, CompoundTag tag, UUID owner, UUID id, Vec3 position, float yaw, long unavailableTicks) throws IOException{ bounded(tag); StatueEntity statue=type(role).m_20615_(level); if(statue==null) throw new IOException("Core member type unavailable"); loadStock(statue,tag,unavailableTicks); statue.m_20084_(id); statue.setOwnerId(owner); statue.setLimitedLife(tag.m_128451_("LifeTicks")); statue.getPersistentData().m_128379_("StatueCoreExhausted",tag.m_128471_("CoreExhausted")); statue.m_7678_(position.f_82479_,position.f_82480_,position.f_82481_,yaw,0F); statue.lockSummonYaw(yaw); statue.setState(StatueEntityState.AWAKENING); statue.m_21530_(); statue.m_21553_(false); return statue; }
    /**
     * Effects are aged and their modifiers stripped before the load so they are not applied twice;
     * once the attributes list is read back, each remaining effect re-adds its modifiers with its
     * amplifier. Health is set last, against the restored attributes.
     */
    public static void loadStock(LivingEntity target, CompoundTag tag, long unavailableTicks) throws IOException{ bounded(tag); CompoundTag data=tag.m_6426_(); removeEffectAttributes(data); elapseEffects(data,unavailableTicks); target.m_20258_(data); target.m_21204_().m_22168_(data.m_128437_("Attributes",10)); for(MobEffectInstance effect:target.m_21220_()) effect.m_19544_().m_6385_(target,target.m_21204_(),effect.m_19564_()); target.m_21153_(tag.m_128457_("Health")); }
    // Drops attribute modifiers owned by saved effects; the effects re-apply them after loading.
    private static void removeEffectAttributes(CompoundTag data){ HashSet<UUID> ids=new HashSet<>(); for(Tag raw:data.m_128437_("ActiveEffects",10)){MobEffectInstance e=MobEffectInstance.m_19560_((CompoundTag)raw); if(e!=null)e.m_19544_().m_19485_().values().forEach(m->ids.add(m.m_22209_()));} for(Tag raw:data.m_128437_("Attributes",10)){ ListTag values=((CompoundTag)raw).m_128437_("Modifiers",10); values.removeIf(tag->((CompoundTag)tag).m_128403_("UUID")&&ids.contains(((CompoundTag)tag).m_128342_("UUID"))); } }
    /**
     * Encodes the whole tag into memory to measure it; 65537 encoded bytes throws, while 65536
     * passes.
     */
    public static void bounded(CompoundTag tag) throws IOException{ ByteArrayOutputStream bytes=new ByteArrayOutputStream(); try(DataOutputStream out=new DataOutputStream(bytes)){NbtIo.m_128941_(tag,out);} if(bytes.size()>MAX_MEMBER_BYTES) throw new IOException("Core member snapshot exceeds limit"); }
    /**
     * Negative elapsed counts as zero. With Duration 200, 150 elapsed ticks leave 50; 200 or more
     * replace the effect with its aged hidden effect, or drop it. A Duration of -1 never ages.
     */
    private static void elapseEffects(CompoundTag data, long elapsed){ ListTag values=new ListTag(); for(Tag raw:data.m_128437_("ActiveEffects",10)){ CompoundTag value=age((CompoundTag)raw,Math.max(0,elapsed)); if(value!=null) values.add(value); } data.m_128365_("ActiveEffects",values); }
    // Expired effects fall back to their hidden effect, which is aged the same way.
    private static CompoundTag age(CompoundTag raw, long elapsed){ CompoundTag value=raw.m_6426_(); CompoundTag hidden=value.m_128425_("HiddenEffect",10)?age(value.m_128469_("HiddenEffect"),elapsed):null; value.m_128473_("HiddenEffect"); if(hidden!=null) value.m_128365_("HiddenEffect",hidden); int duration=value.m_128451_("Duration"); if(duration!=-1){ if(elapsed>=duration) return hidden; value.m_128405_("Duration",duration-(int)elapsed); } return value; }
}
