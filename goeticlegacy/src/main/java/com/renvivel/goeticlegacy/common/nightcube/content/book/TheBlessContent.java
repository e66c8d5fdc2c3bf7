/*
 * Adds hit and hurt reactions for the_bless book. Each target it hurts catches fire, may receive
 * Corrosion when EnigmaticAddons is loaded, and loses every beneficial effect. When the owner or a
 * servant is hurt, their invulnerability window is lengthened. There are no attribute modifiers.
 * All values come from Config.THE_BLESS at call time.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.NightCubeAddonsCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * the_bless
 * - 点燃目标
 * - 无敌时间延长（玩家 / 仆从，可配置）
 * - 清除目标身上所有正面效果
 * - 有概率让目标获得腐蚀效果（需 EnigmaticAddons）
 */
public class TheBlessContent implements INightCubeContent {

    public static final TheBlessContent INSTANCE = new TheBlessContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "the_bless");

	public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "the_bless"));
    }
    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }
    @Override public boolean requireCursed() { return true; }

    // ── 点火 ───────────────────────────────────────────────────────────
    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // No check is made here on who caused the damage. Every call from the handler ignites the
        // target.
        LivingEntity target = event.getEntity();
        target.setSecondsOnFire(Config.THE_BLESS.fireSeconds.get());

        // EnigmaticAddons 腐蚀效果，概率性触发
        if (EnigmaticAddonsHelper.isLoaded()) {
            // The corrosion effect is fetched only after isLoaded() confirms the add-on is
            // present. A roll of nextInt(N) == 0 succeeds with a 1-in-N chance, so N = 4 gives
            // 25%. N must be at least 1, or nextInt throws.
            MobEffect corrosion = NightCubeAddonsCompat.getCorrosionEffect();
            // 腐蚀触发：1/N 概率（N 可配置）
            if (player.getRandom().nextInt(Config.THE_BLESS.corrosionChanceDenominator.get()) == 0)
                target.addEffect(new MobEffectInstance(corrosion, Config.THE_BLESS.corrosionDuration.get()));
        }

        // 移除目标身上所有正面效果
        List<MobEffectInstance> effects = new ArrayList<>(target.getActiveEffects());
        // The loop walks a copy of the active effects, so removeEffect can change the entity's
        // live effect map while iteration continues.
        for (MobEffectInstance effect : effects) {
            if (effect.getEffect().isBeneficial()) {
                target.removeEffect(effect.getEffect());
            }
        }
    }

    // ── 受伤：延长无敌时间 ──────────────────────────────────────────────
    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        int extra = Config.THE_BLESS.playerInvulExtra.get();
        // The extra ticks are added on top of the invulnerability window the hit has just started,
        // so a window already running is never cut short.
        player.invulnerableTime = player.invulnerableTime + extra;
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        int extra = Config.THE_BLESS.servantInvulExtra.get();
        // Same rule as for the player. The configured ticks are added to the servant's current
        // invulnerability time, and a value of 0 leaves it unchanged.
        servant.invulnerableTime = servant.invulnerableTime + extra;
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // the_bless has no attribute modifiers - effects are handled via event hooks
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int playerInvul  = Config.THE_BLESS.playerInvulExtra.get();
        int servantInvul = Config.THE_BLESS.servantInvulExtra.get();

        if (EnigmaticAddonsHelper.isLoaded()) {
            // Integer division truncates both values. N = 3 shows as 33%, and a duration of 50
            // ticks shows as 2 seconds.
            int corrChancePct = 100 / Config.THE_BLESS.corrosionChanceDenominator.get();
            int corrDurSec    = Config.THE_BLESS.corrosionDuration.get() / 20;
            tooltip.add(NightCubeTooltip.SlotType.BOOK,
                    Component.translatable("nightcube.book.the_bless.title"),
                    Component.translatable("nightcube.book.the_bless.line1",
                            Component.literal(corrChancePct + "%").withStyle(ChatFormatting.GOLD),
                            Component.literal("" + corrDurSec).withStyle(ChatFormatting.GOLD)),
                    Component.translatable("nightcube.book.the_bless.line2"),
                    Component.translatable("nightcube.book.the_bless.line3",
                            Component.literal("" + playerInvul).withStyle(ChatFormatting.GOLD),
                            Component.literal("" + servantInvul).withStyle(ChatFormatting.GOLD)));
        } else {
            // Without EnigmaticAddons, the corrosion line is swapped for a text key that takes no
            // arguments. The other lines match the loaded case.
            tooltip.add(NightCubeTooltip.SlotType.BOOK,
                    Component.translatable("nightcube.book.the_bless.title"),
                    Component.translatable("nightcube.book.the_bless.line1_no_corrosion"),
                    Component.translatable("nightcube.book.the_bless.line2"),
                    Component.translatable("nightcube.book.the_bless.line3",
                            Component.literal("" + playerInvul).withStyle(ChatFormatting.GOLD),
                            Component.literal("" + servantInvul).withStyle(ChatFormatting.GOLD)));
        }
    }
}
