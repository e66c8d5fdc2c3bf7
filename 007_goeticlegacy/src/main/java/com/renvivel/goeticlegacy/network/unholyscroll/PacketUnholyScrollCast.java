/*
 * Starts and stops casting the spell held in an equipped scroll's focus, driven by a one-number
 * action message from the client. handle queues the work on the server thread and dispatches on
 * the action. handleStart walks a chain of checks: alive and not a spectator, not already casting,
 * scroll, focus, spell, cooldown, conditions, souls and the eruption rule. Any failing check ends
 * it without a reply. When all pass, it registers the cast with UnholyScrollCastTracker, sends the
 * focus and charge time to the player, and only then starts the spell. handleStop just hands off
 * to the tracker.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EruptionSpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionCasting;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;
import com.renvivel.goeticlegacy.common.unholyscroll.EquippedUnholyScroll;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollStaffStorage;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.utils.goety.VirtualCastingStaff;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketUnholyScrollCast {

    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    private final int action;

    public PacketUnholyScrollCast(int action) {
        this.action = action;
    }

    public static void encode(PacketUnholyScrollCast packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.action);
    }

    public static PacketUnholyScrollCast decode(FriendlyByteBuf buf) {
        return new PacketUnholyScrollCast(buf.readVarInt());
    }

    public static void handle(PacketUnholyScrollCast packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;

            // Action values other than the two constants match no case and do nothing.
            switch (packet.action) {
                case ACTION_START -> handleStart(player);
                case ACTION_STOP -> handleStop(player);
            }
        });
        context.get().setPacketHandled(true);
    }

    private static void handleStart(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        // Refuses a second start while the tracker still reports a cast for this player.
        if (UnholyScrollCastTracker.isCasting(player)) return;

        ItemStack scrollStack = findUnholyScrollInCurios(player);
        if (scrollStack.isEmpty()) return;

        ItemStack focusStack = getFocusFromScroll(scrollStack);
        if (focusStack.isEmpty()) return;

        if (!(focusStack.getItem() instanceof IFocus magicFocus)) return;

        ISpell spell = magicFocus.getSpell();
        if (spell == null) return;

        var level = (net.minecraft.server.level.ServerLevel) player.level();
        // Combines the focus with the staff stored on the scroll. The soul cost, shot count and
        // startSpell all take this stack as their staff argument.
        ItemStack staff = VirtualCastingStaff.create(focusStack,
                UnholyScrollStaffStorage.getStaff(scrollStack));

        if (SEHelper.isOnCooldown(player, focusStack)) return;

        if (!spell.conditionsMet(level, player)) return;

        // Players without instabuild need enough souls for the spell
        int soulCost = spell.soulCost(player, staff);
        if (!player.getAbilities().instabuild) {
            if (!SEHelper.getSoulsAmount(player, soulCost)) return;
        }

        // The same stats object goes to the eruption check, the tracker and startSpell.
        SpellStat stats = WandUtil.getStats(player, spell);
        // Eruption spells covered by the axis casting rule get an extra start check. On failure
        // the player is notified through reportFailure and no cast is tracked.
        if (spell instanceof EruptionSpell eruptionSpell
                && AxisEruptionCasting.applies(spell, player, staff)
                && !AxisEruptionService.canStartCast(eruptionSpell, level, player,
                stats, true)) {
            AxisEruptionCasting.reportFailure(level, player);
            return;
        }

        // The tracker records spell, focus, staff, cost and stats and returns the cast duration it
        // settled on. That duration is the charge time for spells that do not charge.
        int resolvedCastDuration = UnholyScrollCastTracker.startCastingWithTiming(player, spell,
                focusStack, staff, soulCost, stats);

        int chargeTime;
        // For charging spells the charge time is the tracker's active cast-up when it is positive,
        // else shotsNumber if the spell always charges, else the non-positive cast-up itself.
        // Example: cast-up 0, everCharge true, shotsNumber 3 gives 3; cast-up 20 gives 20 whatever
        // everCharge says.
        if (spell instanceof IChargingSpell chargingSpell) {
            int castUp = UnholyScrollCastTracker.getActiveCastUp(player);
            chargeTime = castUp > 0 ? castUp
                    : chargingSpell.everCharge() ? chargingSpell.shotsNumber(player, staff) : castUp;
        } else {
            chargeTime = resolvedCastDuration;
        }

        // The client receives the focus, its display name and the charge time before the spell
        // starts.
        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(focusStack, focusStack.getHoverName().getString(), chargeTime));

        // Start the spell
        com.renvivel.goeticlegacy.common.spell.damage.SpellExecutions.run(
                spell, player, "startSpell",
                () -> spell.startSpell(level, player, staff, stats));
    }

    private static void handleStop(ServerPlayer player) {
        UnholyScrollCastTracker.stopCasting(player);
    }

    /**
     * Returns the focus only when the scroll's item handler is the focus bag type. A missing
     * capability or any other handler type gives EMPTY.
     */
    public static ItemStack getFocusFromScroll(ItemStack scrollStack) {
        return scrollStack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> {
                    if (handler instanceof UnholyScrollFocusBagItemHandler focusBag) {
                        return focusBag.getFocus();
                    }
                    return ItemStack.EMPTY;
                })
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Unlike the open-menu message, casting looks only at the equipped scroll, never at the hands.
     */
    public static ItemStack findUnholyScrollInCurios(ServerPlayer player) {
        return EquippedUnholyScroll.find(player).stack();
    }

    // Client side helpers

    public static void sendStartToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_START));
    }

    public static void sendStopToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_STOP));
    }
}
