/*
 * Defines a curio scroll that may only be worn in the non-cosmetic goeticlegacy_scroll slot and
 * that holds no state of its own. While it is worn, its curio tick and unequip hooks pass the
 * server player to NetherScrollEffects.refresh, which owns the nether spell damage modifier. Its
 * tooltip merges two NETHER-school servant effects (damage and resistance, both read from config)
 * into the incoming lines and then appends a blue spell damage percentage line.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.tooltip.CurioEffectTooltip;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class NetherScrollItem extends Item implements ICurioItem {
    /**
     * NetherScrollEffects.corrected looks up this id through correctionEnabled on the worn slot,
     * which gates the armor bonus and all procs.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "nether_scroll");

    // 提示要素：下界仆从的伤害与抗性效果。
    private static List<ServantSchoolEffect> tooltipEffects() {
        // The list is rebuilt on every call, so the tooltip always shows the config values current
        // at display time.
        return List.of(
                new ServantSchoolEffect(new ResourceLocation("goeticlegacy", "nether_scroll/servant_damage"),
                        Set.of(ServantSchool.NETHER), ServantSchoolEffect.Kind.DAMAGE,
                        Config.read(Config.SCROLLS.netherServantDamage)),
                new ServantSchoolEffect(new ResourceLocation("goeticlegacy", "nether_scroll/servant_resistance"),
                        Set.of(ServantSchool.NETHER), ServantSchoolEffect.Kind.RESISTANCE,
                        Config.read(Config.SCROLLS.netherServantResistance)));
    }

    // 物品要素：创建恶魔断罪实例。
    public NetherScrollItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    // 提示与动态名称：读取持有者相关展示数据。
    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // If the stack's HideFlags value has the 2 bit set, the lines come back unchanged and none
        // of the scroll's effects are shown.
        if (stack.m_41782_() && (stack.m_41783_().m_128451_("HideFlags") & 2) != 0) {
            return tooltips;
        }
        List<Component> result = new ArrayList<>(CurioEffectTooltip.merge(tooltips, stack, tooltipEffects()));
        // The config fraction is scaled to a percentage for display, so 0.5 becomes 50.
        result.add(Component.m_237110_("tooltip.goeticlegacy.spell_effects.damage",
                        new Object[]{ItemStack.f_41584_.format(Config.read(Config.SCROLLS.netherSpellDamage) * 100.0D),
                        Component.m_237115_("spell.goety.nether")})
                .m_130940_(ChatFormatting.BLUE));
        return result;
    }

    // 装备规则：允许普通卷轴只进入专用效果槽。
    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // The constant is compared first, so a null slot identifier gives false rather than an
        // exception.
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }

    // 属性同步：在效果槽 Tick 中刷新下界魔法加成。
    @Override
    public void curioTick(SlotContext context, ItemStack stack) {
        if (context.entity() instanceof ServerPlayer player) {
            // refresh checks the slot again itself, so calling it every tick only changes the
            // modifier when the value or the equip state has changed.
            NetherScrollEffects.refresh(player);
        }
    }

    // 装备规则：撤下时同步移除本卷轴加成。
    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        if (context.entity() instanceof ServerPlayer player) {
            // refresh searches the slots on its own and removes the modifier when it finds no
            // scroll, and the player tick handler repeats that check anyway.
            NetherScrollEffects.refresh(player);
        }
    }
}
