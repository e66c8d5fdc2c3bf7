/*
 * Implements a stackable crystal that rolls random bonuses from config option lists into its NBT
 * on first use and then describes them in its tooltip. m_7203_ turns away a crystal that already
 * has an attack key and a durability penalty. Otherwise, where f_46443_ is false, it splits one
 * crystal off a larger stack and hands it to rollAttributes, which picks attack damage or attack
 * speed, magic damage or potency, and a durability penalty. The tooltip reads those keys back
 * through the format helpers. A separate "CrystalConfig" compound holds the colour, alpha,
 * rotation, ray, pulse and gradient values that are listed while shift is held.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Ominous crystal: right-clicking an unrolled crystal rolls a set of attributes (attack damage or
 * attack speed, magic damage or potency, max durability reduction) and stores them in its NBT.
 */
public class OminousCrystalItem extends Item {
    /**
     * rollAttributes writes the first group of keys and the tooltip reads them. Op values are 1
     * for a multiply option and 0 for an add option, and amounts are doubles.
     */
    public static final String TAG_DAMAGE_OP = "OminousDamageOp";
    public static final String TAG_DAMAGE_AMOUNT = "OminousDamageAmount";
    public static final String TAG_ATTACK_SPEED_OP = "OminousSpeedOp";
    public static final String TAG_ATTACK_SPEED_AMOUNT = "OminousSpeedAmount";
    public static final String TAG_MAGIC_DAMAGE_AMOUNT = "OminousMagicDamage";
    public static final String TAG_POTENCY_AMOUNT = "OminousPotency";
    public static final String TAG_DURABILITY_PENALTY = "OminousDurabilityPenaltyPercent";
    public static final String TAG_WEAPON_DURABILITY_PENALTY = "OminousDurabilityPenalty";
    public static final String TAG_WEAPON_DAMAGE_BONUS = "OminousDamageBonus";
    public static final String TAG_WEAPON_DAMAGE_OP = "OminousDamageOp";
    public static final String TAG_WEAPON_DAMAGE_BONUS_ADD = "OminousDamageAdd";
    public static final String TAG_WEAPON_DAMAGE_BONUS_MULTIPLY = "OminousDamageMultiply";
    public static final String TAG_WEAPON_SPEED_BONUS_ADD = "OminousSpeedAdd";
    public static final String TAG_WEAPON_SPEED_BONUS_MULTIPLY = "OminousSpeedMultiply";
    public static final String TAG_WEAPON_MAGIC_BONUS_ADD = "OminousWeaponMagicAdd";
    public static final String TAG_WEAPON_POTENCY_BONUS_ADD = "OminousWeaponPotencyAdd";
    public static final String TAG_WEAPON_FORGE_COUNT = "OminousForgeCount";

    /** Default crystal color, also used in the default "CrystalConfig" tag. */
    public static final int DEFAULT_CRYSTAL_COLOR = 0x9AC0CD;

