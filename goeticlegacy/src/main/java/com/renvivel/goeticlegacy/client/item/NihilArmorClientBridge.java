/*
 * Gives each armor slot its own Nihil armor model when a piece is drawn, and builds the armor
 * tooltip. A caller opens a ModelScope with beginModels around an entity's draw. While that scope
 * is innermost, getHumanoidArmorModel reuses the cached models of that depth for the same entity
 * and otherwise bakes a new model per call. Scopes form a stack in static state, so they must
 * close in reverse order, and clearModels invalidates every cached bank. The tooltip shows
 * per-piece stats with Shift, set bonuses with Alt, and key hints otherwise.
 */
package com.renvivel.goeticlegacy.client.item;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.NihilArmorModel;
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
 * Swaps the displayed armor piece to an independent render model,
 * using the original {@link HumanoidModel} as the pose source.
 */
public final class NihilArmorClientBridge implements IClientItemExtensions {
    /**
     * One bank per nesting depth, for depths 0 to 3; deeper scopes get no bank.
     */
    private static final ModelBank[] BANKS = new ModelBank[4];
    /**
     * Innermost open scope, or null when no draw is in progress.
     */
    private static ModelScope active;
    private static int depth;
    /**
     * Incremented by clearModels; a bank whose stored generation differs is ignored.
     */
    private static int generation;

    /** Reentrant: nested draws use independent FILO model scopes; deeper ones bake models per call. */
    public static ModelScope beginModels(LivingEntity entity) {
        ModelBank bank = null;
        // At depth 4 or more the scope gets a null bank, so every model it asks for is baked
        // fresh.
        if (depth < BANKS.length) {
            bank = BANKS[depth];
            if (bank == null) {
                // A new bank records the current generation, so it is valid until the next
                // clearModels.
                BANKS[depth] = bank = new ModelBank(generation);
            }
        }
        // The scope links to the current active one so close can restore it.
        ModelScope scope = new ModelScope(active, entity, bank);
        depth++;
        active = scope;
        return scope;
    }

    public static void clearModels() {
        // Scopes still open keep their old bank, but its generation no longer matches, so they
        // fall back to baking.
        generation++;
        Arrays.fill(BANKS, null);
    }

    private static NihilArmorModel bake(EquipmentSlot slot) {
        // Legs use the inner layer and every other slot the outer; each call builds a new model.
        return new NihilArmorModel(ClientDistUtil.getEntityModelSet()
                .m_171103_(slot == EquipmentSlot.LEGS
                        ? ModModelLayers.NIHIL_ARMOR_INNER
                        : ModModelLayers.NIHIL_ARMOR_OUTER));
    }

    private static final class ModelBank {
        private final int generation;
        private final NihilArmorModel[] models = new NihilArmorModel[4];

        private ModelBank(int generation) {
            this.generation = generation;
        }

        private NihilArmorModel model(EquipmentSlot slot) {
            // Only armor-type slots reach here, as getHumanoidArmorModel checks, so the slot's
            // index fits the four-entry array.
            int i = slot.m_20749_();
            if (models[i] == null) {
                models[i] = bake(slot);
            }
            return models[i];
        }

        /**
         * Clears material context on each model baked so far; empty entries are skipped.
         */
        private void clearContext() {
            for (NihilArmorModel model : models) {
                if (model != null) {
                    model.clearMaterialContext();
                }
            }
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
            // A second close is ignored, so depth is decremented only once per scope.
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (bank != null) {
                    // The draw has ended; release the models' material context.
                    bank.clearContext();
                }
            } finally {
                // In finally so the stack is restored even if clearing context throws; it restores
                // this scope's predecessor, which is correct only when scopes close
                // innermost-first.
                active = previous;
                depth--;
            }
        }
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(
            LivingEntity livingEntity,
            ItemStack itemStack,
            EquipmentSlot equipmentSlot,
            HumanoidModel<?> original
    ) {
        // The cached model is used only when the innermost scope is for this same entity, has a
        // bank from the current generation, and the slot is an armor slot. For example, at depth 5
        // the bank is null, so each call bakes.
        NihilArmorModel model = active != null
                && active.entity == livingEntity
                && active.bank != null
                && active.bank.generation == generation
                && equipmentSlot != null
                && equipmentSlot.m_20743_() == EquipmentSlot.Type.ARMOR
                ? active.bank.model(equipmentSlot)
                : bake(equipmentSlot);
        // The pose is read from the vanilla model before the slot is set on the returned instance,
        // which stays cached in the bank for that slot.
        model.prepareArmorPose(original, livingEntity);
        model.setArmorSlot(equipmentSlot, livingEntity);
        return model;
    }


