/*
 * Decides whether a lantern holds a real servant contract, and uses that to set projection
 * strength and to report binding progress. Both public methods go through realContract. It needs
 * the item effect system to be available and the stack to be a lantern with servant content. The
 * lantern must also have a vessel id and a bonded servant, and be the primary instance of that
 * vessel. Finally it must be either an active protection vessel or the stack the dispatcher is
 * projecting right now.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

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
     * Serves as the correction key checked in projectionRatio and as the first key passed with the
     * NightCube signal.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "lantern_soul/servant_contract");
    private static final ResourceLocation BOUND_SIGNAL = new ResourceLocation("goeticlegacy", "lantern_contract_bound");
    private static final Logger LOGGER = LoggerFactory.getLogger(LanternContractEffects.class);

    private LanternContractEffects() {
    }

    /**
     * Protection vessels are matched by object identity, so an equal copy of the same lantern does
     * not count as the active vessel.
     */
    private static boolean realContract(ServerPlayer player, ItemStack stack) {
        if (!ItemEffectQuery.available(player)
                || !PhylacteryCarrierPolicy.isLantern(stack)
                || PhylacteryContentPolicy.content(stack.m_41783_(), player.m_9236_().m_46467_()) != PhylacteryContentPolicy.Content.SERVANT) {
            return false;
        }
        PhylacteryHandler handler = new PhylacteryHandler(stack);
        UUID id = handler.getVesselId();
        return id != null
                && handler.getBondedServant() != null
                && PhylacteryItem.isPrimaryVesselInstance(player, stack, id)
                && (PhylacteryCarrierPolicy.protectionVessels(player).stream()
                                .anyMatch(active -> active == stack)
                        || LanternSoulActiveDispatcher.isProjectionSource(player, stack));
    }

    /**
     * A real contract with the correction enabled gives 1.0; anything else gives 0.75, including a
     * real contract with the correction off.
     */
    public static float projectionRatio(ServerPlayer player, ItemStack stack) {
        return realContract(player, stack)
                && new ItemEffectContext(player, stack).correctionEnabled(CORRECTION) ? 1F : .75F;
    }

    public static void bound(ServerPlayer player, ItemStack stack) {
        if (!realContract(player, stack)) {
            return;
        }
        try {
            NightCubeEntryService.signal(player, CORRECTION, BOUND_SIGNAL);
        } catch (RuntimeException failure) {
            LOGGER.error("Bound a lantern contract, but could not record its NightCube progress", failure);
        }
    }
}
