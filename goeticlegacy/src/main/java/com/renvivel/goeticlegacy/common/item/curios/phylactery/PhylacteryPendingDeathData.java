/*
 * Keeps phylactery death bookkeeping as saved level data: pending entries per owner and vessel
 * pair, projection deaths per entity UUID, and a set of recalled projection UUIDs. Callers fetch
 * the instance through get, record events with the put and mark methods, and later take them back
 * with the consume methods, which remove what they return. Every instance method synchronizes on
 * the store, and each change calls m_77762_. The tag constructor and m_7176_ read and write the
 * same three lists under matching field names.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PhylacteryPendingDeathData extends SavedData {

   private static final String DATA_NAME = "goeticlegacy_phylactery_pending_deaths";

   /**
    * Holds one pending entry per owner and vessel pair; a second put for the same pair replaces
    * the first.
    */
   private final Map<Key, Entry> entries = new HashMap<>();
   /**
    * Keyed by the projection's entity UUID, with the owning pair kept in the value so
    * consumeProjectionDeath can clear records by pair.
    */
   private final Map<UUID, ProjectionDeath> projectionDeaths = new HashMap<>();
   private final Set<UUID> recalledProjections = new HashSet<>();

   public static PhylacteryPendingDeathData get(ServerLevel level) {
      // Both constructors are passed as references, one rebuilding the store from a saved tag and
      // the other making an empty one, stored under DATA_NAME.
      return level.m_7654_().m_129783_().m_8895_().m_164861_(
              PhylacteryPendingDeathData::new,
              PhylacteryPendingDeathData::new,
              DATA_NAME
      );
   }

   public PhylacteryPendingDeathData() {
   }

   public PhylacteryPendingDeathData(CompoundTag root) {
      ListTag list = root.m_128437_("Entries", 10);
      for (int i = 0; i < list.size(); i++) {
         CompoundTag tag = list.m_128728_(i);
         // Records missing Owner or Vessel are dropped on load; the projection and recalled lists
         // below skip incomplete records the same way.
         if (!tag.m_128403_("Owner") || !tag.m_128403_("Vessel")) continue;
         ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("EntityType"));
         entries.put(new Key(tag.m_128342_("Owner"), tag.m_128342_("Vessel")), new Entry(
                 tag.m_128471_("Terminate"),
                 type,
                 tag.m_128469_("Snapshot"),
                 tag.m_128457_("Health"),
                 tag.m_128457_("MaxHealth"),
                 tag.m_128454_("OccurredAt")
         ));
      }
      ListTag projectionList = root.m_128437_("ProjectionDeaths", 10);
      for (int i = 0; i < projectionList.size(); i++) {
         CompoundTag tag = projectionList.m_128728_(i);
         if (!tag.m_128403_("Owner") || !tag.m_128403_("Vessel") || !tag.m_128403_("Entity")) continue;
         projectionDeaths.put(tag.m_128342_("Entity"), new ProjectionDeath(
                 new Key(tag.m_128342_("Owner"), tag.m_128342_("Vessel")),
                 tag.m_128454_("OccurredAt")
         ));
      }
      ListTag recalledList = root.m_128437_("RecalledProjections", 10);
      for (int i = 0; i < recalledList.size(); i++) {
         CompoundTag tag = recalledList.m_128728_(i);
         if (!tag.m_128403_("Entity")) continue;
         recalledProjections.add(tag.m_128342_("Entity"));
      }
   }

   public synchronized void put(UUID owner, UUID vessel, Entry entry) {
      entries.put(new Key(owner, vessel), entry);
      m_77762_();
   }

   /**
    * Removes and returns the pair's entry, or null when there is none, and marks a change only
    * when something was removed.
    */
   public synchronized @Nullable Entry consume(UUID owner, UUID vessel) {
      Entry result = entries.remove(new Key(owner, vessel));
      if (result != null) {
         m_77762_();
      }
      return result;
   }

   public synchronized void putProjectionDeath(UUID owner, UUID vessel, UUID entity, long occurredAt) {
      projectionDeaths.put(entity, new ProjectionDeath(new Key(owner, vessel), occurredAt));
      m_77762_();
   }

   public synchronized @Nullable Long consumeProjectionDeath(UUID owner, UUID vessel, @Nullable UUID entity) {
      Key key = new Key(owner, vessel);
      // The entity's record is read before removal because removeIf clears every projection death
      // for this pair, not only this entity's. Example: A at 100 and B at 200 under the same pair;
      // passing A returns 100 and removes both. A null entity still clears the pair and returns
      // null, and an entity recorded under another pair stays and yields null.
      ProjectionDeath result = entity == null ? null : projectionDeaths.get(entity);
      if (projectionDeaths.entrySet().removeIf(entry -> entry.getValue().key().equals(key))) {
         m_77762_();
      }
      return result != null && result.key().equals(key) ? result.occurredAt() : null;
   }

   public synchronized void markProjectionRecalled(UUID entityUuid) {
      // A duplicate UUID leaves the set unchanged and marks nothing.
      if (recalledProjections.add(entityUuid)) {
         m_77762_();
      }
   }

   public synchronized boolean isProjectionRecalled(UUID entityUuid) {
      return recalledProjections.contains(entityUuid);
   }

   @Override
   public synchronized CompoundTag m_7176_(CompoundTag root) {
      ListTag list = new ListTag();
      for (Map.Entry<Key, Entry> mapEntry : entries.entrySet()) {
         CompoundTag tag = new CompoundTag();
         tag.m_128362_("Owner", mapEntry.getKey().owner());
         tag.m_128362_("Vessel", mapEntry.getKey().vessel());
         Entry entry = mapEntry.getValue();
         tag.m_128379_("Terminate", entry.terminate());
         // EntityType is written only when present, so a terminate entry saves without it.
         if (entry.entityType() != null) {
            tag.m_128359_("EntityType", entry.entityType().toString());
         }
         tag.m_128365_("Snapshot", entry.snapshot().m_6426_());
         tag.m_128350_("Health", entry.health());
         tag.m_128350_("MaxHealth", entry.maxHealth());
         tag.m_128356_("OccurredAt", entry.occurredAt());
         list.add(tag);
      }
      root.m_128365_("Entries", list);

      ListTag projectionList = new ListTag();
      for (Map.Entry<UUID, ProjectionDeath> mapEntry : projectionDeaths.entrySet()) {
         CompoundTag tag = new CompoundTag();
         tag.m_128362_("Entity", mapEntry.getKey());
         tag.m_128362_("Owner", mapEntry.getValue().key().owner());
         tag.m_128362_("Vessel", mapEntry.getValue().key().vessel());
         tag.m_128356_("OccurredAt", mapEntry.getValue().occurredAt());
         projectionList.add(tag);
      }
      root.m_128365_("ProjectionDeaths", projectionList);

      ListTag recalledList = new ListTag();
      for (UUID entityUuid : recalledProjections) {
         CompoundTag tag = new CompoundTag();
         tag.m_128362_("Entity", entityUuid);
         recalledList.add(tag);
      }
      root.m_128365_("RecalledProjections", recalledList);
      return root;
   }

   /**
    * Record equality compares both UUIDs, which lets a newly built Key find the stored one.
    */
   private record Key(UUID owner, UUID vessel) {
   }

   private record ProjectionDeath(Key key, long occurredAt) {
   }

   public record Entry(
           boolean terminate,
           @Nullable ResourceLocation entityType,
           CompoundTag snapshot,
           float health,
           float maxHealth,
           long occurredAt
   ) {
      /**
       * Builds an entry with terminate set, no type, an empty snapshot and zero health, stamped
       * with gameTime.
       */
      public static Entry terminate(long gameTime) {
         return new Entry(true, null, new CompoundTag(), 0f, 0f, gameTime);
      }
   }
}
