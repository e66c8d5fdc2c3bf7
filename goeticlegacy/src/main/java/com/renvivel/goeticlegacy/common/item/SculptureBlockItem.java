package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.sculpture.SculptureClient;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Item of a sculpture. It places the sculpture's anchor block like any block item; the sculpture
 * is drawn by its block entity renderer, so the item is drawn by the sculpture item renderer
 * instead of a baked model.
 */
public class SculptureBlockItem extends BlockItem {
    public SculptureBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(SculptureClient.itemExtensions());
    }
}
