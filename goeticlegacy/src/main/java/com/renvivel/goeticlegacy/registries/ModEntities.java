/*
 * Registers every entity type of the mod with Forge's entity-type registry under the goeticlegacy
 * namespace, through one shared DeferredRegister. Each static field hands that register a
 * supplier, and the supplier runs EntityType.Builder with the entity's constructor reference and a
 * MobCategory. The order is fixed: loading the class creates ENTITY_TYPES and then queues each
 * supplier in field order, register(modBus) hooks the queue to the mod bus, and Forge's registry
 * event then calls the suppliers and fills the RegistryObjects. Other code reads the built types
 * through get() on these fields, and only after that event.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.dice.ThrownGoldenDice;
import com.renvivel.goeticlegacy.common.entity.ArcaneBarrierEntity;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;
import com.renvivel.goeticlegacy.common.entity.VizierSoulAuxiliary;
import com.renvivel.goeticlegacy.common.entity.VizierSoulSword;
import com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravityCoreEntity;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravitySphereEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryLanceEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageProjectionEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageRelicEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPoolEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueArcherEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueArcherServantEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueGeomancyArrow;
import com.renvivel.goeticlegacy.common.entity.statue.StatueGolemEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueGolemServantEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueShieldGuardEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueShieldGuardServantEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSpearmanEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSpearmanServantEntity;
import com.renvivel.goeticlegacy.common.entity.nihilsword.NihilSwordWaveEntity;
import com.renvivel.goeticlegacy.common.entity.wind.GaleChargeEntity;
import com.renvivel.goeticlegacy.common.entity.wind.GaleVortexEntity;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeRiftEntity;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds every entity type of the mod as a static RegistryObject. The EntityType objects themselves
 * are built only when the entity-type registry event runs.
 */
