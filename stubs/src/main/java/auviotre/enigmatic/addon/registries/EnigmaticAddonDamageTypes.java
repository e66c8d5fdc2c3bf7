// Stand-in for auviotre.enigmatic.addon.registries.EnigmaticAddonDamageTypes (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class EnigmaticAddonDamageTypes {
    public static final ResourceKey<DamageType> FALSE_JUSTICE =
            ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "false_justice"));
}
