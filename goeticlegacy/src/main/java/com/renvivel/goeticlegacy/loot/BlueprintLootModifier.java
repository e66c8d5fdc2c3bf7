/*
 * Chest-loot modifier that turns the queried loot table ID into a blueprint chance, rolls it, then
 * picks one prefab template by drop weight. Table IDs are classified in order: the configured
 * pouch ID list, then chest paths in any namespace containing "goety", then any other chest path,
 * and every other table gets zero. A template is a candidate only if it is available, its
 * advancement lock (if any) is met by the ServerPlayer in the context, and its weight is positive.
 * Invalid or missing lock advancements are warned about once per template and advancement pair,
 * through a static set shared by all calls.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.registries.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds Prefab Blueprints to chest loot tables.
 * Configured treasure pouch table IDs are checked first, then Goety chests, then any other chests.
 */
public class BlueprintLootModifier extends LootModifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintLootModifier.class);
    /**
     * add() returns false for a key already present, so each bad template and advancement pair is
     * logged only once for the life of this class.
     */
    private static final Set<String> UNKNOWN_ADVANCEMENTS_REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Memoized, so every codec() call returns the same codec instance.
     */
    public static final Supplier<Codec<BlueprintLootModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst -> codecStart(inst).apply(inst, BlueprintLootModifier::new)));

    public BlueprintLootModifier(LootItemCondition[] conditionsIn) {
        super(conditionsIn);
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        ResourceLocation tableId = context.getQueriedLootTableId();
        // Loot produced without a queried table ID cannot be classified, so it gets nothing.
        if (tableId == null) return generatedLoot;

        double chance = getBlueprintChance(tableId);
        if (chance <= 0.0) return generatedLoot;
        // A chance of 1.0 or more skips the roll entirely. With a chance of 0.25, a roll of 0.3
        // returns early and a roll of 0.1 continues.
        if (chance < 1.0 && context.m_230907_().m_188501_() >= chance) return generatedLoot;

        ItemStack blueprint = pickWeightedBlueprint(context);
        // An empty stack means no template qualified or there was no player, so nothing is added.
        if (!blueprint.m_41619_()) {
            generatedLoot.add(blueprint);
            // The percentage is truncated: a chance of 0.257 logs as 25.
            LOGGER.debug("Injected blueprint into {} (chance={}%)", tableId, (int)(chance * 100.0));
        }
        return generatedLoot;
    }

    private static double getBlueprintChance(ResourceLocation id) {
        List<? extends String> pouchIds = Config.read(Config.PREFAB_LOOT.treasurePouchIds);
        // The match uses the full "namespace:path" string. A pouch match wins even when the path
        // also starts with "chests/".
        if (pouchIds != null && pouchIds.contains(id.toString())) {
            return Config.read(Config.PREFAB_LOOT.treasurePouchChance);
        }

        String namespace = id.m_135827_();
        String path = id.m_135815_();
        // This is a substring test on the namespace, so any namespace containing "goety"
        // qualifies, but only for chest paths.
        if (namespace.contains("goety") && path.startsWith("chests/")) {
            return Config.read(Config.PREFAB_LOOT.goetyChestChance);
        }
        if (path.startsWith("chests/")) {
            return Config.read(Config.PREFAB_LOOT.vanillaChestChance);
        }
        return 0.0;
    }

    private static ItemStack pickWeightedBlueprint(LootContext context) {
        PrefabTemplateManager mgr = PrefabTemplateManager.getInstance();
        List<String> available = mgr.getAvailablePrefabs();
        if (available.isEmpty()) return ItemStack.f_41583_;

        // The advancement checks below need a ServerPlayer. If this context entity is anything
        // else, or absent, no blueprint is chosen.
        Entity source = context.m_78953_(LootContextParams.f_81455_);
        if (!(source instanceof ServerPlayer player)) {
            LOGGER.debug("Skipped blueprint injection because loot context has no ServerPlayer");
            return ItemStack.f_41583_;
        }

        List<String> candidates = new ArrayList<>();
        float totalWeight = 0;
        for (String name : available) {
            if (!PrefabTemplateManager.isTemplateAvailable(name)) continue;
            PrefabTemplateManager.GoeticMeta meta = mgr.getMeta(name);
            // A blank advancement means the template is unlocked for everyone.
            if (!meta.advancement.isBlank() && !hasRequiredAdvancement(player, meta.advancement, name)) continue;
            float w = meta.dropWeight;
            // Weights of zero or less are dropped here so they never add to the total or the
            // cumulative walk.
            if (w <= 0) continue;
            candidates.add(name);
            totalWeight += w;
        }
        if (candidates.isEmpty() || totalWeight <= 0) return ItemStack.f_41583_;

        // The roll falls in the range 0..totalWeight. With weights a=1 and b=3, the total is 4,
        // and a roll of 2.0 passes a's cumulative 1 and lands below b's cumulative 4, so b is
        // chosen.
        float roll = context.m_230907_().m_188501_() * totalWeight;
        float cumulative = 0;
        for (String name : candidates) {
            // Weights are re-read from the metadata. This pick relies on them matching the values
            // summed in the first loop.
            cumulative += mgr.getMeta(name).dropWeight;
            if (roll < cumulative) return PrefabBlueprintItem.createReady(ModItems.PREFAB_BLUEPRINT.get(), name);
        }
        // Fallback for floating-point rounding: return the last candidate.
        return PrefabBlueprintItem.createReady(ModItems.PREFAB_BLUEPRINT.get(), candidates.get(candidates.size() - 1));
    }

    private static boolean hasRequiredAdvancement(ServerPlayer player, String advancementId, String templateName) {
        // An unparseable ID yields null, and the template is then excluded.
        ResourceLocation id = ResourceLocation.m_135820_(advancementId);
        if (id == null) {
            reportUnknownAdvancement(advancementId, templateName, "invalid resource location");
            return false;
        }
        // The ID is looked up in this server's advancement registry, so a datapack that lacks it
        // excludes the template.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
        if (advancement == null) {
            reportUnknownAdvancement(advancementId, templateName, "not found on this server");
            return false;
        }
        // Returns true only when the player's progress for the advancement is complete.
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static void reportUnknownAdvancement(String advancementId, String templateName, String reason) {
        // The NUL separator keeps pairs distinct, so a template name and an ID cannot blend into a
        // key that belongs to a different pair.
        String key = templateName + '\0' + advancementId;
        if (UNKNOWN_ADVANCEMENTS_REPORTED.add(key))
            LOGGER.warn("Blueprint template '{}' is locked by advancement '{}' but it is {}. The template will be excluded from loot until the metadata is fixed.",
                    templateName, advancementId, reason);
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
