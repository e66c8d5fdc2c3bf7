/*
 * Global loot modifier that may append one blueprint stack to chest-like loot. doApply takes the
 * queried table id and gets a probability for it from getBlueprintChance, which checks the
 * configured treasure pouch list first, then chests whose namespace contains goety, then any
 * chests/ path. It rolls that chance against the context's random source and then asks
 * pickWeightedBlueprint for a stack, which comes from PrefabEchoPool.roll only when the context
 * carries a ServerPlayer. CODEC builds the modifier from its conditions alone, so its serialized
 * form carries no extra fields.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEchoPool;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Supplier;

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

public class BlueprintLootModifier extends LootModifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintLootModifier.class);

    public BlueprintLootModifier(LootItemCondition[] conditionsIn) {
        super(conditionsIn);
    }

    @Override
    protected @NotNull ObjectArrayList<ItemStack> doApply(@NotNull ObjectArrayList<ItemStack> generatedLoot, @NotNull LootContext context) {
        ResourceLocation tableId = context.getQueriedLootTableId();
        if (tableId == null) return generatedLoot;

        // A chance of 0 or below disables injection, and a chance of 1 or above skips the draw
        // entirely; for 0.25 the draw from context.m_230907_().m_188501_() must be below 0.25 to
        // continue.
        double chance = getBlueprintChance(tableId);
        if (chance <= 0) return generatedLoot;
        if (chance < 1 && context.m_230907_().m_188501_() >= chance) return generatedLoot;

        ItemStack blueprint = pickWeightedBlueprint(context);
        // Stacks for which m_41619_ is true, such as the f_41583_ returned when there is no
        // player, are not added; the log truncates the chance, so 0.257 logs as 25.
        if (!blueprint.m_41619_()) {
            generatedLoot.add(blueprint);
            LOGGER.debug("Injected blueprint into {} (chance={}%)", tableId, (int)(chance * 100));
        }

        return generatedLoot;
    }

    private static double getBlueprintChance(ResourceLocation id) {
        // Order matters: an id in treasurePouchIds takes the pouch chance even when its path
        // starts with chests/, and a null list simply falls through to the path checks.
        List<? extends String> treasurePouches = Config.read(Config.PREFAB_LOOT.treasurePouchIds);
        if (treasurePouches != null && treasurePouches.contains(id.toString())) {
            return Config.read(Config.PREFAB_LOOT.treasurePouchChance);
        }

        String ns = id.m_135827_();
        String path = id.m_135815_();
        // Substring match, so any namespace containing goety qualifies; this must come before the
        // general chests/ branch or these tables would get the vanilla chance.
        if (ns.contains("goety") && path.startsWith("chests/")) {
            return Config.read(Config.PREFAB_LOOT.goetyChestChance);
        }

        // Any namespace reaches this branch, not only minecraft, so modded chests/ tables also get
        // vanillaChestChance.
        if (path.startsWith("chests/")) {
            return Config.read(Config.PREFAB_LOOT.vanillaChestChance);
        }

        return 0;
    }

    private static ItemStack pickWeightedBlueprint(LootContext context) {
        Entity entity = context.m_78953_(LootContextParams.f_81455_);
        if (!(entity instanceof ServerPlayer player)) {
            LOGGER.debug("Skipped blueprint injection because loot context has no ServerPlayer");
            return ItemStack.f_41583_;
        }

        // The context's own random source is passed so the blueprint choice follows the same
        // randomness as the loot roll; the third argument is null.
        return PrefabEchoPool.roll(player, context.m_230907_(), null);
    }

    /**
     * Memoized so the codec is built once and every codec() call returns the same instance.
     */
    public static final Supplier<Codec<BlueprintLootModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst -> LootModifier.codecStart(inst)
                    .apply(inst, BlueprintLootModifier::new)));

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
