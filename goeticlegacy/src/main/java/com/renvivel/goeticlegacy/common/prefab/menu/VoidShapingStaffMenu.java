/*
 * Backs the screen of a held staff, with one blueprint slot backed by the staff's handler, 36
 * player inventory slots and a job panel. On the server the broadcast re-reads the player's
 * interruptible jobs at most once per 20 ticks. It keeps the shown job by id and sends a snapshot
 * whose fields the client accessors read. The next-job button cycles the shown job. Interrupt and
 * abandon requests carry the index and nonce they were made against and act only when both still
 * match. Each change forces an immediate resync.
 */
package com.renvivel.goeticlegacy.common.prefab.menu;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketConstructionSnapshot;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.PacketDistributor;

public class VoidShapingStaffMenu extends AbstractContainerMenu {
    /** Button id of the screen's "next job" button. */
    public static final int NEXT_JOB_BUTTON = 126;

    /**
     * Validity compares this exact stack instance with the held stacks, so the menu closes if a
     * different instance ends up in the hands.
     */
    private final ItemStack staff;
    private final InteractionHand hand;
    private final Inventory inventory;
    /**
     * Client side: the job panel state the server last sent through PacketConstructionSnapshot:
     * State (0 no job, 1 running, 2 interrupted, 3 being abandoned), Index, Count, Nonce,
     * CanAbandon, Name and WaitReason.
     */
    public CompoundTag snapshot = new CompoundTag();
    /**
     * Server side: the player's interruptible jobs and the one shown. The nonce changes whenever
     * another job is shown, so a request made against an older view is ignored. lastSyncTick
     * starts at -20 so the first broadcast sends at once.
     */
    private List<UUID> jobs = List.of();
    private UUID selectedJob;
    private int selectedIndex;
    private long controlNonce = 1L;
    private int lastSyncTick = -20;

    /**
     * Client side: a blank handler on the staff held in that hand. The buffer only says which hand,
     * true meaning main hand.
     */
    public VoidShapingStaffMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Client side: the buffer carries only the hand, true meaning main hand.
        this(id, inv, buf.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }

    private VoidShapingStaffMenu(int id, Inventory inv, InteractionHand hand) {
        // A new handler is made on the stack held in that hand.
        this(id, inv, new VoidShapingStaff.BlueprintSlotHandler(inv.f_35978_.m_21120_(hand)), inv.f_35978_.m_21120_(hand), hand);
    }

