/*
 * Reads the private model field of any LivingEntityRenderer cast to this interface, typed as a
 * wildcard EntityModel.
 */
package com.renvivel.goeticlegacy.mixin.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {

    @Accessor("model")
    EntityModel<?> goeticlegacy$getModel();
}
