/*
 * Generates a getter for the entity render dispatcher's private shouldRenderShadow flag, so other
 * code can read it.
 */
package com.renvivel.goeticlegacy.mixin.cards;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface GoldenCardEntityRenderDispatcherAccessor {

    @Accessor("shouldRenderShadow")
    boolean goeticlegacy$shouldRenderShadow();
}
