/*
 * Hooks AbstractContainerScreen's renderSlot to draw an ItemPortalRenderer effect under each
 * container slot's item, placed at the slot's f_40220_ and f_40221_. It tests the slot's stack
 * from m_7993_ in the same order as the hotbar hook: blueprint sparkle by rarity, holy armor
 * particles, crystal radial, then a resolved portal effect. Each branch returns early, so one slot
 * gets at most one effect, and ci is never cancelled, so vanilla slot drawing still follows.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.client.util.ItemPortalRenderer;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public class SlotPortalMixin {

    @Inject(method = "renderSlot", at = @At("HEAD"), remap = true)
    private void goeticlegacy$beforeSlotRender(GuiGraphics g, Slot slot, CallbackInfo ci) {
        // m_7993_ is called again at each test rather than stored, so every branch reads the
        // slot's current stack.
        if (slot.m_7993_().m_41720_() instanceof PrefabBlueprintItem) {
            PrefabRarity rarity = PrefabBlueprintItem.getEffectivePrefabRarity(slot.m_7993_());
            // TRANSCENDENT alone gets its own sparkle; other rarities get the echo sparkle in
            // their getRarityColor tint.
            if (rarity == PrefabRarity.TRANSCENDENT) {
                ItemPortalRenderer.renderTranscendentSparkle(g.m_280168_(), slot.f_40220_, slot.f_40221_);
            } else {
                ItemPortalRenderer.renderEchoSparkle(g.m_280168_(), slot.f_40220_, slot.f_40221_,
                        ItemPortalRenderer.getRarityColor(rarity));
            }
            return;
        }

        if (slot.m_7993_().m_41720_() instanceof com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem) {
            ItemPortalRenderer.renderArmorParticles(g.m_280168_(), slot.f_40220_, slot.f_40221_);
            return;
        }

        // Either the ominous crystal item or any stack carrying a CrystalConfig entry by m_128425_
        // with 10 takes the radial path.
        if (slot.m_7993_().m_150930_(com.renvivel.goeticlegacy.registries.ModItems.OMINOUS_CRYSTAL.get()) ||
                (slot.m_7993_().m_41783_() != null && slot.m_7993_().m_41783_().m_128425_("CrystalConfig", 10))) {
            // Stays null for an ominous crystal without CrystalConfig, and renderCrystalRadial is
            // called with null.
            net.minecraft.nbt.CompoundTag crystalTag = null;
            if (slot.m_7993_().m_41783_() != null && slot.m_7993_().m_41783_().m_128425_("CrystalConfig", 10)) {
                crystalTag = slot.m_7993_().m_41783_().m_128469_("CrystalConfig");
            }
            ItemPortalRenderer.renderCrystalRadial(g.m_280168_(), slot.f_40220_, slot.f_40221_, crystalTag);
            return;
        }

        ItemPortalRenderer.PortalEffect effect =
                ItemPortalRenderer.resolvePortalEffect(slot.m_7993_());

        // Stacks for which resolvePortalEffect gives null draw nothing extra.
        if (effect != null) {
            ItemPortalRenderer.render(g.m_280168_(), slot.f_40220_, slot.f_40221_, effect);
        }
    }
}
