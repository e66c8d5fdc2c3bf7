/*
 * Armor piece whose numbers mostly come from Config.HOLY_ARMOR, picked per piece by switching on
 * the inherited type field f_265916_. For its own slot, getAttributeModifiers starts from the
 * parent's modifiers and adds a magic damage multiplier and a magic invul reduction. It also adds
 * up to three Iron's Spellbooks attributes when that mod is loaded and the config allows it.
 * initializeClient hands the renderer a freshly built HolyArmorModel per request, choosing an
 * inner or outer layer by slot. The tooltip reads the same config getters and shows detailed lines
 * only while Shift is held on the client.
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
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

public class HolyArmorItem extends ArmorItem implements ISoulRepair, ISoulDiscount {
    public HolyArmorItem(ArmorMaterial pMaterial, Type pType, Properties pProperties) {
        super(pMaterial, pType, pProperties);
    }

    /**
     * Returns the configured damage delay for this piece's slot, which the tooltip prints as a
     * percentage. The switch expression has no default, so it compiles only while it names every
     * Type constant.
     */
    public int getDamageDelay() {
        return switch (this.f_265916_) {
            case HELMET -> Config.HOLY_ARMOR.damageDelayHelmet.get();
            case CHESTPLATE -> Config.HOLY_ARMOR.damageDelayChestplate.get();
            case LEGGINGS -> Config.HOLY_ARMOR.damageDelayLeggings.get();
            case BOOTS -> Config.HOLY_ARMOR.damageDelayBoots.get();
        };
    }

    /**
     * Per-slot false justice value from config, used only by the tooltip line that appears when
     * enigmaticaddons is loaded.
     */
    public int getFalseJusticeResistance() {
        return switch (this.f_265916_) {
            case HELMET -> Config.HOLY_ARMOR.falseJusticeHelmet.get();
            case CHESTPLATE -> Config.HOLY_ARMOR.falseJusticeChestplate.get();
            case LEGGINGS -> Config.HOLY_ARMOR.falseJusticeLeggings.get();
            case BOOTS -> Config.HOLY_ARMOR.falseJusticeBoots.get();
        };
    }

    /**
     * Returns one texture path for every slot and layer, ignoring all four arguments.
     */
    @Nullable
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "goeticlegacy:textures/armor/holy_armor.png";
    }

    /**
     * Returns the same configured amount for every slot and stack, ignoring both arguments; the
     * tooltip adds the discount line only when this is above zero.
     */
    @Override
    public int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        return Config.HOLY_ARMOR.soulDiscountPerPiece.get();
    }

    /**
     * Requests for any other slot pass straight to the parent, so the holy bonuses apply only
     * while the piece sits in the slot that m_266308_ gives for its type.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot pEquipmentSlot, ItemStack pStack) {
        if (pEquipmentSlot != this.f_265916_.m_266308_()) {
            return super.getAttributeModifiers(pEquipmentSlot, pStack);
        } else {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            // Copying the parent's modifiers first keeps the base armor values, and the builder
            // then only appends.
            builder.putAll(super.getAttributeModifiers(pEquipmentSlot, pStack));
            double dmgBonus = switch (this.f_265916_) {
                case HELMET -> Config.HOLY_ARMOR.magicDamageBonusHelmet.get();
                case CHESTPLATE -> Config.HOLY_ARMOR.magicDamageBonusChestplate.get();
                case LEGGINGS -> Config.HOLY_ARMOR.magicDamageBonusLeggings.get();
                case BOOTS -> Config.HOLY_ARMOR.magicDamageBonusBoots.get();
            };
            // Unlike dmgBonus, this value is the same for every piece, so a full set adds it four
            // times; at 0.1 per piece that totals 0.4.
            double invulBonus = Config.HOLY_ARMOR.magicInvulReduction.get();
            // The UUID is hashed from a name that includes the type, so it is the same on every
            // call for a given piece type and differs between types. The worn pieces therefore
            // stack as separate ADDITION modifiers, so two pieces of 0.05 give +0.1.
            builder.put(
                    ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                    new AttributeModifier(
                            UUID.nameUUIDFromBytes(("holy_magic_dmg_" + this.f_265916_).getBytes()),
                            "Holy Magic Damage Bonus",
                            dmgBonus,
                            AttributeModifier.Operation.ADDITION
                    )
            );
            builder.put(
                    ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                    new AttributeModifier(
                            UUID.nameUUIDFromBytes(("holy_magic_invul_" + this.f_265916_).getBytes()),
                            "Holy Magic Invul Reduction",
                            invulBonus,
                            AttributeModifier.Operation.ADDITION
                    )
            );
            // isLoaded is checked first, so the config flag is read only when Iron's Spellbooks is
            // present; if either is false, only the two holy modifiers are added.
            if (ModList.get().isLoaded("irons_spellbooks") && Config.HOLY_ARMOR.enableIronspellsBonus.get()) {
                this.addIronsSpellAttributes(builder);
            }

            return builder.build();
        }
    }

    /**
     * Looks each Iron's Spellbooks attribute up by id in the Forge registry and adds a modifier
     * only for those found, so a missing id is skipped instead of putting null into the builder.
     * Mana and mana regen are flat ADDITION bonuses, while spell power uses MULTIPLY_BASE, so 0.05
     * there means 5% of the base value.
     */
    private void addIronsSpellAttributes(ImmutableMultimap.Builder<Attribute, AttributeModifier> builder) {
        double manaBonus = (double) Config.HOLY_ARMOR.ironspellsMaxManaPerPiece.get();
        double spellPowerBonus = Config.HOLY_ARMOR.ironspellsSpellPowerPerPiece.get();
        double manaRegenBonus = Config.HOLY_ARMOR.ironspellsManaRegenPerPiece.get();
        Attribute maxMana = ForgeRegistries.ATTRIBUTES
                .getValue(ResourceLocation.parse("irons_spellbooks:max_mana"));
        Attribute spellPower = ForgeRegistries.ATTRIBUTES
                .getValue(ResourceLocation.parse("irons_spellbooks:spell_power"));
        Attribute manaRegen = ForgeRegistries.ATTRIBUTES
                .getValue(ResourceLocation.parse("irons_spellbooks:mana_regen"));
        // Suffixing this base per attribute gives each slot and attribute pair its own stable
        // UUID.
        String uuidBase = "holy_ironspells_" + this.f_265916_;
        if (maxMana != null) {
            builder.put(maxMana, new AttributeModifier(
                    UUID.nameUUIDFromBytes((uuidBase + "_max_mana").getBytes()),
                    "Holy Armor Mana Bonus",
                    manaBonus,
                    AttributeModifier.Operation.ADDITION
            ));
        }

        if (spellPower != null) {
            builder.put(spellPower, new AttributeModifier(
                    UUID.nameUUIDFromBytes((uuidBase + "_spell_power").getBytes()),
                    "Holy Armor Spell Power Bonus",
                    spellPowerBonus,
                    AttributeModifier.Operation.MULTIPLY_BASE
            ));
        }

        if (manaRegen != null) {
            builder.put(manaRegen, new AttributeModifier(
                    UUID.nameUUIDFromBytes((uuidBase + "_mana_regen").getBytes()),
                    "Holy Armor Mana Regen Bonus",
                    manaRegenBonus,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Registers a client extension whose armor model hook builds a new HolyArmorModel each time it
     * is called, instead of reusing one instance.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(
                new IClientItemExtensions() {
                    public HumanoidModel<?> getHumanoidArmorModel(
                            LivingEntity livingEntity,
                            ItemStack itemStack,
                            EquipmentSlot equipmentSlot,
                            HumanoidModel<?> original
                    ) {
                        EntityModelSet modelSet = ClientDistUtil.getEntityModelSet();
                        // Only the legs slot takes the inner layer; every other slot uses the
                        // outer one.
                        boolean inner = equipmentSlot == EquipmentSlot.LEGS;
                        ModelPart root = modelSet.m_171103_(inner ? ModModelLayers.HOLY_ARMOR_INNER : ModModelLayers.HOLY_ARMOR_OUTER);
                        HolyArmorModel model = new HolyArmorModel(root);
                        model.slot = equipmentSlot;
                        // f_104207_ is set true on the sock parts only for LEGS and on the boot
                        // parts only for FEET, and false otherwise, since each call starts from a
                        // fresh model.
                        model.rightSocks.f_104207_ = equipmentSlot == EquipmentSlot.LEGS;
                        model.leftSocks.f_104207_ = equipmentSlot == EquipmentSlot.LEGS;
                        model.rightBoot.f_104207_ = equipmentSlot == EquipmentSlot.FEET;
                        model.leftBoot.f_104207_ = equipmentSlot == EquipmentSlot.FEET;
                        // Copies five fields from the model passed in onto the new one; without
                        // them the new model would keep whatever its constructor set.
                        model.f_102610_ = original.f_102610_;
                        model.f_102817_ = original.f_102817_;
                        model.f_102609_ = original.f_102609_;
                        model.f_102816_ = original.f_102816_;
                        model.f_102815_ = original.f_102815_;

                        return model;
                    }
                }
        );
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        // The && short-circuits, so ClientDistUtil.hasShiftDown is never called on a dedicated
        // server, where the detail block is simply skipped.
        boolean shiftDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
        boolean enigmatic = ModList.get().isLoaded("enigmaticaddons");
        if (shiftDown) {
            // The fire and explosion lines print ten times this value and the magic line four
            // times it, so 8 gives +80% and +32%.
            int def = this.m_40404_();
            tooltip.add(Component.m_237113_("- ")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + def * 10 + "% ")
                            .m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.fire")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltip.add(Component.m_237113_("- ")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + def * 10 + "% ")
                            .m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.explosion")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltip.add(Component.m_237113_("- ")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + def * 4 + "% ")
                            .m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.magic")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            // The false justice line appears only when enigmaticaddons is loaded.
            if (enigmatic) {
                tooltip.add(Component.m_237113_("- ")
                        .m_130940_(ChatFormatting.DARK_PURPLE)
                        .m_7220_(Component.m_237113_("+" + this.getFalseJusticeResistance() + "% ")
                                .m_130940_(ChatFormatting.GOLD))
                        .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.false_justice")
                                .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            }
            // The damage delay is printed from config as is, with a percent sign appended.
            tooltip.add(Component.m_237113_("- ")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("+" + this.getDamageDelay() + "% ")
                            .m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE)));
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237113_("- ")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_desc")
                            .m_130940_(ChatFormatting.DARK_PURPLE)));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_formula")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.damage_delay_detail")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237119_());
        }

        // From here on, lines are added whether or not Shift is held.
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.shift_hint", new Object[]{Component.m_237113_("Shift").m_130940_(ChatFormatting.GOLD)})
                .m_130940_(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.holy_armor.dot_toggle_hint", new Object[]{ModKeyMappings.HOLY_DOT_TOGGLE_KEY.m_90863_().m_6881_().m_130940_(ChatFormatting.GOLD)})
                .m_130940_(ChatFormatting.DARK_PURPLE));
        // The slot from LivingEntity.m_147233_ is passed only to fill the signature, since
        // getSoulDiscount ignores it; a configured discount of zero or less hides the discount
        // line.
        int discount = this.getSoulDiscount(LivingEntity.m_147233_(stack), stack);
        if (discount > 0) {
            tooltip.add(this.soulDiscountTooltip(stack));
        }

        // The soul repair line always comes last, after any discount line.
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.holy_armor.soul_repair").m_130940_(ChatFormatting.DARK_AQUA));
    }
}
