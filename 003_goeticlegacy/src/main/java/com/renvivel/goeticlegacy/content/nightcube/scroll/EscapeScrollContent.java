/*
 * Saves a player's Goety servant from a lethal hit when the Enigmatic Legacy escape scroll is in a
 * Night Cube. onServantHurt only acts for a Summoned entity owned by the same player. It skips
 * starvation and dismissal damage, and skips a servant that is already crippled. On a hit that
 * would bring health to zero or below, it cancels the event, leaves the servant at 1 health and
 * applies CRIPPLED. The servant is then moved to a random nearby spot and its target is cleared.
 * Because CRIPPLED is checked first, the effect's duration doubles as the cooldown between
 * rescues.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 夜魔方块类型：死后召回卷轴 (Scroll of Post-Death Recall)
 *
 * <h3>效果</h3>
 * <ul>
 *   <li><b>仆从免死</b>：拥有此物品的玩家其仆从受到致死伤害时会免于死亡，
 *       代价是获得 2 分钟缠骨效果（Crippled）</li>
 *   <li><b>随机传送</b>：仆从免死时会随机传送到 ±16 格范围内</li>
 *   <li><b>触发限制</b>：持有缠骨效果期间无法再次触发</li>
 * </ul>
 */
public class EscapeScrollContent implements INightCubeContent {

    // ==================== 单例 ====================

    public static final EscapeScrollContent INSTANCE = new EscapeScrollContent();

    // ==================== 注册 ====================

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    // ==================== 常量 ====================
    /** 随机传送范围（格） */
    private static final int TELEPORT_RADIUS = 16;
    /** 缠骨效果持续 Tick（2400 = 2 分钟） */
    private static final int COOLDOWN_TICKS = 2400;

    // ==================== matches ====================

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A new ResourceLocation is built on every call. Equality compares the namespace and path,
        // so the result is the same as a cached id.
        return rl != null && rl.equals(
                ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "escape_scroll")
        );
    }

    // ==================== 槽位 ====================

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    // ==================== 仆从受击 ====================

    /**
     * 仆从受到致死伤害时免死 + 随机传送 + 获得缠骨效果。
     *
     * <p>检查通过后执行：
     * <ol>
     *   <li>取消死亡（HP 设为 1）</li>
     *   <li>给仆从添加 CRIPPLED 效果（2分钟 = 2400 Tick），期间无法再次触发</li>
     *   <li>随机传送至 ±16 格范围内</li>
     *   <li>清除仆从目标</li>
     * </ol>
     */
    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (event.getEntity() instanceof Summoned servant) {
            // 只处理主人的仆从
            if (GoetyServantHelper.getOwnerPlayer(servant) != player) return;
            // ---- 跳过饥饿与遣散造成的伤害 ----
            DamageSource source = event.getSource();
            // Damage types are matched by their message id string. Starving and dismissal are let
            // through so that those deaths still happen.
            String messageId = source.m_19385_();
            if ("starve".equals(messageId))
                return;
            if ("goety.dismissed".equals(messageId))
                return;
            // The effect itself is the cooldown, so removing CRIPPLED by any means re-enables the
            // rescue early.
            if (servant.m_21023_(GoetyEffects.CRIPPLED.get())) return;
            // ---- 检查 HP 是否低于伤害值 ----
            float damage = event.getAmount();
            float currentHP = servant.m_21223_();
            // The check uses the raw event amount, before any later reductions. At 5 health, 5
            // damage leaves 0 and triggers the rescue, while 4.9 damage leaves 0.1 and the hit
            // goes through as normal.
            if (currentHP - damage > 0.0F) return;

            // ---- 触发免死 ----
            // 1. 取消死亡，HP 设为 1
            event.setCanceled(true);
            // Because the event is canceled, none of the incoming damage is applied. Health is set
            // directly to 1 whatever it was before.
            servant.m_21153_(1.0F);

            // 2. 给仆从添加 CRIPPLED 效果
            servant.m_7292_(new MobEffectInstance(
                    GoetyEffects.CRIPPLED.get(),
                    COOLDOWN_TICKS,
                    0
            ));

            // 3. 随机传送至 ±16 格范围内
            if (servant.m_9236_() instanceof ServerLevel serverLevel) {
                // The random value in [0,1) minus 0.5, times 32, gives an offset in [-16, 16) on X
                // and Z. The Y coordinate starts as is; the spot must have ground and free space,
                // otherwise the servant stays where it is.
                double rx = servant.m_20185_() + (servant.m_217043_().m_188500_() - 0.5D) * TELEPORT_RADIUS * 2;
                double ry = servant.m_20186_();
                double rz = servant.m_20189_() + (servant.m_217043_().m_188500_() - 0.5D) * TELEPORT_RADIUS * 2;
                servant.m_20984_(rx, ry, rz, false);
            }

            // 4. 清除仆从目标
            servant.m_6710_(null);

            // Once the rescue has run, the handler exits; only Summoned entities ever reach this
            // path.
            return;
        }
    }

    // ==================== Tooltip ====================

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The 2-minute wording in the tooltip matches COOLDOWN_TICKS at 20 ticks per second, so
        // both need changing together.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("死后召回卷轴")
                        .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.m_237113_("• 仆从受到致死伤害时免死并随机传送")
                        .m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 触发后获得2分钟缠骨效果")
                        .m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("  持有该效果期间无法再次触发")
                        .m_130940_(ChatFormatting.DARK_RED)
        );
    }
}
