/*
 * Supplies Nihil armor models to the armor renderer and builds the armor's tooltip lines. Callers
 * wrap an entity's render in beginModels and close the returned scope. Each open scope pushes a
 * per-depth bank of up to four cached models onto a static stack. getHumanoidArmorModel reuses a
 * bank's model when the scope's entity and the current generation match, and otherwise bakes a new
 * model on each call. clearModels bumps the generation and drops every bank, so banks still held
 * by open scopes stop being used. The tooltip half chooses shift, alt or hint lines and formats
 * percentages with four-decimal rounding.
 */
package com.renvivel.goeticlegacy.client.item;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.NihilArmorModel;
import com.renvivel.goeticlegacy.client.render.model.sage.cloth.SageClothModel;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

/**
 * Owns Nihil armor rendering and client tooltip text.
 */
public final class NihilArmorClientBridge implements IClientItemExtensions {
    /**
     * One bank per nesting depth, so a render nested inside another (depth 1 inside depth 0) never
     * shares posed models with its outer render; depths 4 and beyond get no bank.
     */
    private static final ModelBank[] BANKS = new ModelBank[4];
    /**
     * active is the innermost open scope; depth counts open scopes and indexes BANKS; generation
     * tags each bank so stale banks are detected after clearModels.
     */
    private static ModelScope active;
    private static int depth, generation;

    /**
     * Opens a model scope for the entity, reusing the baked models of the bank
     * at the current nesting depth. Scopes deeper than the bank count get none.
     */
    public static ModelScope beginModels(LivingEntity entity) {
        ModelBank bank = null;
        // At depth 4 or more the bank stays null, so every armor lookup in that scope bakes a
        // fresh model.
        if (depth < BANKS.length) {
            bank = BANKS[depth];
            if (bank == null) BANKS[depth] = bank = new ModelBank(generation);
        }
        // The new scope remembers the scope that was active before it, so close can pop back to
        // it.
        ModelScope scope = new ModelScope(active, entity, bank);
        depth++;
        active = scope;
        return scope;
    }

    public static void clearModels() {
        SageClothModel.clearVoidCapes();
        // Bumping the generation invalidates banks already captured by open scopes; they keep
        // their old generation and fail the check in getHumanoidArmorModel.
        generation++;
        Arrays.fill(BANKS, null);
    }

    private static NihilArmorModel bake(EquipmentSlot slot) {
        // Leggings use the inner layer; every other slot, including a null slot, uses the outer
        // layer.
        return new NihilArmorModel(ClientDistUtil.getEntityModelSet()
            .m_171103_(slot == EquipmentSlot.LEGS
                ? ModModelLayers.NIHIL_ARMOR_INNER : ModModelLayers.NIHIL_ARMOR_OUTER));
    }

    private static final class ModelBank {
        private final int generation;
        /**
         * Models are baked lazily and indexed by the slot's index; four entries cover the armor
         * slots that getHumanoidArmorModel admits.
         */
        private final NihilArmorModel[] models = new NihilArmorModel[4];

        private ModelBank(int generation) {
            this.generation = generation;
        }

        private NihilArmorModel model(EquipmentSlot slot) {
            int index = slot.m_20749_();
            if (models[index] == null) models[index] = bake(slot);
            return models[index];
        }

        private void clearContext() {
            // Only models baked so far are cleared; empty entries are skipped.
            for (NihilArmorModel model : models) if (model != null) model.clearMaterialContext();
        }
    }

