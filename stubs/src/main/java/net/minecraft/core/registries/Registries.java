// Stand-in for net.minecraft.core.registries.Registries (host/library type; only what the mod uses).
// The keys of the registries; where the mod names a key by its SRG name, that field is the key.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import com.mojang.serialization.Codec;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

public final class Registries {
    public static final ResourceKey<Registry<Block>> f_256747_ = ResourceKey.m_135788_(new ResourceLocation("block"));
    public static final ResourceKey<Registry<Item>> f_256913_ = ResourceKey.m_135788_(new ResourceLocation("item"));
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = ResourceKey.m_135788_(new ResourceLocation("entity_type"));
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.m_135788_(new ResourceLocation("dimension"));
    public static final ResourceKey<Registry<Biome>> f_256952_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));
    public static final ResourceKey<Registry<DamageType>> f_268580_ = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    public static final ResourceKey<Registry<Structure>> f_256944_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/structure"));
    public static final ResourceKey<Registry<StructureSet>> f_256998_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_set"));
    public static final ResourceKey<Registry<StructureType<?>>> f_256938_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_type"));
    public static final ResourceKey<Registry<StructurePieceType>> f_256786_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_piece"));
    public static final ResourceKey<Registry<StructureProcessorType<?>>> f_256983_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_processor"));
    public static final ResourceKey<Registry<LootItemConditionType>> f_256976_ = ResourceKey.m_135788_(new ResourceLocation("loot_condition_type"));
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab"));
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = ResourceKey.m_135788_(new ResourceLocation("mob_effect"));
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = ResourceKey.m_135788_(new ResourceLocation("particle_type"));
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE = ResourceKey.m_135788_(new ResourceLocation("attribute"));
    public static final ResourceKey<Registry<ChunkStatus>> CHUNK_STATUS = ResourceKey.m_135788_(new ResourceLocation("chunk_status"));
    public static final ResourceKey<Registry<Codec<?>>> CHUNK_GENERATOR = ResourceKey.m_135788_(new ResourceLocation("worldgen/chunk_generator"));
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = ResourceKey.m_135788_(new ResourceLocation("sound_event"));
    public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = ResourceKey.m_135788_(new ResourceLocation("block_entity_type"));
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = ResourceKey.m_135788_(new ResourceLocation("enchantment"));
    public static final ResourceKey<Registry<Feature<?>>> FEATURE = ResourceKey.m_135788_(new ResourceLocation("worldgen/feature"));
    public static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.m_135788_(new ResourceLocation("fluid"));
    public static final ResourceKey<Registry<MenuType<?>>> MENU = ResourceKey.m_135788_(new ResourceLocation("menu"));
    public static final ResourceKey<Registry<RecipeSerializer<?>>> RECIPE_SERIALIZER = ResourceKey.m_135788_(new ResourceLocation("recipe_serializer"));

    private Registries() {
    }
}
