/*
 * Lets the Myriad awakening ritual run only when its activation stack is an unawakened Myriad
 * tesseract and a pedestal in range holds a deep-bonded phylactery; otherwise the altar is stopped
 * with a message. A passing start records that phylactery and its pedestal in a static map keyed
 * by altar. Finishing or interrupting the ritual removes that entry and may drop the phylactery
 * back into the world. Finishing also sets the result to an awakened copy of the activation stack.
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

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class MyriadAwakeningRitualHandler {

    private static final ResourceLocation AWAKENING_RECIPE = ResourceLocation.parse("goeticlegacy:ritual/myriad_awakening");
    /**
     * Keyed by identity, so an entry belongs to one altar object rather than to any equal one; it
     * is filled only after a start passes both checks and is emptied by the finish or interrupt
     * handler.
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
        // Three cases fail here: m_41619_ is true, the item is not a MyriadTesseractItem, or the
        // tesseract is already awakened. All three share the already_awakened message.
        boolean activationInvalid = activation.m_41619_()
                || !(activation.m_41720_() instanceof MyriadTesseractItem)
                || MyriadAwakening.isAwakened(activation);

        if (activationInvalid) {
            haltRitual(event, "message.goeticlegacy.myriad_awakening.already_awakened");
            return;
        }

        // Finding no phylactery and finding one without a deep bond both halt with the
        // need_deep_bond message.
        PhylacterySnapshot snapshot = findPhylactery(event);
        if (snapshot == null || !new PhylacteryHandler(snapshot.stack()).isDeepBondReached()) {
            haltRitual(event, "message.goeticlegacy.myriad_awakening.need_deep_bond");
            return;
        }

        PHYLACTERY_SNAPSHOTS.put(event.getAltar(), snapshot);
    }

    /**
     * Scans the cube from altarPos minus range to altarPos plus range on each axis and returns the
     * first pedestal whose slot 0 holds a PhylacteryItem; a range of 3, for example, gives 7 × 7 ×
     * 7 = 343 positions. Returns null when nothing matches.
     */
    private static PhylacterySnapshot findPhylactery(RitualStartedEvent event) {
        Level level = event.getLevel();
        BlockPos altarPos = event.getPos();
        int range = Ritual.PEDESTAL_RANGE;

        for (BlockPos pos : BlockPos.m_121940_(
                altarPos.m_7918_(-range, -range, -range),
                altarPos.m_7918_(range, range, range))) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PedestalBlockEntity pedestal) {
                ItemStack stack = pedestal.itemStackHandler
                        .map(handler -> handler.getStackInSlot(0))
                        .orElse(ItemStack.f_41583_);
                if (!stack.m_41619_() && stack.m_41720_() instanceof PhylacteryItem) {
                    return new PhylacterySnapshot(stack.m_41777_(), pos.m_7949_());
                }
            }
        }
        return null;
    }

    /**
     * The message goes out only to a ServerPlayer, but the altar is stopped either way.
     */
    private static void haltRitual(RitualStartedEvent event, String langKey) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(langKey), true);
        }
        event.getAltar().stopRitual(false);
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!AWAKENING_RECIPE.equals(event.getRecipeId())) {
            return;
        }

        // The entry is cleared, and a refund attempted, before the activation checks below, so
        // this happens even when the activation stack turns out to be invalid.
        PhylacterySnapshot snapshot = PHYLACTERY_SNAPSHOTS.remove(event.getAltar());
        if (snapshot != null) {
            refundPhylacteryIfConsumed(event, snapshot);
        }

        ItemStack activation = event.getActivationItem();
        if (activation.m_41619_() || !(activation.m_41720_() instanceof MyriadTesseractItem)) {
            return;
        }
        if (MyriadAwakening.isAwakened(activation)) {
            return;
        }

        // The result is a copy that gets the "awakened" key set to true and the instance id call;
        // the original activation stack is not written to here.
        ItemStack awakened = activation.m_41777_();
        awakened.m_41784_().m_128379_("awakened", true);
        MyriadTesseractItem.getOrCreateInstanceId(awakened);
        event.setResult(awakened);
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
     * Drops a new m_41777_ of the stored stack only when the snapshot position still holds a
     * pedestal whose slot 0 stack passes m_41619_. The drop spawns at x + 0.5, y + 1.0, z + 0.5,
     * centred on top of that pedestal.
     */
    private static void refundPhylacteryIfConsumed(RitualBaseEvent event, PhylacterySnapshot snapshot) {
        Level level = event.getLevel();
        BlockEntity current = level.m_7702_(snapshot.pos());
        if (!(current instanceof PedestalBlockEntity pedestal)) {
            return;
        }
        ItemStack present = pedestal.itemStackHandler
                .map(handler -> handler.getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
        if (!present.m_41619_()) {
            return;
        }
        Containers.m_18992_(level,
                snapshot.pos().m_123341_() + 0.5D,
                snapshot.pos().m_123342_() + 1.0D,
                snapshot.pos().m_123343_() + 0.5D,
                snapshot.stack().m_41777_());
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.myriad_awakening.phylactery_returned"), true);
        }
    }

    private record PhylacterySnapshot(ItemStack stack, BlockPos pos) {
    }
}