    /** Restores the previous scope exactly once even if rendering throws. */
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
            // A second close does nothing, so depth is decremented at most once per scope.
            if (closed) return;
            closed = true;
            try {
                if (bank != null) bank.clearContext();
            } finally {
                // This runs in finally so the stack still pops when clearing a model's material
                // context throws.
                active = previous;
                depth--;
            }
        }
    }

    /** Uses the active scope's model for this entity's armor slots, otherwise bakes a fresh one. */
    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                  EquipmentSlot equipmentSlot,
                                                  HumanoidModel<?> original) {
        // The cached model is used only when all of these hold: the innermost scope renders this
        // same entity, it has a bank, that bank is from the current generation, and the slot is an
        // armor slot. For example, a scope opened before clearModels fails the generation check
        // and falls back to bake.
        NihilArmorModel model = active != null && active.entity == livingEntity
            && active.bank != null && active.bank.generation == generation
            && equipmentSlot != null && equipmentSlot.m_20743_() == EquipmentSlot.Type.ARMOR
                ? active.bank.model(equipmentSlot)
                : bake(equipmentSlot);
        // Posing happens on every call, so a cached model is posed again from the original before
        // its slot is set.
        model.prepareArmorPose(original, livingEntity);
        model.setArmorSlot(equipmentSlot, livingEntity);
        return model;
    }

    /** Adds the piece details (shift), the set details (alt) or the key hints. */
    public static void appendTooltip(List<Component> tooltip, double evasion,
                                     double voidResistance, int defense,
                                     String immunityKey) {
        // Shift takes priority over alt; with neither held, only the two hint lines are added.
        if (ClientDistUtil.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.normal_title")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
            // Per-piece values scale with defense: defense 3 gives +30% fire and explosion and
            // +12% magic. Evasion and void resistance are shown as passed.
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.fire", defense * 10.0D);
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.explosion", defense * 10.0D);
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.magic", defense * 4.0D);
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.evasion", evasion);
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.void_resistance", voidResistance);
            tooltip.add(immunityLine(immunityKey));
        } else if (ClientDistUtil.hasAltDown()) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.set_title")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
            // The configured bonus is a fraction, so 0.25 is shown as +25%.
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.melee",
                (Double) Config.read(Config.ITEMS.nihilArmor.fullSetMeleeDamageBonus) * 100.0D);
            tooltip.add(voidLine("tooltip.goeticlegacy.nihil_armor.assimilation"));
            double healing = (Double) Config.read(Config.ITEMS.nihilArmor.regenerationAmount);
            // The regeneration line is left out when the configured amount is zero or negative.
            if (healing > 0.0D)
                tooltip.add(voidLine("tooltip.goeticlegacy.nihil_armor.regeneration",
                    Component.m_237113_(format(healing)).m_130940_(ChatFormatting.GOLD)));
            if ((Boolean) Config.read(Config.ITEMS.nihilDomain.enabled))
                tooltip.add(voidLine("tooltip.goeticlegacy.nihil_armor.domain"));
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.shift_hint")
                .m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.alt_hint")
                .m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }

    private static void addPercentLine(List<Component> tooltip, String key, double value) {
        // The line is built as a prefix, then a gold value part, then the translated label,
        // appended in that order.
        tooltip.add(Component.m_237113_("§{gl:nihil_lore}- §{gl:r}").m_130940_(ChatFormatting.DARK_PURPLE)
            .m_7220_(Component.m_237113_("§{gl:nihil_lore}+" + format(value) + "% §{gl:r}")
                .m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237115_(key).m_130940_(ChatFormatting.LIGHT_PURPLE)));
    }

    private static String format(double value) {
        // Rounds to four places half-up, then drops trailing zeros: 12.345678 becomes 12.3457 and
        // 30.0 becomes 30, with toPlainString keeping 30 from printing in exponent form.
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString();
    }

    /** Builds the immunity line, filling in the effect names for known keys. */
    private static Component immunityLine(String key) {
        // Known keys receive their effect names as translation arguments; any other key is
        // rendered with no arguments.
        return switch (key) {
            case "tooltip.goeticlegacy.nihil_armor.immunity.levitation" -> voidLine(key,
                effectName(MobEffects.f_19620_), effectName(MobEffects.f_19610_),
                effectName(MobEffects.f_216964_));
            case "tooltip.goeticlegacy.nihil_armor.immunity.void_touched" -> voidLine(key,
                effectName(GoetyEffects.VOID_TOUCHED.get()));
            case "tooltip.goeticlegacy.nihil_armor.immunity.ender_flux" -> voidLine(key,
                effectName(GoetyEffects.ENDER_FLUX.get()));
            case "tooltip.goeticlegacy.nihil_armor.immunity.ender_ground" -> voidLine(key,
                effectName(GoetyEffects.ENDER_GROUND.get()));
            default -> voidLine(key);
        };
    }

    private static Component effectName(MobEffect effect) {
        return Component.m_237115_(effect.m_19481_());
    }

    private static Component voidLine(String key, Object... args) {
        // The arguments go to the translatable component, so the key's own text decides where they
        // appear.
        return Component.m_237113_("§{gl:nihil_lore}- §{gl:r}").m_130940_(ChatFormatting.DARK_PURPLE)
            .m_7220_(Component.m_237110_(key, args).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
