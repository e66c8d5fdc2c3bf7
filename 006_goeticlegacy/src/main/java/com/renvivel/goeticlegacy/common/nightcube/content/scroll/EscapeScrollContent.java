/*
 * Saves a player's own servant from a hit that would kill it. When the hurt event's damage would
 * bring its health to zero or below, the event is canceled, health is set to 1, the servant is
 * moved to a random nearby spot and any Mob target is cleared. A per-entity cooldown is kept as an
 * absolute game-time deadline in the entity's persistent data. It is checked before the rescue and
 * written right after it, so the same servant can be saved again only once the configured ticks
 * have passed.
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
 * <h3>Escape Scroll Content (逃脱卷轴内容)</h3>
 * <p>
 * 当使魔受到即死伤害时，触发免死并随机传送，清除其攻击目标；触发后进入冷却。</p>
 * <p>
 * 只处理自己的使魔。</p>
 */
public class EscapeScrollContent implements INightCubeContent {

    public static final EscapeScrollContent INSTANCE = new EscapeScrollContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "escape_scroll");
    /**
     * Persistent-data key holding the game tick at which the cooldown ends, not the ticks
     * remaining.
     */
    private static final String TAG_ESCAPE_COOLDOWN_END = "GoeticLegacyEscapeScrollCooldownEnd";

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "escape_scroll"));
    }

    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        // Only servants are handled; any other hurt entity passes through untouched.
        if (!(entity instanceof IServant servant)) return;

        // 只处理自己的使魔
        if (GoetyServantHelper.getOwnerPlayer(servant) != player) return;

        // 只拦截"会导致即死"的伤害（饥饿与遣散除外），直接检查最终伤害
        DamageSource source = event.getSource();
        // Starvation and dismissal damage are let through by message id, so a starving or
        // dismissed servant still dies normally.
        String msgId = source.getMsgId();
        if ("starve".equals(msgId)) {
            return;
        }
        if ("goety.dismissed".equals(msgId)) {
            return;
        }

        // Checked before the damage test, so while cooling down a lethal hit goes through
        // unchanged.
        if (isOnCooldown(entity)) {
            return;
        }

        float finalDamage = event.getAmount();
        float health = entity.getHealth();

        // Lethal means remaining health at or below zero: with 6 health a 6-damage hit (6 - 6 = 0)
        // is intercepted, while a 5.5-damage hit is not.
        if (health - finalDamage > 0) {
            return;
        }

        event.setCanceled(true);
        // Health is forced to 1 whatever it was before the hit, and the cooldown starts at once,
        // before any teleport is tried.
        entity.setHealth(1);
        setCooldown(entity);

        // The teleport only runs on a server level; the health and cooldown changes above apply
        // either way.
        if (entity.level() instanceof ServerLevel level) {
            // Offset is uniform in [-radius, +radius) on X and Z; Y starts at the current height and
            // the spot must have ground and free space, otherwise the servant stays where it is.
            double x = entity.getX() + (entity.getRandom().nextDouble() - 0.5D) * Config.ESCAPE_SCROLL.teleportRadius.get() * 2.0D;
            double y = entity.getY();
            double z = entity.getZ() + (entity.getRandom().nextDouble() - 0.5D) * Config.ESCAPE_SCROLL.teleportRadius.get() * 2.0D;
            entity.randomTeleport(x, y, z, false);
        }

        // A Mob servant drops its current target after escaping.
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
        }
    }

    private boolean isOnCooldown(LivingEntity entity) {
        if (!entity.getPersistentData().contains(TAG_ESCAPE_COOLDOWN_END)) {
            return false;
        }
        long cooldownEndTick = entity.getPersistentData().getLong(TAG_ESCAPE_COOLDOWN_END);
        // Strictly less than, so on the deadline tick itself the scroll can trigger again; an
        // entity without the key has never triggered and is not cooling down.
        return entity.level().getGameTime() < cooldownEndTick;
    }

    private void setCooldown(LivingEntity entity) {
        long cooldownEnd = entity.level().getGameTime() + Config.ESCAPE_SCROLL.cooldownTicks.get();
        entity.getPersistentData().putLong(TAG_ESCAPE_COOLDOWN_END, cooldownEnd);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Integer division by 20 ticks per second truncates, e.g. 250 ticks shows as 12 seconds.
        int cdSec = Config.ESCAPE_SCROLL.cooldownTicks.get() / 20;
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.translatable("nightcube.scroll.escape.title"),
            Component.translatable("nightcube.scroll.escape.line1"),
            Component.translatable("nightcube.scroll.escape.line2", Component.literal("" + cdSec).withStyle(ChatFormatting.GOLD)),
            Component.translatable("nightcube.scroll.escape.line3"));
    }
}
