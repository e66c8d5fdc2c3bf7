package com.renvivel.goeticlegacy.network.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.utils.goety.VirtualCastingStaff;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Packet: Client -> Server
 * Starts or stops casting the focus selected in the equipped Unholy Scroll.
 * 
 * Action types:
 * 0 = START (begin casting)
 * 1 = STOP (release/interrupt casting)
 */
public class PacketUnholyScrollCast {

    /**
     * These values travel as the action int. Any other value is decoded, but handle does nothing
     * with it.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    private final int action;

    public PacketUnholyScrollCast(int action) {
        this.action = action;
    }

    public static void encode(PacketUnholyScrollCast packet, FriendlyByteBuf buf) {
        // decode reads the action back with the matching method, so change both together.
        buf.m_130130_(packet.action);
    }

    public static PacketUnholyScrollCast decode(FriendlyByteBuf buf) {
        return new PacketUnholyScrollCast(buf.m_130242_());
    }

    public static void handle(PacketUnholyScrollCast packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // getSender gives no player for packets that did not come from a client, and such
            // packets are dropped.
            ServerPlayer player = context.get().getSender();
            if (player == null) return;

            if (packet.action == ACTION_START) {
                // ===== START CASTING =====
                handleStart(player);
            } else if (packet.action == ACTION_STOP) {
                // ===== STOP/INTERRUPT CASTING =====
                handleStop(player);
            }
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Start casting a spell from Unholy Scroll's focused Dark Focus.
     * 
     * Process:
     * 1. Verify player has Unholy Scroll in Curios
     * 2. Get focused Dark Focus from scroll
     * 3. Create VirtualCastingStaff for casting
     * 4. Validate spell (cooldown, conditions, soul cost)
     * 5. Delegate timing to UnholyScrollCastTracker
     * 6. Sync focus to client and call spell.startSpell()
     */
    private static void handleStart(ServerPlayer player) {
        // Don't allow casting if already casting
        if (UnholyScrollCastTracker.isCasting(player)) {
            // A second START while a cast is tracked is ignored and does not restart the cast.
            return;
        }

        // Find Unholy Scroll in Curios
        ItemStack scrollStack = findUnholyScrollInCurios(player);
        if (scrollStack.m_41619_()) {
            return;
        }

        // Get focused Dark Focus from scroll
        ItemStack focusStack = getFocusFromScroll(scrollStack);
        if (focusStack.m_41619_()) {
            return;
        }

        // Validate Focus item is IFocus
        if (!(focusStack.m_41720_() instanceof IFocus)) {
            return;
        }

        IFocus magicFocus = (IFocus) focusStack.m_41720_();
        ISpell spell = magicFocus.getSpell();
        if (spell == null) {
            return;
        }

        // The level of a ServerPlayer is cast to ServerLevel, which conditionsMet and startSpell
        // take.
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();

        // Create VirtualCastingStaff
        ItemStack staff = VirtualCastingStaff.create(focusStack);

        // Check cooldown (UX check)
        if (SEHelper.isOnCooldown(player, focusStack)) {
            // Every check returns before any tracking starts, so a rejected START leaves no cast
            // state behind.
            return;
        }

        // Check spell conditions (environment check)
        if (!spell.conditionsMet(serverLevel, player)) {
            return;
        }

        // Check soul cost (resource check) - skip if creative
        int soulCost = spell.soulCost(player, staff);
        // When the ability flag is set, the soul check is skipped. soulCost is still passed to the
        // tracker either way.
        if (!player.m_150110_().f_35937_ && !SEHelper.getSoulsAmount(player, soulCost)) {
            return;
        }

        // Compute SpellStat used for tracking and casting.
        SpellStat stats = WandUtil.getStats(player, spell);

        // Start tracking and get resolved cast duration.
        int resolvedCastDuration = UnholyScrollCastTracker.startCastingWithTiming(player, spell, focusStack, staff, soulCost, stats);

        // Determine effective charge time for sync packet
        final int syncChargeTime;
        // For a charging spell, a positive cast-up from the tracker wins. Otherwise everCharge
        // spells send shotsNumber, and the rest send the cast-up itself. Example: cast-up 0 with
        // everCharge and 3 shots sends 3. Non-charging spells send the duration the tracker
        // resolved.
        if (spell instanceof IChargingSpell cs) {
            int activeCastUp = UnholyScrollCastTracker.getActiveCastUp(player);
            if (activeCastUp > 0) {
                syncChargeTime = activeCastUp;
            } else {
                syncChargeTime = cs.everCharge()
                    ? cs.shotsNumber(player, staff)
                    : activeCastUp;
            }
        } else {
            syncChargeTime = resolvedCastDuration;
        }

        // Send sync packet to client BEFORE startSpell
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketSyncScrollFocus(focusStack, focusStack.m_41786_().getString(), syncChargeTime));

        // Start casting
        spell.startSpell(serverLevel, player, staff, stats);
    }

    /**
     * Stop/interrupt currently casting spell.
     */
    private static void handleStop(ServerPlayer player) {
        // No checks are made here. Whether a cast is running is left to the tracker.
        UnholyScrollCastTracker.stopCasting(player);
    }

    /**
     * Get focused Dark Focus from Unholy Scroll stack.
     * 
     * @param scrollStack Unholy Scroll ItemStack
     * @return Focused Dark Focus stack, or empty if none selected
     */
    public static ItemStack getFocusFromScroll(ItemStack scrollStack) {
        return scrollStack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> {
                    // Only the scroll's own handler type can report the selected focus. Any other
                    // handler, or a stack without the capability, yields an empty stack.
                    if (handler instanceof UnholyScrollFocusBagItemHandler focusHandler) {
                        return focusHandler.getFocus();
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    /**
     * Find Unholy Scroll in player's Curios slots.
     * 
     * @param player The player
     * @return Unholy Scroll ItemStack, or empty if not found
     */
    public static ItemStack findUnholyScrollInCurios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    // The first equipped scroll in slot order is used, and later slots are not
                    // looked at. A player without a Curios inventory also gets an empty stack.
                    for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                        ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                        if (stack.m_41720_() instanceof UnholyScrollItem) {
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    /**
     * Client-side helpers that each send one action int to the server.
     */
    public static void sendStartToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_START));
    }

    public static void sendStopToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_STOP));
    }
}
