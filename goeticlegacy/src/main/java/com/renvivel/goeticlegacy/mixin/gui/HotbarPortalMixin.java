/*
 * Hooks Gui's renderSlot to draw an ItemPortalRenderer effect at a hotbar slot's x and y before
 * the item itself is drawn. The stack is tested in a fixed order: prefab blueprints get a
 * rarity-chosen sparkle, HolyArmorItem gets armor particles, crystal stacks get a radial effect,
 * and anything else gets whatever resolvePortalEffect finds. Each matched branch returns early, so
 * at most one effect is drawn per slot.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.client.util.ItemPortalRenderer;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class HotbarPortalMixin {

    /**
     * Runs at the head of every call and never cancels ci, so vanilla still draws the stack after
     * the effect drawn here.
     */
    @Inject(method = "renderSlot", at = @At("HEAD"), remap = true)
    private void goeticlegacy$beforeHotbarSlot(
            GuiGraphics g, int x, int y, float p, Player player, ItemStack stack, int seed,
            CallbackInfo ci) {

        if (stack.m_41720_() instanceof PrefabBlueprintItem) {
            PrefabRarity rarity = PrefabBlueprintItem.getEffectivePrefabRarity(stack);
            // Only TRANSCENDENT uses its own sparkle; every other rarity shares the echo sparkle,
            // tinted by getRarityColor.
            if (rarity == PrefabRarity.TRANSCENDENT) {
                ItemPortalRenderer.renderTranscendentSparkle(g.m_280168_(), x, y);
            } else {
                ItemPortalRenderer.renderEchoSparkle(g.m_280168_(), x, y,
                        ItemPortalRenderer.getRarityColor(rarity));
            }
            return;
        }

        if (stack.m_41720_() instanceof com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem) {
            ItemPortalRenderer.renderArmorParticles(g.m_280168_(), x, y);
            return;
        }

        // Matches the ominous crystal item itself, or any other stack whose tag has a
        // CrystalConfig entry by m_128425_ with 10.
        if (stack.m_150930_(com.renvivel.goeticlegacy.registries.ModItems.OMINOUS_CRYSTAL.get()) ||
                (stack.m_41783_() != null && stack.m_41783_().m_128425_("CrystalConfig", 10))) {
            // A plain ominous crystal with no CrystalConfig keeps crystalTag null, so
            // renderCrystalRadial is handed null.
            net.minecraft.nbt.CompoundTag crystalTag = null;
            if (stack.m_41783_() != null && stack.m_41783_().m_128425_("CrystalConfig", 10)) {
                crystalTag = stack.m_41783_().m_128469_("CrystalConfig");
            }
            ItemPortalRenderer.renderCrystalRadial(g.m_280168_(), x, y, crystalTag);
            return;
        }

        // Normal items
        ItemPortalRenderer.PortalEffect effect =
                ItemPortalRenderer.resolvePortalEffect(stack);

        // A null effect means nothing extra is drawn for this stack.
        if (effect != null) {
            ItemPortalRenderer.render(g.m_280168_(), x, y, effect);
        }
    }
}
