/*
 * Declares each custom entity type of the mod in one Forge DeferredRegister under the goeticlegacy
 * namespace. Each entry is a supplier that builds the EntityType from its entity constructor with
 * MobCategory.MISC. The suppliers do not run when the class loads. They run once register(bus) has
 * attached ENTITY_TYPES to the mod event bus and the entity-type registry event fires. Until then
 * each RegistryObject field holds only a name, and get() cannot resolve it.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.entity.ArcaneBarrierEntity;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;
import com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity;
import com.renvivel.goeticlegacy.common.entity.wind.GaleChargeEntity;
import com.renvivel.goeticlegacy.common.entity.wind.GaleVortexEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    /**
     * The namespace here must agree with the strings passed to m_20712_ below, which each repeat
     * it as a prefix, such as goeticlegacy:arcane_barrier; changing one means changing all of
     * them.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,
            "goeticlegacy");

    /**
     * Of the eight entries, only this builder chain calls m_20719_; apart from that it matches the
     * other four entries that pass 5.0F, 5.0F to m_20699_.
     */
    public static final RegistryObject<EntityType<ArcaneBarrierEntity>> ARCANE_BARRIER = ENTITY_TYPES.register("arcane_barrier",
            () -> EntityType.Builder.m_20704_(ArcaneBarrierEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 5.0F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:arcane_barrier"));

    /**
     * MAGIC_CIRCLE, STAR_SPHERE, RETRACT_ANIMATION and WILD_BIOME_CIRCLE share one identical chain
     * apart from type and id, so keeping them alike means editing all four.
     */
    public static final RegistryObject<EntityType<MagicCircleEntity>> MAGIC_CIRCLE = ENTITY_TYPES.register("magic_circle",
            () -> EntityType.Builder.m_20704_(MagicCircleEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 5.0F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:magic_circle"));

    public static final RegistryObject<EntityType<StarSphereEntity>> STAR_SPHERE = ENTITY_TYPES.register("star_sphere",
            () -> EntityType.Builder.m_20704_(StarSphereEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 5.0F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:star_sphere"));

    public static final RegistryObject<EntityType<RetractAnimationEntity>> RETRACT_ANIMATION = ENTITY_TYPES.register("retract_animation",
            () -> EntityType.Builder.m_20704_(RetractAnimationEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 5.0F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:retract_animation"));

    public static final RegistryObject<EntityType<WildBiomeCircleEntity>> WILD_BIOME_CIRCLE = ENTITY_TYPES.register(
            "wild_biome_circle",
            () -> EntityType.Builder.m_20704_(WildBiomeCircleEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 5.0F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:wild_biome_circle"));

    /**
     * This chain has no m_20698_ call, unlike the other seven entries. It passes 10 rather than 64
     * to m_20702_ and gives m_20699_ the pair 0.6F and 1.95F.
     */
    public static final RegistryObject<EntityType<TormentorServant>> TORMENTOR_SERVANT = ENTITY_TYPES.register(
            "tormentor_servant",
            () -> EntityType.Builder.m_20704_(TormentorServant::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("goeticlegacy:tormentor_servant"));

    /**
     * This is the only entry that calls m_20717_, here with 1. It also passes the smallest values
     * of any entry to m_20699_, 0.25F by 0.25F.
     */
    public static final RegistryObject<EntityType<GaleChargeEntity>> GALE_CHARGE = ENTITY_TYPES.register("gale_charge",
            () -> EntityType.Builder.m_20704_(GaleChargeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:gale_charge"));

    public static final RegistryObject<EntityType<GaleVortexEntity>> GALE_VORTEX = ENTITY_TYPES.register("gale_vortex",
            () -> EntityType.Builder.m_20704_(GaleVortexEntity::new, MobCategory.MISC)
                    .m_20699_(3.0F, 3.0F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:gale_vortex"));

    /**
     * Private so the holder is never instantiated, since every member is static.
     */
    private ModEntities() {
    }

    /**
     * Must be given the mod event bus before the registry events fire. Calling this method
     * initialises the class first, so all eight entries are already queued when
     * ENTITY_TYPES.register(bus) runs.
     */
    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
    }
}
