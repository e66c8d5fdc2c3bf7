/*
 * Blessing scroll content. When its holder or one of the holder's servants is hurt, it may give
 * the player a random beneficial effect whose chance, level and duration all grow with the
 * player's luck. A servant's hit may also be cancelled outright. The trigger is gated by one
 * cooldown per player: isOnCooldown reads lastTriggerTime before a roll, and setCooldown writes it
 * only after a success. The servant dodge roll ignores that cooldown, and effects are drawn from a
 * pool rebuilt on each selection.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class BlessingScrollContent implements INightCubeContent {

    public static final BlessingScrollContent INSTANCE = new BlessingScrollContent();

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goety_revelation", "blessing_scroll");

    /**
     * One shared generator serves the trigger, effect, level, duration and dodge rolls.
     */
    private final Random random = new Random();
    /**
     * Cooldowns are kept per entity in wall-clock milliseconds, not game ticks. Entries whose
     * cooldown has expired are removed when a new cooldown is set.
     */
    private final Map<LivingEntity, Long> lastTriggerTime = new HashMap<>();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Compares the item's key in the built-in item registry with ID; a null key is rejected.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && id.equals(ID);
    }

    @Override
    public ResourceLocation getItemId() { return ID; }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (!(player.m_9236_() instanceof ServerLevel)) return;
        // The cooldown is checked before any roll, so a hit during it cannot trigger, and a failed
        // roll does not start a new cooldown.
        if (isOnCooldown(player)) return;

        double luck = player.m_21133_(Attributes.f_22286_);
        // Negative luck is treated as zero, so the trigger chance never drops below the configured
        // base.
        luck = Math.max(0.0, luck);

        float triggerChance = calculateTriggerChance(luck);

        if (random.nextFloat() < triggerChance) {
            MobEffect effect = selectEffect(random);
            int level = calculateEffectLevel(luck, random);
            int duration = calculateDuration(luck, random);

            MobEffectInstance instance = new MobEffectInstance(effect, duration, level, false, false, true);
            player.m_7292_(instance);
            // Only a successful trigger starts the cooldown.
            setCooldown(player);
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();

        if (!(servant.m_9236_() instanceof ServerLevel)) return;
        // Cooldown and luck come from the owning player, not the servant, and the effect goes to
        // the player, so servant hits and player hits share one cooldown.
        boolean onCooldown = isOnCooldown(player);

        double luck = player.m_21133_(Attributes.f_22286_);
        luck = Math.max(0.0, luck);

        float triggerChance = calculateTriggerChance(luck);

        if (!onCooldown && random.nextFloat() < triggerChance) {
            MobEffect effect = selectEffect(random);
            int level = calculateEffectLevel(luck, random);
            int duration = calculateDuration(luck, random);

            MobEffectInstance instance = new MobEffectInstance(effect, duration, level, false, false, true);
            player.m_7292_(instance);

            setCooldown(player);
        }

        // Damage sources in this tag, and those with message id goety.dismissed, are never dodged,
        // though the effect roll above has already run for them.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        String msgId = event.getSource().m_19385_();
        if ("goety.dismissed".equals(msgId)) return;

        float dodgeFactor = Config.BLESSING_SCROLL.dodgeLuckFactor.get().floatValue();
        // The dodge chance is luck times the configured factor, capped at 85%: a factor of 0.01
        // with luck 30 gives 0.3. It is rolled on every qualifying servant hit, cooldown or not.
        float probability = (float) Math.min(0.85, luck * dodgeFactor);
        if (random.nextFloat() < probability) {
            event.setCanceled(true);
        }
    }

    private float calculateTriggerChance(double luck) {
        // Luck is clamped to 0..100, then the chance rises from base toward base + scale along 1 -
        // e^(-luck/divisor). Example: base 0.1, scale 0.4, divisor 20 and luck 20 give 0.1 + 0.4 ×
        // 0.632 ≈ 0.35.
        double clamped = Math.min(100.0, Math.max(0.0, luck));
        double base = Config.BLESSING_SCROLL.triggerChanceBase.get();
        double scale = Config.BLESSING_SCROLL.triggerChanceScale.get();
        double divisor = Config.BLESSING_SCROLL.triggerChanceDivisor.get();
        return (float) (base + scale * (1.0 - Math.exp(-clamped / divisor)));
    }

    private int calculateEffectLevel(double luck, Random rand) {
        int threshold1 = Config.BLESSING_SCROLL.effectLevelThreshold1.get();
        int threshold2 = Config.BLESSING_SCROLL.effectLevelThreshold2.get();
        int threshold3 = Config.BLESSING_SCROLL.effectLevelThreshold3.get();

        // Each threshold that luck reaches overwrites extra, so with ascending thresholds the
        // highest one reached sets the level.
        int extra = 0;
        if (luck >= threshold1) extra = 1;
        if (luck >= threshold2) extra = 2;
        if (luck >= threshold3) extra = 3;

        // 40% of the time the level shifts by one, 20% up and 20% down, and the result is clamped
        // to amplifiers 0..3; extra 2 with -1 gives 1.
        int offset = rand.nextFloat() < 0.4f ? (rand.nextBoolean() ? 1 : -1) : 0;
        return Math.min(3, Math.max(0, extra + offset));
    }

    private int calculateDuration(double luck, Random rand) {
        int base = 100;
        // Luck adds up to 400 ticks, truncated to an int, and the jitter is -20..20. With the
        // non-negative luck the callers pass, the result lies between 80 and 520; luck 50.7 gives
        // 130..170.
        int extra = (int) Math.min(400, luck);
        int randomAdd = rand.nextInt(41) - 20;
        return Math.max(40, base + extra + randomAdd);
    }

    private MobEffect selectEffect(Random rand) {
        // Each selection builds a fresh pool and picks uniformly, so every entry has equal odds:
        // 14 fixed effects plus up to 4 optional ones.
        List<MobEffect> pool = buildEffectPool();
        return pool.get(rand.nextInt(pool.size()));
    }

    private static List<MobEffect> buildEffectPool() {
        List<MobEffect> pool = new ArrayList<>();
        // Vanilla positive effects
        pool.add(MobEffects.f_19596_);
        pool.add(MobEffects.f_19606_);
        pool.add(MobEffects.f_19605_);
        pool.add(MobEffects.f_19600_);
        pool.add(MobEffects.f_19617_);
        // Goety positive effects
        pool.add(GoetyEffects.LEECHING.get());
        pool.add(GoetyEffects.BUFF.get());
        pool.add(GoetyEffects.SHIELDED.get());
        pool.add(GoetyEffects.CORPSE_EATER.get());
        pool.add(GoetyEffects.RALLIED.get());
        pool.add(GoetyEffects.RALLYING.get());
        pool.add(GoetyEffects.IRON_HIDE.get());
        pool.add(GoetyEffects.DEFLECTIVE.get());
        pool.add(GoetyEffects.INSIGHT.get());
        // Effects from other mods, added only when registered
        addIfPresent(pool, "enigmaticaddons:pure_resistance");
        addIfPresent(pool, "enigmaticaddons:frozen_heart");
        addIfPresent(pool, "enigmaticlegacy:blazing_strength");
        addIfPresent(pool, "enigmaticlegacy:molten_heart");
        return pool;
    }

    private static void addIfPresent(List<MobEffect> pool, String registryName) {
        // ResourceLocation.parse splits namespace and path at the colon; a lookup returning null
        // leaves the pool unchanged.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.parse(registryName));
        if (effect != null) {
            pool.add(effect);
        }
    }

    private boolean isOnCooldown(LivingEntity entity) {
        Long last = lastTriggerTime.get(entity);
        if (last == null) return false;
        // Compares wall-clock milliseconds, so the cooldown counts real time regardless of the
        // server's tick rate.
        return System.currentTimeMillis() - last < Config.BLESSING_SCROLL.cooldownMillis.get();
    }

    private void setCooldown(LivingEntity entity) {
        long now = System.currentTimeMillis();
        // Pruning happens only here, so the map holds just the entities whose cooldowns are still
        // running, plus the one being added.
        lastTriggerTime.entrySet().removeIf(e -> now - e.getValue() >= Config.BLESSING_SCROLL.cooldownMillis.get());
        lastTriggerTime.put(entity, now);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // dodgePct is the per-luck-point factor as a truncated percentage, so a factor of 0.015
        // shows 1. currentDodgePct applies the same 85% cap as onServantHurt to the viewer's luck:
        // that factor with luck 40 gives 60%.
        int dodgePct = (int)(Config.BLESSING_SCROLL.dodgeLuckFactor.get() * 100);
        int currentDodgePct = 0;
        if (player != null) {
            double luck = Math.max(0.0, player.m_21133_(Attributes.f_22286_));
            float dodgeFactor = Config.BLESSING_SCROLL.dodgeLuckFactor.get().floatValue();
            float rate = (float) Math.min(0.85, luck * dodgeFactor);
            currentDodgePct = (int)(rate * 100);
        }
        // line7 (the factor) is added before line6 (the current chance); without a player the
        // current chance shows 0%.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.blessing.title"),
                Component.m_237115_("nightcube.scroll.blessing.line1"),
                Component.m_237115_("nightcube.scroll.blessing.line2"),
                Component.m_237115_("nightcube.scroll.blessing.line3"),
                Component.m_237115_("nightcube.scroll.blessing.line4"),
                Component.m_237115_("nightcube.scroll.blessing.line5"),
                Component.m_237110_("nightcube.scroll.blessing.line7",
                        Component.m_237113_("+" + dodgePct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.blessing.line6",
                        Component.m_237113_(currentDodgePct + "%").m_130940_(ChatFormatting.GOLD)));
    }
}
