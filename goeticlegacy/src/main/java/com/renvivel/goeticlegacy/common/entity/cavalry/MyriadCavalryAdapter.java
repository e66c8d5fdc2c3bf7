package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContainerPolicy;
import com.renvivel.goeticlegacy.common.myriadtesseract.EsotericTesseractAdapter;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadDeploymentService;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/** Adapts cavalry pairs to Myriad's single-root transport. */
public final class MyriadCavalryAdapter {
    /** Serialized horse key. */
    public static final String HORSE = "GLMyriadCavalryHorse";

    private MyriadCavalryAdapter() {}

    /**
     * Returns the Myriad root for a candidate that may be either pair member, or null when the
     * pair is not in a state that can be captured. A horse resolves to its rider; a dismounted or
     * single-body knight is its own root only when it neither rides nor carries anything.
     */
    @Nullable
    public static Mob captureRoot(Mob member) {
        if (member instanceof SageCavalryHorseEntity horse) {
            // A horse maps to its rider only when the whole pair checks out; otherwise capture is
            // refused.
            return horse.m_146895_() instanceof SageCavalryEntity rider && validLivePair(rider, horse)
                    ? rider
                    : null;
        }
        if (member instanceof SageCavalryEntity rider) {
            if (rider.isDismounted() || rider.singleBody()) {
                // An unpaired knight is a root only when it neither rides nor carries a passenger.
                return !rider.m_20159_() && !rider.m_20160_() ? member : null;
            }
            return rider.m_20202_() instanceof SageCavalryHorseEntity horse && validLivePair(rider, horse)
                    ? member
                    : null;
        }
        // Any other mob is its own root.
        return member;
    }

    /**
     * Whether this exact root may be captured. Mounted knights must resolve to themselves as the
     * capture root.
     */
    public static boolean canCapture(Mob root) {
        // A mounted knight is accepted only when it resolves back to itself; every other root
        // falls back to its own m_6072_ check.
        return root instanceof SageCavalryEntity rider && !rider.isDismounted()
                ? captureRoot(root) == root
                : root.m_6072_();
    }

    /**
     * Both ends of the link must agree. Each UUID points at the other, both share one level and
     * one resolved owner, the horse carries exactly this rider, and both pass the container
     * policy.
     */
    private static boolean validLivePair(SageCavalryEntity rider, SageCavalryHorseEntity horse) {
        return rider.m_6084_()
                && horse.m_6084_()
                && !rider.m_213877_()
                && !horse.m_213877_()
                && rider.m_9236_() == horse.m_9236_()
                && !rider.isDismounted()
                && horse.m_20148_().equals(rider.mountId())
                && rider.m_20148_().equals(horse.riderId())
                && rider.m_20202_() == horse
                && !rider.m_20160_()
                && !horse.m_20159_()
                && horse.m_20197_().size() == 1
                && ServantOwnerUtils.resolveOwner(rider) == ServantOwnerUtils.resolveOwner(horse)
                && PhylacteryContainerPolicy.canCapture(rider)
                && PhylacteryContainerPolicy.canCapture(horse);
    }

    /** Rider is a root; its horse is embedded as a non-root member of that root. */
    public static CompoundTag serialize(Mob root) {
        CompoundTag data = EsotericTesseractAdapter.serialize(root);
        if (root instanceof SageCavalryEntity rider && rider.m_20202_() instanceof SageCavalryHorseEntity horse) {
            CompoundTag mount = EsotericTesseractAdapter.serialize(horse);
            // The horse's group marker is cleared so it travels only as the embedded member, not
            // as a root of its own.
            MyriadDeploymentService.clearGroupMarker(mount.m_128469_("ForgeData"));
            mount.m_128350_("GLMyriadMaxHealth", horse.m_21233_());
            data.m_128365_(HORSE, mount);
        }
        return data;
    }

    /** Clears the pair link and removes the root together with the horse it rides. */
    public static void discard(Mob root) {
        // The horse is read before the pair is unlinked and the root stops riding, because
        // afterwards the root no longer has this vehicle.
        SageCavalryHorseEntity horse = root.m_20202_() instanceof SageCavalryHorseEntity h ? h : null;
        if (root instanceof SageCavalryEntity rider) {
            rider.clearPair();
        }
        if (root instanceof SageCavalryHorseEntity mount) {
            mount.clearRider();
        }
        if (horse != null) {
            horse.clearRider();
        }
        root.m_8127_();
        root.m_146870_();
        if (horse != null) {
            horse.m_146870_();
        }
    }

