/*
 * Gives night-dependent bonuses to a player carrying the enigmaticaddons night_scroll item, as one
 * INightCubeContent handed to NightCubeContentHandler through the shared INSTANCE. The tick,
 * applyAttributes and onPlayerHurt hooks each first ask NightCubeItem whether night is active, and
 * return at once when it is not. When it is, tick applies potion effects, applyAttributes adds
 * attribute modifiers to the bundle it is given, and onPlayerHurt scales incoming damage. Midnight
 * and fake night, also reported by NightCubeItem, add extra layers, and the moon phase picks one
 * more set of effects. Every magnitude is read from Config.NIGHT_SCROLL, and appendTooltip reads
 * the same entries, so the text follows the configuration.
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

    // 单例实例，用于注册到 NightCubeContentHandler
    public static final NightScrollContent INSTANCE = new NightScrollContent();

    /**
     * Returned by getItemId; matches compares the stack's registry key against the same namespace
     * and path.
     */
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "enigmaticaddons", "night_scroll");

    /**
     * The only toggleable feature. Its key is looked up per stack through NightCubeFeatureHelper,
     * both to skip night vision in tick and to mark the tooltip line as disabled.
     */
    private static final ContentFeature FEATURE_NIGHT_VISION =
            new ContentFeature("night_vision", Component.m_237115_("nightcube.scroll.night.feature.night_vision"));

    /**
     * Immutable list, returned as is by getFeatures.
     */
    private static final List<ContentFeature> FEATURES = List.of(
            FEATURE_NIGHT_VISION
    );

    /**
     * 注册自身到 NightCubeContentHandler
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key yields false rather than throwing.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath(
                "enigmaticaddons", "night_scroll"));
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
        return true;
    }

    @Override
    public List<ContentFeature> getFeatures() {
        return FEATURES;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // 检查是否处于夜晚
        if (!NightCubeItem.isNightActive(player)) return;

        // 基础夜晚强度
        double strength = NightCubeItem.getNightStrength(player);
        // 夜晚强度放大
        double boosted = Math.pow(strength, ((Double) Config.NIGHT_SCROLL.nightStrengthPower.get()));
        // Raises the base strength to the configured power, then floors it at the configured
        // minimum.
        boosted = Math.max(boosted, ((Double) Config.NIGHT_SCROLL.nightStrengthMin.get()));

        // === 被动：夜视 ===
        if (!NightCubeFeatureHelper.isFeatureDisabled(stack, FEATURE_NIGHT_VISION.key())) {
            // Ambient and visible are both false, so this effect shows no particles. The 210-tick
            // (10.5 s) duration is reapplied on each tick call while night lasts.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 210, 0, false, false));
        }

        // === 被动：定期回血 ===
        if (player.f_19797_ % ((Integer) Config.NIGHT_SCROLL.nightHealInterval.get()) == 0) {
            // Runs only when the player's tick counter is an exact multiple of the interval. It
            // heals max health times the configured fraction, so 20 max health at 0.05 restores
            // 1.0 per pulse.
            float healAmount = player.m_21233_() * ((Double) Config.NIGHT_SCROLL.nightHealPercent.get()).floatValue();
            player.m_5634_(healAmount);
        }

        // === 午夜增幅：统率 ===
        if (NightCubeItem.isMidnight(player)) {
            // Duration and amplifier both come from config. The effect is stacked on top of the
            // night effects that are always applied.
            player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), ((Integer) Config.NIGHT_SCROLL.buffDuration.get()), ((Integer) Config.NIGHT_SCROLL.buffAmplifier.get()), false, false));
        }

        // === 伪夜增幅：召集 ===
        if (NightCubeItem.isFakeNight(player)) {
            // Fake night can trigger this rally effect independently of midnight; both checks run
            // on every call.
            player.m_7292_(new MobEffectInstance(GoetyEffects.RALLYING.get(), ((Integer) Config.NIGHT_SCROLL.rallyingDuration.get()), ((Integer) Config.NIGHT_SCROLL.rallyingAmplifier.get()), false, false));
        }

        // === 月相叠加 ===
        int phase = player.m_9236_().m_46941_();
        // The moon phase runs from 0 to 7. Mirrored phases (1 and 7, 2 and 6, 3 and 5) share a
        // case, so waxing and waning give the same set. Unlike night vision, these effects are
        // visible. An amplifier n means level n+1, so 6 gives level 7.
        switch (phase) {
            case 0: // 满月
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 210, 2, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 210, 1, false, true));
                break;
            case 1: case 7: // 凸月
                player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 6, false, true));
                break;
            case 2: case 6: // 上下弦月
                player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 6, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 4, false, true));
                break;
            case 3: case 5: // 眉月（蛾眉月）
                player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 4, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.IRON_HIDE.get(), 210, 4, false, true));
                break;
            case 4: // 新月
                player.m_7292_(new MobEffectInstance(GoetyEffects.LEECHING.get(), 210, 1, false, true));
                player.m_7292_(new MobEffectInstance(GoetyEffects.INSIGHT.get(), 210, 3, false, true));
                break;
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {

        // 检查是否处于夜晚
        if (!NightCubeItem.isNightActive(player)) return;

        // 基础夜晚强度
        double strength = NightCubeItem.getNightStrength(player);
        // 夜晚强度放大（同其他逻辑一致）
        double boosted = Math.pow(strength, ((Double) Config.NIGHT_SCROLL.nightStrengthPower.get()));
        // For example, strength 0.5 with power 2 gives 0.25, and a minimum of 0.4 lifts it to 0.4.
        // A trueDamageRatio of 0.2 then adds 0.08 below.
        boosted = Math.max(boosted, ((Double) Config.NIGHT_SCROLL.nightStrengthMin.get()));

        // === 夜晚始终生效 ===
        // 魔法豁免
        bundle.add(ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                ((Double) Config.NIGHT_SCROLL.magicInvulBonus.get()),
                AttributeModifier.Operation.ADDITION);

        // 真实伤害（受夜晚强度影响）
        bundle.add(ModAttributes.TRUE_DAMAGE_RATIO.get(),
                ((Double) Config.NIGHT_SCROLL.trueDamageRatio.get()) * boosted,
                AttributeModifier.Operation.ADDITION);

        // 最终增伤（受夜晚强度影响）
        bundle.add(ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(),
                ((Double) Config.NIGHT_SCROLL.finalDamageMultiplier.get()) * boosted,
                AttributeModifier.Operation.ADDITION);

        // === 仅午夜生效 ===
        if (NightCubeItem.isMidnight(player)) {
            // Adds a second ADDITION modifier on FINAL_DAMAGE_MULTIPLIER that is not scaled by
            // boosted, alongside the scaled one above.
            bundle.add(ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(),
                    ((Double) Config.NIGHT_SCROLL.finalDamageMultiplierMidnight.get()),
                    AttributeModifier.Operation.ADDITION);
        }

        // === 手持无名之杖时生效 ===
        boolean hasTheStaff = false;
        // 检查主手
        ItemStack mainHand = player.m_21205_();
        // The main hand is checked first, and the off hand only when the main hand is not a
        // NamelessStaff. A staff in each hand still adds the bonus only once.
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
                    ((Double) Config.NIGHT_SCROLL.magicDamageMultiplierStaff.get()),
                    AttributeModifier.Operation.ADDITION);
        }

        // === 同时装备无名披风与无名王冠时生效 ===
        boolean hasCape = InventoryQueryUtils.hasItemInCurios(player,
                ResourceLocation.fromNamespaceAndPath("goety", "nameless_cape"));
        boolean hasCrown = InventoryQueryUtils.hasItemInCurios(player,
                ResourceLocation.fromNamespaceAndPath("goety", "nameless_crown"));
        // Both curios must be equipped; either one alone adds nothing.
        boolean hasNamelessSet = hasCape && hasCrown;

        if (hasNamelessSet) {
            bundle.add(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get(),
                    ((Double) Config.NIGHT_SCROLL.servantDamageReductionNameless.get()),
                    AttributeModifier.Operation.ADDITION);
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {

        // 检查是否处于夜晚
        if (!NightCubeItem.isNightActive(player)) return;

        // Every hit taken during night is scaled. Fake night multiplies again, so 10 damage with
        // multipliers 0.8 and 0.5 becomes 8 and then 4.
        event.setAmount(event.getAmount() * ((Double) Config.NIGHT_SCROLL.playerHurtMultiplier.get()).floatValue());

        if (NightCubeItem.isFakeNight(player)) {
            event.setAmount(event.getAmount() * ((Double) Config.NIGHT_SCROLL.fakeNightHurtMultiplier.get()).floatValue());
        }

    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Converts ticks to whole seconds by integer division: 100 gives 5, and 30 gives 1.
        int healInterval = ((Integer) Config.NIGHT_SCROLL.nightHealInterval.get()) / 20;
        // Fractions are shown as percents, with the int cast dropping any fractional part: 0.05
        // shows 5.
        int healPct = (int) ((Double) Config.NIGHT_SCROLL.nightHealPercent.get() * 100);
        // A hurt multiplier is shown as a resistance, so 0.8 displays 20%. fakeNightResist below
        // uses the same form.
        int hurtResist = (int) ((1.0 - (Double) Config.NIGHT_SCROLL.playerHurtMultiplier.get()) * 100);
        int trueDmgPct = (int) ((Double) Config.NIGHT_SCROLL.trueDamageRatio.get() * 100);
        int finalDmgPct = (int) ((Double) Config.NIGHT_SCROLL.finalDamageMultiplier.get() * 100);
        int midnightDmgPct = (int) ((Double) Config.NIGHT_SCROLL.finalDamageMultiplierMidnight.get() * 100);
        int fakeNightResist = (int) ((1.0 - (Double) Config.NIGHT_SCROLL.fakeNightHurtMultiplier.get()) * 100);
        int magicStaffPct = (int) ((Double) Config.NIGHT_SCROLL.magicDamageMultiplierStaff.get() * 100);
        int servantRedPct = (int) ((Double) Config.NIGHT_SCROLL.servantDamageReductionNameless.get() * 100);

        Component nightVisionLine = Component.m_237115_("nightcube.scroll.night.line_night_vision");
        // Only the night vision line reflects the per-stack toggle, by appending a dark-red
        // disabled suffix.
        if (NightCubeFeatureHelper.isFeatureDisabled(stack, FEATURE_NIGHT_VISION.key())) {
            nightVisionLine = nightVisionLine.m_6881_().m_7220_(
                    Component.m_237113_(" （已禁用）").m_130940_(ChatFormatting.DARK_RED));
        }

        // Lines appear in argument order under the SCROLL slot. Empty components separate the
        // passive, burst and gear groups, and the gold literals fill the placeholders of each
        // translation key.
        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.night.title"),
                // 空行（视觉分组）
                Component.m_237119_(),
                // ── 被动属性区 ──
                Component.m_237115_("nightcube.scroll.night.section_passive"),
                nightVisionLine,
                Component.m_237110_("nightcube.scroll.night.line_heal",
                        Component.m_237113_(healInterval + "").m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(healPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.night.line_hurt_resist",
                        Component.m_237113_(hurtResist + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.night.line_true_damage",
                        Component.m_237113_("+" + trueDmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.night.line_final_damage",
                        Component.m_237113_("+" + finalDmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                // 空行（视觉分组）
                Component.m_237119_(),
                // 爆发属性区
                Component.m_237115_("nightcube.scroll.night.section_burst"),
                Component.m_237115_("nightcube.scroll.night.line_midnight_buff"),
                Component.m_237110_("nightcube.scroll.night.line_midnight_damage",
                        Component.m_237113_("+" + midnightDmgPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scroll.night.line_fake_night_rally"),
                Component.m_237110_("nightcube.scroll.night.line_fake_night_resist",
                        Component.m_237113_(fakeNightResist + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scroll.night.line_moon"),
                // 空行（视觉分组）
                Component.m_237119_(),
                // 装备区
                Component.m_237115_("nightcube.scroll.night.section_gear"),
                Component.m_237115_("nightcube.scroll.night.line_staff"),
                Component.m_237110_("nightcube.scroll.night.line_staff_bonus",
                        Component.m_237113_("+" + magicStaffPct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.scroll.night.line_set"),
                Component.m_237110_("nightcube.scroll.night.line_set_bonus",
                        Component.m_237113_("+" + servantRedPct + "%").m_130940_(ChatFormatting.GOLD))
        );
    }
}
