/*
 * Finds the focus, and from it the spell, that a wand currently uses. A bound focus bag socketed
 * in slot 0 of the wand's SoulUsingItemHandler takes priority; otherwise IWand.resolveFocus is
 * called through a method handle when a holder is known, and IWand.getFocus is the last fallback.
 * Both method handles are looked up once at class load and are null when no matching public method
 * exists, in which case the step that needs them is skipped.
 */
package com.renvivel.goeticlegacy.utils.goety;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

/**
 * Resolves the focus and spell of a Goety wand, supporting both a socketed
 * bound focus bag and the focus stored in the wand itself.
 */
public final class WandFocusCompat {

    /**
     * Handle for the static IWand.resolveFocus(ItemStack, LivingEntity) returning ItemStack; null
     * disables the holder-aware step in resolveFocus.
     */
    private static final MethodHandle RESOLVE_FOCUS = findResolveFocus();

    private static final MethodHandle IS_RESOLVED_IN_BAG = findIsResolvedInBag();

    private WandFocusCompat() {
    }

    /**
     * publicLookup finds only public members; a failed lookup yields null rather than failing
     * class initialisation.
     */
    private static MethodHandle findResolveFocus() {
        try {
            return MethodHandles.publicLookup().findStatic(
                IWand.class,
                "resolveFocus",
                MethodType.methodType(ItemStack.class, ItemStack.class, LivingEntity.class));
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static MethodHandle findIsResolvedInBag() {
        try {
            return MethodHandles.publicLookup().findVirtual(
                SoulUsingItemHandler.class,
                "isResolvedInBag",
                MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * True when a bound focus bag is socketed in the wand but its soul handler
     * does not report it as resolved in the bag.
     */
    public static boolean shouldSupplementBoundBagFocusTick(ItemStack wand) {
        // Without the handle nothing can be asked, so the answer is false; the same holds for a
        // missing stack or one that is not an IWand item.
        if (IS_RESOLVED_IN_BAG == null || wand == null || wand.m_41619_() || !(wand.m_41720_() instanceof IWand)) {
            return false;
        }
        IItemHandler handler = wand.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        if (!(handler instanceof SoulUsingItemHandler soul)) {
            return false;
        }
        if (!(soul.getStackInSlot(0).m_41720_() instanceof BoundFocusBagItem)) {
            return false;
        }
        try {
            // invokeExact needs the call site to match the handle type exactly, hence the
            // SoulUsingItemHandler argument and the boolean cast; anything thrown during the call
            // gives false.
            return !(boolean) IS_RESOLVED_IN_BAG.invokeExact(soul);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the socketed stack itself, or ItemStack.f_41583_ when there is no wand, no soul
     * handler or no bag in slot 0.
     */
    public static ItemStack boundBagStack(ItemStack wand) {
        if (wand == null || wand.m_41619_() || !(wand.m_41720_() instanceof IWand)) {
            return ItemStack.f_41583_;
        }
        IItemHandler handler = wand.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        if (!(handler instanceof SoulUsingItemHandler soul)) {
            return ItemStack.f_41583_;
        }
        ItemStack socketed = soul.getStackInSlot(0);
        return socketed.m_41720_() instanceof BoundFocusBagItem ? socketed : ItemStack.f_41583_;
    }

    public static boolean hasBoundBag(ItemStack wand) {
        return !boundBagStack(wand).m_41619_();
    }

    public static ItemStack resolveFocus(ItemStack wand, @Nullable LivingEntity holder) {
        if (wand == null || wand.m_41619_() || !(wand.m_41720_() instanceof IWand)) {
            return ItemStack.f_41583_;
        }

        ItemStack bag = boundBagStack(wand);
        if (!bag.m_41619_()) {
            // A socketed bag decides alone: whatever getSelectedFocus returns is used, and neither
            // resolveFocus nor getFocus is consulted.
            return BoundFocusBagItem.getSelectedFocus(bag);
        }

        if (holder != null && RESOLVE_FOCUS != null) {
            try {
                // The ItemStack cast keeps the call-site type equal to the handle's; a null result
                // maps to ItemStack.f_41583_, and anything thrown falls through to getFocus.
                ItemStack resolved = (ItemStack) RESOLVE_FOCUS.invokeExact(wand, holder);
                return resolved == null ? ItemStack.f_41583_ : resolved;
            } catch (Throwable ignored) {
            }
        }

        return IWand.getFocus(wand);
    }

    @Nullable
    public static ISpell resolveSpell(ItemStack wand, @Nullable LivingEntity holder) {
        ItemStack focus = resolveFocus(wand, holder);
        if (focus.m_41720_() instanceof IFocus magic) {
            return magic.getSpell();
        }
        return null;
    }
}
