/*
 * Client-to-server packet that starts or stops casting the spell in an equipped Unholy Scroll. The
 * action is written with m_130130_ and read back with m_130242_. A start runs a chain of checks:
 * scroll, focus in slot 0 of the scroll's item handler, spell, cooldown, conditions and soul cost.
 * Only when all of them pass does it register the cast with UnholyScrollCastTracker, sync the
 * overlay and start the spell. A stop only tells the tracker to stop.
 */
package com.renvivel.goeticlegacy.network;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.SEHelper;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;

public class PacketUnholyScrollCast {
    /**
     * Shared action codes; a decoded value that is neither of them matches no case in handle and
     * does nothing.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    private final int action;

    public PacketUnholyScrollCast(int action) {
        this.action = action;
    }

    public static void encode(PacketUnholyScrollCast packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.action);
    }

    public static PacketUnholyScrollCast decode(FriendlyByteBuf buf) {
        return new PacketUnholyScrollCast(buf.m_130242_());
    }

    public static void handle(PacketUnholyScrollCast packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;

            switch (packet.action) {
                case ACTION_START -> handleStart(player);
                case ACTION_STOP -> handleStop(player);
            }
        });
        context.get().setPacketHandled(true);
    }

    /**
     * Unlike the menu requests, only equipped Curios slots are searched here, never the hands.
     */
    private static void handleStart(ServerPlayer player) {
        // Find Unholy Scroll in Curios slots
        ItemStack scrollStack = findUnholyScrollInCurios(player);
        if (scrollStack.m_41619_()) return;

        // Get Focus from scroll
        ItemStack focusStack = getFocusFromScroll(scrollStack);
        if (focusStack.m_41619_()) return;

        // Get spell from focus
        if (!(focusStack.m_41720_() instanceof IFocus magicFocus)) return;

        // A focus whose getSpell returns null has nothing to cast, so the start ends here.
        ISpell spell = magicFocus.getSpell();
        if (spell == null) return;

        var serverLevel = (ServerLevel) player.m_9236_();

        // Check focus cooldown
        if (SEHelper.isOnCooldown(player, focusStack)) return;

        // Check spell conditions
        if (!spell.conditionsMet(serverLevel, player)) return;

        // Check souls cost (bypass with instabuild ability)
        int soulCost = spell.soulCost(player, ItemStack.f_41583_);
        // With the f_35937_ ability flag set, the soul check is skipped; otherwise
        // SEHelper.getSoulsAmount must accept soulCost or the start stops.
        if (!player.m_150110_().f_35937_) {
            if (!SEHelper.getSoulsAmount(player, soulCost)) return;
        }

        // Start casting tracking
        SpellStat stats = WandUtil.getStats(player, spell);
        // The tracker is registered before the sync packet and startSpell, so it already holds the
        // spell, focus, cost and stats when the spell begins.
        UnholyScrollCastTracker.startCasting(player, spell, focusStack, soulCost, stats);

        // Sync focus to overlay with spell name BEFORE casting
        ModNetwork.INSTANCE.send(
            PacketDistributor.PLAYER.with(() -> player),
            new PacketSyncScrollFocus(focusStack, focusStack.m_41786_().getString())
        );

        // Start the spell - use EMPTY as staff since this is scroll-based, not wand-based
        spell.startSpell(serverLevel, player, ItemStack.f_41583_, stats);
    }

    /**
     * Stopping needs no scroll lookup; ending whatever cast is tracked for the player is left to
     * UnholyScrollCastTracker.
     */
    private static void handleStop(ServerPlayer player) {
        UnholyScrollCastTracker.stopCasting(player);
    }

    /**
     * Reads slot 0 of the scroll's ITEM_HANDLER capability; a scroll without that capability
     * yields the fallback ItemStack.f_41583_.
     */
    public static ItemStack getFocusFromScroll(ItemStack scrollStack) {
        return scrollStack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> handler.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
    }

    /**
     * Returns the first UnholyScrollItem among equipped curios by index, with the same fallback
     * when none is found.
     */
    private static ItemStack findUnholyScrollInCurios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                ItemStack stack = inv.getEquippedCurios().getStackInSlot(i);
                if (stack.m_41720_() instanceof UnholyScrollItem) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    /**
     * Client-side entry points that each send a single action code to the server.
     */
    public static void sendStartToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_START));
    }

    public static void sendStopToServer() {
        ModNetwork.INSTANCE.sendToServer(new PacketUnholyScrollCast(ACTION_STOP));
    }
}
