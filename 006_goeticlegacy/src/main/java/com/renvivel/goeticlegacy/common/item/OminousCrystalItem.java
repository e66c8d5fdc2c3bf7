/*
 * Defines an item that, when used, rolls random bonuses from config option lists and stores them
 * as numbers in its own tag. The tooltip then reads those numbers back through the format helpers.
 * Rolling happens on the server and only while the stack lacks the keys that mark it as rolled.
 * The client side of the same use plays particles. A separate CrystalConfig compound holds display
 * settings: ensureDefaultTag fills it in, and the shift tooltip lists it.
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

public class OminousCrystalItem extends Item {

    /**
     * These are keys written by rollAttributes. After a roll, exactly one of the damage pair or
     * the speed pair is present, and the other pair is removed.
     */
    public static final String TAG_DAMAGE_OP = "OminousDamageOp";
    public static final String TAG_DAMAGE_AMOUNT = "OminousDamageAmount";
    public static final String TAG_ATTACK_SPEED_OP = "OminousSpeedOp";
    public static final String TAG_ATTACK_SPEED_AMOUNT = "OminousSpeedAmount";
    
    /**
     * After a roll only one of these two keys is kept, chosen by a coin flip.
     */
    public static final String TAG_MAGIC_DAMAGE_AMOUNT = "OminousMagicDamage";
    public static final String TAG_POTENCY_AMOUNT = "OminousPotency";

    /**
     * Stored as a fraction, so formatDurabilityPenalty shows 0.2 as -20%. Every rolled check
     * requires this key.
     */
    public static final String TAG_DURABILITY_PENALTY = "OminousDurabilityPenaltyPercent";

    /**
     * These weapon keys are only declared in this class. TAG_WEAPON_DAMAGE_OP holds the same
     * string as TAG_DAMAGE_OP, so both name one tag entry.
     */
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

    public OminousCrystalItem() {
        super(new Item.Properties()
                .m_41497_(Rarity.EPIC)
                .m_41487_(16));
    }

    /**
     * Right-click handler. A stack that already holds a rolled attack key and durability key is
     * returned with no effect. Otherwise the server rolls, both sides play the sound, and the
     * client spawns particles.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        CompoundTag tag = stack.m_41784_();
        // A stack counts as rolled if it has either attack op key plus the durability key.
        // rollAttributes writes these together or not at all, so this catches any stack it has
        // written to.
        boolean hasRolled = (tag.m_128441_(TAG_DAMAGE_OP) || tag.m_128441_(TAG_ATTACK_SPEED_OP)) 
                         && tag.m_128441_(TAG_DURABILITY_PENALTY);

        if (hasRolled) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // Rolling only on the server means the client never produces its own, different roll.
        if (!level.f_46443_) {
            // From a stack of more than one, a single crystal is split off and rolled, and the
            // rest stay unrolled in hand. For example, 5 in hand becomes 4 in hand plus one rolled
            // crystal.
            if (stack.m_41613_() > 1) {
                ItemStack toRoll = stack.m_41620_(1);
                rollAttributes(toRoll);
                // The rolled crystal goes into the inventory, or is dropped at the player if the
                // inventory cannot take it.
                if (!player.m_150109_().m_36054_(toRoll)) {
                    player.m_36176_(toRoll, false);
                }
            } else {
                rollAttributes(stack);
            }
        }

        // Pitch is random in [0.8, 1.2): a float in [0,1) times 0.4, plus 0.8.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), 
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 
                level.f_46441_.m_188501_() * 0.4F + 0.8F);

        if (level.f_46443_) {
            spawnAmethystParticles(level, player);
        }

        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * Draws one attack option (damage or speed), one durability penalty, and one of magic damage
     * or potency from the config lists, then writes them into the tag. Keys of the options not
     * drawn are removed. If a needed list is empty, or a damage entry has neither prefix, it
     * returns before touching the tag.
     */
    private static void rollAttributes(ItemStack stack) {
        List<? extends String> dmgOptions = Config.OMINOUS_CRYSTAL.attackDamageOptions.get();
        List<? extends String> speedOptions = Config.OMINOUS_CRYSTAL.attackSpeedOptions.get();
        List<? extends String> duraOptions = Config.OMINOUS_CRYSTAL.durabilityReductionOptions.get();
        List<? extends String> magicOptions = Config.OMINOUS_CRYSTAL.magicDamageOptions.get();
        List<? extends String> potencyOptions = Config.OMINOUS_CRYSTAL.potencyOptions.get();

        // The durability, magic and potency lists must all be non-empty, because one entry of each
        // kind may be drawn.
        if (duraOptions.isEmpty() || magicOptions.isEmpty() || potencyOptions.isEmpty()) return;

        // At least one attack list must have entries. The choice below falls back to whichever
        // list is non-empty and flips a coin only when both have entries.
        if (dmgOptions.isEmpty() && speedOptions.isEmpty()) return;

        Random random = new Random();

        boolean rollSpeed = false;
        if (speedOptions.isEmpty()) {
            rollSpeed = false;
        } else if (dmgOptions.isEmpty()) {
            rollSpeed = true;
        } else {
            rollSpeed = random.nextBoolean();
        }

        int dmgOp = 0;
        double dmgAmount = 0.0;
        int speedOp = 0;
        double speedAmount = 0.0;

        if (rollSpeed) {
            String chosen = speedOptions.get(random.nextInt(speedOptions.size()));
            // Entries look like "multiply:0.1" or "add:2". The op is stored as 1 for multiply and
            // 0 for add, and the formatters branch on that number.
            if (chosen.startsWith("multiply:")) {
                speedOp = 1;
                speedAmount = Double.parseDouble(chosen.substring("multiply:".length())); 
            } else {
                speedOp = 0;
                speedAmount = Double.parseDouble(chosen.substring("add:".length()));
            }
        } else {
            String chosen = dmgOptions.get(random.nextInt(dmgOptions.size()));
            if (chosen.startsWith("multiply:")) {
                dmgOp = 1;
                dmgAmount = Double.parseDouble(chosen.substring("multiply:".length()));
            } else if (chosen.startsWith("add:")) {
                dmgOp = 0;
                dmgAmount = Double.parseDouble(chosen.substring("add:".length()));
            } else {
                return;
            }
        }

        // Durability entries are plain numbers with no prefix, e.g. "0.2" for a penalty the
        // tooltip shows as -20%.
        String chosenDura = duraOptions.get(random.nextInt(duraOptions.size()));
        double duraPercent = Double.parseDouble(chosenDura);

        // Potency and magic damage are mutually exclusive, each with even odds.
        boolean rollPotency = random.nextBoolean();
        
        double magicAmount = 0.0;
        double potencyAmount = 0.0;
        
        if (rollPotency) {
            potencyAmount = Double.parseDouble(potencyOptions.get(random.nextInt(potencyOptions.size())));
        } else {
            magicAmount = Double.parseDouble(magicOptions.get(random.nextInt(magicOptions.size())));
        }

        // All parsing happens before any write, so a parse exception above leaves the tag
        // untouched.
        CompoundTag tag = stack.m_41784_();
        if (rollSpeed) {
            tag.m_128405_(TAG_ATTACK_SPEED_OP, speedOp);
            tag.m_128347_(TAG_ATTACK_SPEED_AMOUNT, speedAmount);
            // Removing the unchosen pair keeps at most one attack bonus in the tag, which matches
            // the tooltip's if/else.
            tag.m_128473_(TAG_DAMAGE_OP);
            tag.m_128473_(TAG_DAMAGE_AMOUNT);
        } else {
            tag.m_128405_(TAG_DAMAGE_OP, dmgOp);
            tag.m_128347_(TAG_DAMAGE_AMOUNT, dmgAmount);
            tag.m_128473_(TAG_ATTACK_SPEED_OP);
            tag.m_128473_(TAG_ATTACK_SPEED_AMOUNT);
        }
        
        tag.m_128347_(TAG_DURABILITY_PENALTY, duraPercent);
        if (rollPotency) {
            tag.m_128347_(TAG_POTENCY_AMOUNT, potencyAmount);
            tag.m_128473_(TAG_MAGIC_DAMAGE_AMOUNT);
        } else {
            tag.m_128347_(TAG_MAGIC_DAMAGE_AMOUNT, magicAmount);
            tag.m_128473_(TAG_POTENCY_AMOUNT);
        }
    }

    /**
     * Spawns 8 particles in a cube spanning ±0.6 blocks around a point 1.2 above the player's
     * position. Each particle gets a small gaussian velocity scaled by 0.02.
     */
    private static void spawnAmethystParticles(Level level, Player player) {
        for (int i = 0; i < 8; i++) {
            double x = player.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 1.2;
            double y = player.m_20186_() + 1.2 + (level.f_46441_.m_188500_() - 0.5) * 1.2;
            double z = player.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 1.2;
            level.m_7106_(ParticleTypes.f_175829_, x, y, z,
                    level.f_46441_.m_188583_() * 0.02,
                    level.f_46441_.m_188583_() * 0.02,
                    level.f_46441_.m_188583_() * 0.02);
        }
    }

    /**
     * Adds a CrystalConfig compound with default display values when no compound exists under that
     * key (NBT type id 10 is compound). An existing compound is kept as is, even if some fields
     * are absent.
     */
    public static void ensureDefaultTag(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128425_("CrystalConfig", 10)) {
            CompoundTag config = new CompoundTag();
            config.m_128385_("colors", new int[]{10141901});
            config.m_128350_("alpha", 0.6f);
            config.m_128405_("rotationDirection", 1);
            config.m_128350_("rotationSpeed", 1.0f);
            config.m_128405_("rayCount", 8);
            config.m_128350_("pulseAmplitude", 0.15f);
            config.m_128405_("gradientType", 0);
            tag.m_128365_("CrystalConfig", config);
        }
    }

    /**
     * Builds the tooltip in order: a summary line, then either the rolled values or a right-click
     * hint, then either the CrystalConfig details (while shift is held) or a hold-shift hint. It
     * calls ensureDefaultTag first, so building a tooltip can write the default config into the
     * stack.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        ensureDefaultTag(stack);

        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.summary1")
                .m_130940_(ChatFormatting.DARK_PURPLE));

        tooltip.add(Component.m_237119_());

        CompoundTag tag = stack.m_41783_();
        // This check is stricter than the one in use: the magic or potency key must also be
        // present before any values are shown.
        boolean hasRolled = tag != null
                && tag.m_128441_(TAG_DURABILITY_PENALTY)
                && (tag.m_128441_(TAG_DAMAGE_OP) || tag.m_128441_(TAG_ATTACK_SPEED_OP))
                && (tag.m_128441_(TAG_MAGIC_DAMAGE_AMOUNT) || tag.m_128441_(TAG_POTENCY_AMOUNT));

        if (hasRolled) {
            boolean hasDamage = tag.m_128441_(TAG_DAMAGE_OP);
            boolean hasSpeed = tag.m_128441_(TAG_ATTACK_SPEED_OP);
            
            String duraText = formatDurabilityPenalty(tag.m_128459_(TAG_DURABILITY_PENALTY));
            boolean hasMagic = tag.m_128441_(TAG_MAGIC_DAMAGE_AMOUNT);
            boolean hasPotency = tag.m_128441_(TAG_POTENCY_AMOUNT);

            // Damage is shown if both attack keys exist, although rollAttributes never leaves
            // both.
            if (hasDamage) {
                String dmgText = formatDamageBonus(
                        tag.m_128451_(TAG_DAMAGE_OP),
                        tag.m_128459_(TAG_DAMAGE_AMOUNT)
                );
                // The empty string fills the key's placeholder, and the formatted value is
                // appended as a separate gold literal.
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_attack_damage", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(dmgText).m_130940_(ChatFormatting.GOLD)));
            } else if (hasSpeed) {
                String spdText = formatSpeedBonus(
                        tag.m_128451_(TAG_ATTACK_SPEED_OP),
                        tag.m_128459_(TAG_ATTACK_SPEED_AMOUNT)
                );
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_attack_speed", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(spdText).m_130940_(ChatFormatting.GOLD)));
            }
            
            if (hasPotency) {
                double potVal = tag.m_128459_(TAG_POTENCY_AMOUNT);
                // Whole numbers drop the decimal part, so 3.0 shows as +3 and 2.5 as +2.5.
                String potText = potVal == (long) potVal ? "+" + (long) potVal : "+" + potVal;
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_potency", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(potText).m_130940_(ChatFormatting.GOLD)));
            } else if (hasMagic) {
                // Magic damage is a fraction shown as a rounded percent: 0.15 becomes +15%.
                String magicText = "+" + Math.round(tag.m_128459_(TAG_MAGIC_DAMAGE_AMOUNT) * 100) + "%";
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_magic_damage", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(magicText).m_130940_(ChatFormatting.GOLD)));
            }

            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.summary2_max_durability", "")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE)
                    .m_7220_(Component.m_237113_(duraText).m_130940_(ChatFormatting.GOLD)));

            // Since ensureDefaultTag ran above, a stack that had no config now has one default
            // color. The default-color line therefore shows only for a stored compound whose
            // colors array is empty.
            int[] colors = getColors(stack);
            if (colors.length > 0) {
                // Masking keeps the low 24 bits, so 0xFF00FF00 prints as #00FF00.
                String hex = String.format("#%06X", colors[0] & 0xFFFFFF);
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.color", "")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                        .m_7220_(Component.m_237113_(hex).m_130940_(ChatFormatting.GOLD)));
            } else {
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.color_default")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }

            tooltip.add(Component.m_237119_());
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.hint_right_click")
                    .m_130940_(ChatFormatting.DARK_PURPLE));

            tooltip.add(Component.m_237119_());
        }

        // The dist check comes first, so the client helper is only called on the client
        // distribution.
        boolean shiftDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();

        if (shiftDown) {
            int[] colors = getColors(stack);
            // This is null only if the stack has no compound under CrystalConfig at this point.
            CompoundTag config = stack.m_41783_() != null && stack.m_41783_().m_128425_("CrystalConfig", 10)
                    ? stack.m_41783_().m_128469_("CrystalConfig") : null;

            if (config != null) {
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_alpha", "")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_(String.format("%.2f", config.m_128457_("alpha")))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE)));

                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_rays", "")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_(String.valueOf(config.m_128451_("rayCount")))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE)));

                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_speed", "")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_(String.format("%.1f", config.m_128457_("rotationSpeed")))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE)));

                // A rotationDirection of 1 uses the cw key; any other value uses ccw.
                String dir = config.m_128451_("rotationDirection") == 1
                        ? "tooltip.goeticlegacy.ominous_crystal.cw"
                        : "tooltip.goeticlegacy.ominous_crystal.ccw";
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_rotate", "")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237115_(dir).m_130940_(ChatFormatting.LIGHT_PURPLE)));

                // A gradientType of 0 means radial and any other value means angular. The
                // translated text is resolved to a plain string here and then wrapped as a
                // literal.
                String blend = config.m_128451_("gradientType") == 0
                        ? Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.radial").getString()
                        : Component.m_237115_("tooltip.goeticlegacy.ominous_crystal.angular").getString();
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_blend", "")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_(blend).m_130940_(ChatFormatting.LIGHT_PURPLE)));

                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_pulse", "")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_(String.format("%.2f", config.m_128457_("pulseAmplitude")))
                                .m_130940_(ChatFormatting.LIGHT_PURPLE)));

                // A single color is not listed here. With two or more, all are joined with commas,
                // e.g. #FF0000, #00FF00.
                if (colors.length > 1) {
                    String multiHex = buildMultiColorHex(colors);
                    tooltip.add(Component.m_237110_("tooltip.goeticlegacy.ominous_crystal.config_colors", "")
                            .m_130940_(ChatFormatting.DARK_PURPLE)
                            .m_7220_(Component.m_237113_(multiHex).m_130940_(ChatFormatting.LIGHT_PURPLE)));
                }
            }
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holdShift")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
        tooltip.add(Component.m_237119_());
    }

    /**
     * Returns an empty array when there is no tag or no CrystalConfig compound; otherwise returns
     * that compound's colors array.
     */
    private static int[] getColors(ItemStack stack) {
        if (stack.m_41783_() == null) return new int[0];
        if (stack.m_41783_().m_128425_("CrystalConfig", 10)) {
            return stack.m_41783_().m_128469_("CrystalConfig").m_128465_("colors");
        }
        return new int[0];
    }

    /**
     * Each color loses its top byte before formatting, the same way the single-color line does.
     */
    private static String buildMultiColorHex(int[] colors) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(String.format("#%06X", colors[i] & 0xFFFFFF));
        }
        return sb.toString();
    }

    /**
     * Op 1 is a multiplier shown as a rounded percent (0.1 gives +10%). Otherwise whole amounts
     * print without decimals (2.0 gives +2) and other amounts with one decimal (1.5 gives +1.5).
     */
    public static String formatDamageBonus(int op, double amount) {
        if (op == 1) {
            return "+" + Math.round(amount * 100) + "%";
        }
        if (amount == (long) amount) {
            return "+" + (long) amount;
        }
        return "+" + String.format("%.1f", amount);
    }

    /**
     * Uses the same rules as formatDamageBonus, applied to the speed op and amount.
     */
    public static String formatSpeedBonus(int op, double amount) {
        if (op == 1) {
            return "+" + Math.round(amount * 100) + "%";
        }
        if (amount == (long) amount) {
            return "+" + (long) amount;
        }
        return "+" + String.format("%.1f", amount);
    }

    /**
     * Rounds the stored fraction to a whole percent with a minus sign: 0.25 gives -25%.
     */
    public static String formatDurabilityPenalty(double percent) {
        return "-" + Math.round(percent * 100) + "%";
    }

}
