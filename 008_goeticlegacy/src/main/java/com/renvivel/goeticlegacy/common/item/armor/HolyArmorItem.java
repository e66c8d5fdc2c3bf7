/*
 * Builds a configurable armor piece whose stats and tooltip numbers come from
 * Config.COMBAT.holyArmor, picking the per-piece entry by switching on f_265916_ across the four
 * armor types. getAttributeModifiers adds magic damage, magic invulnerability reduction and focus
 * cooldown modifiers to the material's own. When the irons_spellbooks mod is loaded and enabled in
 * config, it also adds up to three spell attributes. initializeClient supplies a fresh
 * HolyArmorModel for each render request, and m_7373_ builds a tooltip that expands while Shift or
 * Alt is held. Config.read is called on each request rather than stored in fields.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import com.Polarice3.Goety.api.items.ISoulRepair;
import com.Polarice3.Goety.api.items.armor.ISoulDiscount;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.HolyArmorModel;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

public class HolyArmorItem extends ArmorItem implements ISoulRepair, ISoulDiscount {

    public HolyArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }

    /**
     * Reads the per-piece damage delay from config. The switch has no default, so f_265916_ must
     * be one of the four armor types, and the cast expects the entry to hold an Integer. In this
     * file the value is only shown in the Shift tooltip, as a percentage.
     */
    public int getDamageDelay(){
        return switch (f_265916_) {
            case HELMET -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.damageDelayHelmet);
            case CHESTPLATE -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.damageDelayChestplate);
            case LEGGINGS -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.damageDelayLeggings);
            case BOOTS -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.damageDelayBoots);
        };
    }
    /**
     * Same per-piece lookup for the false-justice value; in this file it is only shown in the
     * Shift tooltip, and only when enigmaticaddons is loaded.
     */
    public int getFalseJusticeResistance() {
        return switch (f_265916_) {
            case HELMET -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.falseJusticeHelmet);
            case CHESTPLATE -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.falseJusticeChestplate);
            case LEGGINGS -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.falseJusticeLeggings);
            case BOOTS -> (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.falseJusticeBoots);
        };
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "goeticlegacy:textures/armor/holy_armor.png";
    }

    @Override
    public int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        // Slot and stack are ignored, so every piece returns the same config value; a value of 0
        // also hides the soul discount tooltip line, which is only added when this is above 0.
        return (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.soulDiscountPerPiece);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Extra modifiers are added only when asked for this piece's own slot; for any other slot
        // the superclass result is returned as is, so a helmet adds nothing when queried for the
        // chest.
        if (slot != this.f_265916_.m_266308_()) {
            return super.getAttributeModifiers(slot, stack);
        }

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // The material's own modifiers are copied in first, so the bonuses below add to them
        // rather than replace them.
        builder.putAll(super.getAttributeModifiers(slot, stack));

        double dmgBonus = switch (this.f_265916_) {
            case HELMET -> (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.magicDamageBonusHelmet);

            case CHESTPLATE -> (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.magicDamageBonusChestplate);

            case LEGGINGS -> (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.magicDamageBonusLeggings);

            case BOOTS -> (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.magicDamageBonusBoots);
        };

        // Unlike the damage bonus, the invulnerability reduction is one shared value, so each worn
        // piece adds the same amount.
        double invulBonus = (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.magicInvulReduction);

        // nameUUIDFromBytes gives a name-based UUID that is identical on every call for the same
        // string, so the modifier keeps one identity across calls; the type suffix keeps the four
        // pieces' modifiers distinct so they can stack.
        UUID dmgUuid = UUID.nameUUIDFromBytes(("holy_magic_dmg_" + this.f_265916_).getBytes());
        builder.put(
                (Attribute) ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                new AttributeModifier(dmgUuid, "Holy Magic Damage Bonus", dmgBonus, AttributeModifier.Operation.ADDITION)
        );

        UUID invulUuid = UUID.nameUUIDFromBytes(("holy_magic_invul_" + this.f_265916_).getBytes());
        builder.put(
                (Attribute) ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                new AttributeModifier(invulUuid, "Holy Magic Invul Reduction", invulBonus, AttributeModifier.Operation.ADDITION)
        );

        UUID focusCooldownUuid = UUID.nameUUIDFromBytes(("holy_focus_cooldown_" + this.f_265916_).getBytes());
        // MULTIPLY_TOTAL modifiers compound: with 0.1 per piece and four pieces worn, the final
        // value is multiplied by 1.1 four times, about 1.464 rather than 1.4.
        builder.put(
                (Attribute) ModAttributes.FOCUS_COOLDOWN_SPEED.get(),
                new AttributeModifier(
                        focusCooldownUuid,
                        "Holy Armor Focus Cooldown Speed",
                        (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.focusCooldownSpeedPerPiece),
                        AttributeModifier.Operation.MULTIPLY_TOTAL
                )
        );

        // The spell bonuses need both the mod loaded and the config switch on; if either is
        // missing, only the three modifiers above are added.
        if (ModList.get().isLoaded("irons_spellbooks")
                && (Boolean) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.enableIronspellsBonus)) {
            addIronsSpellAttributes(builder);
        }

        return builder.build();
    }

    /**
     * Looks up three irons_spellbooks attributes by registry name at call time instead of
     * referencing their classes, and adds a modifier only for each one found.
     */
    private void addIronsSpellAttributes(ImmutableMultimap.Builder<Attribute, AttributeModifier> builder) {
        // The mana bonus is stored as an Integer in config and widened to double for the modifier.
        double manaBonus = (Integer) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.ironspellsMaxManaPerPiece);
        double spellPowerBonus = (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.ironspellsSpellPowerPerPiece);
        double manaRegenBonus = (Double) Config.read((ForgeConfigSpec.ConfigValue) Config.COMBAT.holyArmor.ironspellsManaRegenPerPiece);

        Attribute maxMana = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse("irons_spellbooks:max_mana"));
        Attribute spellPower = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse("irons_spellbooks:spell_power"));
        Attribute manaRegen = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse("irons_spellbooks:mana_regen"));

        // The three UUID names share this piece-specific prefix and differ by suffix, so each
        // bonus on each piece gets its own stable id.
        String uuidBase = "holy_ironspells_" + this.f_265916_;
        // A null lookup means the attribute is not registered, and that bonus is skipped instead
        // of failing.
        if (maxMana != null) {
            builder.put(
                    maxMana,
                    new AttributeModifier(
                            UUID.nameUUIDFromBytes((uuidBase + "_max_mana").getBytes()),
                            "Holy Armor Mana Bonus",
                            manaBonus,
                            AttributeModifier.Operation.ADDITION));
		}
        // MULTIPLY_BASE adds base times amount once per modifier, so pieces add up linearly: with
        // a base of 1.0 and 0.05 per piece, four pieces give 1.2.
        if (spellPower != null) {
            builder.put(
                    spellPower,
                    new AttributeModifier(
                            UUID.nameUUIDFromBytes((uuidBase + "_spell_power").getBytes()),
                            "Holy Armor Spell Power Bonus",
                            spellPowerBonus,
                            AttributeModifier.Operation.MULTIPLY_BASE));
		}
        if (manaRegen != null) {
            builder.put(
                    manaRegen,
                    new AttributeModifier(
                            UUID.nameUUIDFromBytes((uuidBase + "_mana_regen").getBytes()),
                            "Holy Armor Mana Regen Bonus",
                            manaRegenBonus,
                            AttributeModifier.Operation.ADDITION));
		}
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The anonymous extension is registered once, but its model method builds a new
        // HolyArmorModel on every call.
        consumer.accept(new IClientItemExtensions() {
            
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                EntityModelSet modelSet = ClientDistUtil.getEntityModelSet();
                // The LEGS slot takes the inner layer; every other slot takes the outer one.
                boolean isInner = equipmentSlot == EquipmentSlot.LEGS;
                ModelPart root = modelSet.m_171103_(isInner ? ModModelLayers.HOLY_ARMOR_INNER : ModModelLayers.HOLY_ARMOR_OUTER);
                HolyArmorModel model = new HolyArmorModel(root);
                model.slot = equipmentSlot;
                // The sock parts' f_104207_ is true only for the LEGS slot and the boot parts'
                // only for the FEET slot; head and chest leave all four false.
                model.rightSocks.f_104207_ = equipmentSlot == EquipmentSlot.LEGS;
                model.leftSocks.f_104207_ = equipmentSlot == EquipmentSlot.LEGS;
                model.rightBoot.f_104207_ = equipmentSlot == EquipmentSlot.FEET;
                model.leftBoot.f_104207_ = equipmentSlot == EquipmentSlot.FEET;

                // Five fields are copied from original, so the new model carries the state the
                // caller already set on the model it would otherwise use.
                model.f_102610_ = original.f_102610_;
                model.f_102817_ = original.f_102817_;
                model.f_102609_ = original.f_102609_;
                model.f_102816_ = original.f_102816_;
                model.f_102815_ = original.f_102815_;

                return model;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        // Both key checks short-circuit on a non-client dist, so ClientDistUtil is only called on
        // the client and a server sees neither key as held.
        boolean isShiftDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
        boolean isAltDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasAltDown();
        boolean enigmatic = ModList.get().isLoaded("enigmaticaddons");
        if (isShiftDown){
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.passive_title").m_130940_(ChatFormatting.LIGHT_PURPLE));
            // The shown percentages scale m_40404_(): for a value of 3, fire and explosion show
            // +30% and magic shows +12%.
            int def = this.m_40404_();
            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + def * 10 + "% ").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.fire").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + def * 10 + "% ").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.explosion").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + def * 4 + "% ").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.magic").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            if (enigmatic)
                tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_("+" + getFalseJusticeResistance() + "% ").m_130940_(ChatFormatting.GOLD))
                        .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.false_justice").m_130940_(ChatFormatting.LIGHT_PURPLE)));

            tooltip.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + getDamageDelay() + "% ").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay").m_130940_(ChatFormatting.LIGHT_PURPLE)));
        }

        // The Shift and Alt sections are independent, so holding both keys shows both sections.
        if (isAltDown) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_title").m_130940_(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_desc").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_formula").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_detail").m_130940_(ChatFormatting.DARK_PURPLE));
        }

        // Without an expanded view, show the key hints instead
        boolean shouldCompress = isShiftDown || isAltDown;
        if (!shouldCompress) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.shift_hint",
                    Component.m_237113_("Shift").m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.alt_hint",
                    Component.m_237113_("Alt").m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_PURPLE));
            // The toggle hint's argument is read from ModKeyMappings.HOLY_DOT_TOGGLE_KEY each time
            // the tooltip is built.
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.dot_toggle_hint",
                    ModKeyMappings.HOLY_DOT_TOGGLE_KEY.m_90863_().m_6881_().m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_PURPLE));
        } else {
            // With either section expanded, one m_237119_ component takes the place of the three
            // hint lines.
            tooltip.add(Component.m_237119_());
        }

        // The slot is derived from the stack, though this class's getSoulDiscount ignores it.
        int discount= this.getSoulDiscount(LivingEntity.m_147233_(stack),stack);
        if (discount>0){
            tooltip.add(this.soulDiscountTooltip(stack));
        }

        // The soul repair line is added last on every tooltip, whichever keys are held.
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.soul_repair").m_130940_(ChatFormatting.DARK_AQUA));
    }


}
