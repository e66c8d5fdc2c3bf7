/*
 * Adds this mod's GUI item effects to GuiGraphics.renderItem; the mixin targets GuiGraphics at
 * priority 900, not ItemRenderer. A HEAD injection draws portal sparkles or crystal radials before
 * the item. A method wrapper draws aura, ring and orbit layers before and after the whole call and
 * lifts sage cores. An operation wrapper around the inner ItemRenderer.render call lets four facet
 * renderers replace the vanilla model draw. The shadowed m_280168_ and m_280262_ give these hooks
 * the GuiGraphics members they call.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.item.FlawlessItemOrbit;
import com.renvivel.goeticlegacy.client.render.geomancy.BookScrollFacetRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.DionysusGobletFacetRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyAmethystFacetRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyCoreMotion;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyCoreRingRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeometryScrollFacetRenderer;
import com.renvivel.goeticlegacy.client.util.GaleItemAuraRenderer;
import com.renvivel.goeticlegacy.client.util.ItemPortalRenderer;
import com.renvivel.goeticlegacy.common.item.OminousCrystalItem;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GuiGraphics.class, priority = 900)
public class ItemRendererMixin {

    /**
     * Wraps only the ItemRenderer.render call inside renderItem. The four facet renderers are
     * tried in order, and the && chain stops at the first one that returns true, so at most one of
     * them draws and the vanilla model is then skipped. For example, a stack for which the
     * amethyst renderer returns true never reaches the scroll, book or goblet renderers.
     */
    @WrapOperation(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V")
    )
    private void goeticlegacy$amethystFacets(
            ItemRenderer itemRenderer,
            ItemStack stack,
            ItemDisplayContext transformType,
            boolean applyLeftHandTransform,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int light,
            int overlay,
            BakedModel model,
            Operation<Void> original
    ) {
        if (!GeomancyAmethystFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)
                && !GeometryScrollFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)
                && !BookScrollFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)
                && !DionysusGobletFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)) {
            // Reached only when all four renderers return false, and the arguments are passed on
            // unchanged.
            original.call(itemRenderer, stack, transformType, applyLeftHandTransform, poseStack, multiBufferSource, light, overlay, model);
        }
    }

    /**
     * Wraps the entire renderItem method. Each prepare call may return null, which skips that
     * layer. Non-null packets are drawn with false before the original call and with true after
     * it. The before-pass order is aura, ring, orbit, and the after-pass order is orbit, aura,
     * ring.
     */
    @WrapMethod(method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V")
    private void goeticlegacy$windAroundItem(
            LivingEntity livingEntity,
            Level level,
            ItemStack stack,
            int x,
            int y,
            int seed,
            int guiOffset,
            Operation<Void> original
    ) {
        GaleItemAuraRenderer.Packet aura = GaleItemAuraRenderer.prepare(stack);
        // The time is read once, so the ring packet and the sage-core offset below use the same
        // value within this call.
        float time = GeomancyCoreMotion.timeSeconds();
        GeomancyCoreRingRenderer.Packet ring = GeomancyCoreRingRenderer.prepare(stack, time);
        GuiGraphics graphics = (GuiGraphics) (Object) this;
        FlawlessItemOrbit.Frame orbit = FlawlessItemOrbit.prepare(stack);
        // Only SAGE_CORE stacks get the extra m_85836_ / m_252880_ pair. Its second argument is
        // GeomancyCoreMotion.guiOffset(time), and it is applied to the GuiGraphics pose before any
        // layer or the original call draws.
        boolean floating = stack.m_150930_(ModItems.SAGE_CORE.get());
        if (floating) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, GeomancyCoreMotion.guiOffset(time), 0.0F);
        }
        try {
            if (aura != null) {
                GaleItemAuraRenderer.draw(graphics, x, y, aura, false);
            }
            if (ring != null) {
                GeomancyCoreRingRenderer.draw(graphics, x, y, ring, false);
            }
            if (orbit != null) {
                FlawlessItemOrbit.draw(graphics, x, y, orbit, false);
            }
            original.call(livingEntity, level, stack, x, y, seed, guiOffset);
            if (orbit != null) {
                FlawlessItemOrbit.draw(graphics, x, y, orbit, true);
            }
            if (aura != null) {
                GaleItemAuraRenderer.draw(graphics, x, y, aura, true);
            }
            if (ring != null) {
                GeomancyCoreRingRenderer.draw(graphics, x, y, ring, true);
            }
        } finally {
            // The matching m_85849_ sits in finally, so it still runs when a draw or the original
            // call throws. This keeps the calls balanced for sage cores, while every other stack
            // gets none of them.
            if (floating) {
                graphics.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Shadow of the GuiGraphics method of the same name. The null-returning body is a placeholder,
     * and calls bind to the target's method once the mixin is applied.
     */
    @Shadow
    public PoseStack m_280168_() {
        return null;
    }

    /**
     * Shadow of a no-argument GuiGraphics method. Each branch below that draws calls it first, and
     * branches that draw nothing skip it.
     */
    @Shadow
    public void m_280262_() {
    }

    /**
     * Renders portal sparkle effects beneath items that have special portal behavior.
     * Handles these cases in priority order:
     * 1. PrefabBlueprintItem - colored sparkle based on prefab rarity
     * 2. ConstructionBlueprintItem - traced sparkle
     * 3. HolyArmorItem - no effect
     * 4. Ominous Crystal variants - radial gradient
     * 5. Other items with a resolved portal effect
     */
    @Inject(method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V", at = @At("HEAD"))
    private void goeticlegacy$beforeRenderItem(
            LivingEntity livingEntity,
            Level level,
            ItemStack stack,
            int x,
            int y,
            int seed,
            int guiOffset,
            CallbackInfo ci
    ) {
        // Empty stacks draw nothing and skip every check below.
        if (stack.m_41619_()) return;

        // The pose is fetched once and shared by every drawing branch.
        PoseStack pose = this.m_280168_();

        // Priority 1: PrefabBlueprintItem — colored sparkle based on rarity
        if (stack.m_41720_() instanceof PrefabBlueprintItem) {
            this.m_280262_();
            PrefabRarity rarity = PrefabBlueprintItem.getEffectivePrefabRarity(stack);
            // TRANSCENDENT uses its own sparkle. Any other value returned by
            // getEffectivePrefabRarity, null included, is passed to getRarityColor.
            if (rarity == PrefabRarity.TRANSCENDENT) {
                ItemPortalRenderer.renderTranscendentSparkle(pose, x, y);
            } else {
                int color = ItemPortalRenderer.getRarityColor(rarity);
                ItemPortalRenderer.renderEchoSparkle(pose, x, y, color);
            }
            return;
        }

        // Priority 1b: ConstructionBlueprintItem — traced Echo sparkle
        if (stack.m_41720_() instanceof ConstructionBlueprintItem) {
            this.m_280262_();
            ItemPortalRenderer.renderTracedEchoSparkle(pose, x, y);
            return;
        }

        // Priority 1c: HolyArmorItem — no portal effect
        if (stack.m_41720_() instanceof HolyArmorItem) {
            // Holy armor returns before the crystal check, so it gets no effect even if
            // findCrystalConfig would return a tag for it.
            return;
        }

        // Priority 2: Ominous Crystal variants
        CompoundTag crystalConfig = OminousCrystalItem.findCrystalConfig(stack);
        // A crystal config tag takes precedence: with a tag, the radial is built from it whatever
        // the item is. Without one, only OMINOUS_CRYSTAL stacks get the default radial.
        if (crystalConfig != null || stack.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) {
            this.m_280262_();

            if (crystalConfig != null) {
                ItemPortalRenderer.renderCrystalRadial(pose, x, y, crystalConfig);
            } else {
                ItemPortalRenderer.renderDefaultCrystalRadial(pose, x, y);
            }
        } else {
            // Priority 3: Other portal-capable items
            ItemPortalRenderer.PortalEffect effect = ItemPortalRenderer.resolvePortalEffect(stack);
            // A null effect means nothing is drawn and m_280262_ is not called.
            if (effect != null) {
                this.m_280262_();
                ItemPortalRenderer.render(pose, x, y, effect);
            }
        }
    }
}
