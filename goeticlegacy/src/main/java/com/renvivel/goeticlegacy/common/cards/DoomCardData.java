package com.renvivel.goeticlegacy.common.cards;

import com.renvivel.goeticlegacy.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Central NBT accessor + tier math for the Doom Card system.
 *
 * <p>Stable root key is {@link #ROOT_TAG} ({@code "GoeticDoomCard"}).
 * {@link #hasServant} only accepts a root whose {@link #FIELD_VERSION}
 * equals {@link #CURRENT_VERSION}.
 */
public final class DoomCardData {

    public static final String ROOT_TAG = "GoeticDoomCard";

    public static final String FIELD_VERSION = "Version";
    public static final int CURRENT_VERSION = 1;

    public static final String FIELD_ENTITY_TYPE = "EntityType";
    public static final String FIELD_ENTITY_DATA = "EntityData";
    public static final String FIELD_TIER = "Tier";
    public static final String FIELD_FRESH_UPGRADE = "FreshUpgrade";
    public static final String FIELD_PREVIEW_SIG = "PreviewSig";

    /** Goetic-namespaced per-entity tier key in the entity's persistent data. */
    public static final String ENTITY_TIER_KEY = "goeticlegacy:doom_tier";

    /** Datapack-overridable tag of mobs that may be captured. */
    public static final TagKey<EntityType<?>> CAPTURABLE_ENTITY_TAG = TagKey.m_203882_(Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_capturable")
    );

    /** Datapack-overridable: mobs that can never be captured. */
    public static final TagKey<EntityType<?>> BLACKLIST_ENTITY_TAG = TagKey.m_203882_(Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "doom_card_blacklist")
    );

    /** Stable UUIDs for our attribute modifiers, one per attribute to dedupe. */
    public static final UUID HEALTH_MODIFIER_UUID = UUID.fromString("6c44e921-1f8b-4a30-91a7-52b0d4c3e801");
    public static final UUID ARMOR_MODIFIER_UUID = UUID.fromString("6c44e921-1f8b-4a30-91a7-52b0d4c3e802");
    public static final UUID TOUGHNESS_MODIFIER_UUID = UUID.fromString("6c44e921-1f8b-4a30-91a7-52b0d4c3e803");

    private DoomCardData() {}

    // --- ItemStack accessors ---

    public static boolean hasServant(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        CompoundTag root = stack.m_41737_(ROOT_TAG);
        if (root == null) return false;
        // A card whose Version differs from CURRENT_VERSION counts as empty even with every other
        // field present. Raising CURRENT_VERSION therefore hides the servants on all existing
        // cards.
        if (root.m_128451_(FIELD_VERSION) != CURRENT_VERSION) return false;
        if (!root.m_128425_(FIELD_ENTITY_TYPE, 8)) return false;
        if (root.m_128461_(FIELD_ENTITY_TYPE).isBlank()) return false;
        if (!root.m_128425_(FIELD_ENTITY_DATA, 10)) return false;
        return true;
    }

    @Nullable
    public static String entityTypeId(ItemStack stack) {
        CompoundTag root = stack.m_41737_(ROOT_TAG);
        if (root == null || !root.m_128425_(FIELD_ENTITY_TYPE, 8)) return null;
        String id = root.m_128461_(FIELD_ENTITY_TYPE);
        return id.isBlank() ? null : id;
    }

    public static int tier(ItemStack stack) {
        CompoundTag root = stack.m_41737_(ROOT_TAG);
        // A missing Tier reads as 1 and stored values below 1 are raised to 1, so an empty card
        // also reports tier 1.
        if (root == null || !root.m_128425_(FIELD_TIER, 3)) return 1;
        return Math.max(1, root.m_128451_(FIELD_TIER));
    }

    public static boolean isFreshUpgrade(ItemStack stack) {
        CompoundTag root = stack.m_41737_(ROOT_TAG);
        return root != null && root.m_128471_(FIELD_FRESH_UPGRADE);
    }

    public static int previewSignature(ItemStack stack) {
        CompoundTag root = stack.m_41737_(ROOT_TAG);
        return root == null ? 0 : root.m_128451_(FIELD_PREVIEW_SIG);
    }

    @Nullable
    public static CompoundTag copyEntityData(ItemStack stack) {
        CompoundTag root = stack.m_41737_(ROOT_TAG);
        if (root == null || !root.m_128425_(FIELD_ENTITY_DATA, 10)) return null;
        return root.m_128469_(FIELD_ENTITY_DATA).m_6426_();
    }

    // --- Mob-side accessors ---

    /** Per-entity Doom Card tier, stored on {@link LivingEntity#getPersistentData()}.
     *  Defaults to 0 on entities that never had a tier set. */
    public static int entityTier(LivingEntity entity) {
        if (entity == null) return 0;
        // Stored negatives read as 0, and an entity without the key also reads 0.
        return Math.max(0, entity.getPersistentData().m_128451_(ENTITY_TIER_KEY));
    }

    public static void setEntityTier(LivingEntity entity, int tier) {
        if (entity == null) return;
        // Tier 1 or lower removes the key, so entityTier then returns 0, not 1. Callers must treat
        // 0 and 1 alike.
        if (tier <= 1) {
            entity.getPersistentData().m_128473_(ENTITY_TIER_KEY);
        } else {
            entity.getPersistentData().m_128405_(ENTITY_TIER_KEY, tier);
        }
    }

    // --- Capture-time helpers ---

    /** Build a fresh captured-data root from a sanitized entity copy. */
    public static CompoundTag writeCapturedTag(String entityTypeId, CompoundTag rawEntityData,
                                                int tier, boolean freshUpgrade) {
        CompoundTag cleaned = sanitizeEntityData(rawEntityData);
        // This is written after sanitizing, so the stored id always equals entityTypeId whatever
        // the snapshot held.
        cleaned.m_128359_("id", entityTypeId);
        // The same clamped tier goes into Tier and into the signature, which keeps the two
        // consistent.
        int clampedTier = Math.max(1, tier);
        CompoundTag root = new CompoundTag();
        root.m_128405_(FIELD_VERSION, CURRENT_VERSION);
        root.m_128359_(FIELD_ENTITY_TYPE, entityTypeId);
        root.m_128365_(FIELD_ENTITY_DATA, cleaned);
        root.m_128405_(FIELD_TIER, clampedTier);
        // The flag is only written when true, so cards without it carry no FreshUpgrade key at
        // all.
        if (freshUpgrade) {
            root.m_128379_(FIELD_FRESH_UPGRADE, true);
        }
        root.m_128405_(FIELD_PREVIEW_SIG, computePreviewSignature(entityTypeId, cleaned, clampedTier));
        return root;
    }

    /**
     * Returns a copy of an entity snapshot with the transient/world-relative
     * fields in {@link #TRANSIENT_ENTITY_FIELDS} removed; everything else is kept.
     */
    public static CompoundTag sanitizeEntityData(CompoundTag source) {
        // A null source yields an empty tag, and the source itself is only copied, never edited.
        CompoundTag copy = source == null ? new CompoundTag() : source.m_6426_();
        for (String key : TRANSIENT_ENTITY_FIELDS) {
            copy.m_128473_(key);
        }
        return copy;
    }

    /**
     * Only these keys are removed. Every other field of the snapshot, including equipment, stays
     * on the card.
     */
    private static final String[] TRANSIENT_ENTITY_FIELDS = new String[] {
            "Pos", "Motion", "Rotation",
            "Dimension",
            "UUID",
            "Passengers", "SleepingX", "SleepingY", "SleepingZ",
            "PortalCooldown",
            "FallDistance", "Fire", "HurtTime", "HurtByTimestamp", "DeathTime",
            "Leash",
            "OnGround", "Air",
    };

    public static int computePreviewSignature(String entityTypeId, CompoundTag entityData, int tier) {
        // Only the type id, the tier and the six fields below feed the signature, so other changes
        // to the entity data leave it unchanged. Distinct cards can still share a value.
        int h = Objects.hash(entityTypeId, tier);
        if (entityData == null) return h;
        // Each field that is present is folded in as 31 * h + value, and an absent field adds
        // nothing. Reordering these lines changes every signature computed afterwards.
        if (entityData.m_128425_("ArmorItems", 9)) h = 31 * h + entityData.m_128437_("ArmorItems", 10).hashCode();
        if (entityData.m_128425_("HandItems", 9)) h = 31 * h + entityData.m_128437_("HandItems", 10).hashCode();
        if (entityData.m_128425_("CustomName", 8)) h = 31 * h + entityData.m_128461_("CustomName").hashCode();
        if (entityData.m_128425_("Variant", 3)) h = 31 * h + entityData.m_128451_("Variant");
        if (entityData.m_128425_("Type", 3)) h = 31 * h + entityData.m_128451_("Type");
        if (entityData.m_128425_("Natural", 1)) h = 31 * h + (entityData.m_128471_("Natural") ? 1 : 0);
        return h;
    }

    // --- Tier math (config-driven) ---

    public static int maxTier() {
        // Configured values below 2 are raised to 2.
        return Math.max(2, Config.read((ForgeConfigSpec.ConfigValue<Integer>) Config.CARDS.doom.maxTier));
    }

    /** Spirit (Doom Bottle) cost for the upgrade that takes a servant from {@code currentTier} to the next. */
    public static int mergeBottleCost(int currentTier) {
        return mergeBottleCost(currentTier, Config.read(Config.CARDS.doom.mergeBottleCosts));
    }

    /** Variant taking the cost table directly; result is clamped to {@code [0, 7]}. */
    public static int mergeBottleCost(int currentTier, List<? extends Integer> costs) {
        // Tiers below 1, or a missing or empty table, cost 1, not 0.
        if (currentTier < 1 || costs == null || costs.isEmpty()) return 1;
        // The index is currentTier - 1, held at the last entry: with costs [1, 2, 3], tier 1 costs
        // 1 and tier 5 costs 3.
        int idx = Math.min(currentTier - 1, costs.size() - 1);
        // Configured costs are clamped to 0..7, so 10 becomes 7 and -2 becomes 0.
        return Math.max(0, Math.min(7, costs.get(idx)));
    }

    /** Health bonus for the given post-upgrade tier. Tier 1 = 0. */
    public static double healthBonusForTier(int tier) {
        return valueAtTier(tier, Config.read(Config.CARDS.doom.tierHealthBonuses));
    }

    /** All-damage bonus for the given post-upgrade tier. Tier 1 = 0. */
    public static double allDamageBonusForTier(int tier) {
        return valueAtTier(tier, Config.read(Config.CARDS.doom.tierAllDamageBonuses));
    }

    /**
     * Flat damage reduction for the given post-upgrade tier, clamped to
     * {@code [0.0, 0.9]}.
     */
    public static double damageReductionForTier(int tier) {
        return clampDamageReduction(
                valueAtTier(tier, Config.read(Config.CARDS.doom.tierDamageReductions)));
    }

    /** Clamps the configured reduction into {@code [0.0, 0.9]}. */
    public static double clampDamageReduction(double raw) {
        // NaN and non-positive values give 0, and 1.5 is cut to 0.9, so the result never exceeds
        // 0.9.
        if (!Double.isFinite(raw) || raw <= 0) return 0.0;
        return Math.min(0.9, raw);
    }

    /** Additive armor bonus for the given post-upgrade tier. Tier 1 = 0. */
    public static double armorBonusForTier(int tier) {
        return valueAtTier(tier, Config.read(Config.CARDS.doom.tierArmorBonuses));
    }

    public static double toughnessBonusForTier(int tier) {
        return valueAtTier(tier, Config.read(Config.CARDS.doom.tierToughnessBonuses));
    }

    /** Table value for the tier (last entry for tiers past the end); 0 for tier 1 or invalid values. */
    public static double valueAtTier(int tier, List<? extends Number> table) {
        // The table is indexed by post-upgrade tier - 1, so tier 2 reads entry 1 and entry 0 is
        // read only when the table has a single entry. For example, [0, 5, 10] gives 5 for tier 2
        // and 10 for tier 9, while [4] gives 4 for every tier above 1. mergeBottleCost instead
        // indexes by the current tier.
        if (tier <= 1 || table == null || table.isEmpty()) return 0.0;
        int idx = Math.min(tier - 1, table.size() - 1);
        Number raw = table.get(idx);
        if (raw == null) return 0.0;
        double v = raw.doubleValue();
        // NaN, infinite, zero and negative entries all read as 0.
        return Double.isFinite(v) && v > 0 ? v : 0.0;
    }

    /**
     * True if the configured health-scaling mode is {@code DEFAULT_BASE_ADDITION}
     * (case-sensitive).
     */
    public static boolean useDefaultBaseAddition() {
        // This is an exact match, so any other spelling or case returns false.
        return "DEFAULT_BASE_ADDITION".equals(Config.read(Config.CARDS.doom.healthScalingMode));
    }

    /**
     * Absolute cap on the health-bonus surplus in DEFAULT_BASE_ADDITION mode,
     * read from {@code doom.maxHealthBonusCap}. Non-finite or {@code <= 0}
     * values yield {@code 0.0}, meaning no cap.
     */
    public static double maxHealthBonusCap() {
        double cap = Config.read((ForgeConfigSpec.ConfigValue<Double>) Config.CARDS.doom.maxHealthBonusCap);
        // computeCappedHealthAddition treats 0 as no cap.
        return Double.isFinite(cap) && cap > 0.0 ? cap : 0.0;
    }

    /**
     * Health added for the given base health and bonus fraction, limited to
     * {@code cap} when the cap is positive. Returns {@code 0.0} for a
     * non-positive base health or bonus fraction.
     */
    public static double computeCappedHealthAddition(double referenceBaseHealth, double bonusFraction, double cap) {
        if (referenceBaseHealth <= 0.0 || bonusFraction <= 0.0) return 0.0;
        // Base 20 with fraction 0.5 adds 10, cap 6 limits that to 6, and cap 0 leaves it at 10.
        double added = referenceBaseHealth * bonusFraction;
        if (cap > 0.0) {
            added = Math.min(added, cap);
        }
        return added;
    }

    // --- Colour / key helpers ---

    public static String rarityKey(int tier) {
        if (tier <= 1) return "tooltip.goeticlegacy.doom_card.tier.common";
        if (tier == 2) return "tooltip.goeticlegacy.doom_card.tier.uncommon";
        if (tier == 3) return "tooltip.goeticlegacy.doom_card.tier.rare";
        if (tier == 4) return "tooltip.goeticlegacy.doom_card.tier.epic";
        return "tooltip.goeticlegacy.doom_card.tier.transcendent";
    }

    public static ChatFormatting rarityColor(int tier) {
        if (tier <= 1) return ChatFormatting.WHITE;
        if (tier == 2) return ChatFormatting.GREEN;
        if (tier == 3) return ChatFormatting.BLUE;
        if (tier == 4) return ChatFormatting.LIGHT_PURPLE;
        return ChatFormatting.GOLD;
    }

    public static Component rarityComponent(int tier) {
        // Tier 5 and above get no colour here, although rarityColor returns GOLD for them.
        if (tier >= 5) {
            return Component.m_237115_(rarityKey(tier)); // no fixed colour
        }
        return Component.m_237115_(rarityKey(tier)).m_130940_(rarityColor(tier));
    }

    public static Component entityDisplayName(ItemStack stack) {
        CompoundTag data = copyEntityData(stack);
        if (data != null && data.m_128425_("CustomName", 8)) {
            try {
                // A CustomName that fails to parse, or parses to null, falls back to the type
                // name.
                Component parsed = Component.Serializer.m_130701_(data.m_128461_("CustomName"));
                if (parsed != null) return parsed;
            } catch (Exception ignored) {
                // ignore: fall through to type name
            }
        }
        String typeId = entityTypeId(stack);
        if (typeId != null) {
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            // When no registered type is found, the raw id text is shown.
            if (rl != null) {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                if (type != null) return type.m_20676_();
            }
            return Component.m_237113_(typeId);
        }
        return Component.m_237115_("tooltip.goeticlegacy.doom_card.empty");
    }

    // --- Returnable equipment ---

    /**
     * Returns the equipment items from a captured-entity tag's
     * {@code ArmorItems}/{@code HandItems} that should be returned, filtered
     * by the configured non-returnable equipment tags. The tag is not modified.
     */
    public static List<ItemStack> extractReturnableEquipment(CompoundTag entityData) {
        List<? extends String> tagBlacklist = Config.read(Config.CARDS.doom.nonReturnableEquipmentTags);
        // The config list is read once per call, not once per item.
        return extractReturnableEquipment(entityData,
                stack -> matchesConfiguredTagBlacklist(stack, tagBlacklist));
    }

    /**
     * Predicate-aware variant. The {@code tagBlacklist} predicate is consulted
     * for each candidate item; matching items are skipped.
     */
    public static List<ItemStack> extractReturnableEquipment(CompoundTag entityData,
                                                             Predicate<ItemStack> tagBlacklist) {
        List<ItemStack> returned = new ArrayList<ItemStack>();
        if (entityData == null) return returned;
        // ArmorItems are collected before HandItems, so armor comes first in the returned list.
        collectReturnableFromList(entityData, "ArmorItems", "ArmorDropChances", tagBlacklist, returned, false);
        collectReturnableFromList(entityData, "HandItems", "HandDropChances", tagBlacklist, returned, false);
        return returned;
    }

    /**
     * Extracts the returnable equipment from a card's captured entity data and
     * clears those slots in place, using the configured non-returnable
     * equipment tags.
     */
    public static List<ItemStack> extractAndClearReturnableEquipment(ItemStack sacrificedCard) {
        List<? extends String> tagBlacklist = Config.read(Config.CARDS.doom.nonReturnableEquipmentTags);
        return extractAndClearReturnableEquipment(sacrificedCard,
                stack -> matchesConfiguredTagBlacklist(stack, tagBlacklist));
    }

    /** Predicate-aware extract-and-clear, mirrors
     *  {@link #extractReturnableEquipment(CompoundTag, Predicate)}. */
    public static List<ItemStack> extractAndClearReturnableEquipment(ItemStack sacrificedCard,
                                                                     Predicate<ItemStack> tagBlacklist) {
        List<ItemStack> returned = new ArrayList<ItemStack>();
        if (sacrificedCard == null || sacrificedCard.m_41619_()) return returned;
        CompoundTag root = sacrificedCard.m_41737_(ROOT_TAG);
        if (root == null || !root.m_128425_(FIELD_ENTITY_DATA, 10)) return returned;
        CompoundTag entityData = root.m_128469_(FIELD_ENTITY_DATA);
        collectReturnableFromList(entityData, "ArmorItems", "ArmorDropChances", tagBlacklist, returned, true);
        collectReturnableFromList(entityData, "HandItems", "HandDropChances", tagBlacklist, returned, true);
        return returned;
    }

    private static void collectReturnableFromList(CompoundTag entityData,
                                                  String itemsKey,
                                                  String chancesKey,
                                                  Predicate<ItemStack> tagBlacklist,
                                                  List<ItemStack> out,
                                                  boolean clearReturned) {
        // Both lists must exist, and only indexes present in both are checked. With four armor
        // items and two chances, the last two items are neither returned nor cleared.
        if (!entityData.m_128425_(itemsKey, 9) || !entityData.m_128425_(chancesKey, 9)) return;
        ListTag items = entityData.m_128437_(itemsKey, 10);
        ListTag chances = entityData.m_128437_(chancesKey, 5);
        int count = Math.min(items.size(), chances.size());
        for (int i = 0; i < count; i++) {
            ItemStack stack = ItemStack.m_41712_(items.m_128728_(i));
            float dropChance = chances.m_128775_(i);
            if (isReturnableEquipment(stack, dropChance, tagBlacklist)) {
                out.add(stack);
                if (clearReturned) {
                    // Cleared slots are replaced rather than removed, so both lists keep their
                    // length and the item and chance indexes stay aligned.
                    items.set(i, new CompoundTag());
                    chances.set(i, FloatTag.m_128566_(0.0F));
                }
            }
        }
    }

    /**
     * Per-item check shared by the non-mutating getter and the destructive
     * extractor: the stack must be non-empty, have a finite drop chance of at
     * least 1, carry no {@code Enchantments.f_44963_} enchantment, not be a
     * projection item and not match the blacklist predicate.
     */
    public static boolean isReturnableEquipment(ItemStack stack, float dropChance,
                                                Predicate<ItemStack> tagBlacklist) {
        if (stack == null || stack.m_41619_()) return false;
        // Only slots with a drop chance of at least 1.0 qualify, and NaN or infinite chances are
        // rejected.
        if (!Float.isFinite(dropChance) || dropChance < 1.0F) return false;
        if (EnchantmentHelper.m_44843_(Enchantments.f_44963_, stack) > 0) return false;
        // Projection items are never returned as real gear.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128471_("goeticlegacy.projection_item")) {
            return false;
        }
        if (tagBlacklist != null && tagBlacklist.test(stack)) return false;
        return true;
    }

    private static boolean matchesConfiguredTagBlacklist(ItemStack stack, List<? extends String> tagIds) {
        if (tagIds == null || tagIds.isEmpty()) return false;
        for (String raw : tagIds) {
            // A leading '#' is optional. Ids that fail to parse are skipped, and the first
            // matching tag ends the scan.
            String cleaned = raw.startsWith("#") ? raw.substring(1) : raw;
            ResourceLocation id = ResourceLocation.m_135820_(cleaned);
            if (id == null) continue;
            TagKey<Item> tagKey = TagKey.m_203882_(ForgeRegistries.Keys.ITEMS, id);
            if (stack.m_204117_(tagKey)) return true;
        }
        return false;
    }

    // --- Helpers for capture flow ---

    /** Captures a Mob's standard {@code m_20240_} NBT, sanitised. */
    public static CompoundTag captureMobData(Mob mob) {
        CompoundTag tag = new CompoundTag();
        mob.m_20240_(tag);
        return sanitizeEntityData(tag);
    }

    /** Returns the entity type's registry id, or {@code null} if it is not registered. */
    @Nullable
    public static String registryId(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key == null ? null : key.toString();
    }
}