    public static void appendTooltip(
            List<Component> tooltip,
            double evasion,
            double voidResistance,
            int defense,
            String immunityKey
    ) {
        // Shift is checked before Alt, so holding both shows the per-piece stats.
        if (ClientDistUtil.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.normal_title")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            // Defense is scaled to a percent: defense 3 gives fire 30%, explosion 30% and magic
            // 12%.
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.fire", defense * 10.0D);
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.explosion", defense * 10.0D);
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.magic", defense * 4.0D);
            // Evasion and void resistance are shown as passed, with no scaling.
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.evasion", evasion);
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.void_resistance", voidResistance);
            tooltip.add(immunityLine(immunityKey));
        } else if (ClientDistUtil.hasAltDown()) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.set_title")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            // The config value is a fraction; 0.15 shows as 15%.
            addPercentLine(tooltip, "tooltip.goeticlegacy.nihil_armor.melee",
                    Config.read(Config.ITEMS.nihilArmor.fullSetMeleeDamageBonus) * 100.0D);
            tooltip.add(voidLine("tooltip.goeticlegacy.nihil_armor.assimilation"));
            double regeneration = Config.read(Config.ITEMS.nihilArmor.regenerationAmount);
            // The regeneration line appears only for positive amounts, and the domain line only
            // when that feature is enabled.
            if (regeneration > 0.0D) {
                tooltip.add(voidLine("tooltip.goeticlegacy.nihil_armor.regeneration",
                        Component.m_237113_(format(regeneration)).m_130940_(ChatFormatting.GOLD)));
            }
            if (Config.read(Config.ITEMS.nihilDomain.enabled)) {
                tooltip.add(voidLine("tooltip.goeticlegacy.nihil_armor.domain"));
            }
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.shift_hint")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.nihil_armor.alt_hint")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }

    private static void addPercentLine(List<Component> tooltip, String key, double value) {
        // Builds a dark purple prefix, a gold "+N%" value, then the translated stat name.
        tooltip.add(Component.m_237113_("§{gl:nihil_lore}- §{gl:r}")
                .m_130940_(ChatFormatting.DARK_PURPLE)
                .m_7220_(Component.m_237113_("§{gl:nihil_lore}+" + format(value) + "% §{gl:r}")
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237115_(key).m_130940_(ChatFormatting.LIGHT_PURPLE)));
    }

    private static String format(double value) {
        // Rounds half-up to four decimals and drops trailing zeros: 0.123456 becomes "0.1235" and
        // 10.0 becomes "10" instead of "1E+1". NaN or infinite input throws NumberFormatException.
        return BigDecimal.valueOf(value)
                .setScale(4, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    private static Component immunityLine(String key) {
        // Known keys get the matching effect names as translation arguments, and the levitation
        // key gets three. Any other key is translated with no arguments.
        return switch (key) {
            case "tooltip.goeticlegacy.nihil_armor.immunity.void_touched" ->
                    voidLine(key, effectName(GoetyEffects.VOID_TOUCHED.get()));
            case "tooltip.goeticlegacy.nihil_armor.immunity.ender_flux" ->
                    voidLine(key, effectName(GoetyEffects.ENDER_FLUX.get()));
            case "tooltip.goeticlegacy.nihil_armor.immunity.ender_ground" ->
                    voidLine(key, effectName(GoetyEffects.ENDER_GROUND.get()));
            case "tooltip.goeticlegacy.nihil_armor.immunity.levitation" ->
                    voidLine(key, effectName(MobEffects.f_19620_), effectName(MobEffects.f_19610_),
                            effectName(MobEffects.f_216964_));
            default -> voidLine(key);
        };
    }

    private static Component effectName(MobEffect effect) {
        // A translatable component made from the effect's description id.
        return Component.m_237115_(effect.m_19481_());
    }

    private static Component voidLine(String key, Object... args) {
        // Same dark purple prefix as the percent lines, followed by the translated key with its
        // arguments in light purple.
        return Component.m_237113_("§{gl:nihil_lore}- §{gl:r}")
                .m_130940_(ChatFormatting.DARK_PURPLE)
                .m_7220_(Component.m_237110_(key, args).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
