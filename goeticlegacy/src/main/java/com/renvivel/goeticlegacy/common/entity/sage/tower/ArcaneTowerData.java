/*
 * Persists the arcane towers' plans and progress as one SavedData entry on the level returned by
 * server.m_129783_(), keyed by each request's towerId. Tower pairs a validated plan with mutable
 * progress fields. Its save and load convert it to and from NBT, and load runs the constructor's
 * checks again, so a malformed save throws instead of loading. The outer load accepts only Version
 * 1 and rejects duplicate ids; the writer stamps Version 1 and lists the towers in the map's
 * order.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.construction.LightweightStructure;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabNode;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Saved state of the arcane towers, keyed by tower id.
 */
final class ArcaneTowerData extends SavedData {
    /**
     * LinkedHashMap keeps insertion order, so towers are saved and reloaded in the same sequence.
     */
    final Map<UUID, Tower> towers = new LinkedHashMap<>();

    static final class Tower {
        final EncounterPrefabRequest request;
        final LightweightStructure construction;
        final BlockPos core, orb;
        final AABB bounds;
        final float multiplier;
        List<EncounterPrefabNode.Binding> weak;
        UUID coreId, orbId;
        /**
         * New towers start in BUILDING; a loaded tower takes its saved state instead.
         */
        EncounterPrefabJournal.State state = EncounterPrefabJournal.State.BUILDING;
        int destroyed;
        boolean complete, established;
        /**
         * nextAudit, nextStructure, nextRemove and siteValid are not written by save, so after a
         * load they start at 0 and false. buildAfter is saved.
         */
        long buildAfter, nextAudit, nextStructure, nextRemove;
        boolean siteValid;
        String reason = "";

        Tower(EncounterPrefabRequest request, LightweightStructure.Cell[] cells, BlockPos core,
                BlockPos orb, List<EncounterPrefabNode.Binding> weak, AABB bounds, float multiplier,
                long buildAfter) {
            this(request, new LightweightStructure(Arrays.asList(cells)), core, orb,
                    weak, bounds, multiplier, buildAfter);
        }

        Tower(EncounterPrefabRequest request, LightweightStructure construction, BlockPos core,
                BlockPos orb, List<EncounterPrefabNode.Binding> weak, AABB bounds, float multiplier,
                long buildAfter) {
            // A plan needs exactly four weak bindings and a finite multiplier greater than 0 and
            // at most 10. Anything else throws, both when created and on load.
            if (weak.size() != 4 || !Float.isFinite(multiplier) || multiplier <= 0.0F || multiplier > 10.0F) {
                throw new IllegalArgumentException("Invalid frozen tower plan");
            }
            this.request = request;
            this.construction = construction;
            this.core = core;
            this.orb = orb;
            // List.copyOf makes an unmodifiable copy that rejects null elements, so later changes
            // to the caller's list do not reach the tower.
            this.weak = List.copyOf(weak);
            this.bounds = bounds;
            this.multiplier = multiplier;
            this.buildAfter = buildAfter;
            // Every cell position, taken through Vec3.m_82512_, must lie inside bounds; one stray
            // cell rejects the whole plan.
            for (LightweightStructure.Cell cell : construction.cells()) {
                if (!bounds.m_82390_(Vec3.m_82512_(cell.position()))) {
                    throw new IllegalArgumentException("Invalid tower cell");
                }
            }
        }

        /**
         * STOPPING and STOPPED both count, so callers treat a tower that is winding down the same
         * as one that has stopped.
         */
        boolean stopping() {
            return state == EncounterPrefabJournal.State.STOPPING
                    || state == EncounterPrefabJournal.State.STOPPED;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("Request", request.save());
            // Core and orb are stored as packed longs and restored with BlockPos.m_122022_ in
            // load.
            tag.m_128356_("Core", core.m_121878_());
            tag.m_128356_("Orb", orb.m_121878_());
            // Entity ids are written only when set, and load turns a missing key back into null.
            if (coreId != null) tag.m_128362_("CoreId", coreId);
            if (orbId != null) tag.m_128362_("OrbId", orbId);
            ListTag anchors = new ListTag();
            for (EncounterPrefabNode.Binding point : weak) {
                CompoundTag anchor = new CompoundTag();
                anchor.m_128356_("Pos", point.anchor().m_121878_());
                if (point.entityId() != null) anchor.m_128362_("Id", point.entityId());
                anchors.add(anchor);
            }
            tag.m_128365_("Weak", anchors);
            ListTag box = new ListTag();
            // The six bounds doubles are written in this fixed order; load reads indexes 0 to 5
            // straight into the AABB constructor, so the two orders must match.
            for (double value : new double[]{ bounds.f_82288_, bounds.f_82289_, bounds.f_82290_,
                    bounds.f_82291_, bounds.f_82292_, bounds.f_82293_ }) box.add(DoubleTag.m_128500_(value));
            tag.m_128365_("Bounds", box);
            // construction writes into the same tag as the tower fields, so its keys must not
            // clash with Request, Core, Weak, Bounds or the others written here.
            construction.save(tag);
            tag.m_128359_("State", state.name());
            tag.m_128359_("Reason", reason);
            tag.m_128405_("Destroyed", destroyed);
            tag.m_128379_("Complete", complete);
            tag.m_128379_("Established", established);
            tag.m_128350_("Multiplier", multiplier);
            tag.m_128356_("BuildAfter", buildAfter);
            return tag;
        }

