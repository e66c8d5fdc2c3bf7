/*
 * Supplies the humanoid armor model for void armor pieces and builds their tooltip lines. Render
 * code opens a ModelScope for an entity with beginModels and closes it afterwards. While the scope
 * is open, getHumanoidArmorModel reuses models baked into the bank for the current nesting depth
 * instead of baking new ones. clearModels raises the generation and drops every bank, so scopes
 * still holding an old bank fall back to fresh bakes. Scopes form a stack through the static
 * active and depth fields, so they must be closed in reverse order of opening.
 */
package com.renvivel.goeticlegacy.client.item;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.VoidArmorModel;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class VoidArmorClientBridge implements IClientItemExtensions {
    /**
     * Only the first four nesting depths get a bank; deeper scopes hold a null bank, and each
     * model request then bakes a new model.
     */
    private static final ModelBank[] BANKS = new ModelBank[4];
    private static ModelScope active;
    /**
     * Counts every open scope, including those beyond BANKS.length, so each close can decrement it
     * symmetrically.
     */
    private static int depth;
    /**
     * Stamped into each bank when it is created; a mismatch with this counter marks the bank as
     * stale.
     */
    private static int generation;

    // Opens a nested render scope; each nesting depth reuses its own bank of baked models.
    public static ModelScope beginModels(LivingEntity entity) {
        ModelBank bank = null;
        // For example, with three scopes open, depth is 3 and BANKS[3] is used; a fifth nested
        // scope sees depth 4 and gets no bank.
        if (depth < BANKS.length) {
            bank = BANKS[depth];
            // Created lazily, stamped with the current generation, and kept until clearModels
            // empties the array.
            if (bank == null) BANKS[depth] = bank = new ModelBank(generation);
        }
        ModelScope scope = new ModelScope(active, entity, bank);
        depth++;
        active = scope;
        return scope;
    }

    public static void clearModels() {
        generation++;
        // Banks still held by open scopes keep their old generation, which getHumanoidArmorModel
        // then rejects.
        Arrays.fill(BANKS, null);
    }

    private static VoidArmorModel bake(EquipmentSlot slot) {
        // LEGS uses the inner layer and every other slot uses the outer one.
        return new VoidArmorModel(ClientDistUtil.getEntityModelSet().m_171103_(slot == EquipmentSlot.LEGS ? ModModelLayers.VOID_ARMOR_INNER : ModModelLayers.VOID_ARMOR_OUTER));
    }

    private static final class ModelBank {
        private final int generation;
        private final VoidArmorModel[] models = new VoidArmorModel[4];

        private ModelBank(int generation) {
            this.generation = generation;
        }

        private VoidArmorModel model(EquipmentSlot slot) {
            // The slot's m_20749_ value indexes the four-entry array, so it must fall in 0..3;
            // each slot is baked at most once per bank.
            int index = slot.m_20749_();
            if (models[index] == null) models[index] = bake(slot);
            return models[index];
        }

        private void clearContext() {
            // When the scope ends, clearMaterialContext is called on each model this bank has
            // baked so far.
            for (VoidArmorModel model : models) if (model != null) model.clearMaterialContext();
        }
    }

    public static final class ModelScope implements AutoCloseable {
        private final ModelScope previous;
        private final LivingEntity entity;
        private final ModelBank bank;
        private boolean closed;

        private ModelScope(ModelScope previous, LivingEntity entity, ModelBank bank) {
            this.previous = previous;
            this.entity = entity;
            this.bank = bank;
        }

        @Override
        public void close() {
            // Makes close idempotent; a second call would otherwise restore active and decrement
            // depth a second time.
            if (closed) return;
            closed = true;
            // The finally block restores active and depth even if clearing throws, so the scope
            // stack stays balanced.
            try {
                if (bank != null) bank.clearContext();
            } finally {
                active = previous;
                depth--;
            }
        }
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        // The banked model is used only if every condition holds: an open scope for this exact
        // entity, a bank from the current generation, and an ARMOR-type slot. Otherwise a new
        // model is baked on every call, for example for another entity rendered inside the scope.
        VoidArmorModel model = active != null && active.entity == livingEntity && active.bank != null && active.bank.generation == generation && equipmentSlot != null && equipmentSlot.m_20743_() == EquipmentSlot.Type.ARMOR ? active.bank.model(equipmentSlot) : bake(equipmentSlot);
        // The model is re-posed from original and given its slot on every call, because banked
        // instances are reused across calls.
        model.prepareArmorPose(original, livingEntity);
        model.setArmorSlot(equipmentSlot, livingEntity);
        return model;
    }

    /**
     * Shift shows per-piece stats, Alt shows set bonuses, and neither shows the hints; Shift wins
     * if both are held. For example, defense 3 shows fire +30%, explosion +30% and magic +12%.
     */
    public static void appendTooltip(List<Component> tooltip, int evasion, int voidResistance, int defense, String immunityKey) {
        if (ClientDistUtil.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.void_armor.normal_title").m_130940_(ChatFormatting.LIGHT_PURPLE));
            addPercentLine(tooltip, "tooltip.goeticlegacy.void_armor.fire", defense * 10);
            addPercentLine(tooltip, "tooltip.goeticlegacy.void_armor.explosion", defense * 10);
            addPercentLine(tooltip, "tooltip.goeticlegacy.void_armor.magic", defense * 4);
            addPercentLine(tooltip, "tooltip.goeticlegacy.void_armor.evasion", evasion);
            addPercentLine(tooltip, "tooltip.goeticlegacy.void_armor.void_resistance", voidResistance);
            tooltip.add(immunityLine(immunityKey));
        } else if (ClientDistUtil.hasAltDown()) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.void_armor.set_title").m_130940_(ChatFormatting.LIGHT_PURPLE));
            addPercentLine(tooltip, "tooltip.goeticlegacy.void_armor.melee", 15);
            tooltip.add(voidLine("tooltip.goeticlegacy.void_armor.assimilation"));
            tooltip.add(voidLine("tooltip.goeticlegacy.void_armor.regeneration"));
            tooltip.add(voidLine("tooltip.goeticlegacy.void_armor.domain"));
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.void_armor.shift_hint").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.void_armor.alt_hint").m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }

    private static void addPercentLine(List<Component> tooltip, String key, int value) {
        tooltip.add(Component.m_237113_("\u00a7{gl:void_dream_lore}- \u00a7{gl:r}").m_130940_(ChatFormatting.DARK_PURPLE)
                .m_7220_(Component.m_237113_("\u00a7{gl:void_dream_lore}+" + value + "% \u00a7{gl:r}").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237115_(key).m_130940_(ChatFormatting.LIGHT_PURPLE)));
    }

    private static Component immunityLine(String key) {
        // Known immunity keys get effect names as translation arguments, and the levitation key
        // lists three vanilla effects; any other key gets a line with no arguments.
        return switch (key) {
            case "tooltip.goeticlegacy.void_armor.immunity.levitation" -> voidLine(key, effectName(MobEffects.f_19620_), effectName(MobEffects.f_19610_), effectName(MobEffects.f_216964_));
            case "tooltip.goeticlegacy.void_armor.immunity.void_touched" -> voidLine(key, effectName(GoetyEffects.VOID_TOUCHED.get()));
            case "tooltip.goeticlegacy.void_armor.immunity.ender_flux" -> voidLine(key, effectName(GoetyEffects.ENDER_FLUX.get()));
            case "tooltip.goeticlegacy.void_armor.immunity.ender_ground" -> voidLine(key, effectName(GoetyEffects.ENDER_GROUND.get()));
            default -> voidLine(key);
        };
    }

    private static Component effectName(MobEffect effect) {
        return Component.m_237115_(effect.m_19481_());
    }

    /**
     * The args become translation arguments of key, inserted into the light-purple part after the
     * dark-purple prefix.
     */
    private static Component voidLine(String key, Object... args) {
        return Component.m_237113_("\u00a7{gl:void_dream_lore}- \u00a7{gl:r}").m_130940_(ChatFormatting.DARK_PURPLE)
                .m_7220_(Component.m_237110_(key, args).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
