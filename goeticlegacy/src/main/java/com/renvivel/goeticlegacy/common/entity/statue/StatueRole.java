/*
 * Statue roles with their registry paths; id() places them under goeticlegacy, so ARCHER gives
 * goeticlegacy:statue_archer.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import net.minecraft.resources.ResourceLocation;

public enum StatueRole {
    SPEARMAN("statue_spearman"),
    SHIELD_GUARD("statue_shield_guard"),
    ARCHER("statue_archer"),
    GOLEM("statue_golem"),
    CAVALRY("statue_cavalry");

    private final String registryPath;

    StatueRole(String registryPath) {
        this.registryPath = registryPath;
    }

    public String registryPath() {
        return this.registryPath;
    }

    public ResourceLocation id() {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", this.registryPath);
    }
}
