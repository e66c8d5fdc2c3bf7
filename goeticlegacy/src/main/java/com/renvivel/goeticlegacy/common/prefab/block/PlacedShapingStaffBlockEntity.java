package com.renvivel.goeticlegacy.common.prefab.block;

import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A void shaping staff set down as a construction workbench. It keeps the staff item that was
 * placed, the player who placed it, the design in its one design slot, the chosen construction
 * target with its rotation and mirror, and the id of the last construction transaction it began.
 * The construction services read and write these fields directly and call changed() afterwards.
 */
public final class PlacedShapingStaffBlockEntity extends BlockEntity {
    @Nullable public UUID owner;
    public ItemStack staff = ItemStack.f_41583_;
    public ItemStack design = ItemStack.f_41583_;
    public BlockPos target;
    public Rotation rotation = Rotation.NONE;
    public Mirror mirror = Mirror.NONE;
    public boolean targetSelected;
    @Nullable public UUID lastTransaction;

    public PlacedShapingStaffBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLACED_SHAPING_STAFF.get(), pos, state);
        // Until a location is chosen the target is the staff itself.
        this.target = pos;
    }

    /** Called once when the staff is set down: remembers who placed it and which staff it is. */
    public void place(UUID placer, ItemStack placedStaff) {
        this.owner = placer;
        this.staff = placedStaff.m_41777_();
        this.staff.m_41764_(1);
        changed();
    }

    /**
     * An echo still carried in the staff's own blueprint slot moves into the empty design slot, so
     * the workbench menu shows it. A filled design slot is left alone.
     */
    public void moveCarriedEchoToDesignSlot() {
        if (!design.m_41619_() || staff.m_41619_()) return;
        VoidShapingStaff.BlueprintSlotHandler slot = VoidShapingStaff.BlueprintSlotHandler.get(staff);
        if (slot == null || slot.getStackInSlot(0).m_41619_()) return;
        design = slot.getStackInSlot(0).m_41777_();
        slot.setStackInSlot(0, ItemStack.f_41583_);
        targetSelected = false;
        changed();
    }

    /** Marks the block entity dirty and sends the new state to watching clients. */
    public void changed() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128365_("Staff", staff.m_41739_(new CompoundTag()));
        tag.m_128365_("Design", design.m_41739_(new CompoundTag()));
        tag.m_128365_("Target", NbtUtils.m_129224_(target));
        tag.m_128359_("Rotation", rotation.name());
        tag.m_128359_("Mirror", mirror.name());
        tag.m_128379_("TargetSelected", targetSelected);
        if (lastTransaction != null) tag.m_128362_("LastTransaction", lastTransaction);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        staff = ItemStack.m_41712_(tag.m_128469_("Staff"));
        design = ItemStack.m_41712_(tag.m_128469_("Design"));
        target = tag.m_128441_("Target") ? NbtUtils.m_129239_(tag.m_128469_("Target")) : f_58858_;
        rotation = enumOr(Rotation.class, tag.m_128461_("Rotation"), Rotation.NONE);
        mirror = enumOr(Mirror.class, tag.m_128461_("Mirror"), Mirror.NONE);
        targetSelected = tag.m_128471_("TargetSelected");
        lastTransaction = tag.m_128403_("LastTransaction") ? tag.m_128342_("LastTransaction") : null;
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        try {
            return name.isEmpty() ? fallback : Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    @Override public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        if (packet.m_131708_() != null) m_142466_(packet.m_131708_());
    }

    @Override public Packet m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
