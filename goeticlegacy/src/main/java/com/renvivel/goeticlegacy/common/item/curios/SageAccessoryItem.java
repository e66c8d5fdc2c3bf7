/*
 * Makes one item class used for two sage pieces, told apart by whether the stack is SAGE_LAUREL;
 * any other stack takes the robe path. The laurel gives MULTIPLY_TOTAL modifiers to magic damage
 * and focus cooldown speed, while the robe gives ADDITION modifiers to servant damage reduction
 * and AOE resistance, with all values read from Config.SAGE_ACCESSORY. Modifiers are reported
 * through getAttributeModifiers and also reapplied every tick by curioTick through ensure.
 * canEquip permits a single worn copy, and onUnequip restores the modifiers when
 * SageAccessoryRules still finds a piece of that kind.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.SageAccessoryConfig;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class SageAccessoryItem extends Item implements ICurioItem {
    /**
     * Each piece uses a single id for both of its modifiers; they sit on different attributes, so
     * they do not collide.
     */
    private static final UUID LAUREL = UUID.fromString("4e57bf55-2b7e-4f1f-9149-75a9d2c25e71");
    private static final UUID ROBE   = UUID.fromString("4e57bf55-2b7e-4f1f-9149-75a9d2c25e72");

    public SageAccessoryItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public int m_6473_() {
        return 15;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        // Only a stack of exactly one item qualifies.
        return stack.m_41613_() == 1;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Each piece accepts only its own enchantment at the table: laurel takes BREAKING_STANCE,
        // robe takes BULWARK.
        return (stack.m_150930_(ModItems.SAGE_LAUREL.get()) && enchantment == ModEnchantments.BREAKING_STANCE.get())
                || (stack.m_150930_(ModItems.SAGE_ROBE.get()) && enchantment == ModEnchantments.BULWARK.get());
    }

    @Override
    public boolean canEquipFromUse(SlotContext context, ItemStack stack) {
        return true;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Only one copy of this item may be worn; the slot being equipped into is ignored
        return CuriosApi.getCuriosInventory(context.entity()).resolve().map(inventory -> {
            for (Map.Entry<String, ICurioStacksHandler> entry : inventory.getCurios().entrySet()) {
                IDynamicStackHandler slots = entry.getValue().getStacks();
                for (int i = 0; i < slots.getSlots(); i++) {
                    // Skips the exact target slot (same identifier and index) unless equipping
                    // cosmetically. Example: equipping into "head" index 0 while this item already
                    // sits there does not block, but a copy in any other slot does.
                    if (context.cosmetic() || !entry.getKey().equals(context.identifier()) || i != context.index()) {
                        // Matches only stacks of this same item, so the check does not compare
                        // laurel against robe.
                        if (slots.getStackInSlot(i).m_150930_(this)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }).orElse(true);
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext context, UUID slotId, ItemStack stack) {
        // Config is read on every call, so changed values show up on the next query.
        SageAccessoryConfig cfg = Config.SAGE_ACCESSORY;
        if (stack.m_150930_(ModItems.SAGE_LAUREL.get())) {
            return ImmutableMultimap.of(
                    ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), modifier(LAUREL, "sage_laurel_magic", cfg.magic(), AttributeModifier.Operation.MULTIPLY_TOTAL),
                    ModAttributes.FOCUS_COOLDOWN_SPEED.get(), modifier(LAUREL, "sage_laurel_cooldown", cfg.cooldown(), AttributeModifier.Operation.MULTIPLY_TOTAL)
            );
        }
        return ImmutableMultimap.of(
                ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get(), modifier(ROBE, "sage_robe_reduction", cfg.servantReduction(), AttributeModifier.Operation.ADDITION),
                ModAttributes.SERVANT_AOE_RESISTANCE.get(), modifier(ROBE, "sage_robe_aoe", cfg.servantAoe(), AttributeModifier.Operation.ADDITION)
        );
    }

    @Override
    public void curioTick(SlotContext context, ItemStack stack) {
        // Nothing is applied while the level flag is set or for cosmetic slots.
        if (context.entity().m_9236_().f_46443_ || context.cosmetic()) return;
        SageAccessoryConfig cfg = Config.SAGE_ACCESSORY;
        if (stack.m_150930_(ModItems.SAGE_LAUREL.get())) {
            // Reapplied each tick; ensure makes this a no-op unless the config value or operation
            // changed.
            ensure(context.entity().m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get()), LAUREL, cfg.magic(), AttributeModifier.Operation.MULTIPLY_TOTAL);
            ensure(context.entity().m_21051_(ModAttributes.FOCUS_COOLDOWN_SPEED.get()), LAUREL, cfg.cooldown(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        } else {
            ensure(context.entity().m_21051_(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get()), ROBE, cfg.servantReduction(), AttributeModifier.Operation.ADDITION);
            ensure(context.entity().m_21051_(ModAttributes.SERVANT_AOE_RESISTANCE.get()), ROBE, cfg.servantAoe(), AttributeModifier.Operation.ADDITION);
        }
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        // Nothing is removed here; if SageAccessoryRules still reports a laurel or robe, curioTick
        // runs at once to put that kind's modifiers back under the shared id.
        boolean remains = stack.m_150930_(ModItems.SAGE_LAUREL.get())
                ? SageAccessoryRules.hasLaurel(context.entity())
                : SageAccessoryRules.hasRobe(context.entity());
        if (remains) {
            curioTick(context, stack);
        }
    }

    private static AttributeModifier modifier(UUID id, String name, double value, AttributeModifier.Operation operation) {
        return new AttributeModifier(id, name, value, operation);
    }

    // Applies the modifier, replacing an existing one only when its value or operation differs
    private static void ensure(AttributeInstance attribute, UUID id, double value, AttributeModifier.Operation operation) {
        // An entity lacking the attribute is skipped silently.
        if (attribute == null) return;
        AttributeModifier old = attribute.m_22111_(id);
        // Example: config magic goes from 0.1 to 0.2, so 0.1 != 0.2 and the old modifier is
        // removed by id, then re-added under the name "sage_accessory".
        if (old != null && old.m_22218_() == value && old.m_22217_() == operation) return;
        if (old != null) attribute.m_22120_(id);
        attribute.m_22118_(modifier(id, "sage_accessory", value, operation));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String key = stack.m_150930_(ModItems.SAGE_LAUREL.get()) ? "sage_laurel" : "sage_robe";
        for (int line = 1; line <= 3; line++) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy." + key + ".line" + line));
        }
    }
}
