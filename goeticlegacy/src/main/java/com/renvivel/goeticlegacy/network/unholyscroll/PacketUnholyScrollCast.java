/*
 * Carries a start or stop casting request from client to server for the spell in an unholy scroll.
 * On start, the server finds the scroll in equipped curio slots and takes the selected focus from
 * the scroll's UnholyScrollFocusBagItemHandler. It then checks cooldown, conditions and souls,
 * registers the cast with UnholyScrollCastTracker, sends the focus and charge time to the client
 * in a PacketSyncScrollFocus, and starts the spell. A stop only tells the tracker to stop. Any
 * failed check ends a start silently.
 */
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

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class PacketUnholyScrollCast {

    /**
     * These are the action codes sent as the payload. Any other value still decodes, but handle
     * ignores it.
     */
    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;

    private final int action;

    public PacketUnholyScrollCast(int action) {
        this.action = action;
    }

    public static void encode(
        PacketUnholyScrollCast packet,
        FriendlyByteBuf buf
    ) {
        // The action is written with m_130130_ and read back with m_130242_; the two must stay
        // paired.
        buf.m_130130_(packet.action);
    }

    public static PacketUnholyScrollCast decode(FriendlyByteBuf buf) {
        return new PacketUnholyScrollCast(buf.m_130242_());
    }

    public static void handle(
        PacketUnholyScrollCast packet,
        Supplier<NetworkEvent.Context> context
    ) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();

            if (player == null) {
                return;
            }

            int action = packet.action;

            if (action == ACTION_START) {
                handleStart(player);
            } else if (action == ACTION_STOP) {
                handleStop(player);
            }
        });

        context.get().setPacketHandled(true);
    }

    private static void handleStart(ServerPlayer player) {

        // Unlike the open-menu packets, casting looks only at curio slots, so a stack found only
        // by their held-item checks cannot start a cast here.
        ItemStack scrollStack =
            findUnholyScrollInCurios(player);

        if (scrollStack.m_41619_()) {
            return;
        }

        ItemStack focusStack =
            getFocusFromScroll(scrollStack);

        if (focusStack.m_41619_()) {
            return;
        }

        // If the focus item isn't an IFocus, or the IFocus has no spell, the start ends with no
        // message to the client.
        if (focusStack.m_41720_() instanceof IFocus magicFocus) {
            ISpell spell =
                magicFocus.getSpell();

            if (spell == null) {
                return;
            }

            ServerLevel serverLevel =
                (ServerLevel) player.m_9236_();

            // CD检查
            if (SEHelper.isOnCooldown(player, focusStack)) {
                return;
            }

            // conditions检查
            if (!spell.conditionsMet(serverLevel, player)) {
                return;
            }

            // 魂魄检查
            int soulCost =
                spell.soulCost(player, ItemStack.f_41583_);

            // The soul check is skipped when player.m_150110_().f_35937_ is true. Otherwise
            // SEHelper.getSoulsAmount must return true for soulCost.
            if (!player.m_150110_().f_35937_
                &&
                !SEHelper.getSoulsAmount(player, soulCost)) {

                return;
            }

            // 获取属性
            SpellStat stats =
                WandUtil.getStats(player, spell);

            // 成功开始释放
            UnholyScrollCastTracker.startCasting(
                player,
                spell,
                focusStack,
                soulCost,
                stats
            );

            // 计算蓄力时间
            int chargeTime;

            // A charging spell whose everCharge() is true reports shotsNumber as its charge time,
            // any other charging spell reports castUp, and a non-charging spell reports
            // castDuration. For example, a charging spell with everCharge() false and a castUp of
            // 20 sends chargeTime 20.
            if (spell instanceof IChargingSpell chargingSpell) {
                if (chargingSpell.everCharge()) {
                    // 引导法术
                    chargeTime =
                        chargingSpell.shotsNumber(
                            player,
                            ItemStack.f_41583_
                        );

                } else {
                    // 正常蓄力法术
                    chargeTime =
                        chargingSpell.castUp(
                            player,
                            ItemStack.f_41583_
                        );
                }

            } else {
                // 非蓄力法术
                chargeTime =
                    spell.castDuration(player, ItemStack.f_41583_);
            }

            // 同步 focus 和蓄力时间到客户端
            ModNetwork.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncScrollFocus(
                    focusStack,
                    focusStack.m_41786_().getString(),
                    chargeTime
                )
            );

            // 发动法术
            spell.startSpell(
                serverLevel,
                player,
                ItemStack.f_41583_,
                stats
            );

        }
    }

    /**
     * Stopping needs no scroll lookup; it only tells UnholyScrollCastTracker to stop for this
     * player.
     */
    private static void handleStop(ServerPlayer player) {

        UnholyScrollCastTracker.stopCasting(player);
    }

    /**
     * Get focused Dark Focus from Unholy Scroll stack.
     * 
     * @param scrollStack Unholy Scroll ItemStack
     * @return Focused Dark Focus stack, or empty if none selected
     */
    public static ItemStack getFocusFromScroll(ItemStack scrollStack) {
        // Returns the result of getFocus only when the stack's item-handler capability is an
        // UnholyScrollFocusBagItemHandler. Any other handler, or no capability, yields
        // ItemStack.f_41583_.
        return scrollStack.getCapability(ForgeCapabilities.ITEM_HANDLER)
                .map(handler -> {
                    if (handler instanceof UnholyScrollFocusBagItemHandler focusHandler) {
                        return focusHandler.getFocus();
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    public static ItemStack findUnholyScrollInCurios(
        ServerPlayer player
    ) {

        // Returns the first UnholyScrollItem in curio slot index order, so a second equipped
        // scroll is never reached. It returns ItemStack.f_41583_ when none matches or the player
        // has no curios inventory.
        return CuriosApi.getCuriosInventory(player)
            .map(cap -> {
                ICuriosItemHandler inv =
                    cap;

                /*
                 * iterate all curio slots
                 */
                for (
                    int i = 0;
                    i < inv.getEquippedCurios().getSlots();
                    i++
                ) {
                    ItemStack stack =
                        inv.getEquippedCurios()
                            .getStackInSlot(i);

                    if (
                        stack.m_41720_()
                            instanceof UnholyScrollItem
                    ) {
                        return stack;
                    }
                }

                return ItemStack.f_41583_;
            })
            .orElse(ItemStack.f_41583_);
    }

    /**
     * Client-side helpers that build and send the start or stop request.
     */
    public static void sendStartToServer() {
        ModNetwork.INSTANCE.sendToServer(
            new PacketUnholyScrollCast(ACTION_START)
        );
    }

    public static void sendStopToServer() {
        ModNetwork.INSTANCE.sendToServer(
            new PacketUnholyScrollCast(ACTION_STOP)
        );
    }
}
