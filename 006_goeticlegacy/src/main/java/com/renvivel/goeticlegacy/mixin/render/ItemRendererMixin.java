/*
 * Draws an extra overlay under each non-empty item that GuiGraphics renders, choosing one style
 * per stack from its item and tag data, and leaves the drawing to ItemPortalRenderer. The hook
 * runs at the head of renderItem, so the item itself is drawn afterwards, on top of the overlay.
 * Branches are tested in a fixed order (blueprint, holy armor, crystal, portal effect) and each
 * one returns, so a stack gets at most one overlay.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.util.ItemPortalRenderer;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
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
     * Shadowed from GuiGraphics; the PoseStack it returns is the one every overlay below draws
     * with.
     */
    @Shadow
    public PoseStack m_280168_() { return null; }

    @Shadow
    public void m_280262_() {}

    /**
     * Runs before every item rendering in the GUI. Draws the portal/crystal/armor/blueprint
     * overlay before the item itself is rendered.
     */
    @Inject(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V",
            at = @At("HEAD")
    )
    private void goeticlegacy$beforeRenderItem(LivingEntity entity, Level level, ItemStack stack,
                                                int x, int y, int seed, int guiOffset, CallbackInfo ci) {
        if (stack.m_41619_()) return;

        PoseStack poseStack = this.m_280168_();

        // Blueprints — sparkle overlay tinted by rarity
        if (stack.m_41720_() instanceof PrefabBlueprintItem) {
            // m_280262_ is called just before an overlay is drawn in each branch, and not at all
            // when no branch matches.
            this.m_280262_();
            PrefabRarity pRarity = PrefabBlueprintItem.getEffectivePrefabRarity(stack);
            // Only TRANSCENDENT gets its own sparkle; every other rarity shares the echo sparkle,
            // tinted by getRarityColor.
            if (pRarity == PrefabRarity.TRANSCENDENT) {
                ItemPortalRenderer.renderTranscendentSparkle(poseStack, x, y);
            } else {
                ItemPortalRenderer.renderEchoSparkle(
                        poseStack, x, y, ItemPortalRenderer.getRarityColor(pRarity));
            }
            return;
        }

        // Holy armor — particles instead of portal/radial visuals
        if (stack.m_41720_() instanceof HolyArmorItem) {
            this.m_280262_();
            ItemPortalRenderer.renderArmorParticles(poseStack, x, y);
            return;
        }

        boolean isOminousCrystal = stack.m_150930_(ModItems.OMINOUS_CRYSTAL.get());
        boolean hasCrystalConfig = stack.m_41783_() != null && stack.m_41783_().m_128425_("CrystalConfig", 10);

        if (isOminousCrystal || hasCrystalConfig) {
            this.m_280262_();
            // configTag stays null for an ominous crystal without a tag, and renderCrystalRadial
            // is then called with null.
            CompoundTag configTag = null;
            if (stack.m_41783_() != null) {
                configTag = stack.m_41783_().m_128469_("CrystalConfig");
            }
            ItemPortalRenderer.renderCrystalRadial(poseStack, x, y, configTag);
            return;
        }

        ItemPortalRenderer.PortalEffect effect = ItemPortalRenderer.resolvePortalEffect(stack);
        // A null effect means the stack gets no overlay and the shadowed method is not called.
        if (effect != null) {
            this.m_280262_();
            ItemPortalRenderer.render(poseStack, x, y, effect);
        }
    }
}
