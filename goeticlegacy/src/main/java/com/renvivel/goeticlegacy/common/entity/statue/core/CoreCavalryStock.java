/*
 * Maintains the cavalry stock inside a core post record. single marks version-3 records whose
 * rider body includes its mount, and newborn stamps that version and clears the separate horse
 * keys. migrate converts older two-entity stock into that form while the post is idle, and repair
 * restores mounted form from the MountedBirth template. Each conversion loads stored NBT into
 * temporary entities, lets them recompute state and captures the result onto a copy of the old
 * body. Each of these temporary entities is removed in a finally block.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Owns cavalry NBT stock and body reconciliation. */
final class CoreCavalryStock {
    private CoreCavalryStock() {
    }

    /**
     * Version 3 is the single-body format; a role other than CAVALRY or any other version means a
     * separate horse may be involved.
     */
    static boolean single(CompoundTag record) {
        return record.m_128461_("Role").equals("CAVALRY")
                && record.m_128451_("CavalryBodyVersion") == 3;
    }

    /**
     * MountedBirth holds a copy of birth, which repair later reads as its template.
     */
    static void newborn(CompoundTag record, CompoundTag birth) {
        record.m_128405_("CavalryBodyVersion", 3);
        record.m_128365_("MountedBirth", birth.m_6426_());
        record.m_128473_("HorseMember");
        record.m_128473_("HorseBody");
        record.m_128473_("HorseBirth");
        record.m_128473_("HorseMaxHealth");
        record.m_128473_("HorseSnapshotAt");
    }

    /**
     * Upgrades legacy cavalry stock in place and returns true only if the record was rewritten.
     */
    static boolean migrate(ServerLevel level, CompoundTag record) throws IOException {
        if (!record.m_128461_("Role").equals("CAVALRY") || single(record)
                || !record.m_128425_("Body", 10)) {
            return false;
        }
        // Posts in any other phase are left unchanged and false is returned.
        if (!Set.of("DORMANT", "REBUILD_COOLDOWN").contains(record.m_128461_("Phase"))) {
            return false;
        }
        CompoundTag body;
        CompoundTag birth;
        float max;
        try {
            body = convert(level, record.m_128469_("Body"), record.m_128469_("HorseBody"),
                    record.m_128471_("HorseLost"));
            // Birth is always converted with its horse kept, whatever HorseLost says about the
            // current body.
            birth = convert(level, record.m_128469_("Birth"), record.m_128469_("HorseBirth"), false);
            max = maximum(level, body);
        } catch (IOException bounds) {
            // An IOException with exactly this message counts as not migrated and leaves the
            // record untouched; any other IOException propagates.
            if ("Core member snapshot exceeds limit".equals(bounds.getMessage())) {
                return false;
            }
            throw bounds;
        }
        // All writes happen after both conversions and the maximum succeed, so a failure leaves
        // the record untouched.
        record.m_128365_("Body", body);
        record.m_128365_("Birth", birth);
        record.m_128350_("MaxHealth", max);
        newborn(record, birth);
        return true;
    }

    /**
     * Reads the max health a rider loaded from body would have, using a temporary entity that is
     * removed even if loading throws.
     */
    private static float maximum(ServerLevel level, CompoundTag body) throws IOException {
        SageCavalryEntity unit = ModEntities.SAGE_CAVALRY.get().m_20615_(level);
        if (unit == null) {
            throw new IOException("Cavalry stock type unavailable");
        }
        try {
            CoreSnapshot.loadStock(unit, body, 0L);
            return unit.m_21233_();
        } finally {
            unit.m_146870_();
        }
    }

