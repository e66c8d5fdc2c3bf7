/*
 * Extends the thrown stone so stones from the enhanced cast carry a generation number, expire at a
 * stored game time, filter which entities they may hit, and burst into three fragments when they
 * land. Their state lives in the stone's persistent tag: cast id, generation, splits left, seed,
 * expiry and excluded target. The generation is mirrored in synced entity data. On each hit the
 * stone plays an impact effect and, while splits remain, spawns children that inherit its tag with
 * one generation more and one split fewer.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.SmackStone;
import com.Polarice3.Goety.common.entities.projectiles.SpellThrowableProjectile;
import com.Polarice3.Goety.utils.MobUtil;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisEffectEvent;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.common.axis.AxisStoneCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoProjectiles;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Polarice3.Goety.common.entities.projectiles.SmackStone", remap = false)
public abstract class AxisSmackStoneMixin extends SpellThrowableProjectile implements AxisStoneCarrier {
	/**
	 * Generation kept in synced entity data, registered against the stone class; -1 means not yet
	 * assigned.
	 */
	@Unique
	private static final EntityDataAccessor<Integer> axis$generation = SynchedEntityData.m_135353_(SmackStone.class, EntityDataSerializers.f_135028_);
	/**
	 * Scales the base fragment lifetimes: 32 ticks becomes 80 for first-generation fragments, and
	 * 24 becomes 60 for later ones.
	 */
	@Unique private static final double axis$CHILD_LIFETIME_FACTOR = 2.5;

	protected AxisSmackStoneMixin(EntityType<? extends SpellThrowableProjectile> type, Level level) {
		super(type, level);
	}

	@Inject(method = {"defineSynchedData", "m_8097_"}, at = @At("TAIL"), remap = false, require = 0)
	private void axis$defineGeneration(CallbackInfo ci) {
		// Starts at -1 so the tick hook can tell an unset value apart and restore it from the
		// persistent tag.
		this.f_19804_.m_135372_(axis$generation, -1);
	}

	@Override public int axis$getGeneration() { return this.f_19804_.m_135370_(axis$generation); }

	@Override
	public void axis$setGeneration(int generation) {
		this.f_19804_.m_135381_(axis$generation, generation);
		// Writes both copies: the synced value and the persistent tag entry, which the tick hook
		// reads back whenever the synced value is still -1.
		this.getPersistentData().m_128405_("AxisGeneration", generation);
	}

	@Override
	protected boolean m_5603_(Entity target) {
		// The extra hit rules apply only to stones holding an expiry time, which the enhanced cast
		// and every split set; other stones go straight to the parent check.
		CompoundTag data = this.getPersistentData();
		if (data.m_128441_("AxisExpires")) {
			if (target == this.getOwner() || this.getOwner() != null && MobUtil.areAllies(this.getOwner(), target)) return false;
			// Skips the entity the parent stone struck, since fragments spawn right at that hit
			// point.
			if (data.m_128403_("AxisExcluded") && target.m_20148_().equals(data.m_128342_("AxisExcluded"))) return false;
			// For a sage owner, its protection-source targets skip the parent check and use only
			// these two conditions.
			if (this.getOwner() instanceof SageEntity sage && target instanceof LivingEntity living && sage.isProtectionSourceTarget(living)) {
				return target.m_271807_() && !sage.m_20365_(target);
			}
		}
		return super.m_5603_(target);
	}

	@Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void axis$expire(CallbackInfo ci) {
		// Server side only: if the synced generation is still -1 while the tag holds one, such as
		// when the entity is rebuilt from saved data, copy it back.
		if (!this.m_9236_().f_46443_ && this.axis$getGeneration() < 0 && this.getPersistentData().m_128441_("AxisGeneration"))
			this.axis$setGeneration(this.getPersistentData().m_128451_("AxisGeneration"));
		// Once game time reaches the stored expiry, the stone is discarded and the rest of this
		// tick is cancelled, so it cannot move or hit again.
		if (!this.m_9236_().f_46443_ && this.getPersistentData().m_128441_("AxisExpires")
				&& this.m_9236_().m_46467_() >= this.getPersistentData().m_128454_("AxisExpires")) {
			this.m_146870_();
			ci.cancel();
		}
	}

	@Inject(method = {"onHit", "m_6532_"}, at = @At("RETURN"), remap = false, require = 0)
	private void axis$split(HitResult hit, CallbackInfo ci) {
		CompoundTag data = this.getPersistentData();
		// Runs after the stone's own hit handling and needs the server side, a split counter and
		// an owner; stones without the counter never split.
		if (this.m_9236_().f_46443_ || !data.m_128441_("AxisSplitRemaining") || this.getOwner() == null) return;
		int remaining = data.m_128451_("AxisSplitRemaining");
		int generation = data.m_128451_("AxisGeneration");
		// Falls back to +Z when the stone is nearly at rest (squared speed below 1e-6), since a
		// near-zero vector has no usable direction.
		Vec3 dir = this.m_20184_().m_82556_() < 1.0E-6 ? new Vec3(0,0,1) : this.m_20184_().m_82541_();
		Vec3 at = hit.m_82450_();
		Vec3 normal = Vec3.f_82478_;
		if (hit instanceof BlockHitResult block) {
			// reflect the travel direction off the hit face and lift the origin out of the block
			normal = Vec3.m_82528_(block.m_82434_().m_122436_());
			// Uses d - 2(d·n)n: a stone falling as (0,-1,0) onto a top face n=(0,1,0) has dot -1
			// and leaves as (0,1,0).
			dir = dir.m_82546_(normal.m_82490_(2.0 * dir.m_82526_(normal)));
			at = at.m_82549_(normal.m_82490_(0.15));
		}
		if (this.m_9236_() instanceof ServerLevel server) {
			// Generation 0 impacts use the first shell role and all deeper ones the second; the
			// integer passed is 2 for block hits and 3 otherwise.
			AxisCombatData.ProjectileRole role = generation == 0 ? AxisCombatData.ProjectileRole.SHELL : AxisCombatData.ProjectileRole.SHELL2;
			AxisVolcanoProjectiles.effect(server, this.m_20148_(), role, hit instanceof BlockHitResult ? 2 : 3, false, at, normal, this.m_20184_());
		}
		// The impact effect above plays even when no splits are left; only the fragment spawn
		// stops here.
		if (remaining <= 0) return;
		// Zeroed before spawning, so a second hit on this stone cannot split it again.
		data.m_128405_("AxisSplitRemaining", 0);
		int childGeneration = generation + 1;
		float parent = ((SmackStone)(Object)this).getDamage();
		// The first split gives 0.475 of the parent, so 10 becomes 4.75. Later splits give
		// 0.2/0.38, about 0.526, so 4.75 becomes about 2.5.
		float childDamage = parent * (generation == 0 ? 0.475F : 0.2F / 0.38F);
		// Seeded from the stored seed mixed with this stone's id, so the stone's tag fixes its
		// fragment pattern; each child draws a fresh seed from it.
		RandomSource random = RandomSource.m_216335_(data.m_128454_("AxisSeed") ^ this.m_20148_().getLeastSignificantBits());
		List<Vec3> directions = new ArrayList<>(3);
		List<AxisCombatData.EntityRef> refs = new ArrayList<>(3);
		for (int i = 0; i < 3; i++) {
			SmackStone child = new SmackStone(this.getOwner(), this.m_9236_());
			child.m_146884_(at);
			child.setDamage(childDamage);
			child.setFiery(((SmackStone)(Object)this).getFiery());
			CompoundTag childData = child.getPersistentData();
			GeomancyCastContext.inherit(data, childData);
			if (data.m_128403_("AxisCastId")) childData.m_128362_("AxisCastId", data.m_128342_("AxisCastId"));
			childData.m_128405_("AxisGeneration", childGeneration);
			((AxisStoneCarrier) child).axis$setGeneration(childGeneration);
			// A mother with 2 splits yields children that split once more and grandchildren with
			// 0, which still play impact effects but spawn nothing.
			childData.m_128405_("AxisSplitRemaining", remaining - 1);
			childData.m_128356_("AxisSeed", random.m_188505_());
			childData.m_128356_("AxisExpires", this.m_9236_().m_46467_() + (long)((childGeneration == 1 ? 32 : 24) * axis$CHILD_LIFETIME_FACTOR));
			// Only entity hits record an excluded target; fragments from a block hit may hit
			// anything.
			if (hit instanceof EntityHitResult entity) childData.m_128362_("AxisExcluded", entity.m_82443_().m_20148_());
			// First-generation fragments tilt 28–52 degrees off the travel (or reflected)
			// direction, and later ones 38–68 degrees, so deeper splits spread wider.
			Vec3 childDir = cone(dir, random, childGeneration == 1 ? 28 : 38, childGeneration == 1 ? 52 : 68);
			// keep fragments from a block hit pointing away from the surface
			if (normal != Vec3.f_82478_ && childDir.m_82526_(normal) < 0.1) childDir = childDir.m_82549_(normal.m_82490_(0.1 - childDir.m_82526_(normal))).m_82541_();
			// Keeps 82% of the parent's speed in the first generation and 95% later, never below
			// 0.5: a parent at 1.2 gives 0.984.
			float speed = (float)Math.max(0.5, this.m_20184_().m_82553_() * (childGeneration == 1 ? 0.82 : 0.95));
			child.m_6686_(childDir.f_82479_, childDir.f_82480_, childDir.f_82481_, speed, 0);
			// Only fragments the level accepts are recorded and reported, so directions and refs
			// stay index-aligned.
			if (this.m_9236_().m_7967_(child)) {
				directions.add(childDir);
				refs.add(AxisSmackStoneService.ref(child));
				AxisSmackStoneService.spawned(child, this.m_20148_());
			}
		}
		// The service hears of the split only if some fragment spawned, but the split event below
		// is emitted either way.
		if (!refs.isEmpty()) AxisSmackStoneService.split(((SmackStone)(Object)this), childGeneration, at, directions, refs);
		if (this.m_9236_() instanceof ServerLevel server) {
			AxisEffectEvent.emit(server, AxisEffectEvent.Kind.STONE_SPLIT, this.m_20148_(), childGeneration, List.of(at, dir));
		}
	}

	@WrapOperation(
			method = {"onHitEntity", "m_5790_"},
			at = { @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"), @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_6469_(Lnet/minecraft/world/damagesource/DamageSource;F)Z") },
			remap = false,
			require = 0)
	private boolean axis$shortenInvulnerability(Entity target, DamageSource source, float damage, Operation<Boolean> original) {
		return this.axis$hurtAndShortenInvulnerability(target, source, damage, original);
	}

	private boolean axis$hurtAndShortenInvulnerability(Entity target, DamageSource source, float damage, Operation<Boolean> original) {
		GeomancyCastContext context = GeomancyCastContext.read(this.getPersistentData());
		// Without a geomancy context in the tag, or for a non-living target, the original hurt
		// runs unchanged. Otherwise the geomancy helper decides, calling back into the original
		// with its own source and amount.
		boolean hurt = context == null || !(target instanceof LivingEntity living)
				? original.call(target, source, damage)
				: GeomancyDamage.hurt(living, source, damage, context, this.getPersistentData(),
						(victim, scaledSource, amount) -> original.call(victim, scaledSource, amount));
		// Only when damage landed on a living target from a stone with a generation tag: the
		// immunity ticks are multiplied by the configured factor, so 20 ticks with 0.5 become 10.
		if (hurt && this.getPersistentData().m_128441_("AxisGeneration") && target instanceof LivingEntity living) {
			living.f_19802_ *= Config.read(Config.TOOLS.axisMundi.smackStoneInvulMultiplier);
		}
		return hurt;
	}

	// random unit vector tilted between minDeg and maxDeg away from axis
	private static Vec3 cone(Vec3 axis, RandomSource random, double minDeg, double maxDeg) {
		// Uses world up as the helper axis unless the travel axis is nearly vertical (|y| ≥ 0.9),
		// then X, so both cross products give a valid perpendicular basis u, v.
		Vec3 sideHint = Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0,1,0) : new Vec3(1,0,0);
		Vec3 u = axis.m_82537_(sideHint).m_82541_();
		Vec3 v = axis.m_82537_(u).m_82541_();
		// The tilt is uniform between the bounds and the spin around the axis is uniform over a
		// full turn; the result is cos(tilt) along the axis plus sin(tilt) in the u-v plane.
		double angle = Math.toRadians(minDeg + random.m_188500_() * (maxDeg - minDeg));
		double around = random.m_188500_() * Math.PI * 2.0;
		return axis.m_82490_(Math.cos(angle)).m_82549_(u.m_82490_(Math.sin(angle) * Math.cos(around))).m_82549_(v.m_82490_(Math.sin(angle) * Math.sin(around))).m_82541_();
	}
}
