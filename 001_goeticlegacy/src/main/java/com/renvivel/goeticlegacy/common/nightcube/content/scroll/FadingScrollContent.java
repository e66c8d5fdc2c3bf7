/*
 * Makes nearby mobs drop their interest in the holder. On a configurable tick interval, tick()
 * calls clearAggro(), which runs on the server only. It gathers mobs tied to the player and resets
 * their target, memory, navigation, goals and movement. The interval and radius come from
 * Config.FADING_SCROLL and are also shown, rounded down, in the tooltip.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 褪色卷轴 NightCube 内容实现
 */
public class FadingScrollContent implements INightCubeContent {

    public static final FadingScrollContent INSTANCE = new FadingScrollContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "enigmaticdelicacy", "fading_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(net.minecraft.world.item.ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Builds the same key as ITEM_ID on each call. The null check covers items that have no
        // registry key.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticdelicacy", "fading_scroll"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    // ---- Tick 逻辑：定期清除周围怪物仇恨 ----

    @Override
    public void tick(Player player, net.minecraft.world.item.ItemStack stack) {
        int interval = Config.FADING_SCROLL.clearAggroIntervalTicks.get();
        // Fires when the player's tick counter is a multiple of the interval: with 40, it fires at
        // ticks 40, 80, 120 and so on. The interval must be positive, because a modulo by 0 throws
        // ArithmeticException.
        if (player.f_19797_ % interval == 0) {
            clearAggro(player);
        }
    }

    private void clearAggro(Player player) {
        // Mob AI state lives on the server, so the client side returns before touching any mob.
        if (player.m_9236_().f_46443_) {
            return;
        }

        double radius = Config.FADING_SCROLL.clearAggroRadius.get();
        // Searches the player's bounding box grown by radius on every side. It keeps mobs whose
        // current target is this player, or whose last attacker has this player's UUID.
        List<Mob> mobs = player.m_9236_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(radius),
                mob -> mob.m_5448_() == player ||
                        (mob.m_21188_() != null &&
                                mob.m_21188_().m_20148_().equals(player.m_20148_())));

        for (Mob mob : mobs) {
            // 清除攻击目标
            if (mob.m_5448_() == player) {
                mob.m_6710_(null);
                mob.m_21561_(false);
                // This is a reference comparison, while the filter above compared UUIDs. Revenge
                // memory is cleared only when the last attacker is this exact player object.
                if (mob.m_21188_() == player) {
                    mob.m_6703_(null);
                    mob.m_6598_(null);
                }
                mob.m_21561_(false);
                mob.m_21573_().m_26573_();
                // 强制重置 AI 目标选择器
                if (!mob.m_9236_().f_46443_) {
                    mob.f_21345_.m_25373_();
                    mob.f_21346_.m_25373_();
                }
                mob.m_21573_().m_26573_();
                // Points the move control at the mob's own position with speed 0, so it stops
                // walking instead of finishing its old path.
                mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0);
            }
        }
    }

    @Override
    public void appendTooltip(Player player, net.minecraft.world.item.ItemStack stack, NightCubeTooltip tooltip) {
        // Converts ticks to seconds by integer division: 50 ticks shows 2.
        int intervalSeconds = Config.FADING_SCROLL.clearAggroIntervalTicks.get() / 20;
        // The radius is truncated for display, so 7.9 shows as 7.
        int radius = ((int) (double) Config.FADING_SCROLL.clearAggroRadius.get());
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.fading.title"),
                Component.m_237110_("nightcube.scrow.fading.line1", Component.m_237113_("" + intervalSeconds).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scrow.fading.line2", Component.m_237113_("" + radius).m_130940_(ChatFormatting.GOLD))
        );
    }
}