    @Nullable
    public static Restored restore(CompoundTag data, ServerLevel level) {
        Mob root = EsotericTesseractAdapter.deserialize(data, level);
        if (root == null) {
            return null;
        }
        SageCavalryHorseEntity horse = null;
        if (data.m_128441_(HORSE)) {
            Mob candidate = EsotericTesseractAdapter.deserialize(data.m_128469_(HORSE), level);
            // A horse entry that does not decode to a horse discards both bodies, so no
            // half-restored pair is left behind.
            if (!(candidate instanceof SageCavalryHorseEntity h)) {
                if (candidate != null) {
                    discard(candidate);
                }
                discard(root);
                return null;
            }
            horse = h;
        }
        Restored restored = new Restored(root, horse);
        // A linked knight needs its matching horse; an unlinked knight must come without one.
        boolean linkValid = !(root instanceof SageCavalryEntity rider)
                || (!rider.singleBody() && !rider.isDismounted()
                        ? horse != null
                                && horse.m_6084_()
                                && horse.m_20148_().equals(rider.mountId())
                                && rider.m_20148_().equals(horse.riderId())
                                && !root.m_20148_().equals(horse.m_20148_())
                                && level.m_8791_(horse.m_20148_()) == null
                                && Objects.equals(rider.getOwnerId(), horse.getOwnerId())
                                && ServantOwnerUtils.resolveOwner(root) == ServantOwnerUtils.resolveOwner(horse)
                        : horse == null && rider.mountId() == null);
        // A horse is never accepted as a root, and an embedded horse is accepted only under a
        // knight root.
        if (root.m_6084_()
                && level.m_8791_(root.m_20148_()) == null
                && !(root instanceof SageCavalryHorseEntity)
                && linkValid
                && (horse == null || root instanceof SageCavalryEntity)) {
            // A serialized horse is folded into its rider and not restored as a separate entity.
            if (root instanceof SageCavalryEntity rider && horse != null) {
                // The horse is folded into the rider and its serialized tag kept. The horse entity
                // itself is removed, so the result carries no horse.
                rider.absorbLegacyHorse(horse);
                rider.preserveLegacyMountSource(data.m_128469_(HORSE));
                horse.clearRider();
                horse.m_146870_();
                restored = new Restored(root, null);
            }
            return restored;
        }
        // Any failed check discards both the root and the horse.
        restored.discard();
        return null;
    }

    /** Result of decoding a serialized capture. */
    public record Restored(Mob root,
            @Nullable SageCavalryHorseEntity horse) {
        public Mob placementBody() {
            return horse == null ? root : horse;
        }

        public AABB boundsAt(double x, double y, double z) {
            // With a horse, the bounds are the union of the horse box and the rider box raised by
            // the horse's height.
            AABB body = placementBody().m_6972_(placementBody().m_20089_()).m_20384_(x, y, z);
            return horse == null
                    ? body
                    : body.m_82367_(
                            root.m_6972_(root.m_20089_()).m_20384_(x, y + horse.m_20206_(), z));
        }

        public void moveTo(double x, double y, double z, float yaw) {
            if (horse != null) {
                horse.m_7678_(x, y, z, yaw, 0.0F);
            }
            root.m_7678_(x, y + (horse == null ? 0.0F : horse.m_20206_()), z, yaw, 0.0F);
        }

        /**
         * Adds the restored pair to the level, mounting the root on its horse. Any failed step
         * discards both members.
         */
        public boolean addToWorld(ServerLevel level) {
            // The horse is added first and the root afterwards, then mounted. A failure at any
            // step discards both.
            if (horse != null && (!PhylacteryContainerPolicy.canCapture(horse) || !level.m_7967_(horse))) {
                discard();
                return false;
            }
            if (!level.m_7967_(root) || horse != null && !root.m_7998_(horse, true)) {
                discard();
                return false;
            }
            return true;
        }

        /** Clears the pair link and removes the root and its horse. */
        public void discard() {
            if (root instanceof SageCavalryEntity rider) {
                rider.clearPair();
            }
            if (horse != null) {
                horse.clearRider();
            }
            root.m_8127_();
            root.m_146870_();
            if (horse != null) {
                horse.m_146870_();
            }
        }
    }
}
