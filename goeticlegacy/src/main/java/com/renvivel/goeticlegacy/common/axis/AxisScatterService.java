/*
 * Spawns and manages scatter mines: boss mine fields laid out in waves around a center point,
 * single boss mines, and the burst that hurts nearby targets and then releases child pyroclasts. A
 * field starts with beginBossField, which spawns wave 0 and returns a plan. The caller then passes
 * that plan to tickBossField on later ticks until it returns false, and each call spawns the next
 * wave once it is due. Each mine keeps its state in persistent NBT (owner UUID, expiry time, child
 * budget, mother flag), and activeBossMineCount, bossMineTick and burst read that state back. The
 * per-owner cap of 32 live boss mines is checked before the field starts and again before every
 * wave.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.common.entities.projectiles.ScatterMine;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AxisScatterService {
  public static final String TAG_MOTHER = "AxisScatterMother";
  public static final String TAG_BOSS_EXPIRES = "AxisBossMineExpires";
  public static final String TAG_BOSS_OWNER = "AxisBossMineOwner";
  public static final String TAG_BOSS_CHILD_COUNT = "AxisBossScatterChildCount";
  public static final String TAG_LIFE_EXTENDED = "AxisScatterLifeExtended";
  /**
   * Default number of children per mother mine, and the upper bound for both childBudget and the
   * stored child count.
   */
  public static final int CHILD_COUNT = 8;
  /**
   * Cap on live boss mines per owner, and also the largest allowed totalMines for a field.
   */
  public static final int MAX_BOSS_FIELD_MINES = 32;
  /**
   * About 2.39996 radians (roughly 137.5 degrees), so successive slots never line up along one
   * ray.
   */
  private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
  public static final int CHILD_LIFETIME_TICKS = 40;
  public static final double CHILD_SPEED = 0.55;
  public static final double CHILD_LIFT = 0.18;
  public static final String CUSTOM_DAMAGE = "AxisExplodeDamage";
  public static final String CUSTOM_RADIUS = "AxisExplodeRadius";

  private AxisScatterService() {
  }

  public record BossFieldSpec(
      int totalMines,
      int waves,
      int intervalTicks,
      int lifetimeTicks,
      double minRadius,
      double maxRadius,
      int childBudget
  ) {
    /**
     * Rejects any spec outside these ranges. Because waves may not exceed totalMines, wave w
     * always owns at least slot w, so no wave is empty by construction.
     */
    public BossFieldSpec {
      if (totalMines < 1 || totalMines > MAX_BOSS_FIELD_MINES || waves < 1 || waves > 8 || waves > totalMines
          || intervalTicks < 1 || intervalTicks > 40 || lifetimeTicks < 20 || lifetimeTicks > 200
          || !Double.isFinite(minRadius) || !Double.isFinite(maxRadius) || minRadius < 1.0 || maxRadius < minRadius
          || maxRadius > 24.0 || childBudget < 0 || childBudget > CHILD_COUNT) {
        throw new IllegalArgumentException("invalid Boss scatter field");
      }
    }
  }

  /**
   * Holds the mutable progress of one field. nextWave is the index of the next wave to run, and
   * childrenAssigned hands the child budget to only one mine in the whole field.
   */
  public static final class BossFieldPlan {
    private final UUID ownerId;
    private final ResourceKey<Level> dimension;
    private final Vec3 center;
    private final BossFieldSpec spec;
    private final GeomancyCastContext cast;
    private final int potency;
    private final long startedAt;
    private final double rotation;
    private int nextWave;
    private int spawnedMines;
    private boolean childrenAssigned;

    private BossFieldPlan(ServerLevel level, SageEntity owner, Vec3 center, BossFieldSpec spec, int potency,
        GeomancyCastContext cast) {
      this.ownerId = owner.m_20148_();
      this.dimension = level.m_46472_();
      this.center = center;
      this.spec = spec;
      this.potency = potency;
      this.cast = cast;
      this.startedAt = level.m_46467_();
      // A random turn of up to one full circle, so each field's spiral is oriented differently.
      this.rotation = level.f_46441_.m_188500_() * Math.PI * 2.0;
    }

    public int spawnedMines() {
      return this.spawnedMines;
    }

    /**
     * For example, with 4 waves and nextWave at 1, this returns 3.
     */
    public int remainingWaves() {
      return this.spec.waves() - this.nextWave;
    }
  }

  public enum BossMineTick {
    RUN,
    WAIT_OWNER,
    EXPLODE,
    DISCARD
  }

  /**
   * The checks run in a fixed order. A mine flagged AxisTerminal always keeps running, and only
   * after that do owner presence and expiry matter. For example, with an unloaded owner and expiry
   * 120, the result is WAIT_OWNER at tick 100 and DISCARD from tick 120.
   */
  public static BossMineTick bossMineTick(CompoundTag data, long now, boolean ownerLoaded, boolean ownerValid) {
    if (data.m_128471_("AxisTerminal")) {
      return BossMineTick.RUN;
    }
    if (!ownerLoaded) {
      return now >= data.m_128454_(TAG_BOSS_EXPIRES) ? BossMineTick.DISCARD : BossMineTick.WAIT_OWNER;
    }
    if (!ownerValid) {
      return BossMineTick.DISCARD;
    }
    return now >= data.m_128454_(TAG_BOSS_EXPIRES) ? BossMineTick.EXPLODE : BossMineTick.RUN;
  }

  @Nullable
  public static BossFieldPlan beginBossField(ServerLevel level, SageEntity owner, Vec3 center, BossFieldSpec spec,
      int potency, GeomancyCastContext cast) {
    // The owner must be alive, in this same level, and in phase one. The center must be finite,
    // and the spec and cast must both be present.
    if (level == null || owner == null || owner.m_9236_() != level || !owner.m_6084_()
        || owner.m_21525_() || owner.currentPhase() != SagePhase.PHASE_ONE || !finite(center) || spec == null
        || cast == null) {
      return null;
    }
    // If the owner already has 32 live boss mines, the field never starts.
    if (activeBossMineCount(level, owner.m_20148_(), level.m_46467_()) >= MAX_BOSS_FIELD_MINES) {
      return null;
    }
    BossFieldPlan plan = new BossFieldPlan(level, owner, center, spec, potency, cast);
    plan.spawnedMines += spawnWave(level, owner, plan, 0);
    plan.nextWave = 1;
    // If wave 0 placed nothing (no ground, all slots crowded, or the cap was hit), this returns
    // null and no plan is kept.
    return plan.spawnedMines == 0 ? null : plan;
  }

  /**
   * Returns true while more waves remain and the caller should tick again. It returns false once
   * the owner or dimension no longer matches, or once every wave has been processed.
   */
  public static boolean tickBossField(ServerLevel level, SageEntity owner, @Nullable BossFieldPlan plan) {
    if (level == null || owner == null || plan == null || owner.m_9236_() != level || !owner.m_6084_()
        || owner.m_21525_() || owner.currentPhase() != SagePhase.PHASE_ONE
        || !owner.m_20148_().equals(plan.ownerId) || !level.m_46472_().equals(plan.dimension)
        || plan.nextWave >= plan.spec.waves()) {
      return false;
    }
    long now = level.m_46467_();
    // For example, startedAt 1000, interval 10 and nextWave 2 give a due tick of 1020.
    long due = plan.startedAt + plan.nextWave * (long) plan.spec.intervalTicks();
    if (now < due) {
      return true;
    }
    // A wave spawns only within one interval of its due tick. If ticking arrives later than that
    // (1030 or after in the example), the wave is skipped, but nextWave still advances, so late
    // waves are dropped rather than stacked.
    if (now < due + plan.spec.intervalTicks()) {
      plan.spawnedMines += spawnWave(level, owner, plan, plan.nextWave);
    }
    plan.nextWave++;
    // This is false right after the last wave is handled, so the caller stops without needing an
    // extra call.
    return plan.nextWave < plan.spec.waves();
  }

  // Slots are interleaved across waves so each wave covers the whole field.
  static int waveSlot(BossFieldSpec spec, int wave, int indexInWave) {
    if (wave < 0 || wave >= spec.waves() || indexInWave < 0) {
      throw new IllegalArgumentException("invalid scatter wave slot");
    }
    // For example, with 10 mines in 3 waves, wave 0 takes slots 0, 3, 6 and 9, and wave 1 takes
    // slots 1, 4 and 7.
    int slot = wave + indexInWave * spec.waves();
    if (slot >= spec.totalMines()) {
      throw new IllegalArgumentException("scatter slot beyond field");
    }
    return slot;
  }

  // Golden-angle spiral between the minimum and maximum radius.
  static Vec3 fieldOffset(BossFieldSpec spec, int slot, double rotation) {
    if (slot < 0 || slot >= spec.totalMines() || !Double.isFinite(rotation)) {
      throw new IllegalArgumentException("invalid scatter position");
    }
    // Using the square root spreads mines evenly by area. With min 2, max 10 and 8 mines, slot 0
    // sits at 2 + 8*sqrt(0.5/8) = 4, and slot 7 sits at about 9.75.
    double radius = spec.minRadius()
        + (spec.maxRadius() - spec.minRadius()) * Math.sqrt((slot + 0.5) / spec.totalMines());
    double angle = rotation + slot * GOLDEN_ANGLE;
    // The offset is flat. spawnWave finds the actual ground height.
    return new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
  }

  private static int spawnWave(ServerLevel level, SageEntity owner, BossFieldPlan plan, int wave) {
    int spawned = 0;
    // The count is refreshed for every wave, so mines that expire between waves free up room for
    // later ones.
    int available = MAX_BOSS_FIELD_MINES - activeBossMineCount(level, owner.m_20148_(), level.m_46467_());
    // This loop bound matches the check in waveSlot, so waveSlot never throws here. The loop also
    // stops early once the remaining room under the cap is used up.
    for (int item = 0; wave + item * plan.spec.waves() < plan.spec.totalMines() && spawned < available; item++) {
      int slot = waveSlot(plan.spec, wave, item);
      Vec3 candidate = plan.center.m_82549_(fieldOffset(plan.spec, slot, plan.rotation));
      Vec3 ground = AxisCombatGeometry.ground(level, candidate);
      // A slot is skipped when it has no ground, or when its ground lies more than 3 blocks above
      // or below the center, such as on cliffs or in pits.
      if (ground == null || Math.abs(ground.f_82480_ - plan.center.f_82480_) > 3.0) {
        continue;
      }
      // A slot is skipped if any scatter mine, from any owner, is within 1.25 blocks horizontally
      // and 1.5 blocks vertically of it.
      if (!level.m_45976_(ScatterMine.class,
          new net.minecraft.world.phys.AABB(ground, ground).m_82377_(1.25, 1.5, 1.25)).isEmpty()) {
        continue;
      }
      // Only the first mine that actually spawns gets the child budget. A failed spawn leaves the
      // budget for the next slot.
      int children = plan.childrenAssigned ? 0 : plan.spec.childBudget();
      if (spawnBossMine(level, owner, ground, plan.potency, plan.cast, plan.spec.lifetimeTicks(), children)) {
        plan.childrenAssigned = true;
        spawned++;
      }
    }
    return spawned;
  }

  /**
   * Counts mines that have a numeric expiry tag, have not expired, and are not terminal. A stored
   * owner UUID decides ownership, and the live owner reference is consulted only when that tag is
   * absent. Counting stops as soon as it reaches the cap.
   */
  private static int activeBossMineCount(ServerLevel level, UUID ownerId, long now) {
    int count = 0;
    for (Entity entity : level.m_8583_()) {
      if (!(entity instanceof ScatterMine mine)) {
        continue;
      }
      CompoundTag data = mine.getPersistentData();
      if (!data.m_128425_(TAG_BOSS_EXPIRES, 99) || data.m_128454_(TAG_BOSS_EXPIRES) <= now
          || data.m_128471_("AxisTerminal")) {
        continue;
      }
      boolean owned = data.m_128403_(TAG_BOSS_OWNER) && ownerId.equals(data.m_128342_(TAG_BOSS_OWNER));
      if (!owned && !data.m_128403_(TAG_BOSS_OWNER)) {
        LivingEntity mineOwner = mine.getOwner();
        owned = mineOwner != null && ownerId.equals(mineOwner.m_20148_());
      }
      if (owned && ++count >= MAX_BOSS_FIELD_MINES) {
        return count;
      }
    }
    return count;
  }

  /**
   * Returns false for null, and for any coordinate that is NaN or infinite.
   */
  private static boolean finite(Vec3 point) {
    return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_)
        && Double.isFinite(point.f_82481_);
  }

  public static boolean castBoss(ServerLevel level, LivingEntity owner, Vec3 position, int potency) {
    return castBoss(level, owner, position, potency, null);
  }

  public static boolean castBoss(ServerLevel level, LivingEntity owner, Vec3 position, int potency,
      @Nullable GeomancyCastContext cast) {
    // A directly cast boss mine gets a fixed 200-tick lifetime and the full 8 children.
    return spawnBossMine(level, owner, position, potency, cast, 200, CHILD_COUNT);
  }

  private static boolean spawnBossMine(ServerLevel level, LivingEntity owner, Vec3 position, int potency,
      @Nullable GeomancyCastContext cast, int lifetimeTicks, int children) {
    // Returns false without creating anything if the level or owner is missing, the owner is dead,
    // or the position is not finite.
    if (level == null || owner == null || !owner.m_6084_() || !finite(position)) {
      return false;
    }
    ScatterMine mine = ModEntityType.SCATTER_MINE.get().m_20615_(level);
    if (mine == null) {
      return false;
    }
    mine.setOwner(owner);
    // The mine is raised 0.15 above the given point.
    mine.m_6034_(position.f_82479_, position.f_82480_ + 0.15, position.f_82481_);
    // Negative potency is clamped to 0, so it never lowers the damage.
    mine.setExtraDamage(Math.max(0, potency));
    ((AxisScatterCarrier) mine).axis$setScatterMother(true);
    mine.getPersistentData().m_128379_(TAG_MOTHER, true);
    mine.getPersistentData().m_128362_(TAG_BOSS_OWNER, owner.m_20148_());
    if (cast != null) cast.write(mine.getPersistentData());
    mine.getPersistentData().m_128405_(TAG_BOSS_CHILD_COUNT, children);
    // The expiry tag is also what marks this as a boss mine. activeBossMineCount counts it because
    // of this tag, and burst picks the impact effect based on it.
    mine.getPersistentData().m_128356_(TAG_BOSS_EXPIRES, level.m_46467_() + lifetimeTicks);
    // The result is whether the level accepted the new entity.
    return level.m_7967_(mine);
  }

  /**
   * Only players qualify. The enhancement counts if either of the two held-item slots carries the
   * scatter ring feature.
   */
  public static boolean enhanced(@Nullable LivingEntity owner) {
    if (!(owner instanceof Player player)) {
      return false;
    }
    return AxisStaffEnhancement.isActive(player, player.m_21205_(),
        AxisStaffEnhancement.Feature.SCATTER_RING_MINES)
        || AxisStaffEnhancement.isActive(player, player.m_21206_(),
            AxisStaffEnhancement.Feature.SCATTER_RING_MINES);
  }

  /**
   * Potency is added after scaling, so it is never multiplied. For example, base 6, configured
   * 1.5, damageMultiply 1 and potency 2 give 11.
   */
  public static float motherDamage(float base, float damageMultiply, double configuredMultiplier, int potency) {
    return (float) (base * configuredMultiplier * damageMultiply) + potency;
  }

  public static float childDamage(float motherDamage, double configuredMultiplier) {
    return (float) (motherDamage * configuredMultiplier);
  }

  public static double sensitiveRadius(double configuredRadius, float extraRadius) {
    return configuredRadius + extraRadius;
  }

  /**
   * Produces evenly spaced yaw angles, each tipped upward by CHILD_LIFT and then normalized. A
   * count of 4 gives 0, π/2, π and 3π/2, and (1, 0.18, 0) normalizes to about (0.984, 0.177, 0). A
   * count of 0 or less returns an empty list.
   */
  public static List<Vec3> childDirections(int count) {
    List<Vec3> directions = new ArrayList<>(Math.max(0, count));
    for (int index = 0; index < count; index++) {
      double angle = Math.PI * 2.0 * index / count;
      directions.add(new Vec3(Math.cos(angle), CHILD_LIFT, Math.sin(angle)).m_82541_());
    }
    return directions;
  }

  public static boolean burst(ServerLevel level, ScatterMine mine, @Nullable LivingEntity owner) {
    // Only the first caller to claim the terminal flag bursts. Any later call returns false with
    // no damage and no children.
    if (!AxisVolcanoCycle.claimTerminal(mine.getPersistentData())) {
      return false;
    }
    // The stored extra damage is truncated to an int potency.
    int potency = (int) mine.getExtraDamage();
    float damageMultiply = WandUtil.damageMultiply();
    // Mother damage is doubled after the potency is added.
    float mother = motherDamage(Config.read(Config.SPELLS.scatterBaseDamage).floatValue(), damageMultiply,
        Config.read(Config.TOOLS.axisMundi.scatterMotherDamageMultiplier), potency) * 2.0F;
    float radius = Config.read(Config.TOOLS.axisMundi.scatterMotherRadius).floatValue();
    for (LivingEntity target : level.m_45976_(LivingEntity.class, mine.m_20191_().m_82400_(radius))) {
      // The owner, dead targets and allies of the owner are skipped, along with targets that fail
      // the other two checks. Distance is measured from the mine to the closest point of the
      // target's box, not to the target's center.
      if (target == owner || !target.m_6084_() || target.m_20147_()
          || !AxisVolcanoProjectiles.withinRadius(mine.m_20182_(), target.m_20191_(), radius)
          || !EntitySelector.f_20406_.test(target) || owner != null && MobUtil.areAllies(owner, target)) {
        continue;
      }
      // A ray is cast from the mine to the target's nearest point. Any block collider in between
      // shields the target completely.
      net.minecraft.world.phys.HitResult block = level.m_45547_(new net.minecraft.world.level.ClipContext(
          mine.m_20182_(), AxisVolcanoProjectiles.closestPoint(mine.m_20182_(), target.m_20191_()),
          net.minecraft.world.level.ClipContext.Block.COLLIDER,
          net.minecraft.world.level.ClipContext.Fluid.NONE, mine));
      if (block.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
        continue;
      }
      // Mines that carry a geomancy cast context deal damage through GeomancyDamage. All others
      // use the plain volcano damage path.
      GeomancyCastContext cast = GeomancyCastContext.read(mine.getPersistentData());
      boolean accepted = cast == null
          ? AxisVolcanoDamage.hurt(target, level.m_269111_().m_269036_(mine, owner), mother, owner)
          : GeomancyDamage.hurt(target, level.m_269111_().m_269036_(mine, owner), mother, cast, mine.getPersistentData());
      // Post-attack enchantment effects apply only when the hit was accepted and an owner exists.
      if (accepted && owner != null) {
        EnchantmentHelper.m_44823_(target, owner);
      }
    }
    // Child damage is scaled by 4/3. For example, a mother damage of 22 with a child multiplier of
    // 0.5 gives 11 * 1.3333334, which is about 14.67 per child.
    spawnChildren(level, mine, owner,
        childDamage(mother, Config.read(Config.TOOLS.axisMundi.scatterChildDamageMultiplier)) * 1.3333334F,
        potency, childCount(mine.getPersistentData()));
    // Boss mines use the ground impact, with the mother radius scaled by 0.72 and capped at 8.
    // Other mines use the shell effect.
    if (mine.getPersistentData().m_128425_(TAG_BOSS_EXPIRES, 99)) {
      AxisEarthFistService.totemicBombImpact(level, mine.m_20182_(), Math.min(8.0F, radius * 0.72F),
          16, true, 1.1F);
    } else {
      AxisVolcanoProjectiles.effect(level, mine.m_20148_(), AxisCombatData.ProjectileRole.SHELL,
          2, true, mine.m_20182_(), new Vec3(0.0, 1.0, 0.0), Vec3.f_82478_);
    }
    return true;
  }

  /**
   * A missing tag means the full 8 children. A stored value is clamped, so 12 becomes 8 and -3
   * becomes 0.
   */
  static int childCount(CompoundTag data) {
    return data.m_128425_(TAG_BOSS_CHILD_COUNT, 99)
        ? Math.max(0, Math.min(CHILD_COUNT, data.m_128451_(TAG_BOSS_CHILD_COUNT))) : CHILD_COUNT;
  }

  private static void spawnChildren(ServerLevel level, ScatterMine mine, @Nullable LivingEntity owner,
      float damage, int potency, int count) {
    // Every child shares the same birth tick, so all children expire together CHILD_LIFETIME_TICKS
    // later.
    long now = level.m_46467_();
    float radius = Config.read(Config.TOOLS.axisMundi.scatterChildRadius).floatValue();
    for (Vec3 direction : childDirections(count)) {
      // Each child starts 0.25 above the mine and gets the mine's owner and potency.
      Pyroclast child = new Pyroclast(mine.m_20185_(), mine.m_20186_() + 0.25, mine.m_20189_(), level);
      child.m_5602_(owner);
      child.setPotency(potency);
      child.m_20242_(true);
      ((AxisPyroclastCarrier) child).axis$setRole(AxisCombatData.ProjectileRole.SHELL2);
      CompoundTag data = child.getPersistentData();
      // Children inherit the mother's cast context, so their hits follow the same damage path.
      GeomancyCastContext.inherit(mine.getPersistentData(), data);
      data.m_128356_("AxisBorn", now);
      data.m_128356_("AxisExpires", now + CHILD_LIFETIME_TICKS);
      // The mine's own damage and the configured child radius are written under the custom keys
      // for the child to read.
      data.m_128350_(CUSTOM_DAMAGE, damage);
      data.m_128350_(CUSTOM_RADIUS, radius);
      // Launch speed is the unit direction scaled to 0.55 blocks per tick.
      child.m_20256_(direction.m_82490_(CHILD_SPEED));
      level.m_7967_(child);
    }
  }
}
