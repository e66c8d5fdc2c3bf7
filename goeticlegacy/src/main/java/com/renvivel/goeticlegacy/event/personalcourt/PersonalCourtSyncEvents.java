/*
 * Sends personal-court state to the client on login, on dimension change and whenever sync is
 * called from outside. Login first runs recovery for an interrupted expansion ritual, then for a
 * pending plot expansion, and only then syncs. A sync sends the megastructure seed only when the
 * player is in the court dimension. It then sends one court packet: zeros when the player has no
 * plot, full centre and radius when in the court, and levels only elsewhere.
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

/**
 * 登录、跨维度时把 personal-court 状态同步到客户端。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtSyncEvents {

    private PersonalCourtSyncEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            recoverInterruptedRitual(sp);
            recoverPendingExpansion(sp);
            sync(sp);
        }
    }

    /**
     * A RITUAL_RESERVED record whose altar is still running the same ritual for this player only
     * has its consumption updated. Otherwise the record is cancelled. A REFUND_PENDING record,
     * whether just cancelled or left from an earlier unfinished refund, is paid into the player's
     * inventory and then completed.
     */
    private static void recoverInterruptedRitual(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(sp.m_20148_());
        if (expansion == null) return;
        if (expansion.phase() == PersonalCourtSavedData.ExpansionPhase.RITUAL_RESERVED) {
            ServerLevel court = sp.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
            // The altar is searched for only in the court level, and only when the record's
            // dimension string names that level.
            DarkAltarBlockEntity altar = court != null
                    && court.m_46472_().m_135782_().toString().equals(expansion.altarDimension())
                    && court.m_7702_(expansion.altarPos()) instanceof DarkAltarBlockEntity found
                    ? found : null;
            boolean sameRitual = altar != null
                    && altar.castingPlayerId != null
                    && altar.castingPlayerId.equals(sp.m_20148_())
                    && altar.getCurrentRitualRecipe() != null
                    && "goeticlegacy:ritual/personal_court_expand".equals(
                    altar.getCurrentRitualRecipe().m_6423_().toString());
            if (sameRitual) {
                // 祭坛仍在进行同一个仪式：只记录已消耗的祭品，不取消事务
                data.recordConsumed(sp.m_20148_(), expansion.id(), altar.consumedIngredients);
                return;
            }
            expansion = data.cancelRitual(sp.m_20148_(), expansion.id());
        }
        if (expansion.phase() == PersonalCourtSavedData.ExpansionPhase.REFUND_PENDING) {
            for (ItemStack stack : expansion.consumed()) {
                ItemStack copy = stack.m_41777_();
                // Each copy goes to the inventory call first; if that call returns false, the copy
                // is passed to the second player call instead.
                if (!sp.m_150109_().m_36054_(copy)) sp.m_36176_(copy, false);
            }
            data.completeRefund(sp.m_20148_(), expansion.id());
            sp.m_5661_(Component.m_237113_("§e已恢复并返还中断扩容仪式消耗的遗响"), false);
        }
    }

    /**
     * A requested level above the current one starts legacy recovery and then ensures the
     * platforms wherever the player is. With no pending request, platforms are ensured only for a
     * player currently in the court dimension.
     */
    private static void recoverPendingExpansion(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        PersonalCourtSavedData.PlotEntry plot = data.get(sp.m_20148_());
        if (plot == null) return;
        if (plot.requestedLevel() > plot.level()) {
            data.recoverLegacyPending(sp.m_20148_());
        } else if (!sp.m_284548_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            return;
        }
        ServerLevel court = sp.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        if (court != null) PersonalCourtPlatforms.ensureAllLevels(sp, court);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    public static void sync(ServerPlayer sp) {
        PersonalCourtSavedData data = PersonalCourtSavedData.get(sp.m_284548_());
        boolean inCourt = sp.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY);
        if (inCourt) {
            PacketSyncMegastructureSeed.send(sp, sp.m_284548_().m_7328_(),
                    data.megastructureLayoutVersion());
        }
        PersonalCourtSavedData.PlotEntry entry = data.get(sp.m_20148_());
        if (entry == null) {
            // A player without a plot gets an inactive packet with the origin position and zeros.
            PacketSyncPersonalCourt.send(sp, false, BlockPos.f_121853_, 0, 0, 0, false);
            return;
        }
        // The pending sky event is sent for any player with a plot, whichever dimension they are
        // in.
        PersonalCourtPlatforms.syncPendingSkyEvent(sp, entry);
        if (inCourt) {
            // The packet's active flag is true only while the void handler does not report the
            // plot as unlocked.
            boolean active = !PersonalCourtVoidHandler.isUnlocked(sp, entry);
            PacketSyncPersonalCourt.send(sp, true, PersonalCourtSavedData.center(entry),
                    PersonalCourtSavedData.radius(entry), entry.level(), entry.requestedLevel(), active);
        } else {
            PacketSyncPersonalCourt.send(sp, false, BlockPos.f_121853_, 0, entry.level(), entry.requestedLevel(), false);
        }
    }
}
