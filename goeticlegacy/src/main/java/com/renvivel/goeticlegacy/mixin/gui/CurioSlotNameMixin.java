/*
 * Rewrites the first String local that getSlotName stores, so Curios slots using this mod's
 * identifier key show the cube key instead.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps this mod's Curios slot identifier key for the cube display key.
 */
@Pseudo
@Mixin(targets = "top.theillusivec4.curios.common.inventory.CurioSlot", remap = false)
public abstract class CurioSlotNameMixin {

    /**
     * require and allow of 1 make the injection fail unless exactly one matching store exists.
     */
    @ModifyVariable(
        method = "getSlotName()Ljava/lang/String;",
        at = @At("STORE"),
        ordinal = 0,
        require = 1,
        allow = 1
    )
    private String goeticlegacy$cubeDisplayKey(String key) {
        return "curios.identifier.goeticlegacy".equals(key) ? "curios.identifier.cube" : key;
    }
}
