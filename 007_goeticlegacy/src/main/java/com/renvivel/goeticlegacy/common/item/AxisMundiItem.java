/*
 * Geomancy staff built on DarkStaff that grants config-driven attribute bonuses in whichever hand
 * holds it. getAttributeModifiers picks a main-hand or off-hand map, and each map is rebuilt from
 * Config on every call. Both maps use the same magic amounts under different modifier ids, with
 * the off-hand ids derived by offhandId, and only the main-hand map adds the f_22281_ and f_22283_
 * entries. A left click on an entity tries AxisEruptionService.tryStaffKill before falling back to
 * the superclass.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.items.magic.DarkStaff;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.init.ModAttributes;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.AxisMundiItemExtensions;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.ModList;

public final class AxisMundiItem extends DarkStaff {
    /**
     * Passed only to the DarkStaff constructor. The main-hand f_22281_ modifier returned by
     * getAttributeModifiers is read from Config instead, so changing this constant does not change
     * that modifier.
     */
    private static final double REGISTRATION_MELEE_DAMAGE = 8.0D;

    /** Skips the spell particles while gfbs_gltf is loaded. */
    public void useParticles(Level world, LivingEntity living, ItemStack stack, ISpell spell) {
        // Both conditions must hold, so a null spell is skipped as well and useParticle is never
        // called on null.
        if (!ModList.get().isLoaded("gfbs_gltf") && spell != null) {
            spell.useParticle(world, living, stack);
        }
    }

    /** Fixed modifier ids for the attribute bonuses granted while held. */
    private static final UUID GEOMANCY_POTENCY_UUID = UUID.fromString("e9b9a1d0-3f2c-4a7e-9c31-5a6d0f11b2c4");
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("a41cde27-3f82-4dc4-9a70-b65d129f813e");
    private static final UUID FOCUS_COOLDOWN_SPEED_UUID = UUID.fromString("c8d7a912-5e43-4f1b-8a20-d9376b15e0af");

    private static final UUID MAGIC_INVUL_REDUCTION_UUID = UUID.fromString("c8d7a912-5e43-4f1b-8a20-d9376b15e0b0");

    /**
     * Builds a new immutable map on each call and reads Config again each time. The f_22281_
     * amount is the configured melee damage minus one, so a meleeDamage of 8.0 gives an ADDITION
     * of 7.0. Each MULTIPLY_TOTAL entry scales the final value by one plus its amount, so a
     * multiplier of 0.25 turns 10 into 12.5.
     */
    private static Multimap<Attribute, AttributeModifier> mainhandModifiers() {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier",
                Config.read(Config.TOOLS.axisMundiStaff.meleeDamage) - 1.0D,
                AttributeModifier.Operation.ADDITION));
        // The f_41374_ and f_41375_ ids are inherited rather than declared here, unlike the UUID
        // constants above.
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", -2.4D,
                AttributeModifier.Operation.ADDITION));
        // The geomancy, damage, cooldown and invulnerability modifiers match those in the off
        // hand, which uses its own ids.
        builder.put(ModAttributes.GEOMANCY_POTENCY.get(), geomancyModifier());
        builder.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                new AttributeModifier(MAGIC_DAMAGE_UUID, "Axis Mundi Magic Damage",
                        Config.read(Config.TOOLS.axisMundiStaff.magicDamageMultiplier),
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
        builder.put(com.renvivel.goeticlegacy.registries.ModAttributes.FOCUS_COOLDOWN_SPEED.get(),
                new AttributeModifier(FOCUS_COOLDOWN_SPEED_UUID, "Axis Mundi Focus Cooldown Speed",
                        Config.read(Config.TOOLS.axisMundiStaff.focusCooldownSpeed),
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
        builder.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                new AttributeModifier(MAGIC_INVUL_REDUCTION_UUID, "Axis Mundi Magic Invulnerability Reduction",
                        Config.read(Config.TOOLS.axisMundiStaff.magicInvulReduction),
                        AttributeModifier.Operation.ADDITION));
        return builder.build();
    }

    /**
     * Holds the same four magic bonuses as the main hand, with every id passed through offhandId.
     * It has no f_22281_ or f_22283_ entries, so the off hand leaves those attributes alone.
     */
    private static Multimap<Attribute, AttributeModifier> offhandModifiers() {
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(ModAttributes.GEOMANCY_POTENCY.get(),
                        new AttributeModifier(offhandId(GEOMANCY_POTENCY_UUID), "Axis Mundi Geomancy",
                                Config.read(Config.TOOLS.axisMundiStaff.geomancyPotencyBonus),
                                AttributeModifier.Operation.ADDITION))
                .put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                        new AttributeModifier(offhandId(MAGIC_DAMAGE_UUID), "Axis Mundi Magic Damage",
                                Config.read(Config.TOOLS.axisMundiStaff.magicDamageMultiplier),
                                AttributeModifier.Operation.MULTIPLY_TOTAL))
                .put(com.renvivel.goeticlegacy.registries.ModAttributes.FOCUS_COOLDOWN_SPEED.get(),
                        new AttributeModifier(offhandId(FOCUS_COOLDOWN_SPEED_UUID), "Axis Mundi Focus Cooldown Speed",
                                Config.read(Config.TOOLS.axisMundiStaff.focusCooldownSpeed),
                                AttributeModifier.Operation.MULTIPLY_TOTAL))
                .put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                        new AttributeModifier(offhandId(MAGIC_INVUL_REDUCTION_UUID),
                                "Axis Mundi Magic Invulnerability Reduction",
                                Config.read(Config.TOOLS.axisMundiStaff.magicInvulReduction),
                                AttributeModifier.Operation.ADDITION))
                .build();
    }

    /**
     * Derives a name-based (MD5, version 3) UUID from "offhand:" plus the main-hand id. The result
     * is the same on every call but differs from the main-hand id, so a staff in each hand
     * contributes modifiers that never share an id.
     */
    private static UUID offhandId(UUID id) {
        return UUID.nameUUIDFromBytes(("offhand:" + id).getBytes(StandardCharsets.UTF_8));
    }

    private static AttributeModifier geomancyModifier() {
        return new AttributeModifier(GEOMANCY_POTENCY_UUID, "Axis Mundi Geomancy",
                Config.read(Config.TOOLS.axisMundiStaff.geomancyPotencyBonus),
                AttributeModifier.Operation.ADDITION);
    }

    /**
     * Hands DarkStaff the DarkWand properties with Rarity.EPIC, the registration melee value and
     * SpellType.GEOMANCY.
     */
    public AxisMundiItem() {
        super(DarkWand.wandProperties().m_41497_(Rarity.EPIC),
                REGISTRATION_MELEE_DAMAGE, SpellType.GEOMANCY);
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // When tryStaffKill returns true the superclass handler is never called and true is
        // returned; otherwise the superclass decides.
        return AxisEruptionService.tryStaffKill(player, target)
                || super.onLeftClickEntity(stack, player, target);
    }

    public int getStaffLevel() {
        // Read from Config on each call rather than fixed at construction.
        return Config.read(Config.TOOLS.axisMundiStaff.staffLevel);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot equipmentSlot, ItemStack stack) {
        // Only the two hands get this class's maps; every other slot falls back to DarkStaff.
        if (equipmentSlot == EquipmentSlot.MAINHAND) {
            return mainhandModifiers();
        }

        if (equipmentSlot == EquipmentSlot.OFFHAND) {
            return offhandModifiers();
        }

        return super.getAttributeModifiers(equipmentSlot, stack);
    }

    /**
     * Adds a blank line and an italic lore note after the staff tooltip.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The superclass rows are added first, so the spacer and lore follow them.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.axis_mundi.lore")
                .m_130940_(ChatFormatting.ITALIC));
    }

    /**
     * Installs the Axis Mundi item renderer.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The superclass registers its extensions before this item's renderer is offered to the
        // same consumer.
        super.initializeClient(consumer);
        consumer.accept(new AxisMundiItemExtensions());
    }
}
