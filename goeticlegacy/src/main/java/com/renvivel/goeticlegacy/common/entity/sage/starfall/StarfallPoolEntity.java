/*
 * A stationary area entity that records a 17×17 grid of floor heights around its center. It syncs
 * that grid and its caster affiliation to clients. Once a second it applies StarfallDamage.poolHit
 * to targets standing on that floor within 8 blocks. It lives at most 2400 ticks, and retiring
 * gives it a 30-tick wind-down. Pools not cast by a player are retired per caster through
 * StarfallPoolRetirement. affects decides who counts as a target and contains decides who stands
 * inside; together the two also drive blocksHealing. Saving and loading round-trip the caster,
 * team, birth time, retirement time and surface.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageGate;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class StarfallPoolEntity extends Entity {
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.m_135353_(StarfallPoolEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<CompoundTag> AFFILIATION = SynchedEntityData.m_135353_(StarfallPoolEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> SURFACE = SynchedEntityData.m_135353_(StarfallPoolEntity.class, EntityDataSerializers.f_135042_);
    /**
     * A value of -1 means the pool is not retiring; any value of 0 or more is the game time
     * retirement began.
     */
    private static final EntityDataAccessor<Long> RETIRE_AT = SynchedEntityData.m_135353_(StarfallPoolEntity.class, EntityDataSerializers.f_244073_);
    private static final String RECEIPT = "goeticlegacy:starfall_pool_pulse";
    private UUID caster;
    private String team = "";
    private boolean playerCast;
    private double magic = 1.0;
    /**
     * This counter rises on each local update of SURFACE and is neither saved nor synced.
     */
    private int surfaceRevision;

    public StarfallPoolEntity(EntityType<? extends StarfallPoolEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the pool at its spawn position.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(BORN, 0L);
        this.f_19804_.m_135372_(AFFILIATION, new CompoundTag());
        this.f_19804_.m_135372_(SURFACE, new CompoundTag());
        this.f_19804_.m_135372_(RETIRE_AT, -1L);
    }

    public int[] surface() {
        // A missing Heights entry reads as an empty array, which floor treats as having no grid.
        return this.f_19804_.m_135370_(SURFACE).m_128465_("Heights");
    }

    public int surfaceRevision() {
        return this.surfaceRevision;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (SURFACE.equals(accessor)) ++this.surfaceRevision;
    }

    public double floor(int x, int z) {
        var surface = surface();
        // The grid origin is the floored pool position minus 8. For a pool at x 100.7 the origin
        // is 92, so block x 95 maps to ix 3.
        int ix = x - (Mth.m_14107_(this.m_20185_()) - 8);
        int iz = z - (Mth.m_14107_(this.m_20189_()) - 8);
        if (surface.length != 289 || ix < 0 || iz < 0 || ix >= 17 || iz >= 17) return Double.NaN;
        // Heights are stored in thousandths of a block; MIN_VALUE marks columns without a floor
        int value = surface[iz * 17 + ix];
        // For example, 64500 becomes 64.5.
        return value == Integer.MIN_VALUE ? Double.NaN : value / 1000.0;
    }

    public long born() {
        return this.f_19804_.m_135370_(BORN);
    }

    public boolean retiring() {
        return this.f_19804_.m_135370_(RETIRE_AT) >= 0L;
    }

    public double visualScale(double partialTick) {
        return StarfallPoolRetirement.scale(this.f_19804_.m_135370_(RETIRE_AT), partialTick);
    }

    public boolean live() {
        long now = this.m_9236_().m_46467_();
        long age = now - this.born();
        // A negative age counts as not live, as does any time 30 ticks or more after retirement
        // began.
        return !this.m_213877_() && age >= 0L && age < 2400L && (!retiring() || now - this.f_19804_.m_135370_(RETIRE_AT) < 30L);
    }

    private void retire(long now) {
        // Only the first retirement time is kept.
        if (!retiring()) this.f_19804_.m_135381_(RETIRE_AT, now);
    }

    public static void retireOwned(ServerLevel level, UUID caster) {
        // Every server level is visited and the time is recorded per world. Pools that tick or
        // load later consult this record through started().
        for (ServerLevel world : level.m_7654_().m_129785_()) {
            long now = world.m_46467_();
            StarfallPoolRetirement.get(world).record(caster, now);
            for (var entity : world.m_8583_()) {
                if (entity instanceof StarfallPoolEntity pool
                        && !pool.playerCast
                        && caster.equals(pool.caster)) pool.retire(now);
            }
        }
    }

    public boolean contains(LivingEntity victim) {
        // A retiring pool contains nobody, which stops both its damage and its healing block right
        // away.
        if (retiring() || !live()) return false;
        double dx = victim.m_20185_() - m_20185_();
        double dz = victim.m_20189_() - m_20189_();
        if (dx * dx + dz * dz > 64.0) return false;
        double floor = floor(Mth.m_14107_(victim.m_20185_()), Mth.m_14107_(victim.m_20189_()));
        // The victim's feet must lie between 0.4 below and 1.5 above its column's floor, and
        // columns with no floor never contain anyone.
        return Double.isFinite(floor) && victim.m_20186_() >= floor - 0.4 && victim.m_20186_() <= floor + 1.5;
    }

    public boolean affects(LivingEntity victim) {
        // On the client these fields are never set by create or load, so they are read from the
        // synced affiliation on each call.
        if (this.m_9236_().f_46443_) {
            var affiliation = this.f_19804_.m_135370_(AFFILIATION);
            caster = affiliation.m_128403_("Caster") ? affiliation.m_128342_("Caster") : null;
            team = affiliation.m_128461_("Team");
            playerCast = affiliation.m_128471_("PlayerCast");
        }
        // A pool with an unknown caster affects nobody.
        if (!victim.m_6084_() || !EntitySelector.f_20406_.test(victim) || caster == null || caster.equals(victim.m_20148_())) {
            return false;
        }
        // When the owner is loaded on the server, the same rules as a direct attack apply.
        if (m_9236_() instanceof ServerLevel server && server.m_8791_(caster) instanceof LivingEntity owner) {
            return AxisCombatGeometry.enemy(owner, victim) && StarfallPlayerCast.permitsDamage(owner, victim);
        }
        // Otherwise, on the client or when the owner is not loaded, player pools spare players and
        // the caster's tames. All pools spare sages, members of the caster's team and entities the
        // caster owns.
        if (playerCast && victim instanceof Player) return false;
        if (playerCast && victim instanceof TamableAnimal tame && caster.equals(tame.m_21805_())) return false;
        return !(victim instanceof SageEntity)
                && (team.isEmpty() || victim.m_5647_() == null || !team.equals(victim.m_5647_().m_5758_()))
                && !(victim instanceof IOwned owned && caster.equals(owned.getOwnerId()));
    }

    public static void create(ServerLevel level, LivingEntity sage, Vec3 center) {
        create(level, sage, center, GeomancyDamage.snapshotMagic(sage));
    }

    public static void create(ServerLevel level, LivingEntity sage, Vec3 center, double magic) {
        create(level, sage, center, magic, null);
    }

    public static void create(
            ServerLevel level,
            LivingEntity sage,
            Vec3 center,
            double magic,
            GeomancyCastContext context
    ) {
        var pool = ModEntities.STARFALL_POOL.get().m_20615_(level);
        if (pool == null) return;
        pool.playerCast = sage instanceof ServerPlayer;
        pool.caster = sage.m_20148_();
        pool.team = sage.m_5647_() == null ? "" : sage.m_5647_().m_5758_();
        // Magic that is not finite, or is negative, falls back to 1.0.
        pool.magic = Double.isFinite(magic) && magic >= 0.0 ? magic : 1.0;
        if (context != null) context.write(pool.getPersistentData());
        pool.f_19804_.m_135381_(BORN, level.m_46467_());
        // The position is set before captureSurface, because the grid is centered on it.
        pool.m_146884_(center);
        pool.captureSurface(level);
        // The affiliation is published after the caster and team are set, so clients receive them
        // with the spawn.
        pool.publishAffiliation();
        level.m_7967_(pool);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        if (!this.playerCast && caster != null && !retiring()) {
            // This check runs every tick, so a retirement recorded after the pool spawned still
            // reaches it.
            long retireAt = StarfallPoolRetirement.get(level).started(caster, born(), level.m_46467_());
            if (retireAt >= 0L) retire(retireAt);
        }
        if (!live()) {
            m_146870_();
            return;
        }
        // Pulses once a second, starting one second after the pool appears
        if (retiring() || Math.floorMod(level.m_46467_(), 20) != 0 || level.m_46467_() - born() < 20L) return;
        // This box is only a coarse filter; contains narrows it to the circle and the floor band.
        AABB zone = new AABB(m_20185_() - 8.0, m_20186_() - 5.0, m_20189_() - 8.0, m_20185_() + 8.0, m_20186_() + 6.0, m_20189_() + 8.0);
        for (var victim : level.m_6443_(LivingEntity.class, zone, entity -> affects(entity) && contains(entity))) {
            // Each victim rechecks the pool's state, so the loop stops if the pool retires or dies
            // partway through.
            if (retiring() || !live()) break;
            // Receipt keeps overlapping pools from hitting the same victim twice in one tick
            var tag = victim.getPersistentData().m_128469_(RECEIPT);
            long now = level.m_46467_();
            String dimension = level.m_46472_().m_135782_().toString();
            // A victim already hit in this tick and dimension, by this or another pool, is
            // skipped.
            if (tag.m_128454_("Tick") == now && dimension.equals(tag.m_128461_("Dimension"))) continue;
            tag.m_128356_("Tick", now);
            tag.m_128359_("Dimension", dimension);
            victim.getPersistentData().m_128365_(RECEIPT, tag);
            // The source is null when the caster is unknown or not loaded in this level.
            var source = caster == null ? null : level.m_8791_(caster);
            StarfallDamage.poolHit(level, victim, this, source, playerCast, magic);
        }
    }

    public static boolean blocksHealing(LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel)) return false;
        if (victim instanceof IForcedDamageGate gate && gate.goeticLegacy$allowsLifecycleRecovery()) {
            return false;
        }
        if (victim instanceof SageEntity sage && sage.currentPhase() == SagePhase.TRANSITION) {
            return false;
        }
        // The search box is widened by the pool's reach, so pools whose centers are near the
        // victim are found.
        var zone = victim.m_20191_().m_82377_(8.0, 6.0, 8.0);
        for (var pool : victim.m_9236_().m_45976_(StarfallPoolEntity.class, zone)) {
            if (pool.affects(victim) && pool.contains(victim)) return true;
        }
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("PlayerCast", playerCast);
        tag.m_128405_("Version", 1);
        tag.m_128356_("Born", this.born());
        tag.m_128359_("Team", team);
        // Magic is written only for player-cast pools; when it is absent, loading falls back to
        // 1.0.
        if (playerCast) tag.m_128347_("Magic", magic);
        if (this.retiring()) tag.m_128356_("RetireAt", this.f_19804_.m_135370_(RETIRE_AT));
        tag.m_128365_("Surface", this.f_19804_.m_135370_(SURFACE));
        if (caster != null) tag.m_128362_("Caster", caster);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        playerCast = tag.m_128471_("PlayerCast");
        // 99 matches any numeric tag type
        magic = tag.m_128425_("Magic", 99) ? tag.m_128459_("Magic") : 1.0;
        if (!Double.isFinite(magic) || magic < 0.0) magic = 1.0;
        this.f_19804_.m_135381_(BORN, tag.m_128454_("Born"));
        team = tag.m_128461_("Team");
        caster = tag.m_128403_("Caster") ? tag.m_128342_("Caster") : null;
        // The retirement time is clamped between -1 and the current time. A saved 5000 loaded at
        // time 4000 becomes 4000, and values below -1 become -1.
        this.f_19804_.m_135381_(RETIRE_AT,
                tag.m_128425_("RetireAt", 99)
                        ? Math.min(this.m_9236_().m_46467_(), Math.max(-1L, tag.m_128454_("RetireAt")))
                        : -1L);
        // A save with no Surface gives an empty grid, so the pool contains nobody.
        this.f_19804_.m_135381_(SURFACE, tag.m_128469_("Surface"));
        // A pool whose caster was retired while it was unloaded starts retiring as soon as it
        // loads.
        if (!this.playerCast && caster != null && !this.retiring() && this.m_9236_() instanceof ServerLevel level) {
            long retireAt = StarfallPoolRetirement.get(level)
                    .started(caster, this.born(), level.m_46467_());
            if (retireAt >= 0L) retire(retireAt);
        }
        publishAffiliation();
    }

    private void publishAffiliation() {
        var tag = new CompoundTag();
        if (caster != null) tag.m_128362_("Caster", caster);
        tag.m_128359_("Team", team);
        tag.m_128379_("PlayerCast", playerCast);
        this.f_19804_.m_135381_(AFFILIATION, tag);
    }

    private void captureSurface(ServerLevel level) {
        var heights = new int[289];
        // Integer.MIN_VALUE marks columns where no floor was found.
        Arrays.fill(heights, Integer.MIN_VALUE);
        int originX = Mth.m_14107_(this.m_20185_()) - 8;
        int originZ = Mth.m_14107_(this.m_20189_()) - 8;
        for (int z = 0; z < 17; ++z) {
            for (int x = 0; x < 17; ++x) {
                double dx = originX + x + 0.5 - this.m_20185_();
                double dz = originZ + z + 0.5 - this.m_20189_();
                // Columns whose centers lie more than 9 blocks away are skipped.
                if (dx * dx + dz * dz > 81.0) continue;
                // Each column is scanned from 3 blocks above down to 5 blocks below the pool, and
                // the first solid, fluid-free block is its floor.
                for (int y = Mth.m_14107_(this.m_20186_()) + 3; y >= Mth.m_14107_(this.m_20186_()) - 5; --y) {
                    var pos = new BlockPos(originX + x, y, originZ + z);
                    // An unloaded position, or one outside the world border, ends the column and
                    // leaves it without a floor.
                    if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) break;
                    var shape = level.m_8055_(pos).m_60812_(level, pos);
                    // Blocks holding fluid are skipped and the scan continues downward.
                    if (shape.m_83281_() || !level.m_6425_(pos).m_76178_()) continue;
                    // The height is the top of the collision shape in thousandths. A block at y 63
                    // whose shape tops out at 0.5 stores 63500.
                    heights[z * 17 + x] = (int) Math.round((y + shape.m_83297_(Direction.Axis.Y)) * 1000.0);
                    break;
                }
            }
        }
        var tag = new CompoundTag();
        tag.m_128385_("Heights", heights);
        this.f_19804_.m_135381_(SURFACE, tag);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The Forge spawn packet is used so the entity is created on the client.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6783_(double distance) {
        // The pool renders up to 256 blocks away, since 256² is 65536.
        return distance < 65536.0;
    }
}
