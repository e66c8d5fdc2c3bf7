/*
 * Casts the Earth Fist spell by spawning EarthFist entities on the server, choosing between a wave
 * and a single aimed volley. When more than one living entity is nearby, castWave puts one fist
 * under each target, nearest first. Otherwise the aim is a targeted entity, then a block hit, then
 * the only nearby entity, and three fists are placed in a small formation around it. Range and
 * potency get a bonus when the caster has an enchanted focus. Every fist is created through
 * spawnFist, which sets its damage offset, warmup delay and facing.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.EarthFist;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.WandUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AxisEarthFistService {
    /**
     * Warmup delays per formation node, in the same order as the nodes list built in cast: the two
     * rear side fists, then the front one.
     */
    private static final int[] SINGLE_WARMUPS = {0, 8, 16};
    /**
     * Damage factors per formation node, indexed in parallel with SINGLE_WARMUPS.
     */
    private static final float[] SINGLE_DAMAGE_SCALE = {0.35F, 0.35F, 0.7F};

    private AxisEarthFistService() {
    }

    public static boolean cast(EarthFistSpell spell, ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats) {
        int range = stats.getRange();
        int potency = stats.getPotency();
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            potency += WandUtil.getPotencyLevel(caster);
        }
        List<LivingEntity> nearby = new ArrayList<>(spell.getLivingEntities(level, caster, stats));
        LivingEntity aimed = spell.getTarget(caster, range);
        // The wave path ignores the aimed target entirely; the single path runs when there are
        // zero or one nearby entities.
        if (nearby.size() > 1) {
            nearby.sort(Comparator.comparingDouble(caster::m_20280_));
            return castWave(spell, level, caster, nearby, potency);
        }

        Vec3 aim = aimed == null ? blockAim(spell, level, caster, range) : aimed.m_20182_();
        // Falls back to a nearby entity only when there is no targeted entity and the ray trace
        // hit no block; with at most one entity here, min just picks it.
        if (aim == null && !nearby.isEmpty()) {
            aimed = nearby.stream().min(Comparator.comparingDouble(caster::m_20280_)).orElse(null);
            aim = aimed == null ? null : aimed.m_20182_();
        }
        if (aim == null) {
            return false;
        }

        Vec3 forward = horizontalDirection(caster.m_20182_(), aim);
        // Forward rotated 90 degrees in the horizontal plane, so the two side fists sit left and
        // right of the line from caster to aim.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Snapped to the block containing the aim point, so the formation is aligned to the grid
        // rather than to the exact hit position.
        Vec3 center = Vec3.m_82539_(BlockPos.m_274446_(aim));
        List<Vec3> nodes = List.of(
                center.m_82549_(side.m_82490_(-0.72D)).m_82549_(forward.m_82490_(-0.42D)),
                center.m_82549_(side.m_82490_(0.72D)).m_82549_(forward.m_82490_(-0.42D)),
                center.m_82549_(forward.m_82490_(0.28D))
        );
        float base = SpellConfig.EarthFistDamage.get().floatValue() * WandUtil.damageMultiply();
        for (int i = 0; i < nodes.size(); i++) {
            // Example with base 5 and potency 1: the extras are 6 * 0.35 - 5 = -2.9 for both side
            // fists and 6 * 0.7 - 5 = -0.8 for the front one, so the value can be negative.
            spawnFist(level, caster, nodes.get(i), aim, SINGLE_WARMUPS[i], ((base + potency) * SINGLE_DAMAGE_SCALE[i]) - base);
        }
        level.m_6263_(null, aim.f_82479_, aim.f_82480_, aim.f_82481_, ModSounds.RUMBLE.get(), spell.getSoundSource(), 1.0F, 1.0F);
        return true;
    }

    private static boolean castWave(EarthFistSpell spell, ServerLevel level, LivingEntity caster,
                                    List<LivingEntity> targets, int potency) {
        List<Vec3> nodes = new ArrayList<>(targets.size());
        int index = 0;
        for (LivingEntity target : targets) {
            Vec3 node = Vec3.m_82539_(target.m_20183_());
            nodes.add(node);
            // Targets come in groups of three by distance: indices 0 to 2 wait 6 ticks, 3 to 5
            // wait 9, and 6 onward wait 12.
            int warmup = 6 + Math.min(2, index++ / 3) * 3;
            spawnFist(level, caster, node, target.m_20182_(), warmup, potency);
        }
        // The list is empty only when targets is empty, because one node is added per target.
        if (nodes.isEmpty()) {
            return false;
        }
        level.m_5594_(null, caster.m_20183_(), ModSounds.RUMBLE.get(), spell.getSoundSource(), 1.0F, 1.0F);
        return true;
    }

    private static void spawnFist(ServerLevel level, LivingEntity caster, Vec3 node, Vec3 aim, int warmup, float extraDamage) {
        EarthFist fist = new EarthFist(level, node, caster);
        fist.setExtraDamage(extraDamage);
        fist.setWarmupDelayTicks(warmup);
        // The horizontal angle from the caster to the aim point, in radians, converted to degrees
        // on the next line for the entity's rotation.
        float yaw = (float) Mth.m_14136_(aim.f_82481_ - caster.m_20189_(), aim.f_82479_ - caster.m_20185_());
        fist.m_146922_(yaw * (180F / (float) Math.PI));
        level.m_7967_(fist);
    }

    private static Vec3 blockAim(EarthFistSpell spell, ServerLevel level, LivingEntity caster, int range) {
        // Entity hits and misses both give null, so cast then falls back to a nearby entity or
        // gives up.
        HitResult hit = spell.rayTrace(level, caster, range, 3.0D);
        return hit instanceof BlockHitResult block ? block.m_82450_() : null;
    }

    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 delta = new Vec3(to.f_82479_ - from.f_82479_, 0.0D, to.f_82481_ - from.f_82481_);
        // When the aim is straight above or below the caster, the horizontal delta is near zero
        // and cannot be normalized, so a fixed +Z direction is used.
        return delta.m_82556_() < 1.0e-6D ? new Vec3(0.0D, 0.0D, 1.0D) : delta.m_82541_();
    }

}