public final class ModEntities {
    /**
     * Must stay above every entry below. Static fields initialise in source order, so a
     * register(...) call placed before this line would run against null and class loading would
     * fail. Each path given to register becomes the id "goeticlegacy:<path>".
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "goeticlegacy");

    /**
     * Every entry follows this pattern. The lambda is a supplier that Forge calls once during
     * registration, so the builder chain runs then, not when the class loads. Calling get() on a
     * RegistryObject before then throws, so code that runs earlier can hold the field but not its
     * value. Worlds save entities under the registry id, so renaming a path stops existing saved
     * instances from loading.
     */
    public static final RegistryObject<EntityType<SageCavalryLanceEntity>> SAGE_CAVALRY_LANCE =
            ENTITY_TYPES.register("sage_cavalry_lance", () -> EntityType.Builder
                    .<SageCavalryLanceEntity>m_20704_(SageCavalryLanceEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20698_()
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:sage_cavalry_lance"));

    /**
     * Same builder arguments as SAGE_CAVALRY_LANCE; the two are configured separately, so changing
     * one leaves the other as is.
     */
    public static final RegistryObject<EntityType<StatueGeomancyArrow>> STATUE_GEOMANCY_ARROW =
            ENTITY_TYPES.register("statue_geomancy_arrow", () -> EntityType.Builder
                    .<StatueGeomancyArrow>m_20704_(StatueGeomancyArrow::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20698_()
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_geomancy_arrow"));

    /**
     * Unlike the lance and arrow above, this calls m_20719_ and not m_20698_, and keeps their
     * m_20702_(8) and m_20717_(1). MeteorEntity::new is the factory passed to m_20704_, so
     * MeteorEntity needs a constructor that fits the factory type m_20704_ takes. A mismatch fails
     * at compile time, not at registration.
     */
    public static final RegistryObject<EntityType<MeteorEntity>> METEOR =
            ENTITY_TYPES.register("meteor", () -> EntityType.Builder
                    .<MeteorEntity>m_20704_(MeteorEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:meteor"));

    /**
     * SAGE_STARFALL and STARFALL_POOL differ only in the m_20702_ value, 32 against 16. Every
     * other argument is shared, including m_20717_(20).
     */
    public static final RegistryObject<EntityType<SageStarfallEntity>> SAGE_STARFALL =
            ENTITY_TYPES.register("sage_starfall", () -> EntityType.Builder
                    .<SageStarfallEntity>m_20704_(SageStarfallEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(32)
                    .m_20717_(20)
                    .m_20712_("goeticlegacy:sage_starfall"));

    /**
     * Each register call builds its own EntityType object. Code that compares types by identity
     * can therefore tell this from SAGE_STARFALL, even though only one builder argument differs.
     * Its saved id is goeticlegacy:starfall_pool, without the sage_ prefix its partner's id has.
     */
    public static final RegistryObject<EntityType<StarfallPoolEntity>> STARFALL_POOL =
            ENTITY_TYPES.register("starfall_pool", () -> EntityType.Builder
                    .<StarfallPoolEntity>m_20704_(StarfallPoolEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(16)
                    .m_20717_(20)
                    .m_20712_("goeticlegacy:starfall_pool"));

    /**
     * The only 5F by 5F entry that also calls m_20719_. Like the four after it, it sets no
     * m_20717_ value, so the builder default applies.
     */
    public static final RegistryObject<EntityType<ArcaneBarrierEntity>> ARCANE_BARRIER =
            ENTITY_TYPES.register("arcane_barrier", () -> EntityType.Builder
                    .<ArcaneBarrierEntity>m_20704_(ArcaneBarrierEntity::new, MobCategory.MISC)
                    .m_20699_(5F, 5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:arcane_barrier"));

    /**
     * MAGIC_CIRCLE, STAR_SPHERE, RETRACT_ANIMATION and WILD_BIOME_CIRCLE have identical builder
     * arguments and differ only in class and id.
     */
    public static final RegistryObject<EntityType<MagicCircleEntity>> MAGIC_CIRCLE =
            ENTITY_TYPES.register("magic_circle", () -> EntityType.Builder
                    .<MagicCircleEntity>m_20704_(MagicCircleEntity::new, MobCategory.MISC)
                    .m_20699_(5F, 5F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:magic_circle"));

    /**
     * The id goeticlegacy:star_sphere, taken from the register path, is what worlds save and
     * commands use for this prefab class. Without an m_20719_ call it stays one of the four plain
     * 5F by 5F entries and does not match ARCANE_BARRIER.
     */
    public static final RegistryObject<EntityType<StarSphereEntity>> STAR_SPHERE =
            ENTITY_TYPES.register("star_sphere", () -> EntityType.Builder
                    .<StarSphereEntity>m_20704_(StarSphereEntity::new, MobCategory.MISC)
                    .m_20699_(5F, 5F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:star_sphere"));

    /**
     * Like the other 5F by 5F entries, this sets no m_20717_ value. Adding one here changes only
     * this type, because each entry builds its own EntityType and the matching values are copied,
     * not shared.
     */
    public static final RegistryObject<EntityType<RetractAnimationEntity>> RETRACT_ANIMATION =
            ENTITY_TYPES.register("retract_animation", () -> EntityType.Builder
                    .<RetractAnimationEntity>m_20704_(RetractAnimationEntity::new, MobCategory.MISC)
                    .m_20699_(5F, 5F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:retract_animation"));

    /**
     * WildBiomeCircleEntity sits in common.entity and not in the prefab package of the three
     * entries above, yet it is registered with exactly their builder arguments. Changing one of
     * the four does not carry over to the others.
     */
    public static final RegistryObject<EntityType<WildBiomeCircleEntity>> WILD_BIOME_CIRCLE =
            ENTITY_TYPES.register("wild_biome_circle", () -> EntityType.Builder
                    .<WildBiomeCircleEntity>m_20704_(WildBiomeCircleEntity::new, MobCategory.MISC)
                    .m_20699_(5F, 5F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:wild_biome_circle"));

    /**
     * Shares 0.6f by 1.95f and m_20702_(10) with TORMENTOR_SERVANT.
     */
    public static final RegistryObject<EntityType<VizierSoulAuxiliary>> VIZIER_SOUL_AUXILIARY = ENTITY_TYPES.register("vizier_soul_auxiliary",
            () -> EntityType.Builder.<VizierSoulAuxiliary>m_20704_(VizierSoulAuxiliary::new, MobCategory.MISC)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(10)
                    .m_20712_("vizier_soul_auxiliary"));

    /**
     * Passes 0.5f by 0.5f with m_20702_(8) and m_20717_(1), the same values the lance and arrow
     * use, but it has no m_20698_ call. Like VIZIER_SOUL_AUXILIARY and SAGE_RELIC, it gives
     * m_20712_ the path without the goeticlegacy: prefix. The registry id still comes from the
     * register call, so it is goeticlegacy:vizier_soul_sword.
     */
    public static final RegistryObject<EntityType<VizierSoulSword>> VIZIER_SOUL_SWORD = ENTITY_TYPES.register("vizier_soul_sword",
            () -> EntityType.Builder.<VizierSoulSword>m_20704_(VizierSoulSword::new, MobCategory.MISC)
                    .m_20699_(0.5f, 0.5f).m_20702_(8).m_20717_(1)
                    .m_20712_("vizier_soul_sword"));

    /**
     * This type is MISC, while the statue servants further down are MONSTER. So this servant does
     * not count toward the monster spawn cap those do. Like VIZIER_SOUL_AUXILIARY it sets no
     * m_20717_ value, so the builder default applies.
     */
    public static final RegistryObject<EntityType<TormentorServant>> TORMENTOR_SERVANT =
            ENTITY_TYPES.register("tormentor_servant", () -> EntityType.Builder
                    .<TormentorServant>m_20704_(TormentorServant::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("goeticlegacy:tormentor_servant"));

    /**
     * Here m_20719_ comes after m_20717_, where the other entries call it before m_20702_.
     * Whatever the order, the supplier's return type shows that m_20712_ is the call that turns
     * the builder into the EntityType handed to the registry, so it has to stay last.
     */
    public static final RegistryObject<EntityType<SageRelicEntity>> SAGE_RELIC =
            ENTITY_TYPES.register("sage_relic", () -> EntityType.Builder
                    .<SageRelicEntity>m_20704_(SageRelicEntity::new, MobCategory.MISC)
                    .m_20699_(2.6F, 0.9F)
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("sage_relic"));

    /**
     * SAGE is in the MONSTER category, which decides the natural-spawning cap it counts against.
     * SAGE_PROJECTION below repeats its 1.2F by 3.2F arguments but is MISC. It also adds m_20716_
     * and m_20698_.
     */
    public static final RegistryObject<EntityType<SageEntity>> SAGE =
            ENTITY_TYPES.register("sage", () -> EntityType.Builder
                    .<SageEntity>m_20704_(SageEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 3.2F)
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:sage"));

    /**
     * Its id, goeticlegacy:sage_projection, is separate from goeticlegacy:sage. A saved projection
     * therefore reloads as this type and not as SAGE, even though both pass 1.2F by 3.2F to
     * m_20699_ and share m_20702_(64) and m_20717_(1).
     */
    public static final RegistryObject<EntityType<SageProjectionEntity>> SAGE_PROJECTION =
            ENTITY_TYPES.register("sage_projection", () -> EntityType.Builder
                    .<SageProjectionEntity>m_20704_(SageProjectionEntity::new, MobCategory.MISC)
                    .m_20699_(1.2F, 3.2F)
                    .m_20716_()
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:sage_projection"));

    /**
     * Uses the same calls and values as SAGE_PROJECTION except for m_20716_, which it leaves out.
     * It passes 0.98F by 0.98F. It is MISC, so it is left out of the monster spawn count that SAGE
     * belongs to.
     */
    public static final RegistryObject<EntityType<SageArcaneTowerNodeEntity>> SAGE_ARCANE_TOWER_NODE =
            ENTITY_TYPES.register("sage_arcane_tower_node", () -> EntityType.Builder
                    .<SageArcaneTowerNodeEntity>m_20704_(SageArcaneTowerNodeEntity::new, MobCategory.MISC)
                    .m_20699_(0.98F, 0.98F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:sage_arcane_tower_node"));

    /**
     * The three statues and their three servants below all pass 0.9F by 1.95F, m_20698_, m_20719_,
     * m_20702_(64) and m_20717_(1). Each servant matches its statue exactly, and SAGE_CAVALRY uses
     * the same set.
     */
    public static final RegistryObject<EntityType<StatueSpearmanEntity>> STATUE_SPEARMAN =
            ENTITY_TYPES.register("statue_spearman", () -> EntityType.Builder
                    .<StatueSpearmanEntity>m_20704_(StatueSpearmanEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_spearman"));

    /**
     * The shared statue values are written out again in each entry rather than taken from one
     * helper. A change meant for the whole set has to be repeated in all seven matching entries to
     * keep them equal.
     */
    public static final RegistryObject<EntityType<StatueShieldGuardEntity>> STATUE_SHIELD_GUARD =
            ENTITY_TYPES.register("statue_shield_guard", () -> EntityType.Builder
                    .<StatueShieldGuardEntity>m_20704_(StatueShieldGuardEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_shield_guard"));

    /**
     * MONSTER, like the other statues. That category sets which natural-spawn cap the type is
     * counted under. Moving it to MISC would take it out of that count but leave its builder
     * arguments unchanged.
     */
    public static final RegistryObject<EntityType<StatueArcherEntity>> STATUE_ARCHER =
            ENTITY_TYPES.register("statue_archer", () -> EntityType.Builder
                    .<StatueArcherEntity>m_20704_(StatueArcherEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_archer"));

    /**
     * Servants use MONSTER, the same category as the statue they match. TORMENTOR_SERVANT, by
     * contrast, is MISC, so the two kinds of servant count under different spawn caps.
     */
    public static final RegistryObject<EntityType<StatueSpearmanServantEntity>> STATUE_SPEARMAN_SERVANT =
            ENTITY_TYPES.register("statue_spearman_servant", () -> EntityType.Builder
                    .<StatueSpearmanServantEntity>m_20704_(StatueSpearmanServantEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_spearman_servant"));

    /**
     * This entry and STATUE_SHIELD_GUARD build two distinct EntityType objects from identical
     * arguments. A statue and its servant differ only in entity class and saved id,
     * goeticlegacy:statue_shield_guard_servant here.
     */
    public static final RegistryObject<EntityType<StatueShieldGuardServantEntity>> STATUE_SHIELD_GUARD_SERVANT =
            ENTITY_TYPES.register("statue_shield_guard_servant", () -> EntityType.Builder
                    .<StatueShieldGuardServantEntity>m_20704_(StatueShieldGuardServantEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_shield_guard_servant"));

    /**
     * The last of the three standard statue servants. Its arguments repeat STATUE_ARCHER call for
     * call, so a change to one needs the same edit here to keep the pair equal.
     */
    public static final RegistryObject<EntityType<StatueArcherServantEntity>> STATUE_ARCHER_SERVANT =
            ENTITY_TYPES.register("statue_archer_servant", () -> EntityType.Builder
                    .<StatueArcherServantEntity>m_20704_(StatueArcherServantEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_archer_servant"));

    /**
     * The golem pair shares 1.4F by 2.0F and, unlike the other statues, has no m_20698_ call.
     */
    public static final RegistryObject<EntityType<StatueGolemEntity>> STATUE_GOLEM =
            ENTITY_TYPES.register("statue_golem", () -> EntityType.Builder
                    .<StatueGolemEntity>m_20704_(StatueGolemEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 2.0F)
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_golem"));

    /**
     * Matches STATUE_GOLEM argument for argument, including the missing m_20698_ call. It stays
     * MONSTER like the other servants.
     */
    public static final RegistryObject<EntityType<StatueGolemServantEntity>> STATUE_GOLEM_SERVANT =
            ENTITY_TYPES.register("statue_golem_servant", () -> EntityType.Builder
                    .<StatueGolemServantEntity>m_20704_(StatueGolemServantEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 2.0F)
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:statue_golem_servant"));

    /**
     * SageCavalryEntity lives in the cavalry package, yet it uses the statues' full argument set.
     * The lance and the horse are registered as separate types with their own ids, so each can be
     * changed or spawned on its own.
     */
    public static final RegistryObject<EntityType<SageCavalryEntity>> SAGE_CAVALRY =
            ENTITY_TYPES.register("sage_cavalry", () -> EntityType.Builder
                    .<SageCavalryEntity>m_20704_(SageCavalryEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:sage_cavalry"));

    /**
     * The horse is CREATURE while SAGE_CAVALRY is MONSTER, so the two count in different spawn
     * categories.
     */
    public static final RegistryObject<EntityType<SageCavalryHorseEntity>> SAGE_CAVALRY_HORSE =
            ENTITY_TYPES.register("sage_cavalry_horse", () -> EntityType.Builder
                    .<SageCavalryHorseEntity>m_20704_(SageCavalryHorseEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.4F, 1.6F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:sage_cavalry_horse"));

    /**
     * Uses 3, the smallest m_20702_ value in this class, with m_20717_(2).
     */
    public static final RegistryObject<EntityType<EarthSpiritEntity>> EARTH_SPIRIT =
            ENTITY_TYPES.register("earth_spirit", () -> EntityType.Builder
                    .<EarthSpiritEntity>m_20704_(EarthSpiritEntity::new, MobCategory.MISC)
                    .m_20699_(0.39000002f, 0.54f)
                    .m_20702_(3)
                    .m_20717_(2)
                    .m_20712_("goeticlegacy:earth_spirit"));

    /**
     * AXIS_GRAVITY_CORE, AXIS_GRAVITY_SPHERE and GALES_WAKE_RIFT are the only entries passing 96
     * to m_20702_.
     */
    public static final RegistryObject<EntityType<AxisGravityCoreEntity>> AXIS_GRAVITY_CORE =
            ENTITY_TYPES.register("axis_gravity_core", () -> EntityType.Builder
                    .<AxisGravityCoreEntity>m_20704_(AxisGravityCoreEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 0.65F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:axis_gravity_core"));

    /**
     * Calls m_20719_ but not m_20698_, with a 2.75F by 3.0F size. It also uses m_20702_(64), not
     * the 96 of the two gravity entries around it.
     */
    public static final RegistryObject<EntityType<AxisEruptionTurretEntity>> AXIS_ERUPTION_TURRET =
            ENTITY_TYPES.register("axis_eruption_turret", () -> EntityType.Builder
                    .<AxisEruptionTurretEntity>m_20704_(AxisEruptionTurretEntity::new, MobCategory.MISC)
                    .m_20699_(2.75F, 3.0F)
                    .m_20719_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:axis_eruption_turret"));

    /**
     * Identical to AXIS_GRAVITY_CORE except that m_20699_ gets 1.0F by 1.0F instead of 0.65F by
     * 0.65F.
     */
    public static final RegistryObject<EntityType<AxisGravitySphereEntity>> AXIS_GRAVITY_SPHERE =
            ENTITY_TYPES.register("axis_gravity_sphere", () -> EntityType.Builder
                    .<AxisGravitySphereEntity>m_20704_(AxisGravitySphereEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:axis_gravity_sphere"));

    /**
     * Uses the 0.25F by 0.25F of SAGE_CAVALRY_LANCE and STATUE_GEOMANCY_ARROW, but m_20702_(64) in
     * place of their 8. Like the lance and arrow, it has no m_20719_ call.
     */
    public static final RegistryObject<EntityType<GaleChargeEntity>> GALE_CHARGE =
            ENTITY_TYPES.register("gale_charge", () -> EntityType.Builder
                    .<GaleChargeEntity>m_20704_(GaleChargeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:gale_charge"));

    /**
     * GALES_WAKE_WIND_BLADE and NIHIL_SWORD_WAVE share 1.6F by 0.6F. NIHIL_SWORD_WAVE adds m_20716_,
     * which only SAGE_PROJECTION also calls.
     */
    public static final RegistryObject<EntityType<GalesWakeWindBladeEntity>> GALES_WAKE_WIND_BLADE =
            ENTITY_TYPES.register("gales_wake_wind_blade", () -> EntityType.Builder
                    .<GalesWakeWindBladeEntity>m_20704_(GalesWakeWindBladeEntity::new, MobCategory.MISC)
                    .m_20699_(1.6F, 0.6F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:gales_wake_wind_blade"));

    /**
     * The register path is void_sword_wave, not a form of the field or class name. Saves and
     * commands therefore use goeticlegacy:void_sword_wave. Renaming the field or class keeps saved
     * entities loadable; changing this path does not.
     */
    public static final RegistryObject<EntityType<NihilSwordWaveEntity>> NIHIL_SWORD_WAVE =
            ENTITY_TYPES.register("void_sword_wave", () -> EntityType.Builder
                    .<NihilSwordWaveEntity>m_20704_(NihilSwordWaveEntity::new, MobCategory.MISC)
                    .m_20699_(1.6F, 0.6F)
                    .m_20698_()
                    .m_20716_()
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:void_sword_wave"));

    /**
     * Has the largest m_20699_ arguments here, 14F by 14F. Its m_20717_(20) is shared only with
     * SAGE_STARFALL and STARFALL_POOL.
     */
    public static final RegistryObject<EntityType<GalesWakeRiftEntity>> GALES_WAKE_RIFT =
            ENTITY_TYPES.register("gales_wake_rift", () -> EntityType.Builder
                    .<GalesWakeRiftEntity>m_20704_(GalesWakeRiftEntity::new, MobCategory.MISC)
                    .m_20699_(14F, 14F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(96)
                    .m_20717_(20)
                    .m_20712_("goeticlegacy:gales_wake_rift"));

    /**
     * Gives m_20699_ 3F by 3F and sets no m_20717_, leaving the builder default in place like the
     * 5F by 5F entries and the two 0.6F by 1.95F ones. It calls m_20698_ without m_20719_.
     */
    public static final RegistryObject<EntityType<GaleVortexEntity>> GALE_VORTEX =
            ENTITY_TYPES.register("gale_vortex", () -> EntityType.Builder
                    .<GaleVortexEntity>m_20704_(GaleVortexEntity::new, MobCategory.MISC)
                    .m_20699_(3F, 3F)
                    .m_20698_()
                    .m_20702_(64)
                    .m_20712_("goeticlegacy:gale_vortex"));

    /**
     * Thrown golden coins and dice. The entity builds its own bounding box, so the size here only
     * matches the coin's 0.18 half-extent.
     */
    public static final RegistryObject<EntityType<ThrownGoldenDice>> THROWN_GOLDEN_DICE =
            ENTITY_TYPES.register("thrown_golden_dice", () -> EntityType.Builder
                    .<ThrownGoldenDice>m_20704_(ThrownGoldenDice::new, MobCategory.MISC)
                    .m_20699_(0.36F, 0.36F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("goeticlegacy:thrown_golden_dice"));

    /**
     * Call this once, with the mod event bus, during mod construction. DeferredRegister attaches
     * to the registry event there and throws if it is attached to a bus a second time. Until that
     * event fires, every RegistryObject in this class is empty.
     */
    public static void register(IEventBus modBus) {
        // This is the overload taking an IEventBus, not the (path, supplier) form the fields use.
        // Calling ModEntities.register initialises the class first, so every field initialiser has
        // already queued its supplier before this line attaches the register to the bus.
        ENTITY_TYPES.register(modBus);
    }

    /**
     * Only static registrations live here, so the class is never instantiated.
     */
    private ModEntities() {}
}
