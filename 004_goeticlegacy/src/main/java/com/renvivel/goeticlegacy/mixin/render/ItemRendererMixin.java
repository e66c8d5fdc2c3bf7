/*
 * Adds client effects around GuiGraphics' seven-argument renderItem. A WrapMethod decides once per
 * call whether a gale aura applies and, if so, draws it on both sides of the original render. A
 * separate HEAD injection picks at most one sparkle or portal effect by item type and draws it
 * before the item. Both read the same x and y, so every layer shares the item's screen position.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.util.GaleItemAuraRenderer;
import com.renvivel.goeticlegacy.client.util.ItemPortalRenderer;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.common.prefab.item.ConstructionBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps GUI item rendering with gale aura layers drawn before and after the
 * original render call, and draws sparkle layers (blueprints, holy armor,
 * crystals, portals) before the item.
 */
@Mixin(value = GuiGraphics.class, priority = 900)
public class ItemRendererMixin {

    @WrapMethod(method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V")
    private void goeticlegacy$windAroundItem(LivingEntity entity, Level level, ItemStack stack, int x, int y, int seed, int guiOffset, Operation<Void> render) {
        // A null packet skips both aura layers. The original render still runs exactly once,
        // between them.
        GaleItemAuraRenderer.Packet packet = GaleItemAuraRenderer.prepare(stack);
        // The mixin class is not declared as a GuiGraphics subtype, so the cast goes through
        // Object. At runtime this is the GuiGraphics instance.
        GuiGraphics self = (GuiGraphics) (Object) this;
        if (packet != null) GaleItemAuraRenderer.draw(self, x, y, packet, false);
        render.call(entity, level, stack, x, y, seed, guiOffset);
        if (packet != null) GaleItemAuraRenderer.draw(self, x, y, packet, true);
    }

    /**
     * Shadow stub: the body never runs, and calls bind to GuiGraphics' own m_280168_. Its
     * PoseStack is the one handed to every effect below.
     */
    @Shadow
    public PoseStack m_280168_() {
        return null;
    }

    /**
     * Shadow stub for GuiGraphics' m_280262_. Each branch below calls it immediately before
     * drawing its effect, and only when an effect will be drawn.
     */
    @Shadow
    public void m_280262_() {}

    @Inject(method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V",
            at = @At("HEAD"))
    private void goeticlegacy$beforeRenderItem(
            LivingEntity entity,
            Level level,
            ItemStack stack,
            int x,
            int y,
            int seed,
            int guiOffset,
            CallbackInfo ci
    ) {
        // Branches are tried in order and the first match wins: prefab blueprint, construction
        // blueprint, holy armor, crystal, then the generic portal lookup.
        if (!stack.m_41619_()) {
            var poseStack = this.m_280168_();
            if (stack.m_41720_() instanceof PrefabBlueprintItem) {
                this.m_280262_();
                PrefabRarity rarity = PrefabBlueprintItem.getEffectivePrefabRarity(stack);
                // Only TRANSCENDENT gets its own sparkle. Every other rarity becomes a base colour
                // through getRarityColor and uses the echo sparkle.
                if (rarity == PrefabRarity.TRANSCENDENT) {
                    ItemPortalRenderer.renderTranscendentSparkle(poseStack, x, y);
                } else {
                    int baseColor = ItemPortalRenderer.getRarityColor(rarity);
                    ItemPortalRenderer.renderEchoSparkle(poseStack, x, y, baseColor);
                }
            } else if (stack.m_41720_() instanceof ConstructionBlueprintItem) {
                this.m_280262_();
                ItemPortalRenderer.renderTracedEchoSparkle(poseStack, x, y);
            } else if (stack.m_41720_() instanceof HolyArmorItem) {
                this.m_280262_();
                ItemPortalRenderer.renderArmorParticles(poseStack, x, y);
            } else if (stack.m_150930_((Item) ModItems.OMINOUS_CRYSTAL.get()) || (stack.m_41783_() != null && stack.m_41783_().m_128425_("CrystalConfig", 10))) {
                this.m_280262_();
                // When the match came from the item check and the stack has no tag, null is passed
                // as the config.
                CompoundTag crystalConfig = stack.m_41783_() != null ? stack.m_41783_().m_128469_("CrystalConfig") : null;
                ItemPortalRenderer.renderCrystalRadial(poseStack, x, y, crystalConfig);
            } else {
                ItemPortalRenderer.PortalEffect effect = ItemPortalRenderer.resolvePortalEffect(stack);
                // Stacks with no resolvable portal effect get no extra layer, and m_280262_ is not
                // called for them.
                if (effect != null) {
                    this.m_280262_();
                    ItemPortalRenderer.render(poseStack, x, y, effect);
                }
            }
        }
    }
}
