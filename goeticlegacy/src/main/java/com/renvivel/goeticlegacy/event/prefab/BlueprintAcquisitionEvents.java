/*
 * Each server player has its inventory checked once in every 20 counter values. Slots are scanned
 * in order, looking at a blueprint item directly or at the blueprint held in slot 0 of a staff.
 * The first READY blueprint that passes the filters is migrated into the catalog, and the scan
 * then stops. A failure records a retry time in a static map keyed by blueprint id and shared by
 * all players. The lifecycle events clear that map on server stop.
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
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateImportPendingException;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateImportService;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/** Freezes newly acquired blueprint templates, one per check, retrying failed ones after a delay. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class BlueprintAcquisitionEvents {
    /**
     * Maps a blueprint id to the earliest world time value at which it may be retried. An entry is
     * removed on a successful migration or by clear().
     */
    private static final Map<UUID, Long> retryAfter = new HashMap<>();
    private BlueprintAcquisitionEvents() {}

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) return;
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack carrier = player.m_150109_().m_8020_(slot);
            // For a staff, the blueprint sitting in its slot 0 is inspected. Any other stack is
            // inspected as it is.
            VoidShapingStaff.BlueprintSlotHandler holder = carrier.m_41720_() instanceof VoidShapingStaff
                ? VoidShapingStaff.BlueprintSlotHandler.get(carrier)
                : null;
            ItemStack echo = holder == null ? carrier : holder.getStackInSlot(0);
            if (!(echo.m_41720_() instanceof PrefabBlueprintItem)) continue;
            if (PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.READY) continue;
            UUID id = LegacyBlueprintMigrator.getBlueprintId(echo);
            if (id != null) {
                BlueprintRecord record = registry.get(id);
                // These checks apply when the stack has an id. With no registry record, it is
                // skipped if it has a BlueprintId tag but no acquisition pin, or if its template
                // name is blank. With a record, it proceeds only if the record is READY and its
                // structure is a Catalog reference.
                boolean existing = record == null
                    && echo.m_41783_() != null
                    && echo.m_41783_().m_128403_("BlueprintId")
                    && !TemplateImportService.hasAcquisitionPin(runtime.blobs(), id);
                boolean legacy = record == null && PrefabBlueprintItem.getTemplateName(echo).isBlank();
                boolean notCatalogReady = record != null
                    && (record.lifecycle() != BlueprintLifecycle.READY
                    || !(record.structure() instanceof StructureRef.Catalog));
                if (existing || legacy || notCatalogReady) continue;
            } else if (PrefabBlueprintItem.getTemplateName(echo).isBlank()) continue;
            // Unknown ids default to 0 and pass. For example, a failure at time 5000 stores 6200,
            // so the blueprint is skipped until the time reaches 6200.
            if (id != null && retryAfter.getOrDefault(id, 0L) > player.m_9236_().m_46467_()) continue;
            try {
                LegacyBlueprintMigrator.MigrationResult migrated = LegacyBlueprintMigrator.migrate(
                    echo, null, registry, runtime.blobs(),
                    PrefabTemplateManager.getInstance().snapshot());
                // A null record changes nothing, but the loop still breaks below.
                if (migrated.record() != null) {
                    // A successful migration removes any pending retry delay. The stack is then
                    // written back into the staff so the holder keeps the migrated copy.
                    retryAfter.remove(migrated.record().blueprintId());
                    if (holder != null) holder.setProjectedBlueprint(echo);
                    player.m_150109_().m_6596_();
                    player.f_36096_.m_38946_();
                    if (migrated.record().lifecycle() == BlueprintLifecycle.READY) {
                        // Only a record that ends up READY is broadcast to every client.
                        PacketSyncBlueprintStates.sendToAll(
                            migrated.record().blueprintId(), PrefabBlueprintItem.BlueprintState.READY,
                            null, null);
                    }
                }
            } catch (TemplateImportPendingException pending) {
                if (holder != null) holder.setProjectedBlueprint(echo);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
            } catch (Exception failure) {
                // The id is read from the stack again after the attempt. If there is still none,
                // no delay is stored, and the blueprint is retried at the next check. Otherwise
                // the retry waits 1200 time units.
                UUID failedId = LegacyBlueprintMigrator.getBlueprintId(echo);
                if (failedId != null) retryAfter.put(failedId, player.m_9236_().m_46467_() + 1200);
                if (holder != null) holder.setProjectedBlueprint(echo);
                player.m_150109_().m_6596_();
                LoggerFactory.getLogger(BlueprintAcquisitionEvents.class).warn(
                    "[PrefabCatalog] Cannot freeze acquired template {} for {}: {}",
                    PrefabBlueprintItem.getTemplateName(echo), player.m_20148_(), failure.getMessage());
            }
            // At most one blueprint is processed per check, whether it succeeded, is pending,
            // failed, or returned a null record.
            break;
        }
    }

    /**
     * This is package-private and is called by the lifecycle events both when the server is
     * stopping and when it has stopped.
     */
    static void clear() {
        retryAfter.clear();
    }
}
