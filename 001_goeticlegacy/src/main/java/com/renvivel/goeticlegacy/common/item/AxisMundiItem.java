/*
 * Defines a geomancy staff on DarkStaff whose stat bonuses come from Config.AXIS_MUNDI_STAFF.
 * getAttributeModifiers picks a map by slot: the main hand gets two melee modifiers plus four
 * magic ones, the offhand gets only the four magic ones, and other slots defer to DarkStaff. Both
 * maps are rebuilt on every call, so they carry the config values current at that moment.
 * Left-click hits try AxisEruptionService first, and the client swaps in an AxisMundiItemRenderer
 * created on first request.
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
import com.renvivel.goeticlegacy.client.render.AxisMundiItemRenderer;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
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
     * Only handed to the DarkStaff constructor; the main hand melee modifier reads Config
     * meleeDamage instead, so changing this constant does not change that modifier.
     */
    private static final double REGISTRATION_MELEE_DAMAGE = 8.0;
    /**
     * Fixed UUIDs give each magic modifier one identity, shared by the main hand and offhand maps
     * and kept across every rebuild.
     */
    private static final UUID GEOMANCY_POTENCY_UUID = UUID.fromString("e9b9a1d0-3f2c-4a7e-9c31-5a6d0f11b2c4");
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("a41cde27-3f82-4dc4-9a70-b65d129f813e");
    private static final UUID FOCUS_COOLDOWN_SPEED_UUID = UUID.fromString("c8d7a912-5e43-4f1b-8a20-d9376b15e0af");
    private static final UUID MAGIC_INVUL_REDUCTION_UUID = UUID.fromString("c8d7a912-5e43-4f1b-8a20-d9376b15e0b0");
    /**
     * Static and typed as Object, then cast in getCustomRenderer; one renderer serves every
     * instance.
     */
    private static Object renderer;
    /**
     * Returns a new immutable map per call, with each amount read from Config at that moment.
     */
    private static Multimap<Attribute, AttributeModifier> mainhandModifiers() {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> main = ImmutableMultimap.builder();
        // Config meleeDamage minus 1.0 as an addition: a configured 8.0 yields a modifier of 7.0.
        main.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier",
                Config.AXIS_MUNDI_STAFF.meleeDamage.get() - 1.0D, AttributeModifier.Operation.ADDITION));
        // Fixed -2.4 addition, not read from config.
        main.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier",
                -2.4D, AttributeModifier.Operation.ADDITION));
        main.put(ModAttributes.GEOMANCY_POTENCY.get(), geomancyModifier());
        // MULTIPLY_TOTAL scales the final attribute value by one plus the amount, so a configured
        // 0.25 multiplies it by 1.25.
        main.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), new AttributeModifier(MAGIC_DAMAGE_UUID,
                "Axis Mundi Magic Damage",
                Config.AXIS_MUNDI_STAFF.magicDamageMultiplier.get(), AttributeModifier.Operation.MULTIPLY_TOTAL));
        main.put(com.renvivel.goeticlegacy.registries.ModAttributes.FOCUS_COOLDOWN_SPEED.get(), new AttributeModifier(FOCUS_COOLDOWN_SPEED_UUID,
                "Axis Mundi Focus Cooldown Speed",
                Config.AXIS_MUNDI_STAFF.focusCooldownSpeed.get(), AttributeModifier.Operation.MULTIPLY_TOTAL));
        // ADDITION adds the configured amount as is.
        main.put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_INVUL_REDUCTION.get(), new AttributeModifier(MAGIC_INVUL_REDUCTION_UUID,
                "Axis Mundi Magic Invulnerability Reduction",
                Config.AXIS_MUNDI_STAFF.magicInvulReduction.get(), AttributeModifier.Operation.ADDITION));
        return main.build();
    }

    /**
     * Offhand slot modifiers apply only when Axis Mundi is held in the offhand.
     */
    private static Multimap<Attribute, AttributeModifier> offhandModifiers() {
        // Repeats the four magic modifiers of mainhandModifiers with the same UUIDs, names and
        // config values; a change to one map needs the same change here.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(ModAttributes.GEOMANCY_POTENCY.get(), geomancyModifier())
                .put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), new AttributeModifier(MAGIC_DAMAGE_UUID,
                        "Axis Mundi Magic Damage",
                        Config.AXIS_MUNDI_STAFF.magicDamageMultiplier.get(),
                        AttributeModifier.Operation.MULTIPLY_TOTAL))
                .put(com.renvivel.goeticlegacy.registries.ModAttributes.FOCUS_COOLDOWN_SPEED.get(), new AttributeModifier(FOCUS_COOLDOWN_SPEED_UUID,
                        "Axis Mundi Focus Cooldown Speed",
                        Config.AXIS_MUNDI_STAFF.focusCooldownSpeed.get(),
                        AttributeModifier.Operation.MULTIPLY_TOTAL))
                .put(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_INVUL_REDUCTION.get(), new AttributeModifier(MAGIC_INVUL_REDUCTION_UUID,
                        "Axis Mundi Magic Invulnerability Reduction",
                        Config.AXIS_MUNDI_STAFF.magicInvulReduction.get(),
                        AttributeModifier.Operation.ADDITION))
                .build();
    }

    /**
     * Shared by both hand maps; builds a fresh modifier each call that adds the configured
     * geomancyPotencyBonus.
     */
    private static AttributeModifier geomancyModifier() {
        return new AttributeModifier(
                GEOMANCY_POTENCY_UUID,
                "Axis Mundi Geomancy",
                Config.AXIS_MUNDI_STAFF.geomancyPotencyBonus.get(),
                AttributeModifier.Operation.ADDITION);
    }

    public AxisMundiItem() {
        // Starts from DarkWand's wand properties with Rarity.EPIC and registers the staff for
        // SpellType.GEOMANCY.
        super(DarkWand.wandProperties().m_41497_(Rarity.EPIC),
                REGISTRATION_MELEE_DAMAGE,
                SpellType.GEOMANCY);
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player attacker, Entity target) {
        // Short-circuits: when tryStaffKill returns true, DarkStaff's handling is skipped and true
        // is returned; otherwise the result comes from super.
        return AxisEruptionService.tryStaffKill(attacker, target) || super.onLeftClickEntity(stack, attacker, target);
    }

    public void useParticles(Level worldIn, LivingEntity player, ItemStack stack, ISpell spell) {
        // Spell particles are drawn only when the gfbs_gltf mod is absent; a null spell draws
        // nothing either way.
        if (!ModList.get().isLoaded("gfbs_gltf") && spell != null) {
            spell.useParticle(worldIn, player, stack);
        }
    }

    public int getStaffLevel() {
        // Read from config on each call rather than fixed at construction.
        return Config.AXIS_MUNDI_STAFF.staffLevel.get();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            return mainhandModifiers();
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return offhandModifiers();
        }
        return super.getAttributeModifiers(slot, stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Runs after super's lines, adding the m_237119_ component and then the lore translation
        // key in italics.
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.axis_mundi.lore")
                .m_130940_(ChatFormatting.ITALIC));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        // Subclasses DarkWandClient and overrides only getCustomRenderer, so the rest of its
        // client behavior is inherited; it reaches the consumer after super's call.
        consumer.accept(new DarkWandClient() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The first call builds the renderer; later calls reuse the static instance.
                if (renderer == null) {
                    renderer = new AxisMundiItemRenderer();
                }
                return (BlockEntityWithoutLevelRenderer) renderer;
            }
        });
    }
}
