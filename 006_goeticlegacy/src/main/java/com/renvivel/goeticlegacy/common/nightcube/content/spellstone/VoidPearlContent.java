/*
 * Runs a spellstone night-cube entry that matches one registry item by id. When a player's servant
 * is hurt by something other than a dismissal, it may cast a shockwave scaled by the damage. A hit
 * that reaches the servant's m_21223_ value then either blinks the servant away, which cancels the
 * hit, or casts weakening around it. For the player, such a hit can be cancelled by the same blink
 * roll, and on a server level the player's death casts weakening. Chances, radii and durations are
 * read from Config.VOID_PEARL on each call.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.ShockwaveSpell;
import com.Polarice3.Goety.common.magic.spells.WeakeningSpell;
import com.Polarice3.Goety.common.magic.spells.void_spells.BlinkSpell;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class VoidPearlContent implements INightCubeContent {

    /**
     * This is the single shared instance that register hands to the handler, so every dispatch
     * uses the same Random field.
     */
    public static final VoidPearlContent INSTANCE = new VoidPearlContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "void_pearl");

    /**
     * Used for the shockwave and blink rolls. Weakening potency comes from the level's own random
     * source instead.
     */
    private final Random random = new Random();

    /**
     * Registers INSTANCE with the content handler so this entry's hooks receive dispatched events.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Compares registry names rather than item instances. An item with no registry key yields
        // null and does not match.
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
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Skip if servant was dismissed — not combat damage
        if ("goety.dismissed".equals(event.getSource().m_19385_())) return;
        LivingEntity servant = event.getEntity();
        // The shockwave roll happens on every non-dismissal hit, before the lethal check and
        // independent of it.
        tryTriggerShockwave(servant, event.getAmount());

        // A hit counts as lethal when the raw amount reaches the m_21223_ value. A successful
        // blink cancels the event. A failed roll lets the damage through and casts weakening
        // around the servant.
        if (event.getAmount() >= servant.m_21223_()) {
            if (!tryVoidBlink(servant, stack)) {
                triggerWeakening(servant);
            } else {
                event.setCanceled(true);
            }
        }
    }

    private void tryTriggerShockwave(LivingEntity entity, float damage) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return;
        float baseChance = Config.VOID_PEARL.shockwaveChance.get().floatValue();
        // The chance grows linearly with damage and caps at twice the base. With a base of 0.1, 5
        // damage gives 0.05, 10 gives 0.1, and 30 gives min(0.3, 0.2) = 0.2. Zero damage gives a
        // chance of 0, so no shockwave.
        float scaledChance = Math.min(baseChance * (damage / 10.0f), baseChance * 2.0f);
        if (random.nextFloat() >= scaledChance) return;
        // Potency is truncated toward zero: 7 damage at a ratio of 0.5 gives 3.5, cast as 3.
        int potency = (int) (damage * Config.VOID_PEARL.shockwaveDamageRatio.get().floatValue());
        // Stats come from one spell's defaults with radius and potency overridden. A second
        // instance then casts, with ItemStack.f_41583_ passed as the stack argument.
        SpellStat stat = new ShockwaveSpell().defaultStats()
                .setRadius(Config.VOID_PEARL.shockwaveRadius.get().floatValue())
                .setPotency(potency);
        new ShockwaveSpell().SpellResult(serverLevel, entity, ItemStack.f_41583_, stat);
    }

    @Override
    public void onPlayerDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // Only damage at or above the m_21223_ value reaches the blink roll. Smaller hits are left
        // alone.
        if (event.getAmount() < player.m_21223_()) return;
        if (tryVoidBlink(player, stack)) {
            event.setCanceled(true);
        }
    }

    private boolean tryVoidBlink(LivingEntity entity, ItemStack stack) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return false;
        float chance = Config.VOID_PEARL.undeadProbability.get().floatValue();
        // Succeeds with probability undeadProbability. A value of 0 never blinks, and 1 or more
        // always does, because nextFloat stays below 1.
        if (random.nextFloat() >= chance) return false;
        int range = Config.VOID_PEARL.blinkRange.get();
        SpellStat stat = new BlinkSpell().defaultStats().setRange(range);
        new BlinkSpell().SpellResult(serverLevel, entity, ItemStack.f_41583_, stat);
        // Runs after the blink spell. The true result tells callers to cancel the triggering
        // damage.
        entity.m_21153_(1.0f);
        entity.m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    @Override
    public void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        triggerWeakening(player);
    }

    private void triggerWeakening(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return;
        // A fresh potency is drawn for each cast, so repeated triggers vary in strength.
        int randomPotency = serverLevel.m_213780_().m_188503_(6); // 0-5
        SpellStat stat = new WeakeningSpell().defaultStats()
                .setRadius(Config.VOID_PEARL.weakeningRadius.get().floatValue())
                .setDuration(Config.VOID_PEARL.weakeningDuration.get())
                .setPotency(randomPotency);
        new WeakeningSpell().SpellResult(serverLevel, entity, ItemStack.f_41583_, stat);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Truncates to a whole percent, so 0.255 shows as 25%.
        int immortalPct = (int) (Config.VOID_PEARL.undeadProbability.get() * 100);
        tooltip.add(
                NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.void_pearl.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.void_pearl.line_servant_title"),
                Component.m_237115_("nightcube.spellstone.void_pearl.line1"),
                Component.m_237115_("nightcube.spellstone.void_pearl.line3"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.void_pearl.line_player_title"),
                Component.m_237115_("nightcube.spellstone.void_pearl.line2").m_7220_(
                        Component.m_237113_(immortalPct + "%").m_130940_(ChatFormatting.GOLD))
        );
    }
}
