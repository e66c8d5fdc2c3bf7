/*
 * Serialises the three ItemProperties entry points, register, registerGeneric and getProperty, by
 * running each original body inside a lock on the ItemProperties class object. Registrations and
 * lookups from different threads therefore never overlap through these methods.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemProperties.class)
public abstract class ItemPropertiesRegistrationMixin {
    @WrapMethod(
        method = "register(Lnet/minecraft/world/item/Item;Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/renderer/item/ItemPropertyFunction;)V",
        remap = false
    )
    private static void goeticlegacy$register(Item item, ResourceLocation name, ItemPropertyFunction property, Operation<Void> original) {
        // All three wrappers lock the same monitor, so a lookup waits for any register in progress
        // and the reverse. Java monitors are reentrant, so a wrapped call that reaches another
        // wrapped call on the same thread does not deadlock.
        synchronized (ItemProperties.class) {
            original.call(item, name, property);
        }
    }

    @WrapMethod(
        method = "registerGeneric(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/renderer/item/ItemPropertyFunction;)Lnet/minecraft/client/renderer/item/ItemPropertyFunction;",
        remap = false
    )
    private static ItemPropertyFunction goeticlegacy$registerGeneric(ResourceLocation name, ItemPropertyFunction property, Operation<ItemPropertyFunction> original) {
        synchronized (ItemProperties.class) {
            return original.call(name, property);
        }
    }

    /**
     * Lookups lock too, so a getProperty never runs while either register method is partway
     * through.
     */
    @WrapMethod(method = "getProperty")
    private static ItemPropertyFunction goeticlegacy$getProperty(Item item, ResourceLocation name, Operation<ItemPropertyFunction> original) {
        synchronized (ItemProperties.class) {
            return original.call(item, name);
        }
    }
}
