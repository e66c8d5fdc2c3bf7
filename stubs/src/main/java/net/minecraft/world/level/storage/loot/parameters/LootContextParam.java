// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParam (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/** A named value a loot context can carry, of type T. */
public class LootContextParam<T> {
    private final ResourceLocation name;

    public LootContextParam(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation m_81284_() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
