/*
 * Links the Cosmic Scroll item to the Night Cube by registering one shared instance with
 * NightCubeContentHandler, which then calls its hooks. When Enigmatic Addons is loaded, each tick
 * may start the Etherium shield early. applyAttributes adds a flat luck modifier. onPlayerDeath
 * cancels a death on the server and starts an item cooldown that decides whether the next death
 * can be prevented. The tooltip reads the same Config values and adds the two shield lines only
 * when the addon is loaded and a player is given.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import auviotre.enigmatic.addon.contents.objects.etheriumSheild.IEtheriumShieldData;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.NightCubeAddonsCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Cosmic Scroll content for the Night Cube.
 *
 * <ul>
 *   <li>Adds {@code luckBonus} luck to the player</li>
 *   <li>With Enigmatic Addons loaded, raises the HP threshold at which the Etherium shield triggers
 *       by {@code shieldThresholdMultiplier}</li>
 *   <li>Prevents death once per {@code reviveCooldownSeconds}: heals to 50% max HP and grants
 *       a set of effects for 60 seconds</li>
 *   <li>Grants {@code bonusSlots} extra slots</li>
 * </ul>
 */
public class CosmicScrollContent implements INightCubeContent {

    public static final CosmicScrollContent INSTANCE = new CosmicScrollContent();

    /**
     * Registry key compared in matches; any stack whose item resolves to this key counts as the
     * scroll, whatever data the stack carries.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cosmic_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }
    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Trigger the Etherium shield early when HP falls below the boosted threshold
        if (EnigmaticAddonsHelper.isLoaded()) {
            // Only reached when the addon is loaded, so its capability types are touched only
            // then; an absent capability makes ifPresent do nothing.
            LazyOptional<IEtheriumShieldData> shieldData = NightCubeAddonsCompat.getEtheriumShieldData(player);
            shieldData.ifPresent(cap -> {
                // The shield is armed only while its tick counter is at or below zero, so a
                // running shield is not reset every tick.
                if (cap.getTick() <= 0) {
                    double originalThreshold = NightCubeAddonsCompat.getShieldThreshold(player);
                    // Example: a base threshold of 0.2 with multiplier 1.5 gives 0.3, so at 6 of
                    // 20 health (ratio 0.3) the counter is set to 40.
                    double boostedThreshold = originalThreshold * Config.COSMIC_SCROLL.shieldThresholdMultiplier.get();
                    double hpRatio = player.m_21223_() / player.m_21233_();
                    if (hpRatio <= boostedThreshold) {
                        cap.setTick(40);
                    }
                }
            });
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle b) {
        b.add(Attributes.f_22286_,
                Config.COSMIC_SCROLL.luckBonus.get(), AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // Runs only when the level is not client-side; on the client the death goes ahead
        // untouched.
        if (player.m_9236_().f_46443_) return;
        // The cooldown is keyed on the item type, not the stack, so every copy of the scroll
        // shares one timer. While that timer runs, the death is not prevented.
        if (player.m_36335_().m_41519_(stack.m_41720_())) return;

        // Cancelling the event keeps the player alive, and health is then set to half of the
        // maximum, e.g. 10 of 20.
        event.setCanceled(true);
        player.m_21153_(player.m_21233_() / 2.0F);
        // Each effect lasts 1200 ticks (60 seconds). Amplifiers count from zero, so 2 means level
        // III, 1 means level II and 0 means level I.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1200, 2, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, 1, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1200, 0, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 1, false, false, true));
        // Set last, so it starts only after a death was actually prevented. Seconds become ticks
        // at 20 per second, e.g. 300 seconds gives a 6000-tick cooldown.
        player.m_36335_().m_41524_(stack.m_41720_(),
                Config.COSMIC_SCROLL.reviveCooldownSeconds.get() * 20);
    }

    @Override public void onRemoved(Player player, ItemStack stack) { /* no persistent state */ }

    @Override public int getBonusSlots(ItemStack stack) {
        return Config.COSMIC_SCROLL.bonusSlots.get();
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tt) {
        // The cast truncates, so a luck bonus of 1.5 is shown as 1.
        int luckBonus = (int) Config.COSMIC_SCROLL.luckBonus.get().doubleValue();
        int cdSec     = Config.COSMIC_SCROLL.reviveCooldownSeconds.get();
        int bonusSlots = Config.COSMIC_SCROLL.bonusSlots.get();

        // The shield lines need both the addon and a player, because the trigger percentage uses
        // that player's own base threshold. A null player falls through to the shorter tooltip.
        if (EnigmaticAddonsHelper.isLoaded() && player != null) {
            // The multiplier is shown as a raise, e.g. 1.5 becomes +150%.
            int shieldPct = (int) (Config.COSMIC_SCROLL.shieldThresholdMultiplier.get() * 100);
            double originalThreshold = NightCubeAddonsCompat.getShieldThreshold(player);
            // The effective HP trigger, truncated, e.g. a threshold of 0.2 times 1.5 gives 30%.
            int triggerPct = (int) (originalThreshold * Config.COSMIC_SCROLL.shieldThresholdMultiplier.get() * 100);
            tt.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.scroll.cosmic.title"),
                    Component.m_237110_("nightcube.scroll.cosmic.line1",
                            Component.m_237113_(luckBonus + "").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scroll.cosmic.line2",
                            Component.m_237113_("+" + shieldPct + "%").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scroll.cosmic.line2b",
                            Component.m_237113_(triggerPct + "%").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scroll.cosmic.line3",
                            Component.m_237113_(cdSec + "").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scroll.cosmic.line4",
                            Component.m_237113_(bonusSlots + "").m_130940_(ChatFormatting.GOLD)));
        } else {
            // Same lines as above, minus line2 and line2b.
            tt.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.scroll.cosmic.title"),
                    Component.m_237110_("nightcube.scroll.cosmic.line1",
                            Component.m_237113_(luckBonus + "").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scroll.cosmic.line3",
                            Component.m_237113_(cdSec + "").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scroll.cosmic.line4",
                            Component.m_237113_(bonusSlots + "").m_130940_(ChatFormatting.GOLD)));
        }
    }
}
