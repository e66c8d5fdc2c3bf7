/*
 * Packs a mounted cavalry rider and its horse into one tag for tesseract storage, and rebuilds the
 * pair from it. captureRoot decides which mob stands for a group: a horse defers to its rider, and
 * a rider only counts while its pairing is consistent. serialize nests the horse tag under HORSE
 * inside the root's tag. restore deserializes both, rejects any inconsistent result and returns a
 * Restored. Callers then place it with moveTo and spawn it with addToWorld. Every failure path
 * discards both mobs rather than leaving half a pair.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContainerPolicy;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadDeploymentService;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public final class MyriadCavalryAdapter {
	/**
	 * Key for the horse's nested tag; restore treats its presence as a demand for a valid horse.
	 */
	public static final String HORSE = "GLMyriadCavalryHorse";

	private MyriadCavalryAdapter() {}

	/**
	 * A horse in a valid pair resolves to its rider, and a broken pair yields null. A horse
	 * carrying a dismounted rider fails validLivePair and gives null. Mobs of other types come
	 * back unchanged.
	 */
	@Nullable
	public static Mob captureRoot(Mob member) {
		if (member instanceof SageCavalryHorseEntity horse) {
			return horse.m_146895_() instanceof SageCavalryEntity rider && validLivePair(rider, horse)
				? rider : null;
		}
		if (member instanceof SageCavalryEntity rider) {
			if (rider.isDismounted()) {
				// A dismounted rider that is still riding or carrying something cannot stand
				// alone.
				if (rider.m_20159_() || rider.m_20160_()) return null;
			} else if (!(rider.m_20202_() instanceof SageCavalryHorseEntity horse)
					|| !validLivePair(rider, horse)) return null;
		}
		return member;
	}

	/**
	 * A mounted rider qualifies only if it resolves to itself as root; every other mob falls back
	 * to its own m_6072_ check.
	 */
	public static boolean canCapture(Mob root) {
		return root instanceof SageCavalryEntity rider && !rider.isDismounted()
			? captureRoot(root) == root : root.m_6072_();
	}

	/**
	 * Both sides must agree: each stored id points at the other, they share a level and owner, and
	 * the horse carries exactly this rider. Both must also pass the phylactery policy.
	 */
	private static boolean validLivePair(SageCavalryEntity rider, SageCavalryHorseEntity horse) {
		return rider.m_6084_() && horse.m_6084_() && !rider.m_213877_() && !horse.m_213877_()
			&& rider.m_9236_() == horse.m_9236_() && !rider.isDismounted()
			&& horse.m_20148_().equals(rider.mountId()) && rider.m_20148_().equals(horse.riderId())
			&& rider.m_20202_() == horse && !rider.m_20160_() && !horse.m_20159_()
			&& horse.m_20197_().size() == 1
			&& ServantOwnerUtils.resolveOwner(rider) == ServantOwnerUtils.resolveOwner(horse)
			&& PhylacteryContainerPolicy.canCapture(rider)
			&& PhylacteryContainerPolicy.canCapture(horse);
	}

	public static CompoundTag serialize(Mob root) {
		CompoundTag data = EsotericTesseractAdapter.serialize(root);
		if (root instanceof SageCavalryEntity rider
				&& rider.m_20202_() instanceof SageCavalryHorseEntity horse) {
			CompoundTag mount = EsotericTesseractAdapter.serialize(horse);
			// The horse's ForgeData loses the group marker, so only the root's tag carries it.
			MyriadDeploymentService.clearGroupMarker(mount.m_128469_("ForgeData"));
			mount.m_128350_("GLMyriadMaxHealth", horse.m_21233_());
			data.m_128365_(HORSE, mount);
		}
		return data;
	}

	/**
	 * The vehicle is read first, because the root is unmounted afterwards and may no longer point
	 * at its horse.
	 */
	public static void discard(Mob root) {
		SageCavalryHorseEntity horse = root.m_20202_() instanceof SageCavalryHorseEntity mount
			? mount : null;
		if (root instanceof SageCavalryEntity rider) rider.clearPair();
		if (root instanceof SageCavalryHorseEntity mount) mount.clearRider();
		if (horse != null) horse.clearRider();
		root.m_8127_();
		root.m_146870_();
		if (horse != null) horse.m_146870_();
	}

	@Nullable
	public static Restored restore(CompoundTag data, ServerLevel level) {
		Mob root = EsotericTesseractAdapter.deserialize(data, level);
		if (root == null) return null;
		SageCavalryHorseEntity horse = null;
		if (data.m_128441_(HORSE)) {
			Mob candidate = EsotericTesseractAdapter.deserialize(data.m_128469_(HORSE), level);
			if (!(candidate instanceof SageCavalryHorseEntity mount)) {
				// A missing or wrong-type horse makes the whole pair unusable, so anything already
				// built is discarded.
				if (candidate != null) discard(candidate);
				discard(root);
				return null;
			}
			horse = mount;
		}
		Restored restored = new Restored(root, horse);
		// Rejects a dead root or a uuid already in the level, and any horse as root, since horses
		// only travel nested. It also rejects a dismounted rider with a horse or stored mountId,
		// and a mounted rider whose horse is absent, dead, mislinked, duplicated or differently
		// owned.
		if (!root.m_6084_()
				|| level.m_8791_(root.m_20148_()) != null
				|| (root instanceof SageCavalryHorseEntity)
				|| (root instanceof SageCavalryEntity rider
					&& (rider.isDismounted()
						? horse != null || rider.mountId() != null
						: horse == null || !horse.m_6084_()
							|| !horse.m_20148_().equals(rider.mountId())
							|| !rider.m_20148_().equals(horse.riderId())
							|| root.m_20148_().equals(horse.m_20148_())
							|| level.m_8791_(horse.m_20148_()) != null
							|| ServantOwnerUtils.resolveOwner(root)
								!= ServantOwnerUtils.resolveOwner(horse)))
				|| (horse != null && !(root instanceof SageCavalryEntity))) {
			restored.discard();
			return null;
		}
		return restored;
	}

	public record Restored(Mob root, @Nullable SageCavalryHorseEntity horse) {
		/**
		 * The horse stands on the ground when present, so it is the body being placed.
		 */
		public Mob placementBody() { return horse == null ? root : horse; }
		public AABB boundsAt(double x, double y, double z) {
			// With a horse the box is the union with the rider's box lifted by the horse height. A
			// horse 1.6 tall at y=64 puts the rider box from 65.6.
			AABB body = placementBody().m_6972_(placementBody().m_20089_()).m_20384_(x, y, z);
			return horse == null ? body
				: body.m_82367_(root.m_6972_(root.m_20089_()).m_20384_(
					x, y + horse.m_20206_(), z));
		}

		public void moveTo(double x, double y, double z, float yaw) {
			if (horse != null) horse.m_7678_(x, y, z, yaw, 0.0F);
			root.m_7678_(x, y + (horse == null ? 0.0F : horse.m_20206_()), z, yaw, 0.0F);
		}

		/**
		 * The horse spawns first so the root can mount it, and a failure at either step discards
		 * both. A horse already added is removed if the root fails.
		 */
		public boolean addToWorld(ServerLevel level) {
			if (horse != null && (!PhylacteryContainerPolicy.canCapture(horse)
					|| !level.m_7967_(horse))) {
				discard();
				return false;
			}
			if (!level.m_7967_(root) || horse != null && !root.m_7998_(horse, true)) {
				discard();
				return false;
			}
			return true;
		}

		public void discard() {
			if (root instanceof SageCavalryEntity rider) rider.clearPair();
			if (horse != null) horse.clearRider();
			root.m_8127_();
			root.m_146870_();
			if (horse != null) horse.m_146870_();
		}
	}
}
