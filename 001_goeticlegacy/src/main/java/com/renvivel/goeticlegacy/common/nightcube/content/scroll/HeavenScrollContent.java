package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NightCube card — Heaven's Scroll.
 *
 * <p><b>Survival passive card:</b> wearing this card grants flight:</p>
 * <ul>
 *   <li>requires a soul container on the player; without one flight is revoked</li>
 *   <li>consumes Goety Soul Energy every {@code checkInterval} ticks while flying</li>
 *   <li>stops the current flight (but keeps the ability) when Soul Energy runs out</li>
 *   <li>does nothing in creative / spectator mode</li>
 * </ul>
 *
 * <p>Flight is revoked when the card is removed.</p>
 */
public class HeavenScrollContent implements INightCubeContent {

    public static final HeavenScrollContent INSTANCE = new HeavenScrollContent();

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "heaven_scroll");

    /**
     * Per-player tick count toward the next Soul Energy charge. Weak keys let an entry go once its
     * Player object is collected.
     */
    private final WeakHashMap<Player, Integer> tickAccumulator = new WeakHashMap<>();

    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    // ------------------------------------------------------------------
    // INightCubeContent
    // ------------------------------------------------------------------

    @Override
    public boolean matches(ItemStack stack) {
        // A null registry key gives false.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ID);
    }

    @Override public ResourceLocation getItemId() { return ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public void tick(Player player, ItemStack card) {
        // Runs on the server only. Creative and spectator players return before any grant or
        // revoke, so their flight is left untouched.
        if (player.m_9236_().f_46443_ || player.m_7500_() || player.m_5833_()) return;

        boolean hasPhylactery = GoetySoulEnergyHelper.hasSoulContainer(player);

        // No soul container — reset the counter and revoke flight.
        if (!hasPhylactery) {
            tickAccumulator.remove(player);
            NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
            return;
        }

        // An interval of 1 or less charges on every flying tick.
        int interval = Config.HEAVEN_SCROLL.checkInterval.get();

        if (player.m_150110_().f_35935_) {
            // Counts only flying ticks. Any ground tick resets it to 0, so partial intervals never
            // carry over between flights.
            int acc = tickAccumulator.getOrDefault(player, 0) + 1;
            tickAccumulator.put(player, acc);

            if (acc >= interval) {
                tickAccumulator.put(player, 0);

                // Cost per second is percentPerSecond * maxSoul + fixedPerSecond,
                // scaled to the check interval (20 ticks per second).
                int maxSoul = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
                double percent = Config.HEAVEN_SCROLL.soulCostPercentPerSecond.get();
                int    fixed   = Config.HEAVEN_SCROLL.soulCostFixedPerSecond.get();
                double dCost   = maxSoul * percent + fixed;
                // Example: maxSoul 1000, percent 0.01 and fixed 5 give 15 per second, so interval
                // 10 charges ceil(15 * 10 / 20) = ceil(7.5) = 8. Rounding up makes any positive
                // cost at least 1.
                int cost       = (int) Math.ceil(dCost * interval / 20.0);

                int current = GoetySoulEnergyHelper.getSoulEnergy(player);
                // A cost of 0 always passes.
                if (current >= cost) {
                    GoetySoulEnergyHelper.consumeSoulEnergy(player, cost);
                } else {
                    // Not enough Soul Energy — stop the current flight; the ability stays.
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
            }

            // Granted again on every flying tick, even right after flight was stopped, so only the
            // current flight ends and the ability stays.
            NightCubeContentHandler.grantFlight(player, FLIGHT_SOURCE);
        } else {
            // Not flying — reset the counter and keep the ability granted.
            tickAccumulator.put(player, 0);
            NightCubeContentHandler.grantFlight(player, FLIGHT_SOURCE);
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack card) {
        if (player.m_9236_().f_46443_) return;
        tickAccumulator.remove(player);
        // Card removed — revoke the ability.
        NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
    }

    @Override
    public void appendTooltip(Player player, ItemStack card, NightCubeTooltip tooltip) {
        // Truncates, so 0.015 shows as 1%.
        int pct   = (int)(Config.HEAVEN_SCROLL.soulCostPercentPerSecond.get() * 100);
        int fixed = Config.HEAVEN_SCROLL.soulCostFixedPerSecond.get();
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("nightcube.scrow.heaven.title"),
            Component.m_237115_("nightcube.scrow.heaven.line1"),
            Component.m_237110_("nightcube.scrow.heaven.line2",
                Component.m_237113_(pct + "%").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_(fixed + "").m_130940_(ChatFormatting.GOLD)));
    }

    // ------------------------------------------------------------------
    // Internal constants
    // ------------------------------------------------------------------

    private static final String FLIGHT_SOURCE = "heaven_scroll";
}
