/*
 * Keeps the per-statue state: owner, pose index, appearance, skin, a horse-lost flag and an
 * optional core-source tag. All of it is written to and read from NBT, and the same full saved
 * form is also what clients receive in update packets. Setters mark the entity changed. The
 * horse-lost and core-source setters also push a block update, so clients redraw. When the entity
 * loads on the server without a core source, onLoad looks for a matching pending intake record in
 * the core ledger and adopts it through setCoreSource.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.entity.statue.StatueAppearance;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSkin;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreIdentity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreLedger;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePostService;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreRuntime;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/**
 * Block entity of a statue: stores its owner, pose, appearance, skin, horse-lost flag and core source.
 */
public final class StatueBlockEntity extends BlockEntity {
    private static final String NBT_OWNER = "StatueOwner";
    private static final String NBT_POSE = "StatuePose";
    private static final String NBT_GLOW = "StatueGlow";

    /**
     * Null means the statue is not bound to a core; coreMarked tests exactly this.
     */
    @Nullable private CompoundTag coreSource;
    @Nullable private UUID owner;
    private int pose;
    private StatueAppearance appearance = StatueAppearance.GLOWING;
    private boolean horseLost;
    private StatueSkin skin = StatueSkin.ORIGINAL;

    public StatueBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.STATUE.get(), position, state);
    }

    public AABB getRenderBoundingBox() {
        // The box is the block's cell grown by 1.5 on every side, then stretched 2 upward. For a
        // statue at the origin it spans -1.5..2.5 on X and Z and -1.5..4.5 on Y, so the upper half
        // and surrounding model stay rendered.
        return new AABB(this.m_58899_()).m_82400_(1.5D).m_82363_(0.0D, 2.0D, 0.0D);
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public CompoundTag m_5995_() {
        // The update tag is the full saved data, so owner and core source reach the client as well
        // as the visual fields.
        return this.m_187482_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Owner and horse-lost are written only when set. load maps their absence back to null and
        // false.
        if (owner != null) {
            tag.m_128362_(NBT_OWNER, owner);
        }
        tag.m_128405_(NBT_POSE, pose);
        appearance.save(tag);
        skin.save(tag);
        if (horseLost) tag.m_128379_("CoreHorseLost", true);
        // A copy is stored, so later changes to the held tag cannot alter an already written save.
        if (coreSource != null) tag.m_128365_("StatueCoreSource", coreSource.m_6426_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        coreSource = tag.m_128441_("StatueCoreSource") ? tag.m_128469_("StatueCoreSource").m_6426_() : null;
        owner = tag.m_128403_(NBT_OWNER) ? tag.m_128342_(NBT_OWNER) : null;
        // A missing pose reads as 0, and a negative stored pose is clamped to 0, so pose stays
        // non-negative.
        pose = Math.max(0, tag.m_128451_(NBT_POSE));
        appearance = StatueAppearance.load(tag);
        skin = StatueSkin.load(tag);
        horseLost = tag.m_128471_("CoreHorseLost");
    }

    public boolean coreMarked() { return coreSource != null; }
    public boolean horseLost() { return horseLost; }

    public void setHorseLost(boolean value) {
        // Returning early when the value is unchanged avoids a needless save mark and client
        // update.
        if (horseLost == value) return;
        horseLost = value;
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /**
     * Callers always get a copy, and an empty tag when unbound. Use coreMarked to tell "unbound"
     * apart from an empty source.
     */
    public CompoundTag coreSource() { return coreSource == null ? new CompoundTag() : coreSource.m_6426_(); }

    public void setCoreSource(CompoundTag source) {
        // The argument must be non-null. Its copy is kept, so the caller may keep modifying its
        // own tag.
        this.coreSource = source.m_6426_();
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /**
     * On the server, restores the core source from a pending intake record in the ledger that
     * matches this statue's position, owner, role, facing and lower half.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        // Only server levels touch the ledger. A statue that already has a core source is left
        // alone, so a restored binding is never overwritten.
        if (!(f_58857_ instanceof ServerLevel server) || coreMarked()) return;
        CoreLedger store = CoreRuntime.get(server.m_7654_()).ledger();
        if (store == null) return;
        String world = server.m_46472_().m_135782_().toString();
        // The lookup key is the dimension id string plus the packed block position. The filter
        // then requires that the phase, owner, block role and facing all match, that this is the
        // lower half, and that the core service accepts the record.
        store.at(world, f_58858_.m_121878_()).filter(record -> {
            if (!record.m_128461_("Phase").equals("INTAKE_PENDING")) return false;
            if (owner == null || !owner.equals(record.m_128342_("Owner"))) return false;
            if (!(m_58900_().m_60734_() instanceof StatueBlock block)) return false;
            if (!block.role().name().equals(record.m_128461_("Role"))) return false;
            if (m_58900_().m_61143_(StatueBlock.FACING).m_122416_() != record.m_128451_("Facing")) return false;
            // After a match, setCoreSource stores the rebuilt identity. Later loads then see
            // coreMarked true and skip the lookup.
            return m_58900_().m_61143_(StatueBlock.HALF) == DoubleBlockHalf.LOWER
                    && CorePostService.validCore(server, record);
        }).ifPresent(record -> setCoreSource(new CoreIdentity(store.world(), record.m_128342_("Asset"),
                record.m_128342_("Nonce")).save()));
    }

    @Nullable public UUID owner() { return owner; }

    public void setOwner(@Nullable UUID value) {
        owner = value;
        // Unlike setHorseLost, this sends no block update, so clients learn the new owner only on
        // a later sync.
        m_6596_();
    }

    public int pose() { return pose; }

    public void cyclePose(int count) {
        // With count 3 the pose runs 0→1→2→0. A count of zero or less resets the pose to 0.
        pose = count <= 0 ? 0 : (pose + 1) % count;
        m_6596_();
    }

    public boolean glow() { return appearance.emissive(); }

    public boolean purple() { return appearance.purple(); }

    public StatueAppearance appearance() { return appearance; }

    /** Reads the emissive flag of the appearance saved in the given tag. */
    public static boolean glowFromTag(@Nullable CompoundTag tag) { return StatueAppearance.load(tag).emissive(); }

    public StatueSkin skin() { return skin; }

    public void setSkin(StatueSkin value) { skin = value; m_6596_(); }

    /**
     * This is the visual subset of the saved data: skin, appearance, pose and horse-lost. Owner
     * and core source are left out.
     */
    public CompoundTag appearanceTag() {
        var tag = new CompoundTag();
        skin.save(tag);
        appearance.save(tag);
        tag.m_128405_(NBT_POSE, pose);
        if (horseLost) tag.m_128379_("CoreHorseLost", true);
        return tag;
    }

    /** Advances to the next appearance. */
    public void toggleGlow() {
        // Only marks the entity changed. No block update is pushed here.
        appearance = appearance.next();
        m_6596_();
    }

    @Override public Packet m_58483_() { return this.getUpdatePacket(); }
}
