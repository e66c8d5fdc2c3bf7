/*
 * Illager scroll curio that carries a per-stack protection toggle in its NBT and contributes a
 * servant damage effect for the ILL school. Using the item flips the PROTECTION_DISABLED flag on
 * the server side. protectionEnabled reads that flag, and IllagerScrollEffects.protectsFromAssault
 * depends on it. The context-based servantSchoolEffects turns the owner's IllagerTrainingProgress
 * count into a damage bonus via IllagerTrainingMath, but only when IllagerTrainingEffects reports
 * correction.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.common.item.curios.scroll.illager.IllagerTrainingEffects;
import com.renvivel.goeticlegacy.common.item.curios.scroll.illager.IllagerTrainingMath;
import com.renvivel.goeticlegacy.common.item.curios.scroll.illager.IllagerTrainingProgress;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.servant.effect.SchoolAccessoryEffectProvider;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;

public final class IllagerScrollItem extends Item implements SchoolAccessoryEffectProvider {
    /**
     * Protection is on by default; this tag turns it off only when present and true.
     */
    private static final String PROTECTION_DISABLED = "goeticlegacy:illager_protection_disabled";

    public IllagerScrollItem() {
        super(new Properties().m_41487_(64).m_41497_(Rarity.EPIC));
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemStack stack) {
        // The stack-only overload yields no effects; the bonus needs the owner from an
        // ItemEffectContext.
        return List.of();
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // Returns an empty list, dropping any incoming tooltip lines.
        return List.of();
    }

    @Override
    public List<ServantSchoolEffect> servantSchoolEffects(ItemEffectContext context) {
        if (!IllagerTrainingEffects.corrected(context.owner())) {
            return List.of();
        }
        double bonus = IllagerTrainingMath.rewards(IllagerTrainingProgress.count(context.owner())).servantDamage();
        // A zero bonus yields no effect entry rather than one with amount 0.
        if (bonus == 0) {
            return List.of();
        }
        return List.of(new ServantSchoolEffect(new ResourceLocation("goeticlegacy", "illager_training_damage"),
                Set.of(ServantSchool.ILL), ServantSchoolEffect.Kind.DAMAGE, bonus));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // This override's result follows the protection flag.
        return protectionEnabled(stack);
    }

    public static boolean protectionEnabled(ItemStack stack) {
        // Stacks without a tag count as enabled.
        return !stack.m_41782_() || !stack.m_41783_().m_128471_(PROTECTION_DISABLED);
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The flag changes only on the server; on the client the stack is returned untouched.
        if (!level.f_46443_) {
            // enabled is the state after the toggle: if protection is currently off, the tag is
            // removed to turn it on; otherwise the flag is written true.
            boolean enabled = !protectionEnabled(stack);
            if (enabled) {
                stack.m_41784_().m_128473_(PROTECTION_DISABLED);
            } else {
                stack.m_41784_().m_128379_(PROTECTION_DISABLED, true);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
