// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (host type; only what the mod uses).
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final ResourceKey<DamageType> STARVE =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("starve"));

    private final RegistryAccess registryAccess;
    private Registry<DamageType> damageTypes;
    private DamageSource fall;
    private DamageSource starve;
    private DamageSource magic;

    // The damage type registry is looked up when the first source is made, so a level can be built first.
    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    private DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(types().m_246971_(key));
    }

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(types().m_246971_(key), direct, causing);
    }

    private Registry<DamageType> types() {
        if (damageTypes == null) {
            damageTypes = registryAccess.m_175515_(Registries.f_268580_);
        }
        return damageTypes;
    }

    public DamageSource m_268989_() {
        if (fall == null) {
            fall = source(DamageTypes.f_268671_);
        }
        return fall;
    }

    /**
     * Builds a new source on each call, as onFire, lava and wither do; Minecraft builds these
     * once, along with the registry, and returns the same instance each time.
     */
    public DamageSource inFire() {
        return source(DamageTypes.f_268631_);
    }

    public DamageSource onFire() {
        return source(DamageTypes.f_268468_);
    }

    public DamageSource lava() {
        return source(DamageTypes.f_268546_);
    }

    public DamageSource m_269064_() {
        if (starve == null) {
            starve = source(STARVE);
        }
        return starve;
    }

    public DamageSource m_269425_() {
        if (magic == null) {
            magic = source(DamageTypes.f_268515_);
        }
        return magic;
    }

    public DamageSource wither() {
        return source(DamageTypes.f_268493_);
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return source(DamageTypes.f_268530_, direct, causing);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return source(DamageTypes.f_268464_, attacker, attacker);
    }

    public DamageSource m_269075_(Player attacker) {
        return source(DamageTypes.f_268566_, attacker, attacker);
    }

    public DamageSource playerAttack(Player attacker) {
        return m_269075_(attacker);
    }

    public DamageSource m_269418_(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity owner) {
        return source(DamageTypes.f_268739_, arrow, owner);
    }

    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.f_268469_ : DamageTypes.f_268585_, direct, causing);
    }

    public DamageSource m_269285_(Entity attacker) {
        return source(DamageTypes.f_268679_, attacker, attacker);
    }
}
