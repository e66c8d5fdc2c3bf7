/*
 * Grants timed flight to a player carrying this spellstone item, cycling between a flying phase
 * and a grounded wait. All state is one per-player tick counter in `timer`. `tick` counts up to
 * `flyTime` while the `f_35935_` flag is set, then clears the flag, calls `m_6885_` and revokes
 * flight. While the flag is clear, `tick` counts from `flyTime` up to `fullCycle`, then resets to
 * zero and grants flight again. `onRemoved` revokes flight and drops the counter, so the next
 * equip starts a fresh cycle. Two damage types are cancelled outright, and break speed is scaled
 * while the flag is set.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class AngleBlessingContent implements INightCubeContent {

    public static final AngleBlessingContent INSTANCE = new AngleBlessingContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "enigmaticlegacy", "angel_blessing");

    /**
     * One counter per player, shared across both phases: values 0 to `flyTime` track flying ticks,
     * and values from `flyTime` to `fullCycle` track the wait. Being weak-keyed, an entry goes
     * away once the `Player` object is no longer referenced elsewhere. The map lives on the
     * singleton, so every player shares this one map.
     */
    private final WeakHashMap<Player, Integer> timer = new WeakHashMap<>();

    /**
     * The same source string is passed to both `grantFlight` and `revokeFlight`, so a revoke
     * targets the grant this content made.
     */
    private static final String FLIGHT_SOURCE = "angel_blessing";

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Returns before touching the counter when the level's `m_5776_()` is true, or when
        // `m_7500_()` or `m_5833_()` holds for the player.
        if (player.m_9236_().m_5776_()
                || player.m_7500_() || player.m_5833_()) return;

        int flyTime = Config.ANGEL_BLESSING.flyTime.get();
        int fullCycle = Config.ANGEL_BLESSING.fullCycle.get();

        if (player.m_150110_().f_35935_) {
            // Currently flying - count up to flyTime
            int tick = timer.getOrDefault(player, 0) + 1;
            timer.put(player, tick);
            if (tick >= flyTime) {
                // Force disable flight
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
                // Pins the counter at exactly `flyTime`, so the next grounded tick enters the wait
                // branch and counts on from there. For example, with `flyTime` 100 and `fullCycle`
                // 300, flight ends at 100, and ticks 101 through 300 are spent waiting.
                timer.put(player, flyTime);
                // Revoke flight after use
                NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
            }
        } else {
            // Not flying - wait for cooldown then grant flight
            int cooldown = timer.getOrDefault(player, 0);
            // A counter below `flyTime` means the flag was cleared before the flying time ran out.
            // Flight is granted again and the partial count is kept, so resumed flight continues
            // from it.
            if (cooldown >= flyTime) {
                // In cooldown, count toward fullCycle
                int coolTick = timer.getOrDefault(player, flyTime) + 1;
                timer.put(player, coolTick);
                // If `fullCycle` is not above `flyTime`, the first grounded tick already gives
                // `flyTime + 1 >= fullCycle`, so flight comes back with no wait.
                if (coolTick >= fullCycle) {
                    // Cooldown done, reset and grant flight
                    timer.put(player, 0);
                    NightCubeContentHandler.grantFlight(player, FLIGHT_SOURCE);
                }
            } else {
                // Initial state - grant flight
                NightCubeContentHandler.grantFlight(player, FLIGHT_SOURCE);
            }
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Cancels the hurt event for these two damage types whatever the amount, and leaves every
        // other source untouched.
        if (event.getSource().m_276093_(DamageTypes.f_268671_) || event.getSource().m_276093_(DamageTypes.f_268576_)) {
            event.setCanceled(true);
        }
    }

    @Override
    public void onBreakSpeed(Player player, ItemStack stack, PlayerEvent.BreakSpeed event) {
        if (player.m_150110_().f_35935_) {
            // Scales the original speed by the configured factor only while the flag is set. For
            // example, 4.0 with a factor of 1.5 becomes 6.0.
            event.setNewSpeed(event.getOriginalSpeed() * Config.ANGEL_BLESSING.digSpeedBoost.get().floatValue());
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // Uses the same `m_5776_()` guard as `tick`, so only that side revokes flight and clears
        // the counter.
        if (player.m_9236_().m_5776_()) return;
        NightCubeContentHandler.revokeFlight(player, FLIGHT_SOURCE);
        timer.remove(player);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int flyTime = Config.ANGEL_BLESSING.flyTime.get();
        int fullCycle = Config.ANGEL_BLESSING.fullCycle.get();
        double digMult = Config.ANGEL_BLESSING.digSpeedBoost.get();
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.angel_blessing.title"),
                Component.m_237115_("nightcube.spellstone.angel_blessing.line1"),
                Component.m_237110_("nightcube.spellstone.angel_blessing.line2",
                        Component.m_237113_("" + (fullCycle / 20)).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_("" + (flyTime / 20)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.angel_blessing.line3",
                        Component.m_237113_(String.format("%.1f", digMult)).m_130940_(ChatFormatting.GOLD))
        );
    }
}