    public OminousCrystalItem() {
        // Up to 16 per stack, which is why m_7203_ splits off a single crystal before rolling.
        super(new Properties().m_41497_(Rarity.EPIC).m_41487_(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CompoundTag rolledTag = stack.m_41784_();
        // The used test here needs an attack key plus the durability penalty. The tooltip's test
        // also needs magic damage or potency, so its hint can show on a crystal that this method
        // still refuses.
        boolean hasDamageOrSpeed = rolledTag.m_128441_(TAG_DAMAGE_OP) || rolledTag.m_128441_(TAG_ATTACK_SPEED_OP);
        boolean hasBeenUsed = hasDamageOrSpeed && rolledTag.m_128441_(TAG_DURABILITY_PENALTY);
        if (hasBeenUsed) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // Rolling only happens where f_46443_ is false, while the sound below plays on both sides.
        // If rollAttributes returns early, the sound and particles still play and the crystal
        // stays unrolled, so it can be used again.
        if (!level.f_46443_) {
            if (stack.m_41613_() > 1) {
                // Split one crystal off the stack and roll only that one.
                ItemStack rolledSingle = stack.m_41620_(1);
                rollAttributes(rolledSingle);
                // If m_36054_ returns false, the rolled crystal goes to m_36176_ instead, so it is
                // never simply discarded.
                if (!player.m_150109_().m_36054_(rolledSingle)) {
                    player.m_36176_(rolledSingle, false);
                }
            } else {
                rollAttributes(stack);
            }
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, level.f_46441_.m_188501_() * 0.4F + 0.8F);
        if (level.f_46443_) {
            spawnAmethystParticles(level, player);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    private static void rollAttributes(ItemStack stack) {
        List<? extends String> damageOptions = Config.read(Config.ITEMS.ominousCrystal.attackDamageOptions);
        List<? extends String> speedOptions = Config.read(Config.ITEMS.ominousCrystal.attackSpeedOptions);
        List<? extends String> durabilityOptions = Config.read(Config.ITEMS.ominousCrystal.durabilityReductionOptions);
        List<? extends String> magicOptions = Config.read(Config.ITEMS.ominousCrystal.magicDamageOptions);
        List<? extends String> potencyOptions = Config.read(Config.ITEMS.ominousCrystal.potencyOptions);

        // Needs every one of the durability, magic and potency lists and at least one attack list;
        // otherwise nothing is written and the crystal stays unrolled.
        if (durabilityOptions.isEmpty() || magicOptions.isEmpty() || potencyOptions.isEmpty()) return;
        if (damageOptions.isEmpty() && speedOptions.isEmpty()) return;

        Random rand = new Random();
        boolean rollAttackSpeed;
        // A coin flip only when both attack lists have entries; if one is empty, the other is
        // forced.
        if (speedOptions.isEmpty()) {
            rollAttackSpeed = false;
        } else if (damageOptions.isEmpty()) {
            rollAttackSpeed = true;
        } else {
            rollAttackSpeed = rand.nextBoolean();
        }

        int attackDamageOp = 0;
        double attackDamageAmount = 0.0D;
        int attackSpeedOp = 0;
        double attackSpeedAmount = 0.0D;
        if (rollAttackSpeed) {
            String option = speedOptions.get(rand.nextInt(speedOptions.size()));
            // Any speed option that does not start with "multiply:" is parsed as "add:" by
            // stripping four characters, so "multiply:0.03" gives op 1 with 0.03 and "add:1" gives
            // op 0 with 1.0. Double.parseDouble throws on a malformed number, which aborts the use
            // before any tag is written.
            if (option.startsWith("multiply:")) {
                attackSpeedOp = 1;
                attackSpeedAmount = Double.parseDouble(option.substring("multiply:".length()));
            } else {
                attackSpeedOp = 0;
                attackSpeedAmount = Double.parseDouble(option.substring("add:".length()));
            }
        } else {
            String option = damageOptions.get(rand.nextInt(damageOptions.size()));
            if (option.startsWith("multiply:")) {
                attackDamageOp = 1;
                attackDamageAmount = Double.parseDouble(option.substring("multiply:".length()));
            } else if (option.startsWith("add:")) {
                attackDamageOp = 0;
                attackDamageAmount = Double.parseDouble(option.substring("add:".length()));
            } else {
                // A damage option with neither prefix returns before any write, leaving the
                // crystal unrolled.
                return;
            }
        }

        // Durability options are plain numbers read as fractions; formatDurabilityPenalty shows
        // 0.1 as "-10%".
        String durabilityOption = durabilityOptions.get(rand.nextInt(durabilityOptions.size()));
        double durabilityPenalty = Double.parseDouble(durabilityOption);

        // Potency versus magic damage is a separate 50/50 flip, independent of the attack choice.
        boolean rollPotency = rand.nextBoolean();
        double magicDamageAmount = 0.0D;
        double potencyAmount = 0.0D;
        if (rollPotency) {
            String option = potencyOptions.get(rand.nextInt(potencyOptions.size()));
            potencyAmount = Double.parseDouble(option);
        } else {
            String option = magicOptions.get(rand.nextInt(magicOptions.size()));
            magicDamageAmount = Double.parseDouble(option);
        }

        // All values are parsed before this first write, so a parse failure leaves the tag
        // untouched.
        CompoundTag tag = stack.m_41784_();
        if (rollAttackSpeed) {
            tag.m_128405_(TAG_ATTACK_SPEED_OP, attackSpeedOp);
            tag.m_128347_(TAG_ATTACK_SPEED_AMOUNT, attackSpeedAmount);
            // Removing the other attack key means a stack carries only one attack bonus, which the
            // tooltip's else-if relies on.
            tag.m_128473_(TAG_DAMAGE_OP);
            tag.m_128473_(TAG_DAMAGE_AMOUNT);
        } else {
            tag.m_128405_(TAG_DAMAGE_OP, attackDamageOp);
            tag.m_128347_(TAG_DAMAGE_AMOUNT, attackDamageAmount);
            tag.m_128473_(TAG_ATTACK_SPEED_OP);
            tag.m_128473_(TAG_ATTACK_SPEED_AMOUNT);
        }
        tag.m_128347_(TAG_DURABILITY_PENALTY, durabilityPenalty);

        if (rollPotency) {
            tag.m_128347_(TAG_POTENCY_AMOUNT, potencyAmount);
            // Likewise only one of potency and magic damage is kept.
            tag.m_128473_(TAG_MAGIC_DAMAGE_AMOUNT);
        } else {
            tag.m_128347_(TAG_MAGIC_DAMAGE_AMOUNT, magicDamageAmount);
            tag.m_128473_(TAG_POTENCY_AMOUNT);
        }
    }

    private static void spawnAmethystParticles(Level level, Player player) {
        // Eight particles are spread up to 0.6 blocks either way around a point 1.2 above the
        // player's y, each with a small random drift.
        for (int i = 0; i < 8; i++) {
            double x = player.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 1.2;
            double y = player.m_20186_() + 1.2 + (level.f_46441_.m_188500_() - 0.5) * 1.2;
            double z = player.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 1.2;
            level.m_7106_(ParticleTypes.f_175829_, x, y, z,
                    level.f_46441_.m_188583_() * 0.02, level.f_46441_.m_188583_() * 0.02, level.f_46441_.m_188583_() * 0.02);
        }
    }

    /**
     * Adds the default "CrystalConfig" CompoundTag when the stack has none.
     */
    public static void ensureDefaultTag(ItemStack stack) {
        // A "CrystalConfig" entry of the wrong type counts as missing and is replaced with the
        // default compound.
        if (findCrystalConfig(stack) == null) {
            stack.m_41784_().m_128365_("CrystalConfig", createDefaultCrystalConfig());
        }
    }

    @Nullable
    public static CompoundTag findCrystalConfig(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 10 is the compound tag type id
        if (tag == null || !tag.m_128425_("CrystalConfig", 10)) return null;
        return tag.m_128469_("CrystalConfig");
    }

    public static CompoundTag createDefaultCrystalConfig() {
        CompoundTag crystalConfig = new CompoundTag();
        // This colour literal equals DEFAULT_CRYSTAL_COLOR, so changing one without the other
        // makes them disagree.
        crystalConfig.m_128385_("colors", new int[]{0x9AC0CD});
        crystalConfig.m_128350_("alpha", 0.6F);
        crystalConfig.m_128405_("rotationDirection", 1);
        crystalConfig.m_128350_("rotationSpeed", 1.0F);
        crystalConfig.m_128405_("rayCount", 8);
        crystalConfig.m_128350_("pulseAmplitude", 0.15F);
        crystalConfig.m_128405_("gradientType", 0);
        return crystalConfig;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.m_7373_(stack, level, tooltipComponents, tooltipFlag);

        tooltipComponents.add(Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.summary1").m_130940_(ChatFormatting.DARK_PURPLE));
        tooltipComponents.add(Component.m_237119_());

        CompoundTag tag = stack.m_41783_();
        boolean hasBeenUsed = tag != null && tag.m_128441_(TAG_DURABILITY_PENALTY)
                && (tag.m_128441_(TAG_DAMAGE_OP) || tag.m_128441_(TAG_ATTACK_SPEED_OP))
                && (tag.m_128441_(TAG_MAGIC_DAMAGE_AMOUNT) || tag.m_128441_(TAG_POTENCY_AMOUNT));

        if (hasBeenUsed) {
            boolean hasDamageBonus = tag.m_128441_(TAG_DAMAGE_OP);
            boolean hasSpeedBonus = tag.m_128441_(TAG_ATTACK_SPEED_OP);
            // The penalty is formatted first because the durability line is always added,
            // whichever bonuses are present.
            String durabilityText = formatDurabilityPenalty(tag.m_128459_(TAG_DURABILITY_PENALTY));
            boolean hasMagicDamage = tag.m_128441_(TAG_MAGIC_DAMAGE_AMOUNT);
            boolean hasPotency = tag.m_128441_(TAG_POTENCY_AMOUNT);

            // If both attack keys were ever present, damage wins and the speed line is skipped.
            if (hasDamageBonus) {
                int op = tag.m_128451_(TAG_DAMAGE_OP);
                double amount = tag.m_128459_(TAG_DAMAGE_AMOUNT);
                String damageText = formatDamageBonus(op, amount);
                Component line = Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_attack_damage", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(damageText).m_130940_(ChatFormatting.GOLD));
                tooltipComponents.add(line);
            } else if (hasSpeedBonus) {
                int op = tag.m_128451_(TAG_ATTACK_SPEED_OP);
                double amount = tag.m_128459_(TAG_ATTACK_SPEED_AMOUNT);
                String speedText = formatSpeedBonus(op, amount);
                Component line = Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_attack_speed", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(speedText).m_130940_(ChatFormatting.GOLD));
                tooltipComponents.add(line);
            }

            if (hasPotency) {
                double amount = tag.m_128459_(TAG_POTENCY_AMOUNT);
                // A whole potency prints without decimals, e.g. 3.0 gives "+3"; otherwise the
                // double's own text is used, so 2.25 gives "+2.25".
                String magicText = amount == (long) amount ? "+" + (long) amount : "+" + amount;
                Component line = Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_potency", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(magicText).m_130940_(ChatFormatting.GOLD));
                tooltipComponents.add(line);
            } else if (hasMagicDamage) {
                double amount = tag.m_128459_(TAG_MAGIC_DAMAGE_AMOUNT);
                // Magic damage is stored as a fraction: 0.15 prints as "+15%".
                long percent = Math.round(amount * 100.0);
                Component line = Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_magic_damage", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_("+" + percent + "%").m_130940_(ChatFormatting.GOLD));
                tooltipComponents.add(line);
            }

            Component line = Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_max_durability", "")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE)
                    .m_7220_(Component.m_237113_(durabilityText).m_130940_(ChatFormatting.GOLD));
            tooltipComponents.add(line);

            // Shows the first color of the crystal's own config, if it has one.
            CompoundTag configOverride = findCrystalConfig(stack);
            // With no "CrystalConfig" on the stack, an empty array stands in, so the default
            // colour line is added; the default config is not created here.
            int[] overrideColors = configOverride == null ? new int[0] : configOverride.m_128465_("colors");
            if (overrideColors.length > 0) {
                // The mask drops the top byte so only RGB is printed: 0xFF9AC0CD becomes
                // "#9AC0CD".
                int resolvedColor = overrideColors[0] & 0x00FFFFFF;
                String colorHex = String.format("#%06X", resolvedColor);
                tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.color", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(colorHex).m_130940_(ChatFormatting.GOLD)));
            } else {
                tooltipComponents.add(Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.color_default").m_130940_(ChatFormatting.LIGHT_PURPLE));
            }

            tooltipComponents.add(Component.m_237119_());
        } else {
            tooltipComponents.add(Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.hint_right_click").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltipComponents.add(Component.m_237119_());
        }

        // The && order means hasShiftDown is only called on the client distribution, and only for
        // a null level or one with f_46443_ set.
        final boolean clientSideAndShiftDown = (level == null || level.f_46443_) && FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();

        if (clientSideAndShiftDown) {
            CompoundTag configTag = findCrystalConfig(stack);
            // Missing config falls back to default values for display only; nothing is written to
            // the stack.
            CompoundTag cfg = configTag != null ? configTag : createDefaultCrystalConfig();
            int[] colors = cfg.m_128465_("colors");

            tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_alpha", "")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_(String.format("%.2f", cfg.m_128457_("alpha")))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_rays", "")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_(String.valueOf(cfg.m_128451_("rayCount")))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_speed", "")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_(String.format("%.1f", cfg.m_128457_("rotationSpeed")))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            // Only a direction of exactly 1 reads as clockwise; any other value shows
            // counter-clockwise.
            String direction = cfg.m_128451_("rotationDirection") == 1
                    ? "tooltip.goeticlegacy.ominous_crystal.cw"
                    : "tooltip.goeticlegacy.ominous_crystal.ccw";
            tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_rotate", "")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237115_(direction)
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            // Only gradient type 0 is radial; any other number shows as angular.
            String blend = cfg.m_128451_("gradientType") == 0
                    ? Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.radial").getString()
                    : Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.angular").getString();
            tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_blend", "")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_(blend)
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_pulse", "")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_(String.format("%.2f", cfg.m_128457_("pulseAmplitude")))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            // The colour list only appears with two or more colours; a single colour shows only in
            // the rolled summary above.
            if (colors.length > 1) {
                String colorList = buildMultiColorHex(colors);
                tooltipComponents.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_colors", "")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_(colorList)
                                .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            }
        } else {
            tooltipComponents.add(Component.m_237115_("tooltip.goeticlegacy.holdShift").m_130940_(ChatFormatting.DARK_PURPLE));
        }

        tooltipComponents.add(Component.m_237119_());
    }

    /**
     * Joins masked RGB values with commas: {0x9AC0CD, 0xFF0000} gives "#9AC0CD, #FF0000".
     */
    private static String buildMultiColorHex(int[] colors) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(String.format("#%06X", colors[i] & 0x00FFFFFF));
        }
        return sb.toString();
    }

    public static String formatDamageBonus(int op, double amount) {
        // Op 1 is a multiply fraction shown as a rounded percent, so 0.05 gives "+5%". Any other
        // op is a flat amount: 2.0 gives "+2" and 1.5 gives "+1.5", with the decimal sign
        // following the default locale.
        if (op == 1) {
            long percent = Math.round(amount * 100.0);
            return "+" + percent + "%";
        } else {
            if (amount == (long) amount) return "+" + (long) amount;
            return "+" + String.format("%.1f", amount);
        }
    }

    /** Same shape as {@link #formatDamageBonus} but for the attack-speed attribute (multiply:0.03 -> "+3%", add:1 -> "+1"). */
    public static String formatSpeedBonus(int op, double amount) {
        if (op == 1) {
            return "+" + Math.round(amount * 100.0) + "%";
        } else {
            if (amount == (long) amount) return "+" + (long) amount;
            return "+" + String.format("%.1f", amount);
        }
    }

    public static String formatDurabilityPenalty(double percent) {
        // Rounds half up after scaling, so a stored 0.125 becomes 12.5 and prints as "-13%".
        long value = Math.round(percent * 100.0);
        return "-" + value + "%";
    }
}
