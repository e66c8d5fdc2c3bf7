/*
 * Carries a start or stop cast action from client to server for the spell in a curio-worn unholy
 * scroll. Start finds the first scroll among equipped curios and takes the focus from its bag
 * handler. It then checks the tracker, cooldown, spell conditions and soul cost, in that order,
 * before registering the cast with UnholyScrollCastTracker. After that it syncs the focus and
 * cast-up value to the client and starts the spell through a VirtualCastingStaff built from the
 * focus. Stop only hands off to the tracker, and both lookup helpers are public and reused by the
 * focus-screen packet.
 */
package com.renvivel.goeticlegacy.network.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.spell.damage.SpellExecutions;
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
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class PacketUnholyScrollCast {

    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    /**
     * Holds ACTION_START or ACTION_STOP; any other value decodes without error, but the handler's
     * switch matches no case, so it does nothing.
     */
    private final int action;

    public PacketUnholyScrollCast(int action) {
        this.action = action;
    }

    public static void encode(PacketUnholyScrollCast msg, FriendlyByteBuf buf) {
        // This single int is the whole payload, and decode reads it back with the matching buffer
        // call.
        buf.m_130130_(msg.action);
    }

    public static PacketUnholyScrollCast decode(FriendlyByteBuf buf) {
        return new PacketUnholyScrollCast(buf.m_130242_());
    }

    public static void handle(PacketUnholyScrollCast msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            switch (msg.action) {
                case ACTION_START -> handleStart(player);
                case ACTION_STOP -> handleStop(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleStart(ServerPlayer player) {
        if (UnholyScrollCastTracker.isCasting(player)) return;

        // Only curios are searched here, so a scroll held in hand cannot start a cast through this
        // packet.
        ItemStack scrollStack = findUnholyScrollInCurios(player);
        if (scrollStack.m_41619_()) return;

        ItemStack focusInBag = getFocusFromScroll(scrollStack);
        if (focusInBag.m_41619_()) return;

        if (!(focusInBag.m_41720_() instanceof IFocus focus)) {
            return;
        }

        ISpell spell = focus.getSpell();
        if (spell == null) return;

        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        // The spell calls take a staff stack, so one is built around the focus; soulCost and
        // startSpell both receive this stack.
        ItemStack virtualStaff = VirtualCastingStaff.create(focusInBag);

        if (SEHelper.isOnCooldown(player, focusInBag)) return;
        if (!spell.conditionsMet(serverLevel, player)) return;

        int soulCost = spell.soulCost(player, virtualStaff);
        // The soul check is skipped when m_150110_().f_35937_ is set; otherwise a false result
        // from getSoulsAmount ends the start before anything is tracked.
        if (!player.m_150110_().f_35937_) {
            if (!SEHelper.getSoulsAmount(player, soulCost)) return;
        }

        SpellStat stats = WandUtil.getStats(player, spell);
        // The cast is registered with the tracker before the spell starts, so isCasting already
        // reports true while startSpell runs.
        int activeCastDuration = UnholyScrollCastTracker.startCastingWithTiming(
                player, spell, focusInBag, virtualStaff, soulCost, stats);

        // This is the cast-up value sent to the client: the tracker's duration for ordinary
        // spells. For charging spells a positive tracked cast-up wins. Otherwise everCharge spells
        // send shotsNumber (for example, tracked 0 and 3 shots gives 3), and any other charging
        // spell sends the tracked value as it is.
        int syncedCastUp = activeCastDuration;
        if (spell instanceof IChargingSpell chargingSpell) {
            int activeCastUp = UnholyScrollCastTracker.getActiveCastUp(player);
            if (activeCastUp > 0) {
                syncedCastUp = activeCastUp;
            } else if (chargingSpell.everCharge()) {
                syncedCastUp = chargingSpell.shotsNumber(player, virtualStaff);
            } else {
                syncedCastUp = activeCastUp;
            }
        }

        ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(focusInBag, focusInBag.m_41786_().getString(), syncedCastUp)
        );

        SpellExecutions.run(spell, player, "startSpell",
                () -> spell.startSpell(serverLevel, player, virtualStaff, stats));
    }

    private static void handleStop(ServerPlayer player) {
        UnholyScrollCastTracker.stopCasting(player);
    }

    /**
     * Returns the bag's focus only when the capability is present and is an
     * UnholyScrollFocusBagItemHandler; any other handler, or no capability, gives
     * ItemStack.f_41583_.
     */
    public static ItemStack getFocusFromScroll(ItemStack scrollStack) {
        return scrollStack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> {
                    if (handler instanceof UnholyScrollFocusBagItemHandler focusHandler) {
                        return focusHandler.getFocus();
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    public static ItemStack findUnholyScrollInCurios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .map(iCuriosItemHandler -> {
                    ICuriosItemHandler handler = iCuriosItemHandler;
                    // Slots are scanned in index order and the first UnholyScrollItem wins, so
                    // with two scrolls equipped the one in the lower slot is used.
                    for (int i = 0; i < handler.getEquippedCurios().getSlots(); i++) {
                        ItemStack candidate = handler.getEquippedCurios().getStackInSlot(i);
                        if (candidate.m_41720_() instanceof UnholyScrollItem) {
                            return candidate;
                        }
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    public static void sendStartToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_START));
    }

    public static void sendStopToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_STOP));
    }
}
