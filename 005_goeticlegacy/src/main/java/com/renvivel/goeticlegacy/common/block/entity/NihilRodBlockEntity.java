/*
 * Holds a Nihil Rod's owner and answers, per living entity, whether the rod's field applies to it,
 * which NihilRodFields relies on during its periodic scans. affects combines three checks: the rod
 * must be active, the target must not be protected through its ownership chain, and the target's
 * center must lie inside the field cylinder. The owner is the only saved state. On load, the rod
 * either posts a NihilRodLoadedEvent or registers itself with NihilRodFields, and serverTick hands
 * each tick to that tracker.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.Polarice3.Goety.api.entities.IOwned;
import com.renvivel.goeticlegacy.api.event.NihilRodLoadedEvent;
import com.renvivel.goeticlegacy.common.block.NihilBlockTags;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * Nihil Rod block entity: keeps its owner, decides whether the rod is active
 * and which living entities its field affects.
 */
public final class NihilRodBlockEntity extends BlockEntity {
    /**
     * Horizontal radius of the field, in blocks; NihilRodFields also uses it to size its entity
     * query boxes.
     */
    public static final double RADIUS = 8;
    public static final double HALF_HEIGHT = 3;
    /**
     * Null means unowned, and an unowned rod is never active and protects no one.
     */
    private UUID owner;

    public NihilRodBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NIHIL_ROD.get(), pos, state);
    }

    public UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        // The new owner is stored first so that the update sent below already carries it.
        this.owner = owner;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /** Active when owned and the block behind the rod's facing is a Nihil block. */
    public boolean active() {
        if (f_58857_ == null || this.m_58901_() || owner == null
                || !this.m_58900_().m_61138_(EndRodBlock.f_52588_)) {
            return false;
        }
        BlockPos support = f_58858_.m_121945_(this.m_58900_().m_61143_(EndRodBlock.f_52588_).m_122424_());
        return f_58857_.m_46805_(support)
                && f_58857_.m_8055_(support).m_204336_(NihilBlockTags.BLOCKS);
    }

    /**
     * Walks the ownership chain (at most 32 links) and reports whether it
     * reaches the rod's owner.
     */
    public boolean protects(LivingEntity target) {
        if (owner == null) return false;
        HashSet<UUID> visited = new HashSet<>();
        LivingEntity current = target;
        // The loop ends on a null link, after 32 steps, or when a UUID repeats, because
        // visited.add returns false for a duplicate. For example, with A owned by B and B owned by
        // the rod's owner, A fails both checks, B's own ID fails, and B's owner ID matches, so the
        // result is true. A cycle A→B→A stops on the repeat and returns false.
        for (int i = 0; current != null && i < 32 && visited.add(current.m_20148_()); i++) {
            if (owner.equals(current.m_20148_())) return true;
            if (current instanceof IOwned owned) {
                if (owner.equals(owned.getOwnerId())) return true;
                current = owned.getTrueOwner();
            } else if (current instanceof OwnableEntity owned) {
                if (owner.equals(owned.m_21805_())) return true;
                current = owned.m_269323_();
            } else {
                // An entity that is not the owner and has no known ownership interface ends the
                // walk unprotected.
                return false;
            }
        }
        return false;
    }

    /** Cylinder of horizontal radius RADIUS and half-height HALF_HEIGHT around the rod center. */
    public boolean affects(LivingEntity target) {
        if (!active() || target.m_9236_() != f_58857_ || !target.m_6084_()
                || target.m_5833_() || protects(target)) {
            return false;
        }
        // d is the offset from the rod's block center to the center of the target's box.
        Vec3 d = target.m_20191_().m_82399_()
                .m_82546_(Vec3.m_82512_(f_58858_));
        // With offset (6, 2, 5): 36 + 25 = 61 ≤ 64 and |2| ≤ 3, so the target is affected. With
        // offset (6, 0, 6), 72 > 64, so it is not.
        return d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_ <= RADIUS * RADIUS && Math.abs(d.f_82480_) <= HALF_HEIGHT;
    }

    @Override public void onLoad() {
        super.onLoad();
        // Only one side is tracked, and the other side gets the event instead; the early return
        // keeps the two paths apart.
        if (f_58857_ != null && f_58857_.f_46443_) {
            MinecraftForge.EVENT_BUS.post(
                    new NihilRodLoadedEvent(this));
            return;
        }
        NihilRodFields.track(this);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Owner is written only when set, and loading treats a missing key as null, so a tag
        // without Owner clears any previous owner.
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    public CompoundTag m_5995_() { return m_187482_(); }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }

    public void serverTick() {
        NihilRodFields.tick(this);
    }
}