    /**
     * Folds a legacy rider body and its horse body into one single-body rider snapshot; when lost
     * is set the horse is skipped and the rider is put back to foot stock.
     */
    private static CompoundTag convert(ServerLevel level, CompoundTag body, CompoundTag mount, boolean lost)
            throws IOException {
        // The rider body is always required, the mount body only when the horse is not lost.
        if (body.m_128456_() || !lost && mount.m_128456_()) {
            throw new IOException("Legacy cavalry stock lacks its authoritative body");
        }
        SageCavalryEntity rider = ModEntities.SAGE_CAVALRY.get().m_20615_(level);
        SageCavalryHorseEntity horse = lost ? null : ModEntities.SAGE_CAVALRY_HORSE.get().m_20615_(level);
        if (rider == null || !lost && horse == null) {
            throw new IOException("Cavalry stock type unavailable");
        }
        try {
            CoreSnapshot.loadStock(rider, body, 0L);
            if (lost) {
                rider.restoreFootStock();
            } else {
                CoreSnapshot.loadStock(horse, mount, 0L);
                rider.absorbLegacyHorse(horse);
                rider.preserveLegacyMountSource(mount);
            }
            // The capture is combined with a copy of the original body, then the CavalryMount and
            // CavalryRider pairing keys are removed.
            CompoundTag converted = body.m_6426_().m_128391_(CoreSnapshot.capture(rider));
            converted.m_128473_("CavalryMount");
            converted.m_128473_("CavalryRider");
            // These three keys are restored from the source body, so the captured values do not
            // replace them.
            for (String key : List.of("LifeTicks", "CoreFinite", "CoreExhausted")) {
                if (body.m_128441_(key)) {
                    converted.m_128365_(key, body.m_128423_(key).m_6426_());
                }
            }
            CoreSnapshot.bounded(converted);
            return converted;
        } finally {
            rider.m_146870_();
            if (horse != null) {
                horse.m_146870_();
            }
        }
    }

    /**
     * Restores mounted form from the current Body: four attributes are reset from MountedBirth,
     * active effects are rerun, health is filled and Body and MaxHealth are rewritten.
     */
    static void repair(ServerLevel level, CompoundTag record) throws IOException {
        SageCavalryEntity rider = ModEntities.SAGE_CAVALRY.get().m_20615_(level);
        if (rider == null) {
            throw new IOException("Cavalry repair type unavailable");
        }
        CompoundTag old = record.m_128469_("Body");
        try {
            CoreSnapshot.loadStock(rider, old, 0L);
            rider.restoreMountedForm();
            CompoundTag template = record.m_128469_("MountedBirth").m_6426_();
            if (template.m_128456_()) {
                throw new IOException("Mounted repair template missing");
            }
            CoreSnapshot.removeEffectAttributes(template);
            for (Tag value : template.m_128437_("Attributes", 10)) {
                CompoundTag saved = (CompoundTag) value;
                String name = saved.m_128461_("Name");
                // Only these four attributes are matched by registry key and copied from the
                // template; other template entries are ignored.
                for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22284_,
                        Attributes.f_22285_, Attributes.f_22279_)) {
                    if (BuiltInRegistries.f_256951_.m_7981_(attribute).toString().equals(name)) {
                        rider.m_21051_(attribute).m_22113_(saved);
                    }
                }
            }
            // Effects are rerun against the attribute map after the reset, so they still apply on
            // top of the restored values.
            for (MobEffectInstance effect : rider.m_21220_()) {
                effect.m_19544_().m_6385_(rider, rider.m_21204_(), effect.m_19564_());
            }
            // Health is set to the same m_21233_ value that is stored below as MaxHealth.
            rider.m_21153_(rider.m_21233_());
            CompoundTag next = old.m_6426_().m_128391_(CoreSnapshot.capture(rider));
            for (String key : List.of("LifeTicks", "CoreFinite", "CoreExhausted")) {
                if (old.m_128441_(key)) {
                    next.m_128365_(key, old.m_128423_(key).m_6426_());
                }
            }
            CoreSnapshot.bounded(next);
            record.m_128365_("Body", next);
            record.m_128350_("MaxHealth", rider.m_21233_());
        } finally {
            rider.m_146870_();
        }
    }
}
