/*
 * Plain holder for one JEI page of the wild biome brew category: the brew stack shown as the first
 * output and the guide lines for its scroll box.
 */
package com.renvivel.goeticlegacy.client.compat.jei.biome;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class WildBiomeBrewGuide {
    private final ItemStack brew;
    private final List<Component> lines;

    public WildBiomeBrewGuide(ItemStack brew, List<Component> lines) {
        this.brew = brew;
        this.lines = lines;
    }

    public ItemStack getBrew() { return brew; }
    public List<Component> getLines() { return lines; }
}
