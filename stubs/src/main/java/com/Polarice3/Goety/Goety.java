// Stand-in for the Goety mod's main class com.Polarice3.Goety.Goety (other mod; only what this add-on uses).
package com.Polarice3.Goety;

import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.client.render.ModEntityRenderers;
import com.Polarice3.Goety.client.render.ModModelLayer;
import com.Polarice3.Goety.common.blocks.ModBlocks;
import com.Polarice3.Goety.common.blocks.entities.ModBlockEntities;
import com.Polarice3.Goety.common.crafting.ModRecipeSerializer;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.network.ModNetwork;
import com.Polarice3.Goety.common.ritual.ModRitualFactory;
import com.Polarice3.Goety.config.AttributesConfig;
import com.Polarice3.Goety.config.ItemConfig;
import com.Polarice3.Goety.config.MainConfig;
import com.Polarice3.Goety.config.MobsConfig;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.init.ModAttributes;
import com.Polarice3.Goety.init.ModKeybindings;
import com.Polarice3.Goety.init.ModSounds;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegistryObject;

@Mod(Goety.MOD_ID)
public class Goety {
    public static final String MOD_ID = "goety";

    public Goety(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        ModBlocks.BLOCKS.register(bus);
        ModBlockEntities.BLOCK_ENTITIES.register(bus);
        ModRitualFactory.RITUAL_FACTORIES.register(bus);
        ModItems.ITEMS.register(bus);
        ModEntityType.ENTITY_TYPES.register(bus);
        GoetyEffects.EFFECTS.register(bus);
        ModSounds.SOUNDS.register(bus);
        ModEnchantments.ENCHANTMENTS.register(bus);
        ModParticleTypes.PARTICLE_TYPES.register(bus);
        ModAttributes.ATTRIBUTES.register(bus);
        ModRecipeSerializer.RECIPE_SERIALIZERS.register(bus);
        ModRecipeSerializer.RECIPE_TYPES.register(bus);
        bus.addListener(Goety::createEntityAttributes);
        bus.addListener(Goety::addPlayerAttributes);
        bus.addListener(ModKeybindings::registerKeys);
        bus.addListener(ModModelLayer::registerLayerDefinitions);
        bus.addListener(ModEntityRenderers::registerRenderers);
        ModNetwork.init();
        ModContainer container = context.getContainer();
        if (container != null) {
            container.addConfig(new ModConfig(ModConfig.Type.COMMON, MainConfig.SPEC, container, "goety.toml"));
            container.addConfig(new ModConfig(ModConfig.Type.COMMON, SpellConfig.SPEC, container, "goety-spells.toml"));
            container.addConfig(new ModConfig(ModConfig.Type.COMMON, MobsConfig.SPEC, container, "goety-mobs.toml"));
            container.addConfig(new ModConfig(ModConfig.Type.COMMON, ItemConfig.SPEC, container, "goety-items.toml"));
            container.addConfig(new ModConfig(ModConfig.Type.COMMON, AttributesConfig.SPEC, container, "goety-attributes.toml"));
        }
    }

    public static ResourceLocation location(String path) {
        return new ResourceLocation(MOD_ID, path);
    }

    private static void createEntityAttributes(EntityAttributeCreationEvent event) {
        // In this stub every listed servant type gets the same single attribute set built from
        // Owned's custom attributes, whereas the Goety mod gives each of these mobs its own
        // attributes.
        AttributeSupplier attributes = Owned.setCustomAttributes().m_22265_();
        for (RegistryObject<? extends EntityType<? extends LivingEntity>> type : List.of(
                ModEntityType.BLASTLING_SERVANT, ModEntityType.SNARELING_SERVANT, ModEntityType.WATCHLING_SERVANT,
                ModEntityType.BURNING_HOGLIN, ModEntityType.EVOKER_SERVANT, ModEntityType.NEOLLAGER,
                ModEntityType.PILLAGER_SERVANT, ModEntityType.VINDICATOR_SERVANT, ModEntityType.REDSTONE_MINISTROSITY,
                ModEntityType.STONE_MINISTROSITY, ModEntityType.TOTEMIC_BOMB, ModEntityType.TOTEMIC_WALL)) {
            event.put(type.get(), attributes);
        }
    }

    private static void addPlayerAttributes(EntityAttributeModificationEvent event) {
        for (RegistryObject<Attribute> attribute : ModAttributes.ATTRIBUTES.getEntries()) {
            event.add(EntityType.f_20532_, attribute.get());
        }
    }
}
