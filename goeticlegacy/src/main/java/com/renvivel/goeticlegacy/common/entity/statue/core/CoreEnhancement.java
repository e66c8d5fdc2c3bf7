/*
 * Brings each stored body snapshot in a record into line with whether the owner wears the Sage
 * Robe, so phase-two and cavalry-tier flags and their attributes match current equipment. Each
 * outdated snapshot is loaded into a new entity of its type, which recomputes its enhancement.
 * Attributes, health and flags are then written back. The return value tells whether any snapshot
 * changed.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSummonRules;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.io.IOException;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Reconciles equipment-owned transformations into sealed stock. */
public final class CoreEnhancement {
    private CoreEnhancement() {
    }

    public static boolean sync(ServerLevel level, CompoundTag record, Player owner)
            throws IOException {
        boolean enhanced = StatueSummonRules.hasSageRobe(owner);
        boolean changed = false;
        // Missing keys are skipped; horse snapshots and MountedBirth count only for the cavalry
        // role.
        for (String key : List.of("Body", "Birth", "HorseBody", "HorseBirth", "MountedBirth")) {
            if (!record.m_128425_(key, 10)) {
                continue;
            }
            boolean horse = key.startsWith("Horse");
            boolean cavalry = CorePostService.role(record) == StatueRole.CAVALRY;
            if (!cavalry && (horse || key.equals("MountedBirth"))) {
                continue;
            }
            CompoundTag body = record.m_128469_(key);
            // Up-to-date test: horse snapshots need only CavalryTier >= 2 to match enhanced, while
            // other snapshots need StatuePhaseTwo to match, and cavalry ones also need
            // CavalryTier. For example, an enhanced cavalry Body with StatuePhaseTwo true but
            // CavalryTier 1 is rewritten.
            if (horse ? body.m_128451_("CavalryTier") >= 2 == enhanced
                    : body.m_128471_("StatuePhaseTwo") == enhanced
                    && (!horse && !cavalry || (body.m_128451_("CavalryTier") >= 2) == enhanced)) {
                continue;
            }
            LivingEntity entity = horse
                    ? ModEntities.SAGE_CAVALRY_HORSE.get().m_20615_(level)
                    : (LivingEntity) CoreSnapshot.type(CorePostService.role(record)).m_20615_(level);
            if (entity == null) {
                throw new IOException("Cannot reconcile statue equipment stock");
            }
            CoreSnapshot.loadStock(entity, body, 0L);
            if (entity instanceof StatueEntity statue) {
                statue.syncPlayerEnhancement(owner);
            } else {
                ((SageCavalryHorseEntity) entity).syncPlayerEnhancement(enhanced);
            }
            // Only Attributes, Health and the flags below are taken from the entity; the rest of
            // the snapshot stays as stored.
            body.m_128365_("Attributes", entity.m_21204_().m_22180_());
            body.m_128350_("Health", entity.m_21223_());
            if (!horse) {
                body.m_128379_("StatuePhaseTwo", enhanced);
            }
            if (horse || cavalry) {
                body.m_128405_("CavalryTier", enhanced ? 2 : 1);
            }
            // MaxHealth and HorseMaxHealth follow only the live Body and HorseBody snapshots,
            // never the birth templates.
            if (key.equals("Body")) {
                record.m_128350_("MaxHealth", entity.m_21233_());
            }
            if (key.equals("HorseBody")) {
                record.m_128350_("HorseMaxHealth", entity.m_21233_());
            }
            CoreSnapshot.bounded(body);
            changed = true;
        }
        return changed;
    }
}
