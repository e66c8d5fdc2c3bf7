/*
 * Gives MagicLightningTrap an optional sage warning projection, which AxisMeteorFall uses to turn
 * the trap into a meteor strike or a boss warning. The projection lives in a unique field, is
 * restored on demand on the server, and reaches clients as extra spawn data. A warning therefore
 * switches the spawn packet to Forge's. While a warning exists, the native aoeIndicate is skipped.
 * Marked traps deal no lightning damage; at finalizeAttack they release their boss warning or call
 * AxisMeteorFall.fromSky, and then m_146870_ is called.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.util.AbstractTrap;
import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;
import com.renvivel.goeticlegacy.common.axis.SageThunderWarning;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallRainFlight;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyHitRules;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MagicLightningTrap.class)
public abstract class AxisLightningTrapMixin extends AbstractTrap implements SageThunderWarning, IEntityAdditionalSpawnData {
    /**
     * Stays null until setSageWarning stores a projection. readSpawnData sets it on the client,
     * and sageWarning restores it on the server.
     */
    @Unique
    private Projection goeticlegacy$sageWarning;

    protected AxisLightningTrapMixin(EntityType<?> type, Level level) {
        super((EntityType) type, level);
    }

    @Override public Projection sageWarning() {
        // Restoring happens only on a ServerLevel and only while the field is null. A null result
        // is retried on the next call.
        if (this.goeticlegacy$sageWarning == null && this.m_9236_() instanceof ServerLevel) {
            this.goeticlegacy$sageWarning = AxisMeteorFall.restoreWarningProjection((MagicLightningTrap) (Object) this);
        }
        Projection warning = this.goeticlegacy$sageWarning;
        if (warning == null) return null;
        // The returned projection always uses m_20182_ as its point. skyEntry is moved by the same
        // delta, derived from m_20182_ and the stored point, so the warning follows the trap.
        Vec3 delta = this.m_20182_().m_82546_(warning.point());
        return new Projection(warning.boss(), this.m_20182_(), warning.radius(), warning.release(),
                warning.skyEntry() == null ? null : warning.skyEntry().m_82549_(delta));
    }
    @Override public void setSageWarning(Projection projection) { this.goeticlegacy$sageWarning = projection; }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        MagicLightningTrap trap = (MagicLightningTrap) (Object) this;
        // The Forge spawning packet is chosen only when a warning exists, because only that packet
        // carries writeSpawnData's extra fields.
        return this.sageWarning() == null ? new ClientboundAddEntityPacket(trap) : NetworkHooks.getEntitySpawningPacket(trap);
    }

    @Override public void writeSpawnData(FriendlyByteBuf buffer) {
        // Requires a non-null sageWarning, which m_5654_ guarantees by choosing this path only
        // then. The write order must match readSpawnData exactly: UUID, point, radius, release,
        // duration, entry flag, then the optional entry.
        Projection warning = this.sageWarning();
        buffer.m_130077_(warning.boss());
        buffer.writeDouble(warning.point().f_82479_);
        buffer.writeDouble(warning.point().f_82480_);
        buffer.writeDouble(warning.point().f_82481_);
        buffer.writeDouble(warning.radius());
        buffer.writeLong(warning.release());
        buffer.writeInt(this.getDuration());
        buffer.writeBoolean(warning.skyEntry() != null);
        if (warning.skyEntry() != null) {
            buffer.writeDouble(warning.skyEntry().f_82479_);
            buffer.writeDouble(warning.skyEntry().f_82480_);
            buffer.writeDouble(warning.skyEntry().f_82481_);
        }
    }
    @Override public void readSpawnData(FriendlyByteBuf buffer) {
        UUID boss = buffer.m_130259_();
        Vec3 point = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        double radius = buffer.readDouble();
        long release = buffer.readLong();
        int duration = buffer.readInt();
        Vec3 entry = null;
        // The sky entry is read only when the flag is true and at least 24 bytes (three doubles)
        // remain. It is kept only if StarfallRainFlight.validEntry accepts it for this point.
        if (buffer.isReadable() && buffer.readBoolean() && buffer.readableBytes() >= 24) {
            Vec3 candidate = new Vec3(
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            if (StarfallRainFlight.validEntry(candidate, point)) entry = candidate;
        }
        // Ignore spawn data that is out of range instead of applying it.
        if (!Double.isFinite(point.m_82556_()) || !Double.isFinite(radius) || radius <= 0.0 || radius > 8.0 || release < 0L || duration < 40 || duration > 120) return;
        // Example: radius 8.0 with duration 60 is applied. Radius 9.0, or duration 30, leaves both
        // duration and warning unset.
        this.setDuration(duration);
        this.setSageWarning(new Projection(boss, point, radius, release, entry));
    }

    @Inject(method = "aoeIndicate", remap = false, at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$trackedNativeTimer(CallbackInfo ci) {
        // A trap with a warning skips aoeIndicate, because its timing is tracked by the warning
        // instead.
        if (this.sageWarning() != null) ci.cancel();
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void axis$bossWarningTick(CallbackInfo ci) {
        // tickBossWarning returning true means it handled this tick, so the trap's own tick is
        // cancelled. On false, the normal tick runs.
        if (!AxisMeteorFall.tickBossWarning((MagicLightningTrap) (Object) this)) return;
        ci.cancel();
    }

    @Inject(method = "damageEntities", at = @At("HEAD"), remap = false, cancellable = true)
    private void axis$skipLightningDamage(CallbackInfo ci) {
        MagicLightningTrap self = (MagicLightningTrap) (Object) this;
        // Marked traps never deal lightning damage; the meteor path in finalizeAttack takes its
        // place.
        if (AxisMeteorFall.isMarked(self)) ci.cancel();
    }

    @Inject(method = "finalizeAttack", at = @At("HEAD"), remap = false, cancellable = true)
    private void axis$meteorImpact(CallbackInfo ci) {
        MagicLightningTrap self = (MagicLightningTrap) (Object) this;
        if (!AxisMeteorFall.isMarked(self)) return;
        ci.cancel();
        // A boss warning is released and returns early, so its trap is not passed to m_146870_
        // here.
        if (AxisMeteorFall.isBossWarning(self)) { AxisMeteorFall.releaseBossWarning(self); return; }
        LivingEntity owner = AxisMeteorFall.lightningTrapOwner(self);
        if (self.m_9236_() instanceof ServerLevel level && owner != null) {
            SpellSchoolData schools = SpellSchoolCarriers.data(self);
            // The radius is doubled before it is passed to fromSky; e.g. radius 2.5 gives 5.0.
            // Schools are passed as null when the trap carries no SpellSchoolData.
            AxisMeteorFall.fromSky(level, owner, self.m_20182_(), self.getDamage(), self.radius() * 2.0,
                    0, 40, GeomancyHitRules.UNCONFIGURED, schools == null ? null : schools.origin());
        }
        // Runs for every marked non-boss trap, even when the level is not a ServerLevel or no
        // owner was found, so such a trap ends without any impact.
        self.m_146870_();
    }
}
