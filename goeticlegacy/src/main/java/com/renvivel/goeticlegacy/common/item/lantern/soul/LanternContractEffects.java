/*
 * Applies the effects of a servant contract held in a lantern: a configured projection ratio, and
 * a NightCube signal when the contract is bound. Both go through realContract. realContract needs
 * a servant lantern with a vessel id and a bonded servant that is the primary instance of its
 * vessel. The lantern must also be among the player's protection vessels or be the projection
 * source of the current activation. Only such contracts with CORRECTION enabled get the corrected
 * ratio; every other case gets the plain ratio.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LanternContractEffects {
    /**
     * Used both as the correction key checked in projectionRatio and as the entry that bound()
     * signals.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation(
            "goeticlegacy", "lantern_soul/servant_contract");
    private static final ResourceLocation BOUND_SIGNAL = new ResourceLocation(
            "goeticlegacy", "lantern_contract_bound");
    private static final Logger LOGGER = LoggerFactory.getLogger(LanternContractEffects.class);

    private LanternContractEffects() {
    }

    private static boolean realContract(ServerPlayer player, ItemStack vessel) {
        if (!ItemEffectQuery.available(player)
                || !PhylacteryCarrierPolicy.isLantern(vessel)
                || PhylacteryContentPolicy.content(vessel.m_41783_(), player.m_9236_().m_46467_())
                != PhylacteryContentPolicy.Content.SERVANT) {
            return false;
        }
        PhylacteryHandler handler = new PhylacteryHandler(vessel);
        UUID vesselId = handler.getVesselId();
        if (vesselId == null
                || handler.getBondedServant() == null
                || !PhylacteryItem.isPrimaryVesselInstance(player, vessel, vesselId)) {
            return false;
        }
        // The match is by identity in protectionVessels. A lantern being used for projection
        // during an activation also counts, through the dispatcher.
        return PhylacteryCarrierPolicy.protectionVessels(player).stream()
                .anyMatch(protectedVessel -> protectedVessel == vessel)
                || LanternSoulActiveDispatcher.isProjectionSource(player, vessel);
    }

    public static float projectionRatio(ServerPlayer player, ItemStack vessel) {
        // A stack that fails realContract gets the uncorrected ratio, whatever its correction
        // state.
        if (!realContract(player, vessel)) return Config.read(Config.LANTERN_SOULS.contractProjectionRatio).floatValue();
        return new ItemEffectContext(player, vessel).correctionEnabled(CORRECTION)
                ? Config.read(Config.LANTERN_SOULS.contractCorrectedProjectionRatio).floatValue()
                : Config.read(Config.LANTERN_SOULS.contractProjectionRatio).floatValue();
    }

    public static void bound(ServerPlayer player, ItemStack vessel) {
        if (!realContract(player, vessel)) return;
        // A RuntimeException from the signal is logged and swallowed, so bound returns normally.
        try {
            NightCubeEntryService.signal(player, CORRECTION, BOUND_SIGNAL);
        } catch (RuntimeException e) {
            LOGGER.error("Bound a lantern contract, but could not record its NightCube progress", e);
        }
    }
}