        static Tower load(CompoundTag tag) {
            EncounterPrefabRequest request = EncounterPrefabRequest.load(tag.m_128469_("Request"));
            // The structure is read back from the whole tower tag, mirroring
            // construction.save(tag).
            LightweightStructure construction = LightweightStructure.load(tag);
            List<EncounterPrefabNode.Binding> weak = new ArrayList<>();
            // 10 = compound tag
            for (Tag raw : tag.m_128437_("Weak", 10)) {
                CompoundTag point = (CompoundTag) raw;
                // A binding without an Id key gets a null entity id, matching the optional write
                // in save.
                weak.add(new EncounterPrefabNode.Binding(BlockPos.m_122022_(point.m_128454_("Pos")),
                        point.m_128403_("Id") ? point.m_128342_("Id") : null));
            }
            // 6 = double tag
            ListTag box = tag.m_128437_("Bounds", 6);
            // Exactly six values are required; a short or long list throws before the box is
            // built.
            if (box.size() != 6) throw new IllegalArgumentException("Invalid tower bounds");
            AABB bounds = new AABB(box.m_128772_(0), box.m_128772_(1), box.m_128772_(2),
                    box.m_128772_(3), box.m_128772_(4), box.m_128772_(5));
            // The product of m_82362_, m_82376_ and m_82385_ must not exceed 4096. Example:
            // 16·16·16 = 4096 passes, while 16·16·17 = 4352 throws.
            if (!Double.isFinite(bounds.m_82309_()) || bounds.m_82362_() * bounds.m_82376_()
                    * bounds.m_82385_() > 4096.0) {
                throw new IllegalArgumentException("Tower bounds exceeded");
            }
            // Goes through the validating constructor, so the weak-count, multiplier and cell
            // checks apply to saved data too.
            Tower tower = new Tower(request, construction, BlockPos.m_122022_(tag.m_128454_("Core")),
                    BlockPos.m_122022_(tag.m_128454_("Orb")), weak, bounds, tag.m_128457_("Multiplier"),
                    tag.m_128454_("BuildAfter"));
            tower.coreId = tag.m_128403_("CoreId") ? tag.m_128342_("CoreId") : null;
            tower.orbId = tag.m_128403_("OrbId") ? tag.m_128342_("OrbId") : null;
            tower.complete = tag.m_128471_("Complete");
            tower.established = tag.m_128471_("Established");
            // Masking with 63 keeps only the low six bits. Example: 70 becomes 6 and -1 becomes
            // 63.
            tower.destroyed = tag.m_128451_("Destroyed") & 63;
            // Enum valueOf throws IllegalArgumentException for a name that matches no State
            // constant.
            tower.state = EncounterPrefabJournal.State.valueOf(tag.m_128461_("State"));
            tower.reason = tag.m_128461_("Reason");
            return tower;
        }
    }

    /**
     * Returns the stored instance, creating an empty one when the name has no saved data yet.
     */
    static ArcaneTowerData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ArcaneTowerData::load,
                ArcaneTowerData::new, "goeticlegacy_arcane_towers_v1");
    }

    private static ArcaneTowerData load(CompoundTag tag) {
        // Any version other than 1 throws instead of guessing at the layout.
        if (tag.m_128451_("Version") != 1) throw new IllegalArgumentException("Unknown arcane tower save version");
        ArcaneTowerData data = new ArcaneTowerData();
        for (Tag raw : tag.m_128437_("Towers", 10)) {
            Tower tower = Tower.load((CompoundTag) raw);
            // putIfAbsent returns the earlier tower when an id repeats, and a duplicate aborts the
            // whole load.
            if (data.towers.putIfAbsent(tower.request.towerId(), tower) != null) {
                throw new IllegalArgumentException("Duplicate arcane tower identity");
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Version 1 is written here and required by load; changing one without the other makes
        // saves unreadable.
        tag.m_128405_("Version", 1);
        ListTag entries = new ListTag();
        for (Tower tower : towers.values()) entries.add(tower.save());
        tag.m_128365_("Towers", entries);
        return tag;
    }
}
