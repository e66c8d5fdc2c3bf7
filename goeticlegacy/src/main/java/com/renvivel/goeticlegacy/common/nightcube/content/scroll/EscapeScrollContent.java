/*
 * Saves the player's own Goety servants from lethal hits. onServantHurt cancels a hurt event that
 * would take the servant to zero health or below and sets its health to 1. It then starts a
 * per-entity cooldown, tries a random teleport on the server and clears the servant's target. The
 * cooldown end is a world game time kept in the entity's persistent data; setCooldown writes it
 * and isOnCooldown reads it. Starvation and dismissal damage pass through untouched, so those
 * deaths still happen.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 逃脱卷轴 NightCube 内容实现
 */
public class EscapeScrollContent implements INightCubeContent {

    public static final EscapeScrollContent INSTANCE = new EscapeScrollContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "enigmaticlegacy", "escape_scroll");
    private static final String TAG_ESCAPE_COOLDOWN_END = "GoeticLegacyEscapeScrollCooldownEnd";

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(net.minecraft.world.item.ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Rebuilds the key it compares against on each call. The null check covers items without a
        // registry key.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "escape_scroll"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    // ---- Goety Servant 受伤逻辑 ----

    @Override
    public void onServantHurt(Player player, net.minecraft.world.item.ItemStack stack, net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof IServant servant) {
            // 只处理玩家自己的仆从
            if (GoetyServantHelper.getOwnerPlayer(servant) != player) {
                return;
            }
        } else {
            return; // 非仆从不处理
        }

        // 跳过饥饿和遣散伤害
        DamageSource source = event.getSource();
        String msgId = source.m_19385_();
        if ("starve".equals(msgId)) {
            return;
        }
        if ("goety.dismissed".equals(msgId)) {
            return;
        }

        // 检查冷却
        if (isOnCooldown(entity)) {
            return;
        }

        // 检查是否会致死
        float finalDamage = event.getAmount();
        // Uses the amount as the event carries it at this point. With health 6, damage 6 leaves 0
        // and counts as lethal, while damage 5.9 leaves 0.1 and returns here.
        float health = entity.m_21223_();
        if (health - finalDamage > 0) {
            return; // 不会致死，不触发
        }

        // 触发逃脱
        event.setCanceled(true);
        // Cancelling removes the damage, and health is then forced to exactly 1: a servant with 6
        // health facing 8 damage ends at 1. The cooldown is stored next, before the teleport, so
        // it applies even if no spot is found.
        entity.m_21153_(1.0F);

        // 设置冷却
        setCooldown(entity);

        // 随机传送
        if (entity.m_9236_() instanceof ServerLevel) {
            // Each horizontal offset is uniform in [-radius, +radius): with radius 8, a roll of
            // 0.75 gives +4 blocks. Height starts as is; the spot must have ground and free space,
            // otherwise the servant stays where it is.
            double x = entity.m_20185_() + (entity.m_217043_().m_188500_() - 0.5) * Config.ESCAPE_SCROLL.teleportRadius.get() * 2.0;
            double y = entity.m_20186_();
            double z = entity.m_20189_() + (entity.m_217043_().m_188500_() - 0.5) * Config.ESCAPE_SCROLL.teleportRadius.get() * 2.0;
            entity.m_20984_(x, y, z, false);
        }

        // 清除仇恨
        if (entity instanceof Mob mob) {
            // This runs whether or not the teleport moved the servant, so the servant always drops
            // its current attack target.
            mob.m_6710_(null);
        }
    }

    private boolean isOnCooldown(LivingEntity entity) {
        // A missing tag means the escape has never fired on this entity, so it is not on cooldown.
        if (!entity.getPersistentData().m_128441_(TAG_ESCAPE_COOLDOWN_END)) {
            return false;
        }
        long cooldownEndTick = entity.getPersistentData().m_128454_(TAG_ESCAPE_COOLDOWN_END);
        // Compares the current game time with the stored end: with an end of 1600, time 1599 is
        // still on cooldown and time 1600 is ready again.
        return entity.m_9236_().m_46467_() < cooldownEndTick;
    }

    private void setCooldown(LivingEntity entity) {
        // The end time is now plus the configured ticks: game time 1000 with a 600-tick cooldown
        // stores 1600. Because the value is kept in persistent data, it is saved with the entity.
        long cooldownEnd = entity.m_9236_().m_46467_() + Config.ESCAPE_SCROLL.cooldownTicks.get();
        entity.getPersistentData().m_128356_(TAG_ESCAPE_COOLDOWN_END, cooldownEnd);
    }

    @Override
    public void appendTooltip(Player player, net.minecraft.world.item.ItemStack stack, NightCubeTooltip tooltip) {
        // Converts ticks to whole seconds by integer division: 610 ticks shows 30.
        int cdSec = Config.ESCAPE_SCROLL.cooldownTicks.get() / 20;
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.escape.title"),  // title
                Component.m_237115_("nightcube.scrow.escape.line1"),
                Component.m_237110_("nightcube.scrow.escape.line2", Component.m_237113_("" + cdSec).m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scrow.escape.line3")
        );
    }
}
