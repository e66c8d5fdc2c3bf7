/*
 * Implements the night scroll content for the night cube, matched to an item in another mod's
 * namespace and handed to NightCubeContentHandler by register(). While NightCubeItem reports night
 * as active, tick refreshes status effects and periodic healing, applyAttributes adds flat and
 * final-damage bonuses to the shared NightCubeAttributeBundle, and onPlayerHurt scales incoming
 * damage. Midnight and fake night each add a further layer on top. Every tuning number comes from
 * Config.NIGHT_SCROLL, and appendTooltip renders those same values, so the text follows config
 * changes. The single night-vision feature can be switched off per stack through
 * NightCubeFeatureHelper.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.items.magic.NamelessStaff;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.api.ContentFeature;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class NightScrollContent implements INightCubeContent {
    /**
     * Stateless shared instance; this same object is what register() passes to the handler.
     */
    public static final NightScrollContent INSTANCE = new NightScrollContent();
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "night_scroll");
    /**
     * Toggleable feature whose key is looked up on the stack by NightCubeFeatureHelper, both in
     * tick and in appendTooltip.
     */
    private static final ContentFeature FEATURE_NIGHT_VISION =
            new ContentFeature("night_vision", Component.m_237115_("nightcube.scrow.night.feature.night_vision"));
    private static final List<ContentFeature> FEATURES = List.of(
            FEATURE_NIGHT_VISION
    );

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // The registry may return no key for the item, so the null check must come before the
        // comparison.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireCursed() {
        // Returns true, where the survivor scroll returns false.
        return true;
    }

    @Override
    public List<ContentFeature> getFeatures() {
        return FEATURES;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Nothing below runs outside active night, so no effect is refreshed and no heal is
        // applied by day.
        if (!NightCubeItem.isNightActive(player)) {
            return;
        }
        double strength = NightCubeItem.getNightStrength(player);
        double boosted = Math.pow(strength, Config.NIGHT_SCROLL.nightStrengthPower.get());
        boosted = Math.max(boosted, Config.NIGHT_SCROLL.nightStrengthMin.get());
        // Each effect in this method lasts 210 ticks and is reapplied on every call, so it stays
        // up while night holds and runs out by itself once night ends. The false, false flags mean
        // not ambient and no particles.
        if (!NightCubeFeatureHelper.isFeatureDisabled(stack, FEATURE_NIGHT_VISION.key())) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 210, 0, false, false));
        }
        // Heals a fraction of max health whenever the tick counter is a multiple of the interval.
        // With interval 100, percent 0.02 and 40 max health, the player heals 0.8 every 100 ticks.
        // The interval must be nonzero, or the modulo throws ArithmeticException.
        if (player.f_19797_ % Config.NIGHT_SCROLL.nightHealInterval.get() == 0) {
            float healAmount = player.m_21233_() * Config.NIGHT_SCROLL.nightHealPercent.get().floatValue();
            player.m_5634_(healAmount);
        }

        // Midnight adds a buff with a duration and amplifier taken from config, on top of the
        // phase effects below.
        if (NightCubeItem.isMidnight(player)) {
            player.m_7292_(new MobEffectInstance(
                    GoetyEffects.BUFF.get(),
                    Config.NIGHT_SCROLL.buffDuration.get(),
                    Config.NIGHT_SCROLL.buffAmplifier.get(),
                    false,
                    false
            ));
        }

        // This check is independent of the midnight one, so both buffs may be applied in the same
        // call.
        if (NightCubeItem.isFakeNight(player)) {
            player.m_7292_(new MobEffectInstance(
                    GoetyEffects.RALLYING.get(),
                    Config.NIGHT_SCROLL.rallyingDuration.get(),
                    Config.NIGHT_SCROLL.rallyingAmplifier.get(),
                    false,
                    false
            ));
        }

        // The level's phase value picks a fixed set of effects. The cases pair up symmetrically: 1
        // with 7, 2 with 6, 3 with 5. A value outside 0 to 7 matches no case and adds nothing.
        // These effects pass true as the visibility flag, unlike the ones above.
        int phase = player.m_9236_().m_46941_();
        switch (phase) {
            case 0 -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 210, 2, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 210, 1, false, true));
            }
            case 1, 7 -> player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 6, false, true));
            case 2, 6 -> {
                player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 6, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 4, false, true));
            }
            case 3, 5 -> {
                player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 4, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.IRON_HIDE.get(), 210, 4, false, true));
            }
            case 4 -> {
                player.m_7292_(new MobEffectInstance(GoetyEffects.LEECHING.get(), 210, 1, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.INSIGHT.get(), 210, 3, false, true));
            }
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // Adds nothing outside active night, so the bundle carries no night bonus by day.
        if (!NightCubeItem.isNightActive(player)) {
            return;
        }
        double strength = NightCubeItem.getNightStrength(player);
        // Night strength is raised to the configured power and then floored at the configured
        // minimum. For example, strength 0.5 with power 2 gives 0.25, which a 0.3 minimum lifts to
        // 0.3.
        double boosted = Math.pow(strength, Config.NIGHT_SCROLL.nightStrengthPower.get());
        boosted = Math.max(boosted, Config.NIGHT_SCROLL.nightStrengthMin.get());
        // 基础加成
        bundle.add(ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                Config.NIGHT_SCROLL.magicInvulBonus.get(),
                AttributeModifier.Operation.ADDITION);

        // The scaled bonus follows the boosted strength: a multiplier of 0.4 with boosted 0.3 adds
        // 0.12.
        bundle.addFinalDamageBonus(Config.NIGHT_SCROLL.finalDamageMultiplier.get() * boosted);

        // 月灵之夜加成
        if (NightCubeItem.isMidnight(player)) {
            // The midnight bonus is flat and is not scaled by strength.
            bundle.addFinalDamageBonus(Config.NIGHT_SCROLL.finalDamageMultiplierMidnight.get());
        }

        // 禁忌法杖加成
        boolean hasTheStaff = false;

        // 检查主手
        ItemStack mainHand = player.m_21205_();
        // The main hand is checked first, and the off hand only when the main hand fails. A staff
        // in either hand grants the bonus once, never twice.
        if (mainHand.m_41720_() instanceof NamelessStaff) {
            hasTheStaff = true;
        } else {
            // 检查副手
            ItemStack offHand = player.m_21206_();
            if (offHand.m_41720_() instanceof NamelessStaff) {
                hasTheStaff = true;
            }
        }

        if (hasTheStaff) {
            bundle.add(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                    Config.NIGHT_SCROLL.magicDamageMultiplierStaff.get(),
                    AttributeModifier.Operation.ADDITION);
        }

        // 禁忌斗篷和冠冕的组合加成
        boolean hasCape = InventoryQueryUtils.hasItemInCurios(player,
                ResourceLocation.fromNamespaceAndPath("goety", "nameless_cape"));
        boolean hasCrown = InventoryQueryUtils.hasItemInCurios(player,
                ResourceLocation.fromNamespaceAndPath("goety", "nameless_crown"));
        // Both curios must be present; the cape or crown alone grants nothing.
        boolean hasNamelessSet = hasCape && hasCrown;

        if (hasNamelessSet) {
            bundle.add(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get(),
                    Config.NIGHT_SCROLL.servantDamageReductionNameless.get(),
                    AttributeModifier.Operation.ADDITION);
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (!NightCubeItem.isNightActive(player)) {
            return;
        }
        // The multipliers stack: with 0.8 here and 0.5 for fake night, a 10-point hit becomes 8
        // and then 4.
        event.setAmount(event.getAmount() * Config.NIGHT_SCROLL.playerHurtMultiplier.get().floatValue());

        // 月魇之夜额外减伤
        if (NightCubeItem.isFakeNight(player)) {
            event.setAmount(event.getAmount() * Config.NIGHT_SCROLL.fakeNightHurtMultiplier.get().floatValue());
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // 从Config读取数值
        int healInterval = Config.NIGHT_SCROLL.nightHealInterval.get() / 20;
        // The int casts truncate percentages, so 0.125 shows 12. The resist values are one minus
        // the multiplier, so 0.75 shows 25. The heal interval above uses integer division by 20,
        // so 100 ticks shows 5 and 30 ticks shows 1.
        int healPct = (int) (Config.NIGHT_SCROLL.nightHealPercent.get() * 100);
        int hurtResist = (int) ((1.0 - Config.NIGHT_SCROLL.playerHurtMultiplier.get()) * 100);
        int finalDmgPct = (int) (Config.NIGHT_SCROLL.finalDamageMultiplier.get() * 100);
        int midnightDmgPct = (int) (Config.NIGHT_SCROLL.finalDamageMultiplierMidnight.get() * 100);
        int fakeNightResist = (int) ((1.0 - Config.NIGHT_SCROLL.fakeNightHurtMultiplier.get()) * 100);
        int magicStaffPct = (int) (Config.NIGHT_SCROLL.magicDamageMultiplierStaff.get() * 100);
        int servantRedPct = (int) (Config.NIGHT_SCROLL.servantDamageReductionNameless.get() * 100);
        Component nightVisionLine = Component.m_237115_("nightcube.scrow.night.line_night_vision");
        // A disabled feature still gets its line, with a dark-red marker appended to a copy of the
        // translated text.
        if (NightCubeFeatureHelper.isFeatureDisabled(stack, FEATURE_NIGHT_VISION.key())) {
            nightVisionLine = nightVisionLine.m_6881_().m_7220_(
                    Component.m_237113_(" （已禁用）").m_130940_(ChatFormatting.DARK_RED)
            );
        }

        // Lines fall into passive, burst and gear sections separated by empty components. The
        // night-vision, midnight buff, rally, moon, staff and set lines carry no config numbers.
        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.night.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.scrow.night.section_passive"),
                nightVisionLine,
                Component.m_237110_("nightcube.scrow.night.line_heal",
                        Component.m_237113_("" + healInterval).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(healPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scrow.night.line_hurt_resist",
                        Component.m_237113_(hurtResist + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scrow.night.line_final_damage",
                        Component.m_237113_("+" + finalDmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237119_(),
                Component.m_237115_("nightcube.scrow.night.section_burst"),
                Component.m_237115_("nightcube.scrow.night.line_midnight_buff"),
                Component.m_237110_("nightcube.scrow.night.line_midnight_damage",
                        Component.m_237113_("+" + midnightDmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scrow.night.line_fake_night_rally"),
                Component.m_237110_("nightcube.scrow.night.line_fake_night_resist",
                        Component.m_237113_(fakeNightResist + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scrow.night.line_moon"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.scrow.night.section_gear"),
                Component.m_237115_("nightcube.scrow.night.line_staff"),
                Component.m_237110_("nightcube.scrow.night.line_staff_bonus",
                        Component.m_237113_("+" + magicStaffPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scrow.night.line_set"),
                Component.m_237110_("nightcube.scrow.night.line_set_bonus",
                        Component.m_237113_("+" + servantRedPct + "%").m_130940_(ChatFormatting.GOLD))
        );
    }
}
