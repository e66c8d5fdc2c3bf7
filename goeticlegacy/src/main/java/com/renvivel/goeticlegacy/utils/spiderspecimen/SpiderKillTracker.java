package com.renvivel.goeticlegacy.utils.spiderspecimen;

import com.Polarice3.Goety.common.entities.ally.spider.AbstractSpiderServant;
import com.Polarice3.Goety.common.entities.ally.spider.BroodMotherServant;
import com.Polarice3.Goety.common.entities.hostile.BroodMother;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Tracks spider kills on an item stack.
 * <p>
 * Kills are stored in an open string-key map (entity registry ID to count) inside a
 * dedicated {@value #TAG_KILL_DATA} NBT sub-compound, together with a running total.
 * Display names are resolved through {@link ForgeRegistries#ENTITY_TYPES}.
 * </p>
 * <p>
 * "Spider-ness" is decided by class relationship (vanilla {@link Spider},
 * Goety's {@link AbstractSpiderServant}, etc.), with the {@link #KNOWN_SPIDER_IDS}
 * allow-list as a fallback.
 * </p>
 */
public class SpiderKillTracker {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String TAG_KILL_DATA = "SpiderKills";
    private static final String TAG_TOTAL = "TotalKills";
    private static final String TAG_ENTITIES = "Entities";

    /**
     * Known spider entity type registry IDs.
     * <p>
     * {@link #isSpiderEntity} uses class-relationship checks first; this set is the
     * fallback for entities that are not instances of any of the checked classes.
     * </p>
     */
    private static final Set<String> KNOWN_SPIDER_IDS = new LinkedHashSet<>();

    static {
        KNOWN_SPIDER_IDS.add("minecraft:spider");
        KNOWN_SPIDER_IDS.add("minecraft:cave_spider");
        KNOWN_SPIDER_IDS.add("goety:spider_servant");
        KNOWN_SPIDER_IDS.add("goety:cave_spider_servant");
        KNOWN_SPIDER_IDS.add("goety:brook_spider_servant");
        KNOWN_SPIDER_IDS.add("goety:web_spider_servant");
        KNOWN_SPIDER_IDS.add("goety:brood_mother_servant");
        KNOWN_SPIDER_IDS.add("goety:spider_swarmer");
        KNOWN_SPIDER_IDS.add("goety:bone_spider");
        KNOWN_SPIDER_IDS.add("goety:brood_mother");
        KNOWN_SPIDER_IDS.add("goety_spillage:ragno_servant");
    }

    /**
     * Checks if an entity is a spider by class relationship, with an ID-based
     * fallback against the known spider IDs.
     *
     * @param entity the entity to classify (may be null)
     * @return true if this entity counts as a spider for kill tracking
     */
    public static boolean isSpiderEntity(LivingEntity entity) {
        if (entity == null) return false;

        // Vanilla spiders & cave spiders.
        if (entity instanceof Spider) return true;
        if (entity instanceof CaveSpider) return true;

        // Goety's spider servants.
        if (entity instanceof AbstractSpiderServant) return true;
        if (entity instanceof BroodMotherServant) return true;

        // Goety's hostile Brood Mother.
        if (entity instanceof BroodMother) return true;

        // Fallback: entities that aren't instances of the above still
        // count if their registry ID is on the allow-list.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // The type may have no registry key. In that case the entity is not counted, because the
        // allow-list holds only registry IDs.
        if (id != null) {
            String fullId = id.toString();
            return KNOWN_SPIDER_IDS.contains(fullId);
        }

        return false;
    }

    /**
     * Gets the entity key for an entity (registry resource ID string).
     */
    public static String getEntityKey(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Unregistered types get a synthetic key such as "unknown:Spider". It is stored like any
        // other key, but getEntityType will not resolve it to a registered type.
        return id != null ? id.toString() : "unknown:" + entity.getClass().getSimpleName();
    }

    /**
     * Returns an unmodifiable view of all known spider entity IDs.
     */
    public static Set<String> getKnownSpiderIds() {
        // This is a read-only view, not a copy, so it reflects the static set.
        return Collections.unmodifiableSet(KNOWN_SPIDER_IDS);
    }

    /**
     * Returns the known spider IDs with invalid entries filtered out.
     * <p>
     * It drops:
     * </p>
     * <ul>
     *   <li>Entries that resolve to {@code null}.</li>
     *   <li>Entries resolving to the registry default ({@link EntityType#f_20510_}) whose
     *       key is not {@code minecraft:pig}.</li>
     * </ul>
     *
     * @return a set of valid known spider entity IDs
     */
    public static Set<String> getValidKnownSpiderIds() {
        // The filtering is redone on every call, so the result follows whatever is currently
        // registered.
        Set<String> valid = new LinkedHashSet<>();
        for (String id : KNOWN_SPIDER_IDS) {
            EntityType<?> type = getEntityType(id);
            if (type == null) {
                LOGGER.debug("Skipping invalid spider entity: {} (resolved to {})", id, type);
                continue;
            }
            // The entity registry hands back its default type (pig) instead of null for unknown
            // IDs, so an ID that resolves to pig is only genuine when it is the pig ID itself.
            // Without this check, missing mods would slip through as valid spiders.
            if (type == EntityType.f_20510_ && !"minecraft:pig".equals(id)) {
                LOGGER.debug("Skipping invalid spider entity: {} (resolved to {})", id, type);
                continue;
            }
            valid.add(id);
        }
        return valid;
    }

    /**
     * Records a spider kill in the tracker.
     *
     * @param stack  the item stack holding the kill data
     * @param killed the entity that was killed
     */
    public static void recordKill(ItemStack stack, LivingEntity killed) {
        // Non-spiders return before any tag is touched, so they never add the kill-data compound
        // to the stack.
        if (!isSpiderEntity(killed)) return;

        String key = getEntityKey(killed);
        CompoundTag tag = stack.m_41698_(TAG_KILL_DATA);
        CompoundTag entities = tag.m_128469_(TAG_ENTITIES);
        // A missing key reads as 0, so the first kill of a type stores 1.
        int count = entities.m_128451_(key);
        entities.m_128405_(key, count + 1);
        // The sub-compound read above may be a fresh one that is not yet attached to the tag.
        // Writing it back makes sure the new count is actually stored on the stack.
        tag.m_128365_(TAG_ENTITIES, entities);
        // The total is kept separately from the per-type counts and bumped in the same call. It
        // equals the sum of the entity counts only as long as every write goes through recordKill.
        int total = tag.m_128451_(TAG_TOTAL);
        tag.m_128405_(TAG_TOTAL, total + 1);

        LOGGER.debug("[SpiderKillTracker] Recorded kill: {} (total: {})", key, total + 1);
    }

    /**
     * Returns the kill counts of all tracked entity keys, or an empty map if untracked.
     *
     * @param stack the item stack holding the kill data
     * @return map of entity-key -> kill count (never null)
     */
    public static Map<String, Integer> getAllKills(ItemStack stack) {
        Map<String, Integer> result = new LinkedHashMap<>();
        // Reads use the non-creating lookup, so querying an untracked stack leaves it unchanged
        // and returns an empty map.
        CompoundTag tag = stack.m_41737_(TAG_KILL_DATA);
        if (tag == null) return result;

        CompoundTag entities = tag.m_128469_(TAG_ENTITIES);
        for (String key : entities.m_128431_()) {
            result.put(key, entities.m_128451_(key));
        }
        return result;
    }

    /**
     * Returns the kill count for a specific spider by entity-key.
     *
     * @param stack     the item stack holding the kill data
     * @param entityKey the registry key (e.g. "minecraft:spider")
     * @return kill count, 0 if not tracked
     */
    public static int getKillCount(ItemStack stack, String entityKey) {
        CompoundTag tag = stack.m_41737_(TAG_KILL_DATA);
        if (tag == null) return 0;
        CompoundTag entities = tag.m_128469_(TAG_ENTITIES);
        return entities.m_128451_(entityKey);
    }

    /**
     * Returns the total number of spider kills recorded across all types.
     *
     * @param stack the item stack holding the kill data
     * @return total kills, 0 if none tracked
     */
    public static int getTotalKills(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG_KILL_DATA);
        if (tag == null) return 0;
        return tag.m_128451_(TAG_TOTAL);
    }

    /**
     * Resolves an entity registry ID to an EntityType.
     *
     * @param entityKey the registry key (e.g. "minecraft:spider")
     * @return the EntityType, or null if the key cannot be parsed or resolved
     */
    @Nullable
    public static EntityType<?> getEntityType(String entityKey) {
        // Unparseable keys yield null here rather than an exception, and callers treat that like
        // an unresolved type.
        ResourceLocation id = ResourceLocation.m_135820_(entityKey);
        if (id == null) return null;
        return ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /**
     * Returns a display name for a spider entity key, using the registry's
     * translated name when available, falling back to a pretty-printed ID.
     *
     * @param entityKey the registry key (e.g. "minecraft:spider")
     * @return a display-friendly name
     */
    public static String getEntityDisplayName(String entityKey) {
        EntityType<?> type = getEntityType(entityKey);
        if (type != null) {
            // Same default-type case as in getValidKnownSpiderIds: an unknown key resolves to pig.
            // The path is shown instead, e.g. "goety:bone_spider" becomes "[Missing] bone spider",
            // rather than showing the pig's translated name.
            if (type == EntityType.f_20510_ && !"minecraft:pig".equals(entityKey)) {
                return "[Missing] " + (ResourceLocation.m_135820_(entityKey) != null
                        ? ResourceLocation.m_135820_(entityKey).m_135815_().replace('_', ' ')
                        : entityKey);
            }
            // This is the translated name of the resolved type, flattened to a plain string.
            return type.m_20676_().getString();
        }
        ResourceLocation id = ResourceLocation.m_135820_(entityKey);
        // A "?" prefix marks a key that could not be resolved to any type. The raw key is used
        // when it cannot even be parsed.
        return id != null ? "?" + id.m_135815_().replace('_', ' ') : "?" + entityKey;
    }
}
