/*
 * Guards and completes the ritual with the myriad_awakening recipe id. At start it halts the
 * ritual unless the activation is a MyriadTesseractItem that is not yet awakened and a pedestal
 * near the altar holds a phylactery whose handler reports a deep bond. It then records that
 * phylactery and its pedestal per altar. On finish or interruption the record is removed, and the
 * phylactery is dropped back if its pedestal slot is now m_41619_. A successful finish also sets a
 * copy of the activation marked as awakened as the result and awards the awakening advancement.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadAwakening;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class MyriadAwakeningRitualHandler {
    private static final ResourceLocation AWAKENING_RECIPE =
            ResourceLocation.parse("goeticlegacy:ritual/myriad_awakening");
    /**
     * Keyed by altar object identity, not by equals. An entry is added only when a start passes
     * every check and is removed on finish or interruption.
     */
    private static final Map<DarkAltarBlockEntity, PhylacterySnapshot> PHYLACTERY_SNAPSHOTS = new IdentityHashMap<>();

    private MyriadAwakeningRitualHandler() {
    }

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        if (!AWAKENING_RECIPE.equals(event.getRecipeId())) {
            return;
        }

        ItemStack activation = event.getActivationItem();
        // A wrong item, an already awakened item and an activation that reports m_41619_ all halt
        // with the same already_awakened message.
        boolean activationInvalid = activation.m_41619_()
                || !(activation.m_41720_() instanceof MyriadTesseractItem)
                || MyriadAwakening.isAwakened(activation);
        if (activationInvalid) {
            haltRitual(event, "message.goeticlegacy.myriad_awakening.already_awakened");
            return;
        }

        PhylacterySnapshot snapshot = findPhylactery(event);
        // The halt happens both when no pedestal holds a phylactery and when the one found lacks a
        // deep bond.
        if (snapshot == null || !new PhylacteryHandler(snapshot.stack()).isDeepBondReached()) {
            haltRitual(event, "message.goeticlegacy.myriad_awakening.need_deep_bond");
            return;
        }
        PHYLACTERY_SNAPSHOTS.put(event.getAltar(), snapshot);
    }

    /**
     * Scans a cube reaching PEDESTAL_RANGE blocks from the altar on each axis (with a range of 2
     * that is 5 by 5 by 5, or 125 positions). It returns the first pedestal whose slot 0 holds a
     * PhylacteryItem, so when several qualify, iteration order picks one.
     */
    private static PhylacterySnapshot findPhylactery(RitualStartedEvent event) {
        Level level = event.getLevel();
        BlockPos altarPos = event.getPos();
        int range = Ritual.PEDESTAL_RANGE;

        for (BlockPos pos : BlockPos.m_121940_(
                altarPos.m_7918_(-range, -range, -range),
                altarPos.m_7918_(range, range, range))) {
            if (!(level.m_7702_(pos) instanceof PedestalBlockEntity pedestal)) {
                continue;
            }
            ItemStack stack = pedestal.itemStackHandler
                    .map(handler -> handler.getStackInSlot(0))
                    .orElse(ItemStack.f_41583_);
            if (!stack.m_41619_() && stack.m_41720_() instanceof PhylacteryItem) {
                // Stores the stack's m_41777_ result and the position's m_7949_ result.
                return new PhylacterySnapshot(stack.m_41777_(), pos.m_7949_());
            }
        }
        return null;
    }

    private static void haltRitual(RitualStartedEvent event, String langKey) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(langKey), true);
        }
        // The player, if it is a ServerPlayer, is told why before the altar's ritual is stopped.
        event.getAltar().stopRitual(false);
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!AWAKENING_RECIPE.equals(event.getRecipeId())) {
            return;
        }

        // The snapshot is removed before the activation checks, so the entry is cleared even when
        // this method returns early below.
        PhylacterySnapshot snapshot = PHYLACTERY_SNAPSHOTS.remove(event.getAltar());
        if (snapshot != null) {
            refundPhylacteryIfConsumed(event, snapshot);
        }

        ItemStack activation = event.getActivationItem();
        if (activation.m_41619_() || !(activation.m_41720_() instanceof MyriadTesseractItem)) {
            return;
        }

        if (MyriadAwakening.isAwakened(activation)) {
            return; // 第二触发：幂等，严禁二次铭印
        }

        // Marks the m_41777_ result of the activation, and sets it as the ritual result only when
        // markAwakened returns true.
        ItemStack awakened = activation.m_41777_();
        if (!MyriadAwakening.markAwakened(awakened)) {
            return;
        }
        event.setResult(awakened);

        if (event.getPlayer() instanceof ServerPlayer player) {
            // The criterion is awarded only when the advancement exists and its progress does not
            // yet report m_8193_.
            Advancement advancement = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.parse("goeticlegacy:myriad_awakening"));
            if (advancement != null) {
                AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
                if (!progress.m_8193_()) {
                    player.m_8960_().m_135988_(advancement, "awaken");
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        if (!AWAKENING_RECIPE.equals(event.getRecipeId())) {
            return;
        }
        PhylacterySnapshot snapshot = PHYLACTERY_SNAPSHOTS.remove(event.getAltar());
        if (snapshot != null) {
            refundPhylacteryIfConsumed(event, snapshot);
        }
    }

    /**
     * Shared by finish and interruption. Nothing happens if the block at the recorded position is
     * no longer a pedestal.
     */
    private static void refundPhylacteryIfConsumed(RitualBaseEvent event, PhylacterySnapshot snapshot) {
        Level level = event.getLevel();
        if (!(level.m_7702_(snapshot.pos()) instanceof PedestalBlockEntity pedestal)) {
            return;
        }
        ItemStack current = pedestal.itemStackHandler
                .map(handler -> handler.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
        // 基座上仍有物品表示聚魂匣尚未被消耗，不创建重复物品。
        if (!current.m_41619_()) {
            return;
        }
        // Drops the snapshot stack centred one block above the pedestal; a pedestal at (10, 64,
        // -3) drops it at (10.5, 65.0, -2.5).
        Containers.m_18992_(level,
                snapshot.pos().m_123341_() + 0.5D,
                snapshot.pos().m_123342_() + 1.0D,
                snapshot.pos().m_123343_() + 0.5D,
                snapshot.stack().m_41777_());
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.m_5661_(
                    Component.m_237115_("message.goeticlegacy.myriad_awakening.phylactery_returned"), true);
        }
    }

    /**
     * The phylactery stack and the pedestal position recorded at ritual start and used to decide
     * on a refund.
     */
    private record PhylacterySnapshot(ItemStack stack, BlockPos pos) {
    }
}
