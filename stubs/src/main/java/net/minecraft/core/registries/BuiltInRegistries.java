// Stand-in for net.minecraft.core.registries.BuiltInRegistries (host/library type; only what the mod uses).
// The static registries. REGISTRY holds every one of them by key, so a registry can be found from its key.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import com.mojang.serialization.Codec;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

public final class BuiltInRegistries {
    private static final ResourceKey<Registry<Registry<?>>> ROOT = ResourceKey.m_135788_(new ResourceLocation("root"));
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ROOT);

    public static final Registry<Item> f_257033_ = create(Registries.f_256913_);
    public static final Registry<Item> ITEM = f_257033_;
    public static final Registry<Block> f_256975_ = create(Registries.f_256747_);
    public static final Registry<MobEffect> f_256974_ = create(Registries.MOB_EFFECT);
    public static final Registry<EntityType<?>> f_256780_ = create(Registries.f_256939_);
    public static final Registry<ParticleType<?>> f_257034_ = create(Registries.PARTICLE_TYPE);
    public static final Registry<Attribute> f_256951_ = create(Registries.ATTRIBUTE);
    public static final Registry<ChunkStatus> f_256940_ = create(Registries.CHUNK_STATUS);
    public static final Registry<Codec<?>> f_256914_ = create(Registries.CHUNK_GENERATOR);
    public static final Registry<SoundEvent> f_256894_ = create(Registries.SOUND_EVENT);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<Enchantment> f_256876_ = create(Registries.ENCHANTMENT);
    public static final Registry<Feature<?>> FEATURE = create(Registries.FEATURE);
    public static final Registry<Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = create(Registries.f_256938_);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = create(Registries.f_256786_);
    public static final Registry<StructureProcessorType<?>> STRUCTURE_PROCESSOR = create(Registries.f_256983_);
    public static final Registry<LootItemConditionType> LOOT_CONDITION_TYPE = create(Registries.f_256976_);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.f_279569_);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        // Registry setup ends here; unlike the game, this class has no bootstrap or freeze step.
        REGISTRY.register(key.m_135782_(), registry);
        return registry;
    }
}
