/*
 * Draws a glowing overlay on a living entity that wears at least one HolyArmorItem, with one pass
 * for each worn armor slot. Each render call first checks the four armor slots. It then decides
 * whether the halo is shown by searching the entity's Curios inventory for either of two hat
 * items. Next it copies the parent humanoid model's pose flags and part rotations into one shared
 * HolyArmorModel, and only then draws. That model instance belongs to the layer and is reused for
 * every entity, so its state has to be overwritten on every call.
 */
package com.renvivel.goeticlegacy.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.client.render.model.HolyArmorModel;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class HolyArmorGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HolyArmorGlowLayer.class);
    private static final ResourceLocation GLOW_TEXTURE = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/armor/holy_armor_layer.png");

    /**
     * Used by both the early-exit check and the draw loop, so only these four slots are
     * considered. An item held in a hand never triggers the glow.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Built once in the constructor and changed on every render call. If any assignment below were
     * skipped, the renderHalo flag or pose values from the previous entity would carry over.
     */
    private final HolyArmorModel armorModel;

    /**
     * Finding either of these two registry ids in any curio slot counts as wearing the unholy hat.
     */
    private static final ResourceLocation UNHOLY_HAT_ID =
            ResourceLocation.fromNamespaceAndPath("goety", "unholy_hat");
    private static final ResourceLocation UNHOLY_HAT_HALO_ID =
            ResourceLocation.fromNamespaceAndPath("goety", "unholy_hat_halo");

    /**
     * Scans every curio slot of every slot type and stops at the first match. It returns false
     * when the entity has no Curios inventory or every slot is empty. Nothing is cached, so the
     * scan runs on each render call that gets past the armor check.
     */
    private static boolean hasUnholyHatInCurios(LivingEntity entity) {
        // The lambda cannot assign a local boolean, so the result is held in an AtomicBoolean and
        // read after the lambda finishes.
        AtomicBoolean found = new AtomicBoolean(false);
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> {
            ICuriosItemHandler inv = handler;
            for (Map.Entry<String, ICurioStacksHandler> entry : inv.getCurios().entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                        if (UNHOLY_HAT_ID.equals(id) || UNHOLY_HAT_HALO_ID.equals(id)) {
                            found.set(true);
                            // This return leaves only the lambda, which skips the remaining slots.
                            // The method then reads the flag below.
                            return;
                        }
                    }
                }
            }
        });
        return found.get();
    }

    public HolyArmorGlowLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.armorModel = new HolyArmorModel(modelSet.m_171103_(ModModelLayers.HOLY_ARMOR_OUTER));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTicks,
                       float ageInTicks, float netHeadYaw, float headPitch) {

        // Nothing is drawn, and the Curios scan is skipped, unless some armor slot holds a
        // HolyArmorItem.
        boolean hasAny = false;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (entity.m_6844_(slot).m_41720_() instanceof HolyArmorItem) {
                hasAny = true;
                break;
            }
        }
        if (!hasAny) return;

        boolean hasUnholyHat = hasUnholyHatInCurios(entity);
        // The halo needs both a hat in curios and a HolyArmorItem in the head slot. For example, a
        // hat worn with only a holy chestplate leaves the halo off. The else branch clears a flag
        // that an earlier entity may have set.
        if (hasUnholyHat && entity.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof HolyArmorItem) {
            armorModel.renderHalo = true;
        } else {
            armorModel.renderHalo = false;
        }

        // Copy pose state from the parent model
        armorModel.f_102610_ = ((HumanoidModel<?>)this.m_117386_()).f_102610_;
        armorModel.f_102817_ = ((HumanoidModel<?>)this.m_117386_()).f_102817_;
        armorModel.f_102609_ = ((HumanoidModel<?>)this.m_117386_()).f_102609_;
        armorModel.f_102816_ = ((HumanoidModel<?>)this.m_117386_()).f_102816_;
        armorModel.f_102815_ = ((HumanoidModel<?>)this.m_117386_()).f_102815_;
        armorModel.f_102818_ = ((HumanoidModel<?>)this.m_117386_()).f_102818_;
        armorModel.f_102608_ = ((HumanoidModel<?>)this.m_117386_()).f_102608_;
        // Runs the armor model's own animation after the flags above are in place. The part
        // rotations it produces are then replaced below.
        armorModel.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        M parent = this.m_117386_();
        // The x, y and z rotations of six parts are taken directly from the parent, so the glow
        // follows the parent's final pose even where the armor model's own animation differs.
        armorModel.f_102808_.f_104203_ = parent.f_102808_.f_104203_;
        armorModel.f_102808_.f_104204_ = parent.f_102808_.f_104204_;
        armorModel.f_102808_.f_104205_ = parent.f_102808_.f_104205_;
        armorModel.f_102810_.f_104203_ = parent.f_102810_.f_104203_;
        armorModel.f_102810_.f_104204_ = parent.f_102810_.f_104204_;
        armorModel.f_102810_.f_104205_ = parent.f_102810_.f_104205_;
        armorModel.f_102811_.f_104203_ = parent.f_102811_.f_104203_;
        armorModel.f_102811_.f_104204_ = parent.f_102811_.f_104204_;
        armorModel.f_102811_.f_104205_ = parent.f_102811_.f_104205_;
        armorModel.f_102812_.f_104203_ = parent.f_102812_.f_104203_;
        armorModel.f_102812_.f_104204_ = parent.f_102812_.f_104204_;
        armorModel.f_102812_.f_104205_ = parent.f_102812_.f_104205_;
        armorModel.f_102813_.f_104203_ = parent.f_102813_.f_104203_;
        armorModel.f_102813_.f_104204_ = parent.f_102813_.f_104204_;
        armorModel.f_102813_.f_104205_ = parent.f_102813_.f_104205_;
        armorModel.f_102814_.f_104203_ = parent.f_102814_.f_104203_;
        armorModel.f_102814_.f_104204_ = parent.f_102814_.f_104204_;
        armorModel.f_102814_.f_104205_ = parent.f_102814_.f_104205_;

        // One consumer from the glow render type is shared by every slot drawn below.
        VertexConsumer glowVC = buffer.m_6299_(ModRenderTypes.glowArmor(GLOW_TEXTURE));

        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41720_() instanceof HolyArmorItem) {
                // Each slot is drawn between a push and a pop, so any transform applied while
                // drawing that slot does not affect the next one.
                poseStack.m_85836_();
                // A fixed light value is passed instead of packedLight, so the glow's brightness
                // does not depend on the light around the entity.
                armorModel.renderGlowForSlot(poseStack, glowVC, 15728880, OverlayTexture.f_118083_, slot);
                poseStack.m_85849_();
            }
        }
    }
}
