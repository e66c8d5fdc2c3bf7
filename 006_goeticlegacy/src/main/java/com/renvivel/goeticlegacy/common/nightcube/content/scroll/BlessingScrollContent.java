/*
 * Gives the blessing scroll two luck-driven reactions to damage. When the holder or one of their
 * servants is hurt on the server, a roll grants the player a random buff from a pool of vanilla,
 * Goety and optional effects. The chance, level and duration of that buff all grow with the
 * player's Luck. A per-entity 500 ms wall-clock cooldown in lastTriggerTime is set only when a
 * buff is granted. Hits on servants also roll a dodge that cancels the damage, with a chance of
 * Luck times a configured factor, capped at 85%. The tooltip recomputes that dodge chance for
 * display.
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

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("goety_revelation", "blessing_scroll");
    /**
     * One generator is shared by both hurt handlers and every roll helper.
     */
    private final Random random = new Random();
    /**
     * Keyed by entity with a timestamp; entries whose cooldown has expired are removed when a new
     * cooldown is set.
     */
    private final Map<LivingEntity, Long> lastTriggerTime = new HashMap<>();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && id.equals(ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        if (!(player.m_9236_() instanceof ServerLevel)) return;
        // The cooldown is only read here; it is set below only when a buff is granted, so a failed
        // roll leaves the next hit free to roll again.
        if (isOnCooldown(player)) return;

        double luck = player.m_21133_(Attributes.f_22286_);
        // Negative Luck counts as zero, so every chance, level and duration below falls back to
        // its Luck-0 value.
        luck = Math.max(0, luck);

        float triggerChance = calculateTriggerChance(luck);
        if (random.nextFloat() < triggerChance) {
            MobEffect effect = selectEffect(random);
            int level = calculateEffectLevel(luck, random);
            int duration = calculateDuration(luck, random);

            MobEffectInstance instance = new MobEffectInstance(effect, duration, level, false, false, true);
            player.m_7292_(instance);
            setCooldown(player);
        }

    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The hurt entity is the servant, but Luck, the cooldown and the buff all belong to the
        // player.
        LivingEntity servant = event.getEntity();
        if (!(servant.m_9236_() instanceof ServerLevel)) return;
        // The cooldown is checked and set on the player, who receives the buff; it gates only the
        // buff roll, not the dodge.
        boolean onCooldown = isOnCooldown(player);

        double luck = player.m_21133_(Attributes.f_22286_);
        luck = Math.max(0, luck);

        float triggerChance = calculateTriggerChance(luck);
        // Example: at Luck 35 the chance is about 0.57, so a roll of 0.5 grants a buff and starts
        // the player's cooldown; the dodge below is rolled either way.
        if (!onCooldown && random.nextFloat() < triggerChance) {
            MobEffect effect = selectEffect(random);
            int level = calculateEffectLevel(luck, random);
            int duration = calculateDuration(luck, random);

            MobEffectInstance instance = new MobEffectInstance(effect, duration, level, false, false, true);
            player.m_7292_(instance);
            setCooldown(player);
        }

        // Damage whose type is in this tag is never dodged, though it may still have granted a
        // buff above.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;

        String msgId = event.getSource().m_19385_();
        // Damage carrying this message id is never dodged either.
        if ("goety.dismissed".equals(msgId)) return;

        float dodgeFactor = Config.BLESSING_SCROLL.dodgeLuckFactor.get().floatValue();
        // Example: a factor of 0.01 at Luck 30 gives a 0.30 dodge chance; Luck 100 would give 1.0
        // but is capped to 0.85. Cancelling the event stops this hit on the servant.
        float probability = (float) Math.min(0.85, luck * dodgeFactor);
        if (random.nextFloat() < probability) {
            event.setCanceled(true);
        }
    }

    private float calculateTriggerChance(double luck) {
        // Luck is clamped to 0..100, so the chance runs from 0.25 at Luck 0 toward 0.75: Luck 35
        // gives 0.25 + (1 - e^-1) * 0.5 ≈ 0.57, and Luck 100 gives about 0.72.
        double clamped = Math.min(100, Math.max(0, luck));
        return (float) (0.25 + (1.0 - Math.exp(-clamped / 35.0)) * 0.5);
    }

    private int calculateEffectLevel(double luck, Random rand) {
        int extra = 0;
        if (luck >= 15) extra = 1;
        if (luck >= 35) extra = 2;
        if (luck >= 60) extra = 3;
        int offset = rand.nextFloat() < 0.4f ? (rand.nextBoolean() ? 1 : -1) : 0;
        int level = Math.min(3, Math.max(0, extra + offset));
        return level;
    }

    private int calculateDuration(double luck, Random rand) {
        int base = 100;
        int extra = (int) Math.min(400, luck);
        // nextInt(41) gives 0..40, so the jitter is -20..+20 ticks, and Luck adds up to 400 ticks.
        // Example: Luck 0 gives 80 to 120 ticks and Luck 50 gives 130 to 170.
        int randomAdd = rand.nextInt(41) - 20;
        return Math.max(40, base + extra + randomAdd);
    }

    private MobEffect selectEffect(Random rand) {
        // The pool is rebuilt on every pick, so each entry has equal odds and the optional effects
        // are looked up again each time.
        List<MobEffect> pool = buildEffectPool();
        return pool.get(rand.nextInt(pool.size()));
    }

    /**
     * Fourteen fixed entries plus up to five optional ones.
     */
    private static List<MobEffect> buildEffectPool() {
        List<MobEffect> pool = new ArrayList<>();

        // 原版
        pool.add(MobEffects.f_19596_);
        pool.add(MobEffects.f_19606_);
        pool.add(MobEffects.f_19605_);
        pool.add(MobEffects.f_19600_);
        pool.add(MobEffects.f_19617_);

        pool.add(GoetyEffects.LEECHING.get());
        pool.add(GoetyEffects.BUFF.get());
        pool.add(GoetyEffects.SHIELDED.get());
        pool.add(GoetyEffects.CORPSE_EATER.get());
        pool.add(GoetyEffects.RALLIED.get());
        pool.add(GoetyEffects.RALLYING.get());
        pool.add(GoetyEffects.IRON_HIDE.get());
        pool.add(GoetyEffects.DEFLECTIVE.get());
        pool.add(GoetyEffects.INSIGHT.get());

        // 附加模组效果
        addIfPresent(pool, "enigmaticaddons:pure_resistance");
        addIfPresent(pool, "enigmaticaddons:dragon_breath");
        addIfPresent(pool, "enigmaticaddons:frozen_heart");
        addIfPresent(pool, "enigmaticlegacy:blazing_strength");
        addIfPresent(pool, "enigmaticlegacy:molten_heart");

        return pool;
    }

    private static void addIfPresent(List<MobEffect> pool, String registryName) {
        // An optional entry is added only when the registry lookup returns an effect.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.parse(registryName));
        if (effect != null) {
            pool.add(effect);
        }
    }

    private boolean isOnCooldown(LivingEntity entity) {
        Long last = lastTriggerTime.get(entity);
        if (last == null) return false;
        // Wall-clock milliseconds are used, not game ticks, so the 500 ms window does not follow
        // the server tick rate.
        return System.currentTimeMillis() - last < 500;
    }

    private void setCooldown(LivingEntity entity) {
        long now = System.currentTimeMillis();
        // Expired entries are pruned only here, so an entity's stale entry stays in the map until
        // some entity is next granted a buff.
        lastTriggerTime.entrySet().removeIf(e -> now - e.getValue() >= 500);
        lastTriggerTime.put(entity, now);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Shows the factor as a whole percent per point of Luck, truncated, so a factor of 0.015
        // shows +1%.
        int dodgePct = (int) (Config.BLESSING_SCROLL.dodgeLuckFactor.get() * 100);

        // Stays 0 when no player is given.
        int currentDodgePct = 0;
        if (player != null) {
            double luck = Math.max(0, player.m_21133_(Attributes.f_22286_));
            float dodgeFactor = Config.BLESSING_SCROLL.dodgeLuckFactor.get().floatValue();
            // Uses the same capped formula as the dodge roll in onServantHurt, so the cap of 0.85
            // shows as 85%.
            float rate = (float) Math.min(0.85, luck * dodgeFactor);
            currentDodgePct = (int) (rate * 100);
        }

        // line7 is added before line6, so the per-Luck rate appears above the current chance.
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
                        Component.m_237113_(currentDodgePct + "%").m_130940_(ChatFormatting.GOLD))
        );
    }

}
