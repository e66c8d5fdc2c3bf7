/*
 * On login, repairs any unfinished personal court expansion and then sends the player their court
 * state; on a dimension change it only resends. A reserved ritual is kept if its altar still runs
 * the expand ritual for this player, and only its consumption is recorded. Otherwise the ritual is
 * cancelled, and any pending refund goes into the inventory. A requested level above the current
 * one is then recovered, and the court's levels are ensured. Inside the court dimension, sync
 * sends the plot centre, radius, levels and lock state; elsewhere it sends a zeroed position and
 * radius.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncMegastructureSeed;
import com.renvivel.goeticlegacy.network.personalcourt.PacketSyncPersonalCourt;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtSyncEvents {
    private PersonalCourtSyncEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Recovery runs before sync so that the packet reflects the repaired state.
            recoverInterruptedRitual(sp);
            recoverPendingExpansion(sp);
            sync(sp);
        }
    }

    private static void recoverInterruptedRitual(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(sp.m_20148_());
        if (expansion == null) return;
        if (expansion.phase() == PersonalCourtSavedData.ExpansionPhase.RITUAL_RESERVED) {
            ServerLevel court = sp.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
            DarkAltarBlockEntity altar = null;
            // The altar is looked up only when the court level is loaded, the recorded dimension
            // is the court's, and a DarkAltarBlockEntity stands at the recorded position.
            if (court != null && court.m_46472_().m_135782_().toString().equals(expansion.altarDimension())
                    && court.m_7702_(expansion.altarPos()) instanceof DarkAltarBlockEntity found)
                altar = found;
            // The reserved ritual is still running at its altar for this player; keep it and only record consumption
            boolean sameRitual = altar != null && altar.castingPlayerId != null && altar.castingPlayerId.equals(sp.m_20148_())
                    && altar.getCurrentRitualRecipe() != null
                    && "goeticlegacy:ritual/personal_court_expand"
                    .equals(altar.getCurrentRitualRecipe().m_6423_().toString());
            if (sameRitual) {
                data.recordConsumed(sp.m_20148_(), expansion.id(), altar.consumedIngredients);
                return;
            }
            // Otherwise the ritual is cancelled, and the returned record goes on to the refund
            // check below.
            expansion = data.cancelRitual(sp.m_20148_(), expansion.id());
        }
        // This also refunds records that were already REFUND_PENDING before this login.
        if (expansion.phase() != PersonalCourtSavedData.ExpansionPhase.REFUND_PENDING) return;
        for (ItemStack stack : expansion.consumed()) {
            ItemStack copy = stack.m_41777_();
            // Whatever part of the copy does not fit in the inventory is dropped at the player.
            if (!sp.m_150109_().m_36054_(copy)) sp.m_36176_(copy, false);
        }
        data.completeRefund(sp.m_20148_(), expansion.id());
        sp.m_5661_(Component.m_237113_("§e已恢复并返还中断扩容仪式消耗的遗响"), false);
    }

    private static void recoverPendingExpansion(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.PlotEntry plot = data.allocate(sp.m_20148_());
        // There is nothing to recover unless the requested level is above the current one.
        if (plot.requestedLevel() <= plot.level()) return;
        data.recoverLegacyPending(sp.m_20148_());
        ServerLevel court = sp.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        // If the court level is not loaded, the platforms are not ensured on this login.
        if (court != null) PersonalCourtPlatforms.ensureAllLevels(sp, court);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    public static void sync(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.PlotEntry entry = data.allocate(sp.m_20148_());
        PersonalCourtPlatforms.syncPendingSkyEvent(sp, entry);
        if (sp.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            // The court counts as active while PersonalCourtVoidHandler reports the plot as not
            // unlocked.
            boolean active = !PersonalCourtVoidHandler.isUnlocked(sp, entry);
            PacketSyncPersonalCourt.send(sp, true, PersonalCourtSavedData.center(entry),
                    PersonalCourtSavedData.radius(entry), entry.level(), entry.requestedLevel(), active);
            // Also sends the world generation seed, but only while the player is in the court
            // dimension.
            PacketSyncMegastructureSeed.send(sp, sp.m_284548_().m_7654_().m_129910_().m_246337_().m_245499_());
        } else {
            // Outside the court, the packet uses the origin, radius 0 and inactive, but still
            // carries the real levels.
            PacketSyncPersonalCourt.send(sp, false, BlockPos.f_121853_, 0,
                    entry.level(), entry.requestedLevel(), false);
        }
    }
}
