/*
 * Awards court exploration advancements for coming close to megastructures. Every 40 ticks for
 * each player in the court level, it first checks whether any of the five mapped advancements is
 * still unfinished and stops if none is. Otherwise it lists the MegastructureField instances
 * within 1280 blocks of the player. For each instance it runs nearSurface: a cheap bounding test,
 * then field samples at the player and four points around them. A passing instance awards its
 * type's advancement under the "encounter" criterion.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Grants exploration advancements from physical proximity to court megastructures. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtMegastructureAdvancementEvents {

    /**
     * Ticks between scans, checked against the player's own f_19797_ counter.
     */
    private static final int SCAN_INTERVAL = 40;
    /**
     * Search radius in blocks around the player's floored x and z that is passed to forArea.
     */
    private static final int SEARCH_RADIUS = 1280;
    /**
     * Slack added to an instance's radius in the bounding test, and the lowest field sample that
     * still counts as near.
     */
    private static final double SURFACE_MARGIN = 10.0D;
    private static final Map<MegastructureField.Type, ResourceLocation> ADVANCEMENTS =
            new EnumMap<>(MegastructureField.Type.class);
    static {
        ADVANCEMENTS.put(MegastructureField.Type.SHEET, id("personal_court_island"));
        ADVANCEMENTS.put(MegastructureField.Type.WEB, id("personal_court_web"));
        ADVANCEMENTS.put(MegastructureField.Type.SPIRE, id("personal_court_spire"));
        ADVANCEMENTS.put(MegastructureField.Type.CORE, id("personal_court_core"));
        ADVANCEMENTS.put(MegastructureField.Type.SHARD, id("personal_court_shard"));
    }

    private PersonalCourtMegastructureAdvancementEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !player.m_9236_().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)
                || player.f_19797_ % SCAN_INTERVAL != 0) {
            return;
        }
        boolean pending = false;
        // Stops at the first unfinished advancement. Ids not found on the server are skipped, so a
        // player with all of them done never pays for the field query.
        for (ResourceLocation advancementId : ADVANCEMENTS.values()) {
            Advancement advancement = player.f_8924_.m_129889_().m_136041_(advancementId);
            if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
                pending = true;
                break;
            }
        }
        if (!pending) return;
        long seed = player.m_284548_().m_7328_();
        for (MegastructureField.Instance instance : MegastructureField.forArea(seed,
                (int) Math.floor(player.m_20185_()), (int) Math.floor(player.m_20189_()), SEARCH_RADIUS)) {
            ResourceLocation advancementId = ADVANCEMENTS.get(instance.type());
            if (advancementId != null && nearSurface(seed, instance, player)) {
                AdvancementUtil.award(player, advancementId.m_135815_(), "encounter");
            }
        }
    }

    private static boolean nearSurface(
            long seed,
            MegastructureField.Instance instance,
            ServerPlayer player
    ) {
        // The bounding box is a cylinder with radius and half-height of radius + 10. For example,
        // an instance of radius 50 rejects a player 61 blocks away horizontally.
        double horizontal = Math.hypot(instance.x() - player.m_20185_(), instance.z() - player.m_20189_());
        if (horizontal > instance.radius() + SURFACE_MARGIN
                || Math.abs(instance.y() - player.m_20186_()) > instance.radius() + SURFACE_MARGIN) {
            return false;
        }
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        if (MegastructureField.sampleInstance(seed, instance, x, y, z) >= -SURFACE_MARGIN) return true;
        // Also probe four points a short horizontal step away, to catch standing beside a rim or shell.
        double[][] deltas = {{4, 0}, {-4, 0}, {0, 4}, {0, -4}};
        // The four offsets share the player's y, so only horizontal neighbours are probed.
        for (double[] delta : deltas) {
            if (MegastructureField.sampleInstance(seed, instance, x + delta[0], y,
                    z + delta[1]) >= -SURFACE_MARGIN) return true;
        }
        return false;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }
}
