/*
 * Maps each loot tier to a loot table id, either decoded through CODEC from tier_1, tier_2 and
 * tier_3 keys or built from a structure id by a naming rule. MarkerResolutionPass calls table to
 * pick the id written into each resolved container.
 */
package com.renvivel.goeticlegacy.common.structureworkshop.marker;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

public record LootTableProfile(ResourceLocation tier1, ResourceLocation tier2, ResourceLocation tier3) {

    public static final Codec<LootTableProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ResourceLocation.f_135803_.fieldOf("tier_1").forGetter(LootTableProfile::tier1),
        ResourceLocation.f_135803_.fieldOf("tier_2").forGetter(LootTableProfile::tier2),
        ResourceLocation.f_135803_.fieldOf("tier_3").forGetter(LootTableProfile::tier3)
    ).apply(instance, LootTableProfile::new));

    /**
     * The switch expression covers every LootTier constant, so it needs no default, and adding a
     * tier without a case here fails compilation.
     */
    public ResourceLocation table(LootTier tier) {
        return switch (tier) {
            case TIER_1 -> tier1;
            case TIER_2 -> tier2;
            case TIER_3 -> tier3;
        };
    }

    /**
     * Example: structure id goeticlegacy:crypt gives goeticlegacy:chests/crypt/tier_1, tier_2 and
     * tier_3.
     */
    public static LootTableProfile conventional(ResourceLocation structureId) {
        String base = "chests/" + structureId.m_135815_() + "/tier_";
        return new LootTableProfile(
            ResourceLocation.fromNamespaceAndPath(structureId.m_135827_(), base + "1"),
            ResourceLocation.fromNamespaceAndPath(structureId.m_135827_(), base + "2"),
            ResourceLocation.fromNamespaceAndPath(structureId.m_135827_(), base + "3")
        );
    }
}
