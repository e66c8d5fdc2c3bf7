/*
 * Schedules the meteors of one stellar channel: a locked target UUID, a start time, a duration and
 * a yaw that eases toward the sage's yaw. The owner calls publishStart, then tick on each server
 * update. tick checks the target, launches at most one meteor from the formation slot for the
 * current age, and sends PacketStellarCharge to clients tracking the sage. cancel sends one final
 * stop packet.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;
import com.renvivel.goeticlegacy.common.axis.AxisStellarFormation;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketStellarCharge;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Server-owned schedule for one stellar meteor channel. */
final class SageStellarChannel {
    final UUID target;
    final GeomancyCastContext context;
    final long started; final int duration; private long lastConsumed=Long.MIN_VALUE; private float yaw; private boolean stopped;

    SageStellarChannel(UUID target,GeomancyCastContext context,long started,int duration,float yaw){
        // Throws on a negative start, a duration of 30 or less, or a non-finite yaw.
        this.target=Objects.requireNonNull(target); this.context=Objects.requireNonNull(context); if(started<0||duration<=30||!Float.isFinite(yaw))throw new IllegalArgumentException("invalid stellar window"); this.started=started; this.duration=duration; this.yaw=yaw;
    }
    /**
     * Returns -1 when stopped, before the start, when this or a later time was already consumed,
     * when the channel is complete, when the age has no slot, or when the slot's meteor could not
     * finish within the duration.
     */
    int consumeShot(long now){if(stopped||now<started||now<=lastConsumed||complete(now))return -1; lastConsumed=now; int age=(int)(now-started),slot=AxisStellarFormation.slotForCastTime(age); return slot<0||!AxisStellarFormation.canComplete(AxisStellarFormation.birthAt(age,slot),duration)?-1:slot;}
    boolean complete(long now){return stopped||now-started>=duration;}
    void publishStart(SageEntity sage){project(sage,0,-1,false);}

    boolean tick(SageEntity sage,ServerLevel level,LivingEntity locked,long now){if(complete(now)||!sage.isValidCastTarget(locked)||!target.equals(locked.m_20148_())){cancel(sage);return false;}
        // The yaw moves 30% of the wrapped gap each tick: 0 toward 90 gives 27.
        yaw+=Mth.m_14177_(sage.m_146908_()-yaw)*.3F; int slot=consumeShot(now); int id=-1;
        if(slot>=0){Vec3 origin=AxisStellarFormation.anchor(sage.m_20182_(),sage.m_20206_(),yaw,slot),direction=locked.m_20191_().m_82399_().m_82546_(origin); id=AxisMeteorFall.launchBoss(level,sage,origin,direction,context,SageCombatTuning.configuredStellarDamage(),1.8,1.5,100);}
        // After age 0, an update is sent on every launch and otherwise only on even ages.
        int age=(int)(now-started); if(age>0&&(id>=0||age%2==0))project(sage,age,id,false); return true;
    }
    /**
     * The stopped flag makes repeated cancels send nothing, and the reported age is clamped to the
     * range 0 to duration.
     */
    void cancel(SageEntity sage){if(stopped)return;stopped=true;int age=(int)Math.max(0,Math.min(duration,sage.m_9236_().m_46467_()-started));project(sage,age,-1,true);}

    private void project(SageEntity sage,int age,int projectile,boolean stop){if(sage.m_9236_() instanceof ServerLevel level)ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(()->sage),new PacketStellarCharge(level.m_46472_().m_135782_(),sage.m_20148_(),started,age,duration,yaw,projectile,stop));}
}
