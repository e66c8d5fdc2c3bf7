/*
 * Stages the ministrosity summon as a timed cast. schedule builds a plan at a ground point ahead
 * of the caster and registers a Cast, and the server tick then spawns three batches of summons at
 * fixed ages before finishing the spell. Each Cast owns an AxisCombatStream that is fed the plan
 * every tick, gets a RecruitSpawn event per batch, and is ended with a reason when the cast
 * completes or its owner is gone. Spawn spots are drawn at random inside a disc around the plan
 * centre and checked against spots already used by the same cast. All pending casts sit in one
 * static list that the tick handler walks and prunes.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity;
import com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.EntityRef;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.Reason;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.RecruitPlan;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.RecruitSpawn;
import com.renvivel.goeticlegacy.utils.goety.AxisFormationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisMinistrousRecruit {
    private AxisMinistrousRecruit() {
    }

    /**
     * Tick offsets from the cast start at which each batch is due. They pair index for index with
     * BATCH_COUNTS, giving batches of 3, 3 and 4 summons, which matches the total of 10 passed to
     * the plan.
     */
    static final int[] BATCH_TICKS = {14, 30, 46};
    private static final int[] BATCH_COUNTS = {3, 3, 4};
    /**
     * A cast finishes only after all batches have spawned and this age is reached, which is 4
     * ticks after the last batch.
     */
    static final int COMPLETE_TICK = 50;
    static final double SUMMON_RADIUS = 3.0D;
    /**
     * Shared by schedule and the server tick handler, and emptied when the server stops.
     */
    private static final List<Cast> CASTS = new ArrayList<>();

    /**
     * Returns true on every path. While a cast by the same owner in the same dimension is pending,
     * a new request does nothing, and commonResult is not run for it.
     */
    public static boolean schedule(MinistrousSpell spell, ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (CASTS.stream().anyMatch(cast -> cast.owner.equals(caster.m_20148_())
            && cast.dimension.equals(level.m_46472_()))) return true;

        spell.commonResult(level, caster);
        int potency = stats.getPotency();
        int duration = stats.getDuration();
        // With an enchanted focus, duration gets one more than the enchantment level on top of the
        // stat value.
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }

        long start = level.m_46467_();
        Vec3 forward = AxisCombatGeometry.horizontal(caster.m_20154_());
        // The centre is 3.5 blocks ahead horizontally, snapped to ground. If no ground is found,
        // it falls back to the caster's own position.
        Vec3 center = AxisCombatGeometry.ground(level, caster.m_20182_().m_82549_(forward.m_82490_(3.5D)));
        if (center == null) center = caster.m_20182_();
        var plan = new AxisCombatData.RecruitPlan(center, forward,
            List.of(start + BATCH_TICKS[0], start + BATCH_TICKS[1], start + BATCH_TICKS[2]), 10);
        UUID id = UUID.randomUUID();
        // The bounds span 16 blocks on each horizontal axis, and from 2 below to 5 above the
        // centre. For example, a centre at y 64 gives 62 to 69.
        AABB bounds = new AABB(
            center.f_82479_ - 8.0D, center.f_82480_ - 2.0D, center.f_82481_ - 8.0D,
            center.f_82479_ + 8.0D, center.f_82480_ + 5.0D, center.f_82481_ + 8.0D
        );
        var cast = new Cast(level.m_46472_(), caster.m_20148_(), spell, staff.m_41777_(), start, forward,
            potency, duration, plan, new AxisCombatStream(level, id, id, bounds, 1L));
        CASTS.add(cast);
        // The plan is published once here, on the scheduling tick, before the tick handler first
        // runs.
        cast.stream.observe(plan);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var iterator = CASTS.iterator();
        while (iterator.hasNext()) {
            var cast = iterator.next();
            ServerLevel level = event.getServer().m_129880_(cast.dimension);
            // The owner is looked up by UUID in the cast's own dimension. If the level is missing,
            // or the owner is missing, not living or not alive, the stream ends with OWNER_INVALID
            // and no further batches spawn.
            if (level == null || !(level.m_8791_(cast.owner) instanceof LivingEntity caster) || !caster.m_6084_()) {
                cast.stream.end(Reason.OWNER_INVALID, true, false, 0L);
                iterator.remove();
                continue;
            }
            long age = level.m_46467_() - cast.start;
            cast.stream.observe(cast.plan);
            // A loop rather than an if, so skipped ticks catch up. If age jumps from 13 to 31,
            // batches 0 and 1 both spawn in this tick, in order.
            while (cast.nextBatch < BATCH_TICKS.length && age >= BATCH_TICKS[cast.nextBatch]) {
                var spawned = spawnBatch(level, caster, cast, BATCH_COUNTS[cast.nextBatch], cast.nextBatch);
                cast.stream.emit(new RecruitSpawn(cast.nextBatch, spawned));
                // The pitch rises with each batch: 0.82, 0.93, then 1.04.
                level.m_5594_(null, BlockPos.m_274446_(cast.plan.center()), ModSounds.SUMMON_SPELL.get(),
                    SoundSource.PLAYERS, 0.72F, 0.82F + cast.nextBatch * 0.11F);
                cast.nextBatch++;
            }
            // Requires nextBatch == 3, so even an age past 50 waits for every batch. SummonDown,
            // the sound and the COMPLETED end each run once, because the cast is removed right
            // after.
            if (cast.nextBatch == BATCH_TICKS.length && age >= COMPLETE_TICK) {
                cast.spell.SummonDown(caster);
                cast.spell.playSound(level, caster, ModSounds.SUMMON_SPELL.get());
                cast.stream.end(Reason.COMPLETED, false, false, 0L);
                iterator.remove();
            }
        }
    }

    /**
     * The result holds only successful spawns, so it can be shorter than count when no spot is
     * found or the level rejects a summon. Each success is added to occupied at once, so later
     * summons in this batch and in later batches keep their distance.
     */
    private static List<EntityRef> spawnBatch(ServerLevel level, LivingEntity caster, Cast cast, int count, int seed) {
        var refs = new ArrayList<EntityRef>(count);
        for (int index = 0; index < count; index++) {
            BlockPos ground = randomGround(level, cast);
            if (ground == null) continue;
            EntityRef ref = spawnOne(level, caster, cast, ground);
            if (ref != null) {
                refs.add(ref);
                cast.occupied.add(Vec3.m_82512_(ground));
            }
        }
        return List.copyOf(refs);
    }

    private static BlockPos randomGround(ServerLevel level, Cast cast) {
        // Tries up to 24 times. Taking the square root spreads points evenly over the disc's area
        // instead of bunching them at the centre. For example, a random value of 0.25 gives a
        // distance of 1.5.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = SUMMON_RADIUS * Math.sqrt(level.f_46441_.m_188500_());
            Vec3 proposed = cast.plan.center().m_82520_(Math.cos(angle) * distance, 0.0D,
                Math.sin(angle) * distance);
            // Searches the column from 3 above down to 8 below the floored centre height. A centre
            // at y 64.7 searches from 67 down to 56.
            BlockPos ground = AxisFormationUtil.groundInColumn(level, proposed.f_82479_, proposed.f_82481_,
                (int) Math.floor(cast.plan.center().f_82480_) + 3,
                (int) Math.floor(cast.plan.center().f_82480_) - 8);
            if (ground == null) continue;
            Vec3 point = Vec3.m_82512_(ground);
            // Compares squared distance with 2.25, which keeps chosen block centres at least 1.5
            // blocks apart.
            if (cast.occupied.stream().anyMatch(other -> other.m_82557_(point) < 1.5D * 1.5D)) continue;
            // The box is 0.9 wide and 2.1 tall, inset 0.05 on each side, and starts at the ground
            // position's y. It must be loaded and pass the level's collision check.
            var space = new AABB(ground.m_123341_() + 0.05D, ground.m_123342_(), ground.m_123343_() + 0.05D,
                ground.m_123341_() + 0.95D, ground.m_123342_() + 2.1D, ground.m_123343_() + 0.95D);
            if (AxisCombatGeometry.loaded(level, space) && level.m_45772_(space)) return ground;
        }
        return null;
    }

    private static EntityRef spawnOne(ServerLevel level, LivingEntity caster, Cast cast, BlockPos ground) {
        // The result of GeoPower chooses a redstone or a stone ministrosity.
        Summoned summon = cast.spell.GeoPower(caster)
            ? new RedstoneMinistrosity(ModEntityType.REDSTONE_MINISTROSITY.get(), level)
            : new StoneMinistrosity(ModEntityType.STONE_MINISTROSITY.get(), level);
        summon.setTrueOwner(caster);
        summon.m_7678_(ground.m_123341_() + 0.5D, ground.m_123342_(), ground.m_123343_() + 0.5D, 0.0F, 0.0F);
        MobUtil.moveDownToGround(summon);
        // The base lifespan is multiplied by the cast's duration. A duration of 3 gives three
        // times the lifespan.
        summon.setLimitedLife(MobUtil.getSummonLifespan(level) * cast.duration);
        summon.m_21530_();
        summon.m_6518_(level, level.m_6436_(caster.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        cast.spell.buffSummon(caster, summon, cast.potency);
        cast.spell.SummonSap(caster, summon);
        cast.spell.setTarget(caster, summon);
        // If the level does not add the entity, the method returns null before uponSummon and
        // summonAdvancement run. Those two calls only apply to summons that entered the world.
        if (!level.m_7967_(summon)) return null;
        cast.spell.uponSummon(level, caster, cast.staff, summon);
        cast.spell.summonAdvancement(caster, summon);
        return new EntityRef(summon.m_19879_(), summon.m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    /**
     * Per-cast state. nextBatch counts spawned batches from 0 to 3, and occupied holds the centres
     * of ground blocks already given a summon.
     */
    private static final class Cast {
        final ResourceKey<Level> dimension;
        final UUID owner;
        final MinistrousSpell spell;
        final ItemStack staff;
        final long start;
        final Vec3 forward;
        final int potency;
        final int duration;
        final RecruitPlan plan;
        final AxisCombatStream stream;
        final List<Vec3> occupied = new ArrayList<>();
        int nextBatch;

        Cast(ResourceKey<Level> dimension, UUID owner, MinistrousSpell spell, ItemStack staff,
             long start, Vec3 forward, int potency, int duration, RecruitPlan plan, AxisCombatStream stream) {
            this.dimension = dimension;
            this.owner = owner;
            this.spell = spell;
            this.staff = staff;
            this.start = start;
            this.forward = forward;
            this.potency = potency;
            this.duration = duration;
            this.plan = plan;
            this.stream = stream;
        }
    }
}
