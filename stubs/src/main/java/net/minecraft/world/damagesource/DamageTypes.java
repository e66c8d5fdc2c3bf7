// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes (host type; only what the mod uses).
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    // Paths are the vanilla names where the callers make them clear; the two left unclear keep their field name.
    ResourceKey<DamageType> f_268631_ = key("in_fire");
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    ResourceKey<DamageType> f_268546_ = key("lava");
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268576_ = key("fly_into_wall");
    ResourceKey<DamageType> f_268724_ = key("out_of_world");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    ResourceKey<DamageType> f_268493_ = key("wither");
    ResourceKey<DamageType> f_268444_ = key("freeze");
    ResourceKey<DamageType> f_268464_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268566_ = key("player_attack");
    ResourceKey<DamageType> f_268739_ = key("arrow");
    ResourceKey<DamageType> f_268440_ = key("thorns");
    ResourceKey<DamageType> f_268585_ = key("explosion");
    ResourceKey<DamageType> f_268469_ = key("player_explosion");
    ResourceKey<DamageType> f_268679_ = key("sonic_boom");
    ResourceKey<DamageType> f_268450_ = key("f_268450_");
    ResourceKey<DamageType> f_268482_ = key("f_268482_");

    /** Host: puts the vanilla damage types named here (with their message ids) into a damage type registry. */
    static void bootstrap(Registry<DamageType> registry) {
        String[][] entries = {
                {"in_fire", "inFire"}, {"on_fire", "onFire"}, {"lava", "lava"}, {"fall", "fall"},
                {"fly_into_wall", "flyIntoWall"}, {"out_of_world", "outOfWorld"}, {"generic_kill", "genericKill"},
                {"magic", "magic"}, {"indirect_magic", "indirectMagic"}, {"wither", "wither"}, {"freeze", "freeze"},
                {"mob_attack", "mob"}, {"mob_attack_no_aggro", "mob"}, {"player_attack", "player"},
                {"arrow", "arrow"}, {"thorns", "thorns"}, {"explosion", "explosion"},
                {"player_explosion", "explosion.player"}, {"sonic_boom", "sonic_boom"}, {"starve", "starve"},
                {"f_268450_", "f_268450_"}, {"f_268482_", "f_268482_"}};
        for (String[] entry : entries) {
            // Each type gets only its message id; Minecraft's damage types also carry difficulty
            // scaling, exhaustion and an effects kind.
            registry.register(new ResourceLocation(entry[0]), new DamageType(entry[1]));
        }
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(path));
    }
}
