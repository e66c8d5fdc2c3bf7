/*
 * Every 20 ticks per server player, scans the inventory for a READY prefab blueprint to migrate
 * through LegacyBlueprintMigrator into the blueprint registry. The blueprint may sit loose in a
 * slot or in slot 0 of a VoidShapingStaff's handler. When a staff holds it, the staff's projected
 * blueprint is refreshed after a successful migration. Failures put that stack on a 1200-tick
 * back-off in retryAfter. Nothing runs while no PrefabJobRuntime is active.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class BlueprintAcquisitionEvents {
    /**
     * Weak keys let an entry go once its stack is no longer referenced. Each value is the game
     * time until which that stack is skipped.
     */
    private static final Map<net.minecraft.world.item.ItemStack, Long> retryAfter = new WeakHashMap<>();
    private BlueprintAcquisitionEvents() {}
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only at END, on server players, and only when f_19797_ is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) return;
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            net.minecraft.world.item.ItemStack carrier = player.m_150109_().m_8020_(i);
            // For a staff, the candidate is the stack in slot 0 of its handler; any other item is
            // its own candidate.
            VoidShapingStaff.BlueprintSlotHandler holder = carrier.m_41720_() instanceof VoidShapingStaff ? VoidShapingStaff.BlueprintSlotHandler.get(carrier) : null;
            net.minecraft.world.item.ItemStack echo = holder == null ? carrier : holder.getStackInSlot(0);
            if (!(echo.m_41720_() instanceof PrefabBlueprintItem) || PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.READY) continue;
            UUID id = LegacyBlueprintMigrator.getBlueprintId(echo);
            if (id != null) {
                BlueprintRecord record = registry.get(id);
                // With an id, only READY registry records whose structure is a catalog reference
                // are migrated. Unknown ids are skipped.
                if (record == null || record.lifecycle() != BlueprintLifecycle.READY || !(record.structure() instanceof StructureRef.Catalog)) continue;
            } else if (PrefabBlueprintItem.getTemplateName(echo).isBlank()) continue;
            // A stack that never failed defaults to 0 and is never held back.
            if (retryAfter.getOrDefault(echo, 0L) > player.m_9236_().m_46467_()) continue;
            try {
                LegacyBlueprintMigrator.MigrationResult migrated = LegacyBlueprintMigrator.migrate(echo, null, registry, runtime.blobs(), PrefabTemplateManager.getInstance().snapshot());
                // The inventory and container are marked changed only when migration produced a
                // record.
                if (migrated.record() != null) {
                    if (holder != null) holder.setProjectedBlueprint(echo);
                    player.m_150109_().m_6596_();
                    player.f_36096_.m_38946_();
                }
            } catch (Exception failure) {
                // A failure at time 5000 means the stack is skipped while game time is below 6200.
                retryAfter.put(echo, player.m_9236_().m_46467_() + 1200L);
                org.slf4j.LoggerFactory.getLogger(BlueprintAcquisitionEvents.class).warn("[PrefabCatalog] Cannot freeze acquired template {} for {}: {}", PrefabBlueprintItem.getTemplateName(echo), player.m_20148_(), failure.getMessage());
            }
            // Returns after the first candidate, whether it succeeded, failed or produced no
            // record, so each scan handles at most one blueprint.
            return;
        }
    }
}
