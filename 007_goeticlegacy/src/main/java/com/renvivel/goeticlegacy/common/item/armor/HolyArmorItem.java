/*
 * Builds an armor piece whose tuning values are read from Config.COMBAT.holyArmor on every call,
 * with per-piece values chosen by switching the field f_265916_ over HELMET, CHESTPLATE, LEGGINGS
 * and BOOTS. getAttributeModifiers keeps the inherited modifiers and adds magic damage, magic
 * invulnerability and focus cooldown bonuses. It adds three more only when the irons_spellbooks
 * mod is loaded and enabled in config. The tooltip method reuses the same getters for its Shift
 * and Alt sections, and also adds the soul discount and soul repair lines from the ISoulRepair and
 * ISoulDiscount interfaces.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import com.Polarice3.Goety.api.items.ISoulRepair;
import com.Polarice3.Goety.api.items.armor.ISoulDiscount;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.model.HolyArmorItemExtensions;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

public class HolyArmorItem extends ArmorItem implements ISoulRepair, ISoulDiscount {

    public HolyArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(material, type, properties);
    }

    /**
     * Returns the configured damage-delay value for this piece, which the Shift tooltip prints
     * with a percent sign. Any value of f_265916_ outside the four cases throws
     * IncompatibleClassChangeError.
     */
    public int getDamageDelay() {
        return switch (this.f_265916_) {
            case HELMET -> Config.read(Config.COMBAT.holyArmor.damageDelayHelmet);
            case CHESTPLATE -> Config.read(Config.COMBAT.holyArmor.damageDelayChestplate);
            case LEGGINGS -> Config.read(Config.COMBAT.holyArmor.damageDelayLeggings);
            case BOOTS -> Config.read(Config.COMBAT.holyArmor.damageDelayBoots);
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Returns the configured resistance for this piece. The tooltip shows it only when
     * enigmaticaddons is loaded, but the getter itself does not check for the mod.
     */
    public int getFalseJusticeResistance() {
        return switch (this.f_265916_) {
            case HELMET -> Config.read(Config.COMBAT.holyArmor.falseJusticeHelmet);
            case CHESTPLATE -> Config.read(Config.COMBAT.holyArmor.falseJusticeChestplate);
            case LEGGINGS -> Config.read(Config.COMBAT.holyArmor.falseJusticeLeggings);
            case BOOTS -> Config.read(Config.COMBAT.holyArmor.falseJusticeBoots);
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Ignores every argument, so all pieces, slots and layer types share one texture path.
     */
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "goeticlegacy:textures/armor/holy_armor.png";
    }

    @Override
    public int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        // Both arguments are ignored, so every piece reports the same configured discount whatever
        // slot or stack is passed.
        return Config.read(Config.COMBAT.holyArmor.soulDiscountPerPiece);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // For any slot other than the one m_266308_ returns, the inherited modifiers pass through
        // unchanged and no bonus is added.
        if (slot != this.f_265916_.m_266308_()) return super.getAttributeModifiers(slot, stack);

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Copying the inherited modifiers first puts the bonuses on top of them instead of
        // replacing them.
        builder.putAll(super.getAttributeModifiers(slot, stack));

        double dmgBonus = switch (this.f_265916_) {
            case HELMET -> Config.read(Config.COMBAT.holyArmor.magicDamageBonusHelmet);
            case CHESTPLATE -> Config.read(Config.COMBAT.holyArmor.magicDamageBonusChestplate);
            case LEGGINGS -> Config.read(Config.COMBAT.holyArmor.magicDamageBonusLeggings);
            case BOOTS -> Config.read(Config.COMBAT.holyArmor.magicDamageBonusBoots);
            default -> throw new IncompatibleClassChangeError();
        };
        // The invulnerability reduction is one config value shared by all four pieces, unlike the
        // per-piece damage bonus above.
        double invulBonus = Config.read(Config.COMBAT.holyArmor.magicInvulReduction);

        // nameUUIDFromBytes gives the same UUID for the same string on every call, so a piece
        // keeps a stable id across queries. Each piece's string differs, so a full set makes four
        // separate modifiers that stack instead of one overwriting another.
        builder.put(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), new AttributeModifier(
                UUID.nameUUIDFromBytes(("holy_magic_dmg_" + this.f_265916_).getBytes()),
                "Holy Magic Damage Bonus",
                dmgBonus,
                AttributeModifier.Operation.ADDITION));

        builder.put(ModAttributes.MAGIC_INVUL_REDUCTION.get(), new AttributeModifier(
                UUID.nameUUIDFromBytes(("holy_magic_invul_" + this.f_265916_).getBytes()),
                "Holy Magic Invul Reduction",
                invulBonus,
                AttributeModifier.Operation.ADDITION));

        // MULTIPLY_TOTAL modifiers each multiply the final value by one plus their amount. With
        // 0.1 per piece, four pieces give 1.1^4 ≈ 1.464 times the value, not 1.4.
        builder.put(ModAttributes.FOCUS_COOLDOWN_SPEED.get(), new AttributeModifier(
                UUID.nameUUIDFromBytes(("holy_focus_cooldown_" + this.f_265916_).getBytes()),
                "Holy Armor Focus Cooldown Speed",
                Config.read(Config.COMBAT.holyArmor.focusCooldownSpeedPerPiece),
                AttributeModifier.Operation.MULTIPLY_TOTAL));

        // The mod check comes first, so the irons_spellbooks config flag has no effect unless that
        // mod is present.
        if (ModList.get().isLoaded("irons_spellbooks") && Config.read(Config.COMBAT.holyArmor.enableIronspellsBonus)) {
            addIronsSpellAttributes(builder);
        }

        return builder.build();
    }

    /**
     * Adds max mana, spell power and mana regen modifiers to the caller's builder. It looks each
     * attribute up by registry name, so this class has no compile-time link to that mod.
     */
    private void addIronsSpellAttributes(ImmutableMultimap.Builder<Attribute, AttributeModifier> builder) {
        double manaBonus = Config.read(Config.COMBAT.holyArmor.ironspellsMaxManaPerPiece);
        double spellPowerBonus = Config.read(Config.COMBAT.holyArmor.ironspellsSpellPowerPerPiece);
        double manaRegenBonus = Config.read(Config.COMBAT.holyArmor.ironspellsManaRegenPerPiece);

        // A lookup can return null when the attribute is not registered, and the checks below then
        // skip that bonus silently.
        net.minecraft.world.entity.ai.attributes.Attribute maxMana =
                ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse("irons_spellbooks:max_mana"));
        net.minecraft.world.entity.ai.attributes.Attribute spellPower =
                ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse("irons_spellbooks:spell_power"));
        net.minecraft.world.entity.ai.attributes.Attribute manaRegen =
                ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse("irons_spellbooks:mana_regen"));

        // Putting the piece value into the base keeps the ids of the four pieces distinct, as with
        // the modifiers above.
        String uuidBase = "holy_ironspells_" + this.f_265916_;

        if (maxMana != null) {
            builder.put(maxMana, new AttributeModifier(
                    UUID.nameUUIDFromBytes((uuidBase + "_max_mana").getBytes()),
                    "Holy Armor Mana Bonus",
                    manaBonus,
                    AttributeModifier.Operation.ADDITION));
        }
        if (spellPower != null) {
            // MULTIPLY_BASE adds the amount times the base value. With 0.05 per piece, a full set
            // adds 20% of base spell power.
            builder.put(spellPower, new AttributeModifier(
                    UUID.nameUUIDFromBytes((uuidBase + "_spell_power").getBytes()),
                    "Holy Armor Spell Power Bonus",
                    spellPowerBonus,
                    AttributeModifier.Operation.MULTIPLY_BASE));
        }
        if (manaRegen != null) {
            builder.put(manaRegen, new AttributeModifier(
                    UUID.nameUUIDFromBytes((uuidBase + "_mana_regen").getBytes()),
                    "Holy Armor Mana Regen Bonus",
                    manaRegenBonus,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new HolyArmorItemExtensions());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        // The inherited lines come first, and every holy armor line is appended after them.
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        // On a non-client dist the && stops before ClientDistUtil is reached, so both flags are
        // false there and only the collapsed hints are shown.
        boolean shiftDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
        boolean altDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasAltDown();
        // Decides whether the false-justice line is shown. It does not affect the damage-delay
        // line.
        boolean enigmatic = ModList.get().isLoaded("enigmaticaddons");

        if (shiftDown) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.passive_title").m_130940_(ChatFormatting.LIGHT_PURPLE));
            int def = this.m_40404_();
            // The percentages come from m_40404_ rather than from config. For example, if it
            // returns 3, the fire and explosion lines show +30% and the magic line shows +12%.
            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(Component.m_237113_("+" + (def * 10) + "% ").m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.fire").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(Component.m_237113_("+" + (def * 10) + "% ").m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.explosion").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(Component.m_237113_("+" + (def * 4) + "% ").m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.magic").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            if (enigmatic) {
                tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(Component.m_237113_("+" + this.getFalseJusticeResistance() + "% ").m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.false_justice").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            }
            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(Component.m_237113_("+" + this.getDamageDelay() + "% ").m_130940_(ChatFormatting.GOLD)).m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay").m_130940_(ChatFormatting.LIGHT_PURPLE)));
        }
        // Shift and Alt are checked separately, so holding both shows both sections, the passive
        // stats first.
        if (altDown) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_title").m_130940_(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_desc").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_formula").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_detail").m_130940_(ChatFormatting.DARK_PURPLE));
        }
        // The hints appear only when neither section is expanded, so players are pointed to keys
        // they are not yet holding.
        boolean expanded = shiftDown || altDown;
        if (!expanded) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.shift_hint", Component.m_237113_("Shift").m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.alt_hint", Component.m_237113_("Alt").m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_PURPLE));
            // Off the client, a keybind component with the raw key id stands in for the localized
            // name that ClientDistUtil supplies.
            Component toggleKey = FMLEnvironment.dist.isClient() ? ClientDistUtil.getHolyDotToggleKeyName() : Component.m_237117_("key.goeticlegacy.holy_dot_toggle");
            // m_6881_ is called before the colour is applied, so the key component used for the
            // hint is a separate copy and toggleKey is not changed.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.dot_toggle_hint", toggleKey.m_6881_().m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_PURPLE));
        } else {
            // An empty line separates the expanded sections from the discount and repair lines
            // below.
            tooltip.add(Component.m_237119_());
        }
        // getSoulDiscount ignores its arguments, so this line shows whenever the configured
        // per-piece discount is above zero.
        int discount = this.getSoulDiscount(LivingEntity.m_147233_(stack), stack);
        if (discount > 0) tooltip.add(this.soulDiscountTooltip(stack));
        // Added on every call, whether or not a section is expanded.
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.soul_repair").m_130940_(ChatFormatting.DARK_AQUA));
    }
}
