/*
 * A block item whose only addition is a client renderer built from the mirror flag given at
 * construction. Each registered extension creates its AnomalyItemRenderer on the first request and
 * keeps it.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.client.render.AnomalyItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class AnomalyBlockItem extends BlockItem {

	/**
	 * Fixed for the item's lifetime and passed straight to the renderer.
	 */
	private final boolean mirror;

	public AnomalyBlockItem(Block block, Item.Properties properties, boolean mirror) {
		super(block, properties);
		this.mirror = mirror;
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		super.initializeClient(consumer);
		consumer.accept(new IClientItemExtensions() {
			// A field of the extension, not a static one, so items built with different mirror
			// flags each keep their own renderer.
			private Object renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (renderer == null) {
					renderer = new AnomalyItemRenderer(mirror);
				}
				return (BlockEntityWithoutLevelRenderer) renderer;
			}
		});
	}
}