    public VoidShapingStaffMenu(int id, Inventory inv, VoidShapingStaff.BlueprintSlotHandler handler,
                                ItemStack staff, InteractionHand hand) {
        super(ModMenus.VOID_SHAPING_STAFF_MENU.get(), id);
        this.staff = staff;
        this.hand = hand;
        this.inventory = inv;

        // Slot blueprint — indice 0
        this.m_38897_(new SlotItemHandler(handler, 0, 80, 34));

        // Inventario del giocatore (slot 1-36)
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 9; j++)
                this.m_38897_(new Slot(inv, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
        // Menu slots 1–27 are inventory indices 9–35, and 28–36 are hotbar indices 0–8.
        for (int k = 0; k < 9; k++)
            this.m_38897_(new Slot(inv, k, 8 + k * 18, 142));
    }

    @Override
    public boolean m_6875_(Player player) {
        // The same stack instance must be in either hand and must not be empty.
        return (player.m_21205_() == staff || player.m_21206_() == staff) && !staff.m_41619_();
    }

    public ItemStack getStaff() { return staff; }
    public InteractionHand getHand() { return hand; }

    /**
     * Absent keys read as 0, empty or false, so until the first snapshot arrives State is 0 (no
     * job).
     */
    public int jobState() { return snapshot.m_128451_("State"); }
    public int jobIndex() { return snapshot.m_128451_("Index"); }
    public int jobCount() { return snapshot.m_128451_("Count"); }
    public long controlNonce() { return snapshot.m_128454_("Nonce"); }
    public String jobName() { return snapshot.m_128461_("Name"); }
    public String jobWaitReason() { return snapshot.m_128461_("WaitReason"); }
    public boolean canAbandonJob() { return snapshot.m_128471_("CanAbandon"); }

    /** Interrupts or resumes the shown job, if the request still names it. */
    public void controlJob(ServerPlayer player, int index, boolean paused, long nonce) {
        // Null when the request names an older view, and the request is then ignored.
        UUID id = requestedJob(index, nonce);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (id == null || runtime == null) return;
        try {
            // The outcome is shown to the player as an overlay message.
            runtime.setJobPaused(player.m_20148_(), false, id, paused);
            player.m_5661_(Component.m_237115_(paused ? "gui.goeticlegacy.prefab_tool.job_interrupted"
                    : "gui.goeticlegacy.prefab_tool.job_resumed"), true);
        } catch (IOException failure) {
            player.m_5661_(Component.m_237113_(String.valueOf(failure.getMessage())), true);
        }
        resync();
    }

    /** Permanently abandons the shown job, if the request still names it. */
    public void abandonJob(ServerPlayer player, int index, long nonce) {
        UUID id = requestedJob(index, nonce);
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (id == null || runtime == null) return;
        try {
            // A failure is reported to the player, and the panel is resynced either way.
            runtime.abandonJob(player, id);
        } catch (IOException failure) {
            player.m_5661_(Component.m_237113_(String.valueOf(failure.getMessage())), true);
        }
        resync();
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Only the next-job button is handled; any other id returns false.
        if (button != NEXT_JOB_BUTTON) return false;
        if (!jobs.isEmpty()) {
            // Wraps around: with three jobs, index 2 moves to 0. The nonce bump voids requests
            // made against the previous view. With no jobs only a resync happens.
            selectedIndex = (selectedIndex + 1) % jobs.size();
            selectedJob = jobs.get(selectedIndex);
            controlNonce++;
        }
        resync();
        return true;
    }

    /**
     * Server only, at most once per 20 player ticks: re-reads the player's jobs, keeps the shown
     * job while it is still listed, and sends the panel state to the client.
     */
    @Override
    public void m_38946_() {
        super.m_38946_();
        if (!(inventory.f_35978_ instanceof ServerPlayer player) || player.f_19797_ - lastSyncTick < 20) return;
        lastSyncTick = player.f_19797_;
        CompoundTag state = new CompoundTag();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        try {
            // A read failure or a missing runtime gives an empty list, which clears the shown job
            // below.
            jobs = runtime == null ? List.of() : runtime.interruptibleJobs(player.m_20148_());
        } catch (IOException failure) {
            jobs = List.of();
        }
        // The shown job is followed by id, so its index updates if the list order changes.
        int found = selectedJob == null ? -1 : jobs.indexOf(selectedJob);
        if (found >= 0) {
            selectedIndex = found;
        } else {
            // A vanished job is replaced by the one at the clamped index: with three jobs and
            // index 2, losing one gives index min(2, 1) = 1.
            selectedIndex = jobs.isEmpty() ? 0 : Math.min(selectedIndex, jobs.size() - 1);
            UUID shown = jobs.isEmpty() ? null : jobs.get(selectedIndex);
            // The nonce changes whenever the shown job changes, including to none; it stays the
            // same while there is still no job.
            if (shown != null || selectedJob != null) controlNonce++;
            selectedJob = shown;
        }
        state.m_128405_("Count", jobs.size());
        state.m_128405_("Index", selectedIndex);
        state.m_128356_("Nonce", controlNonce);
        if (selectedJob != null && runtime != null) {
            // Being abandoned (3) takes precedence over interrupted (2).
            state.m_128405_("State", runtime.isAbandoning(selectedJob) ? 3
                    : runtime.isDeploymentPaused(selectedJob) ? 2 : 1);
            try {
                PrefabJobRuntime.JobMenuStatus status = runtime.jobMenuStatus(selectedJob);
                state.m_128359_("Name", status.name());
                state.m_128359_("WaitReason", status.waitReason());
                state.m_128379_("CanAbandon", runtime.canAbandon(player, selectedJob));
            } catch (IOException failure) {
                // On failure the name is the first 8 characters of the job id, and WaitReason and
                // CanAbandon are left out.
                state.m_128359_("Name", selectedJob.toString().substring(0, 8));
            }
        }
        snapshot = state;
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketConstructionSnapshot(this.f_38840_, state));
    }

    private UUID requestedJob(int index, long nonce) {
        // The shown job, its index and the nonce must all match the request.
        return selectedJob != null && index == selectedIndex && nonce == controlNonce ? selectedJob : null;
    }

    private void resync() {
        // Forces the next broadcast to send at once instead of waiting out the 20-tick limit.
        lastSyncTick = -20;
        m_38946_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();
            if (index == 0) {
                if (!this.m_38903_(stack, 1, 37, true)) return ItemStack.f_41583_;
            } else if (stack.m_41720_() instanceof PrefabBlueprintItem) {
                if (!this.m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
            } else if (index < 28) {
                if (!this.m_38903_(stack, 28, 37, false)) return ItemStack.f_41583_;
            } else if (index < 37) {
                if (!this.m_38903_(stack, 1, 28, false)) return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
            else slot.m_6654_();
            // An unchanged count means nothing moved, so empty is returned and the take hook is
            // skipped.
            if (stack.m_41613_() == result.m_41613_()) return ItemStack.f_41583_;
            slot.m_142406_(player, stack);
        }
        return result;
    }
}
