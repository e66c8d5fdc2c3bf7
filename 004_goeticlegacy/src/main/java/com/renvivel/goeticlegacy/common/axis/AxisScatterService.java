/*
 * Implements the enhanced scatter-mine burst. enhanced() asks AxisStaffEnhancement whether
 * SCATTER_RING_MINES is active on either held stack of a player. burst() damages nearby non-allied
 * entities in line of sight with the mother damage, then spawns a ring of Pyroclast children
 * carrying the child damage and radius in persistent data, and finally emits a SHELL effect. The
 * public helpers hold the damage, radius and ring-direction arithmetic.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.common.entities.projectiles.ScatterMine;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AxisScatterService {
    public static final String TAG_MOTHER = "AxisScatterMother";
    public static final String TAG_LIFE_EXTENDED = "AxisScatterLifeExtended";
    public static final int CHILD_COUNT = 8;
    public static final int CHILD_LIFETIME_TICKS = 40;
    public static final double CHILD_SPEED = 0.55D;
    public static final double CHILD_LIFT = 0.18D;
    public static final String CUSTOM_DAMAGE = "AxisExplodeDamage";
    public static final String CUSTOM_RADIUS = "AxisExplodeRadius";

    private AxisScatterService() {
    }

    public static boolean enhanced(@Nullable LivingEntity owner) {
        if (owner instanceof Player player) {
            return AxisStaffEnhancement.isActive(player, player.m_21205_(),
                    AxisStaffEnhancement.Feature.SCATTER_RING_MINES)
                    || AxisStaffEnhancement.isActive(player, player.m_21206_(),
                    AxisStaffEnhancement.Feature.SCATTER_RING_MINES);
        }
        return false;
    }

    /**
     * For example, base 6, configured 1.5, damageMultiply 1.0 and potency 2 give 6 × 1.5 × 1.0 + 2
     * = 11. Potency is added after scaling.
     */
    public static float motherDamage(float base, float damageMultiply, double configuredMultiplier, int potency) {
        return (float) (base * configuredMultiplier * damageMultiply) + potency;
    }

    /**
     * With a 0.5 multiplier, a mother damage of 11 gives children 5.5.
     */
    public static float childDamage(float motherDamage, double configuredMultiplier) {
        return (float) (motherDamage * configuredMultiplier);
    }

    public static double sensitiveRadius(double configuredRadius, float extraRadius) {
        return configuredRadius + extraRadius;
    }

    /**
     * Directions are evenly spaced around the vertical axis, and each is tilted up by CHILD_LIFT
     * before normalising, about 10° above horizontal. A count of 8 gives 45° steps; a count of
     * zero or less gives an empty list.
     */
    public static List<Vec3> childDirections(int count) {
        List<Vec3> directions = new ArrayList<>(Math.max(0, count));
        for (int index = 0; index < count; index++) {
            double angle = index * Math.PI * 2.0D / count;
            directions.add(new Vec3(Math.cos(angle), CHILD_LIFT, Math.sin(angle)).m_82541_());
        }
        return directions;
    }

    public static void burst(ServerLevel level, ScatterMine mine, @Nullable LivingEntity owner) {
        // Extra damage is truncated to an int and serves both as flat bonus damage and as child
        // potency.
        int potency = (int) mine.getExtraDamage();
        float damageMultiply = WandUtil.damageMultiply();
        double motherMultiplier = Config.AXIS_MUNDI.scatterMotherDamageMultiplier.get();
        float mother = motherDamage(
                (float) ((double) SpellConfig.ScatterMineDamage.get()),
                damageMultiply, motherMultiplier, potency);
        float burstRadius = (float) ((double) Config.AXIS_MUNDI.scatterMotherRadius.get());
        for (LivingEntity target : level.m_45976_(LivingEntity.class,
                mine.m_20191_().m_82400_(burstRadius))) {
            // The inflated box query is only a coarse prefilter. This test skips the owner,
            // entities failing m_6084_, m_20147_ or the EntitySelector test, and allies when there
            // is an owner. It also skips anything outside withinRadius, or whose closest box point
            // is blocked by a collider block, with fluids ignored.
            if (target == owner || !target.m_6084_() || target.m_20147_()
                    || !AxisVolcanoProjectiles.withinRadius(mine.m_20182_(),
                    target.m_20191_(), burstRadius)
                    || !EntitySelector.f_20406_.test(target)
                    || owner != null && MobUtil.areAllies(owner, target)
                    || level.m_45547_(new ClipContext(mine.m_20182_(),
                    AxisVolcanoProjectiles.closestPoint(mine.m_20182_(), target.m_20191_()),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mine))
                            .m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            // EnchantmentHelper.m_44823_ runs only after a successful hit with a non-null owner.
            if (AxisVolcanoDamage.hurt(target, level.m_269111_()
                    .m_269036_(mine, owner), mother, owner) && owner != null) {
                EnchantmentHelper.m_44823_(target, owner);
            }
        }

        // Children receive the mother damage scaled by the child multiplier.
        spawnChildren(level, mine, owner, childDamage(mother,
                        Config.AXIS_MUNDI.scatterChildDamageMultiplier.get()), potency);
        AxisVolcanoProjectiles.effect(level, mine.m_20148_(), AxisCombatData.ProjectileRole.SHELL,
                2, true, mine.m_20182_(), new Vec3(0, 1, 0), Vec3.f_82478_);
    }

    private static void spawnChildren(ServerLevel level, ScatterMine mine,
                                      @Nullable LivingEntity owner, float damage, int potency) {
        long now = level.m_46467_();
        float explosionRadius = (float) ((double) Config.AXIS_MUNDI.scatterChildRadius.get());
        for (Vec3 direction : childDirections(CHILD_COUNT)) {
            // Each child starts 0.25 above the mine. All children share one born tick and expire
            // 40 ticks after it.
            Pyroclast child = new Pyroclast(mine.m_20185_(), mine.m_20186_() + 0.25, mine.m_20189_(), level);
            child.m_5602_(owner);
            child.setPotency(potency);
            child.m_20242_(true);
            ((AxisPyroclastCarrier) child).axis$setRole(
                    AxisCombatData.ProjectileRole.SHELL2);
            CompoundTag data = child.getPersistentData();
            data.m_128356_("AxisBorn", now);
            data.m_128356_("AxisExpires",
                    now + CHILD_LIFETIME_TICKS);
            data.m_128350_(CUSTOM_DAMAGE, damage);
            data.m_128350_(CUSTOM_RADIUS, explosionRadius);
            // A speed of 0.55 along the tilted unit direction gives each child about 0.097 upward
            // velocity.
            child.m_20256_(direction.m_82490_(CHILD_SPEED));
            level.m_7967_(child);
        }
    }
}
