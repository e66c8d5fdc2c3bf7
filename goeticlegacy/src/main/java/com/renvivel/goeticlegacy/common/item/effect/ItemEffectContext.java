/*
 * A server player paired with the stack carrying an effect, able to ask whether a NightCube entry
 * is active for that player. The two-argument form also requires that the active entry's stack
 * does not have the named feature disabled; an absent entry gives false.
 */
package com.renvivel.goeticlegacy.common.item.effect;

import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record ItemEffectContext(ServerPlayer owner, ItemStack stack) {
    public boolean correctionEnabled(ResourceLocation entryId) {
        return NightCubeApi.isActive(owner, entryId);
    }

    public boolean correctionEnabled(ResourceLocation entryId, String feature) {
        return NightCubeApi.activeContent(owner, entryId)
                .filter(entry -> !NightCubeFeatureHelper.isFeatureDisabled(entry.stack(), feature))
                .isPresent();
    }
}
