/*
 * Raises damage dealt by the player and their servants according to how many curses the player
 * carries, for the Enigmatic Legacy cursed scroll placed in a Night Cube. register() hands the
 * single shared instance to NightCubeContentHandler, and matches() recognises the item by its
 * registry id. Both damage hooks read the curse count from SuperpositionHandler and the boost from
 * the CursedScroll config at the moment of each event. No state is kept between calls, so a config
 * change takes effect on the next hit. Mining speed is left untouched, and the tooltip lists the
 * scroll under the SCROLL slot.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;
import com.aizistral.enigmaticlegacy.items.CursedScroll;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 夜魔方块类型：千咒卷轴 (Cursed Scroll)
 *
 * <p>按玩家的诅咒层数提升玩家与仆从对敌人造成的伤害，
 * 每层加成为 Enigmatic Legacy 配置中伤害加成的一半。
 */
public class CursedScrollContent implements INightCubeContent {

    // ==================== 单例 ====================

    public static final CursedScrollContent INSTANCE = new CursedScrollContent();

    // ==================== 注册 ====================

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    // ==================== 数值常量（从 Enigmatic Legacy Config 动态获取） ====================

    /** 主伤害加成的 50% */
    private static float getDamageBoostHalf() {
        // Config modifiers are fractions, so a 0.1 setting gives 0.05 per curse here.
        return (float)(CursedScroll.damageBoost.getValue().asModifier() * 0.5);
    }
    /** 主挖掘加成的 50% */
    private static float getMiningBoostHalf() {
        return (float)(CursedScroll.miningBoost.getValue().asModifier() * 0.5);
    }
    /** 主伤害加成（从 E:L Config 读取） */
    private static float getDamageBoostOriginal() {
        return (float) CursedScroll.damageBoost.getValue().asModifier();
    }
    /** 主挖掘加成（从 E:L Config 读取） */
    private static float getMiningBoostOriginal() {
        return (float) CursedScroll.miningBoost.getValue().asModifier();
    }

    // ==================== matches ====================

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cursed_scroll");

    @Override
    public boolean matches(ItemStack stack) {
        // Comparing registry keys rather than item instances lets this class avoid a compile-time
        // reference to the item object; a stack whose item has no key fails the null check instead
        // of matching.
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return rl != null && rl.equals(ID);
    }

    // ==================== 槽位 ====================

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    // ==================== 攻击事件 ====================

    /**
     * 玩家本人造成伤害时：每层诅咒按主伤害加成的一半提升伤害。
     */
    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 仅主动攻击（玩家本人造成的伤害）触发
        if (event.getSource().m_7639_() != player) return;
        // The curse count is read fresh on every hit, so adding or removing curses changes the
        // bonus at once.
        int level = SuperpositionHandler.getCurseAmount(player);
        if (level > 0) {
            // The bonus is linear in both damage and curses, with no cap. For example, 10 damage
            // with a 0.1 modifier and 3 curses gives 10 × 0.05 × 3 = 1.5, so the event carries
            // 11.5.
            float bonus = event.getAmount() * getDamageBoostHalf() * level;
            event.setAmount(event.getAmount() + bonus);
        }
    }

    /**
     * 仆从攻击时：每层诅咒按主伤害加成的一半提升伤害。
     */
    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Unlike onTargetHurt there is no source check here, so the bonus applies to every event
        // this hook receives.
        int level = SuperpositionHandler.getCurseAmount(player);
        if (level > 0) {
            float bonus = event.getAmount() * getDamageBoostHalf() * level;
            event.setAmount(event.getAmount() + bonus);
        }
    }

    // ==================== 破坏速度事件 ====================

    @Override
    public void onBreakSpeed(Player player, ItemStack stack, PlayerEvent.BreakSpeed event) {
        // 卷轴不影响挖掘速度

    }

    // ==================== Tooltip ====================

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The percentage line prints the full configured modifier times 100, rounded to a whole
        // number, so a 0.1 setting shows 10%.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("千咒卷轴")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237113_("• 根据诅咒增强你与仆从，可与自身叠加")
                        .m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("• 每层诅咒使你对敌人造成的伤害提升")
                        .m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  " + String.format("%.0f%%", CursedScroll.damageBoost.getValue().asModifier() * 100.0f))
                        .m_130940_(ChatFormatting.GOLD)
        );
    }
}
