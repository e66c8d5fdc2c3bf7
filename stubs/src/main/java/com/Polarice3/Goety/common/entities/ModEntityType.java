// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.ModEntityType (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.ally.golem.RedstoneGolem;
import com.Polarice3.Goety.common.entities.ally.golem.RedstoneMinistrosity;
import com.Polarice3.Goety.common.entities.ally.golem.RedstoneMonstrosity;
import com.Polarice3.Goety.common.entities.ally.golem.StoneMinistrosity;
import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.common.entities.ally.illager.Neollager;
import com.Polarice3.Goety.common.entities.ally.illager.PillagerServant;
import com.Polarice3.Goety.common.entities.ally.illager.VindicatorServant;
import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.Polarice3.Goety.common.entities.hostile.BroodMother;
import com.Polarice3.Goety.common.entities.hostile.illagers.HostileRedstoneMonstrosity;
import com.Polarice3.Goety.common.entities.neutral.BurningHoglin;
import com.Polarice3.Goety.common.entities.neutral.TotemicBomb;
import com.Polarice3.Goety.common.entities.neutral.TotemicWall;
import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.EarthFist;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.common.entities.projectiles.HellBlast;
import com.Polarice3.Goety.common.entities.projectiles.HellBolt;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.common.entities.projectiles.ScatterBomb;
import com.Polarice3.Goety.common.entities.projectiles.ScatterMine;
import com.Polarice3.Goety.common.entities.projectiles.SmackStone;
import com.Polarice3.Goety.common.entities.projectiles.VoidShock;
import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.Polarice3.Goety.common.entities.util.ModFallingBlock;
import com.Polarice3.Goety.common.entities.util.UpdraftBlast;
import com.Polarice3.Goety.common.entities.util.VoidLightningTrap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityType {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, Goety.MOD_ID);

    public static final RegistryObject<EntityType<Summoned>> BLASTLING_SERVANT = ENTITY_TYPES.register("blastling_servant",
            () -> EntityType.Builder.<Summoned>m_20704_(Summoned::new, MobCategory.MONSTER).m_20699_(0.6F, 0.6F).m_20712_("goety:blastling_servant"));

    public static final RegistryObject<EntityType<Summoned>> SNARELING_SERVANT = ENTITY_TYPES.register("snareling_servant",
            () -> EntityType.Builder.<Summoned>m_20704_(Summoned::new, MobCategory.MONSTER).m_20699_(0.6F, 0.6F).m_20712_("goety:snareling_servant"));

    public static final RegistryObject<EntityType<Summoned>> WATCHLING_SERVANT = ENTITY_TYPES.register("watchling_servant",
            () -> EntityType.Builder.<Summoned>m_20704_(Summoned::new, MobCategory.MONSTER).m_20699_(0.6F, 0.6F).m_20712_("goety:watchling_servant"));

    public static final RegistryObject<EntityType<BurningHoglin>> BURNING_HOGLIN = ENTITY_TYPES.register("burning_hoglin",
            () -> EntityType.Builder.<BurningHoglin>m_20704_(BurningHoglin::new, MobCategory.MONSTER).m_20699_(1.4F, 1.4F).m_20712_("goety:burning_hoglin"));

    public static final RegistryObject<EntityType<AbstractIllagerServant>> EVOKER_SERVANT = ENTITY_TYPES.register("evoker_servant",
            () -> EntityType.Builder.<AbstractIllagerServant>m_20704_(AbstractIllagerServant::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("goety:evoker_servant"));

    public static final RegistryObject<EntityType<Neollager>> NEOLLAGER = ENTITY_TYPES.register("neollager",
            () -> EntityType.Builder.<Neollager>m_20704_(Neollager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("goety:neollager"));

    public static final RegistryObject<EntityType<PillagerServant>> PILLAGER_SERVANT = ENTITY_TYPES.register("pillager_servant",
            () -> EntityType.Builder.<PillagerServant>m_20704_(PillagerServant::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("goety:pillager_servant"));

    public static final RegistryObject<EntityType<VindicatorServant>> VINDICATOR_SERVANT = ENTITY_TYPES.register("vindicator_servant",
            () -> EntityType.Builder.<VindicatorServant>m_20704_(VindicatorServant::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("goety:vindicator_servant"));

    public static final RegistryObject<EntityType<RedstoneMinistrosity>> REDSTONE_MINISTROSITY = ENTITY_TYPES.register("redstone_ministrosity",
            () -> EntityType.Builder.<RedstoneMinistrosity>m_20704_(RedstoneMinistrosity::new, MobCategory.MONSTER).m_20699_(1.0F, 1.6F).m_20712_("goety:redstone_ministrosity"));

    public static final RegistryObject<EntityType<StoneMinistrosity>> STONE_MINISTROSITY = ENTITY_TYPES.register("stone_ministrosity",
            () -> EntityType.Builder.<StoneMinistrosity>m_20704_(StoneMinistrosity::new, MobCategory.MONSTER).m_20699_(1.0F, 1.6F).m_20712_("goety:stone_ministrosity"));

    public static final RegistryObject<EntityType<TotemicBomb>> TOTEMIC_BOMB = ENTITY_TYPES.register("totemic_bomb",
            () -> EntityType.Builder.<TotemicBomb>m_20704_(TotemicBomb::new, MobCategory.MISC).m_20699_(1.0F, 2.0F).m_20712_("goety:totemic_bomb"));

    public static final RegistryObject<EntityType<TotemicWall>> TOTEMIC_WALL = ENTITY_TYPES.register("totemic_wall",
            () -> EntityType.Builder.<TotemicWall>m_20704_(TotemicWall::new, MobCategory.MISC).m_20699_(1.0F, 2.0F).m_20712_("goety:totemic_wall"));

    public static final RegistryObject<EntityType<CorruptedBeam>> CORRUPTED_BEAM = ENTITY_TYPES.register("corrupted_beam",
            () -> EntityType.Builder.<CorruptedBeam>m_20704_(CorruptedBeam::new, MobCategory.MISC).m_20699_(0.1F, 0.1F).m_20712_("goety:corrupted_beam"));

    public static final RegistryObject<EntityType<Pyroclast>> PYROCLAST = ENTITY_TYPES.register("pyroclast",
            () -> EntityType.Builder.<Pyroclast>m_20704_(Pyroclast::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("goety:pyroclast"));

    public static final RegistryObject<EntityType<EarthFist>> EARTH_FIST = ENTITY_TYPES.register("earth_fist",
            () -> EntityType.Builder.<EarthFist>m_20704_(EarthFist::new, MobCategory.MISC).m_20712_("goety:earth_fist"));
    public static final RegistryObject<EntityType<ScatterMine>> SCATTER_MINE = ENTITY_TYPES.register("scatter_mine",
            () -> EntityType.Builder.<ScatterMine>m_20704_(ScatterMine::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("goety:scatter_mine"));

    public static final RegistryObject<EntityType<SmackStone>> SMACK_STONE = ENTITY_TYPES.register("smack_stone",
            () -> EntityType.Builder.<SmackStone>m_20704_(SmackStone::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("goety:smack_stone"));

    public static final RegistryObject<EntityType<ScatterBomb>> SCATTER_BOMB = ENTITY_TYPES.register("scatter_bomb",
            () -> EntityType.Builder.<ScatterBomb>m_20704_(ScatterBomb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("goety:scatter_bomb"));

    public static final RegistryObject<EntityType<Cyclone>> CYCLONE = ENTITY_TYPES.register("cyclone",
            () -> EntityType.Builder.<Cyclone>m_20704_(Cyclone::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("goety:cyclone"));

    public static final RegistryObject<EntityType<FireTornado>> FIRE_TORNADO = ENTITY_TYPES.register("fire_tornado",
            () -> EntityType.Builder.<FireTornado>m_20704_(FireTornado::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("goety:fire_tornado"));

    public static final RegistryObject<EntityType<HellBlast>> HELL_BLAST = ENTITY_TYPES.register("hell_blast",
            () -> EntityType.Builder.<HellBlast>m_20704_(HellBlast::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("goety:hell_blast"));

    public static final RegistryObject<EntityType<HellBolt>> HELL_BOLT = ENTITY_TYPES.register("hell_bolt",
            () -> EntityType.Builder.<HellBolt>m_20704_(HellBolt::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20712_("goety:hell_bolt"));

    public static final RegistryObject<EntityType<Hellfire>> HELLFIRE = ENTITY_TYPES.register("hellfire",
            () -> EntityType.Builder.<Hellfire>m_20704_(Hellfire::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("goety:hellfire"));

    public static final RegistryObject<EntityType<VoidShock>> VOID_SHOCK = ENTITY_TYPES.register("void_shock",
            () -> EntityType.Builder.<VoidShock>m_20704_(VoidShock::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20712_("goety:void_shock"));

    public static final RegistryObject<EntityType<UpdraftBlast>> UPDRAFT_BLAST = ENTITY_TYPES.register("updraft_blast",
            () -> EntityType.Builder.<UpdraftBlast>m_20704_(UpdraftBlast::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("goety:updraft_blast"));

    public static final RegistryObject<EntityType<MagicLightningTrap>> MAGIC_LIGHTNING_TRAP = ENTITY_TYPES.register("magic_lightning_trap",
            () -> EntityType.Builder.<MagicLightningTrap>m_20704_(MagicLightningTrap::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("goety:magic_lightning_trap"));

    public static final RegistryObject<EntityType<VoidLightningTrap>> VOID_LIGHTNING_TRAP = ENTITY_TYPES.register("void_lightning_trap",
            () -> EntityType.Builder.<VoidLightningTrap>m_20704_(VoidLightningTrap::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("goety:void_lightning_trap"));

    public static final RegistryObject<EntityType<ModFallingBlock>> MOD_FALLING_BLOCK = ENTITY_TYPES.register("mod_falling_block",
            () -> EntityType.Builder.<ModFallingBlock>m_20704_(ModFallingBlock::new, MobCategory.MISC).m_20699_(0.98F, 0.98F).m_20712_("goety:mod_falling_block"));

    // The bosses and golems whose souls this add-on's lanterns take, looked up by id (no factory where it names no class;
    // the minister, whose loot table the add-on's data names, is a plain monster).
    public static final RegistryObject<EntityType<BroodMother>> BROOD_MOTHER = monster("brood_mother", BroodMother::new);
    public static final RegistryObject<EntityType<Apostle>> APOSTLE = monster("apostle", Apostle::new);
    public static final RegistryObject<EntityType<Vizier>> VIZIER = monster("vizier", Vizier::new);
    public static final RegistryObject<EntityType<EnderKeeper>> ENDER_KEEPER = monster("ender_keeper", EnderKeeper::new);
    public static final RegistryObject<EntityType<RedstoneGolem>> REDSTONE_GOLEM = monster("redstone_golem", RedstoneGolem::new);
    public static final RegistryObject<EntityType<RedstoneMonstrosity>> REDSTONE_MONSTROSITY = monster("redstone_monstrosity", RedstoneMonstrosity::new);
    public static final RegistryObject<EntityType<HostileRedstoneMonstrosity>> HOSTILE_REDSTONE_MONSTROSITY = monster("hostile_redstone_monstrosity", HostileRedstoneMonstrosity::new);
    /**
     * Spawning a type whose factory is null fails with a NullPointerException when Minecraft calls
     * the factory, while in Goety each of these ids spawns its own entity.
     */
    public static final RegistryObject<EntityType<Mob>> CRONE = monster("crone", null);
    public static final RegistryObject<EntityType<Mob>> HERESIARCH = monster("heresiarch", null);
    public static final RegistryObject<EntityType<Monster>> MINISTER = monster("minister", (type, level) -> new Monster(type, level) { });
    public static final RegistryObject<EntityType<Mob>> BONE_LORD = monster("bone_lord", null);
    public static final RegistryObject<EntityType<Mob>> SKULL_LORD = monster("skull_lord", null);
    public static final RegistryObject<EntityType<Mob>> WITHER_NECROMANCER = monster("wither_necromancer", null);
    public static final RegistryObject<EntityType<Mob>> WIGHT = monster("wight", null);
    public static final RegistryObject<EntityType<Mob>> ENDERSENT = monster("endersent", null);
    public static final RegistryObject<EntityType<Mob>> HOSTILE_REDSTONE_GOLEM = monster("hostile_redstone_golem", null);

    private static <T extends Entity> RegistryObject<EntityType<T>> monster(String id, EntityType.EntityFactory<T> factory) {
        return ENTITY_TYPES.register(id, () -> EntityType.Builder.m_20704_(factory, MobCategory.MONSTER).m_20712_(Goety.MOD_ID + ":" + id));
    }
}
