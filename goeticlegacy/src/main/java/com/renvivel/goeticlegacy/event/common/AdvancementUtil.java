/*
 * Grants one criterion of a goeticlegacy advancement, found by path, to a server player. It does
 * nothing when the player or its f_8924_ is null, when no advancement exists at that path, or when
 * the progress m_8193_() is already true, so repeated calls are harmless.
 */
package com.renvivel.goeticlegacy.event.common;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AdvancementUtil {
    private AdvancementUtil() {
    }

    public static void award(ServerPlayer player, String path, String criterion) {
        if (player == null || player.f_8924_ == null) {
            return;
        }
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(ResourceLocation.fromNamespaceAndPath("goeticlegacy", path));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (!progress.m_8193_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
