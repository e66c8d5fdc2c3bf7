/*
 * Decorates item drawing in GuiGraphics, not in ItemRenderer, with effects around and in place of
 * the vanilla draw. The head injection draws one background effect chosen from the stack's item or
 * tag. The method wrapper draws an aura and a core ring both behind and in front of the original
 * call, and adds a vertical bob for one core item. The operation wrapper lets one of four facet
 * renderers replace the inner ItemRenderer.render call entirely. The two shadows supply the pose
 * stack and a no-argument GuiGraphics method that is called before each background effect.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.geomancy.BookScrollFacetRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.DionysusGobletFacetRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyAmethystFacetRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyCoreMotion;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyCoreRingRenderer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeometryScrollFacetRenderer;
import com.renvivel.goeticlegacy.client.util.GaleItemAuraRenderer;
import com.renvivel.goeticlegacy.client.util.ItemPortalRenderer;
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
import net.minecraft.world.item.Item;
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
     * Only the inner ItemRenderer.render call is wrapped. The facet renderers are tried in order
     * and short-circuit, so the first one that returns true has drawn the item and the vanilla
     * model draw is skipped. If none of them claims the stack, the original call runs with its
     * arguments unchanged.
     */
    @WrapOperation(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V"))
    private void goeticlegacy$amethystFacets(ItemRenderer itemRenderer, ItemStack stack,
            ItemDisplayContext transform, boolean leftHanded, PoseStack poseStack,
            MultiBufferSource buffer, int light, int overlay, BakedModel model,
            Operation<Void> original) {
        if (GeomancyAmethystFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)
                || GeometryScrollFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)
                || BookScrollFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)
                || DionysusGobletFacetRenderer.render((GuiGraphics) (Object) this, stack, poseStack, model)) {
            return;
        }
        original.call(itemRenderer, stack, transform, leftHanded, poseStack, buffer, light, overlay, model);
    }

    /**
     * The whole renderItem call is wrapped. Each packet is prepared once, so the behind (false)
     * and front (true) draws share the same state. A null packet means that effect does not apply
     * to this stack.
     */
    @WrapMethod(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V")
    private void goeticlegacy$windAroundItem(LivingEntity entity, Level level, ItemStack stack,
            int x, int y, int seed, int guiOffset, Operation<Void> original) {
        GaleItemAuraRenderer.Packet aura = GaleItemAuraRenderer.prepare(stack);
        // A single time sample feeds both the ring and the bob offset, keeping them in step within
        // one call.
        float gameTimeSeconds = GeomancyCoreMotion.timeSeconds();
        GeomancyCoreRingRenderer.Packet coreRing =
                GeomancyCoreRingRenderer.prepare(stack, gameTimeSeconds);
        var graphics = (GuiGraphics) (Object) this;
        // Only the sage core bobs. The translation goes onto the GUI pose before any drawing, so
        // the aura, the ring and the item all move together.
        boolean bobbedCore = stack.m_150930_((Item) ModItems.SAGE_CORE.get());
        if (bobbedCore) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, GeomancyCoreMotion.guiOffset(gameTimeSeconds), 0);
        }
        // The finally block pops the pose pushed for the bob even if a draw throws, which keeps
        // the GUI pose stack balanced for the items drawn after this one.
        try {
            if (aura != null) {
                GaleItemAuraRenderer.draw(graphics, x, y, aura, false);
            }

            if (coreRing != null) {
                GeomancyCoreRingRenderer.draw(graphics, x, y, coreRing, false);
            }

            // The vanilla draw sits between the behind and front passes, so the aura and ring are
            // layered around the item.
            original.call(entity, level, stack, x, y, seed, guiOffset);

            if (aura != null) {
                GaleItemAuraRenderer.draw(graphics, x, y, aura, true);
            }

            if (coreRing != null) {
                GeomancyCoreRingRenderer.draw(graphics, x, y, coreRing, true);
            }
        } finally {
            if (bobbedCore) {
                graphics.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Shadow of the GuiGraphics method that returns its pose stack. The null body here is replaced
     * by the real method.
     */
    @Shadow
    public PoseStack m_280168_() {
        return null;
    }

    /**
     * Shadow of a no-argument GuiGraphics method. Each background branch below calls it before
     * drawing.
     */
    @Shadow
    public void m_280262_() {
    }

    // Draws the per-item background effect before the item itself is rendered.
    @Inject(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V",
            at = @At("HEAD"))
    private void goeticlegacy$beforeRenderItem(LivingEntity entity, Level level,
            ItemStack stack, int x, int y, int seed, int guiOffset, CallbackInfo ci) {
        // Stacks that pass this check get no effect, and the pose stack is never fetched for them.
        if (stack.m_41619_()) return;
        var poseStack = m_280168_();

        // Every branch returns, so a stack gets at most one background effect. The checks run in a
        // fixed order: prefab blueprint, construction blueprint, holy armor, crystal, then a
        // looked-up portal effect.
        if (stack.m_41720_() instanceof PrefabBlueprintItem) {
            m_280262_();

            var rarity = PrefabBlueprintItem.getEffectivePrefabRarity(stack);
            // Transcendent rarity has its own sparkle. Every other rarity is mapped to a color for
            // the shared echo sparkle.
            if (rarity == PrefabRarity.TRANSCENDENT) {
                ItemPortalRenderer.renderTranscendentSparkle(poseStack, x, y);
            } else {
                int color = ItemPortalRenderer.getRarityColor(rarity);
                ItemPortalRenderer.renderEchoSparkle(poseStack, x, y, color);
            }
            return;
        }

        if (stack.m_41720_() instanceof ConstructionBlueprintItem) {
            m_280262_();
            ItemPortalRenderer.renderTracedEchoSparkle(poseStack, x, y);
            return;
        }

        if (stack.m_41720_() instanceof HolyArmorItem) {
            m_280262_();
            ItemPortalRenderer.renderArmorParticles(poseStack, x, y);
            return;
        }

        // The crystal effect applies to the ominous crystal item, or to any stack whose tag holds
        // CrystalConfig as NBT type 10, a compound. For the plain item with no tag, config is null
        // and renderCrystalRadial receives null.
        if (stack.m_150930_((Item) ModItems.OMINOUS_CRYSTAL.get()) || (stack.m_41783_() != null && stack.m_41783_().m_128425_("CrystalConfig", 10))) {
            m_280262_();
            CompoundTag config = stack.m_41783_() != null ? stack.m_41783_().m_128469_("CrystalConfig") : null;
            ItemPortalRenderer.renderCrystalRadial(poseStack, x, y, config);
            return;
        }

        // Everything else falls back to a portal effect resolved from the stack. A null result
        // means no background is drawn and the shadow call is skipped.
        ItemPortalRenderer.PortalEffect effect = ItemPortalRenderer.resolvePortalEffect(stack);
        if (effect == null) return;

        m_280262_();
        ItemPortalRenderer.render(poseStack, x, y, effect);
    }
}
