/*
 * Block item that stores a model name and hands it, through a supplier, to
 * NihilAppleModelRenderer.nihilExtension for its client rendering.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleModelRenderer;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class NihilBlockItem extends BlockItem {
    /**
     * Set once in the constructor; the supplier passed in initializeClient reads this field
     * whenever it is called.
     */
    private final String model;

    public NihilBlockItem(Block block, String model) {
        super(block, new Item.Properties());
        this.model = model;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(NihilAppleModelRenderer.nihilExtension(() -> model));
    }
}
