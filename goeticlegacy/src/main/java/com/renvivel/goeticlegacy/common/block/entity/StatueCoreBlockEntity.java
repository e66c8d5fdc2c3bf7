/*
 * Holds a core post's identity (core id and owner), an enabled flag, and a client-only view of the
 * supply stack and powered state. Identity and enabled are persisted under a nested tag. The view
 * fields travel only in the update tag, which handleUpdateTag unpacks on the client. Every mutator
 * funnels through sync, which marks the entity changed and pushes a block update. A static server
 * tick forwards each initialized post to the core runtime once per 20 game ticks.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.common.entity.statue.core.CorePostService;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreRuntime;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of a statue core post: holds the core id, owner and enabled flag, plus the supply
 * view synced to clients.
 */
public final class StatueCoreBlockEntity extends BlockEntity {
    /**
     * Key of the nested compound that holds the core id and owner in saved data.
     */
    public static final String SEAL = "StatueCorePost";

    @Nullable private UUID coreId;
    @Nullable private UUID owner;
    /**
     * Defaults to true. load also treats a save without "Enabled" as enabled.
     */
    private boolean enabled = true;

    /**
     * This view is not written by save. It exists only in the update tag sent to clients.
     */
    private ItemStack supplyView = ItemStack.f_41583_;
    private boolean poweredView;

    public StatueCoreBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.STATUE_CORE.get(), pos, state); }

    public void initialize(UUID player) {
        // Each initialization mints a fresh random core id, so re-initializing a post detaches it
        // from any earlier core identity.
        coreId = UUID.randomUUID();
        owner = player;
        sync();
    }

    /** Restores the post's core id, owner and enabled state. */
    public void restorePost(UUID id, UUID player, boolean autoWake) {
        coreId = id;
        owner = player;
        enabled = autoWake;
        sync();
    }

    @Nullable public UUID coreId() { return coreId; }
    @Nullable public UUID owner() { return owner; }
    public boolean enabled() { return enabled; }
    /**
     * Returns a copy so callers cannot mutate the held view stack.
     */
    public ItemStack supplyView() { return supplyView.m_41777_(); }

    public boolean poweredView() { return poweredView; }

    public void setSupplyView(ItemStack stack, boolean powered) {
        // A sync runs only when the stack differs or the powered flag flips. Repeated identical
        // updates cost nothing.
        if (!ItemStack.m_41728_(supplyView, stack) || poweredView != powered) {
            supplyView = stack.m_41777_();
            poweredView = powered;
            sync();
        }
    }

    public void toggle() {
        // Outside a server level this does nothing. The toggle logic lives in the core post
        // service.
        if (f_58857_ instanceof ServerLevel server) CorePostService.toggle(this, server);
    }

    public void setEnabled(boolean value) { enabled = value; sync(); }

    public CompoundTag postTag() {
        var tag = new CompoundTag();
        // Absent ids are omitted rather than written as null. load reads them back as null.
        if (coreId != null) tag.m_128362_("Core", coreId);
        if (owner != null) tag.m_128362_("Owner", owner);
        return tag;
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(SEAL, postTag());
        tag.m_128379_("Enabled", enabled);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A save without the nested tag yields an empty compound, leaving both ids null. tick then
        // skips this post.
        var post = tag.m_128469_(SEAL);
        coreId = post.m_128403_("Core") ? post.m_128342_("Core") : null;
        owner = post.m_128403_("Owner") ? post.m_128342_("Owner") : null;
        // Written as "missing or true", so older saves lacking the key load as enabled.
        enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled");
    }

    @Override public CompoundTag m_5995_() {
        var tag = m_187482_();
        // The supply view and powered flag are added on top of the saved data. m_142466_ ignores
        // these keys, so handleUpdateTag reads them separately.
        tag.m_128365_("SupplyView", supplyView.m_41739_(new CompoundTag()));
        tag.m_128379_("PoweredView", poweredView);
        return tag;
    }

    /** Loads synced data, including the supply view and powered flag. */
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
        supplyView = ItemStack.m_41712_(tag.m_128469_("SupplyView"));
        poweredView = tag.m_128471_("PoweredView");
    }

    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag changes nothing on the client.
        if (packet.m_131708_() != null) handleUpdateTag(packet.m_131708_());
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Server tick; runs the core runtime once every 20 ticks, staggered by the core id. */
    public static void tick(Level level, BlockPos pos, BlockState state, StatueCoreBlockEntity core) {
        // Posts without both a core id and an owner are never ticked.
        if (!(level instanceof ServerLevel server) || core.coreId == null || core.owner == null) return;
        // floorMod keeps the result in 0..19 even for negative hash codes. For example, game time
        // 103 and hash -3 give 100, and 100 mod 20 is 0, so the post runs. Different ids spread
        // posts across the 20-tick window.
        if (Math.floorMod(level.m_46467_() + core.coreId.hashCode(), 20L) != 0L) return;
        CoreRuntime.get(server.m_7654_()).tick(core, server);
    }

    @Override public Packet m_58483_() { return this.getUpdatePacket(); }
}
