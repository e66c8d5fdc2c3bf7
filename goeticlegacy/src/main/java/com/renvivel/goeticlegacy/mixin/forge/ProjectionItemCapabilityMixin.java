/*
 * For projection entities, replaces the item-handler capability returned by
 * LivingEntity.getCapability with a LazyOptional of ProjectionInventoryPolicy.ReadOnlyItems around
 * the real handler. Views are cached per entity in a map keyed by the original LazyOptional, so
 * repeated queries return the same view object. When the source capability is invalidated, a
 * listener removes its view from the map and invalidates it as well.
 */
package com.renvivel.goeticlegacy.mixin.forge;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.ProjectionInventoryPolicy;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ProjectionItemCapabilityMixin {
    /**
     * Keyed by identity, so each original LazyOptional instance maps to exactly one view
     * regardless of how equals behaves.
     */
    @Unique
    private final Map<LazyOptional<?>, LazyOptional<IItemHandler>> phylactery$itemViews =
            new IdentityHashMap<>();

    @Inject(
            method = "getCapability",
            at = @At("RETURN"), cancellable = true, remap = false, require = 1
    )
    private <T> void phylactery$readOnlyItems(
            Capability<T> capability,
            Direction side,
            CallbackInfoReturnable<LazyOptional<T>> cir
    ) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (capability != ForgeCapabilities.ITEM_HANDLER || !PhylacteryItem.isProjectionEntity(entity)) return;

        LazyOptional<T> original = cir.getReturnValue();
        // An empty capability is returned as it is, so no view or listener is created for it.
        if (!original.isPresent()) return;

        LazyOptional<IItemHandler> view = phylactery$itemViews.get(original);
        if (view == null) {
            // Resolved once, when the view is first built; presence was just checked, so
            // orElseThrow returns the handler here.
            IItemHandler handler = (IItemHandler) original.orElseThrow(IllegalStateException::new);
            view = LazyOptional.of(() -> new ProjectionInventoryPolicy.ReadOnlyItems(entity, handler));
            phylactery$itemViews.put(original, view);
            // Drop and invalidate the cached view once the underlying capability goes away
            original.addListener(ignored -> {
                LazyOptional<IItemHandler> removed = phylactery$itemViews.remove(original);
                if (removed != null) removed.invalidate();
            });
        }
        // cast() retypes the view for the caller; this branch is reached only for ITEM_HANDLER,
        // where T is IItemHandler.
        cir.setReturnValue(view.cast());
    }
}
