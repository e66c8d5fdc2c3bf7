package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.ShockwaveSpell;
import com.Polarice3.Goety.common.magic.spells.WeakeningSpell;
import com.Polarice3.Goety.common.magic.spells.void_spells.BlinkSpell;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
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

/**
 * Spellstone: <em>Void Pearl</em> ({@code void_pearl}).
 * <ul>
 *   <li>On servant hurt: probabilistic Shockwave around the servant; if the hit would be lethal,
 *       a probabilistic blink, otherwise a weakening AoE.</li>
 *   <li>On player damage: if the incoming damage would be lethal, probabilistic blink that cancels the hit.</li>
 *   <li>On player death: weakening AoE.</li>
 * </ul>
 */
public class VoidPearlContent implements INightCubeContent {

    public static final VoidPearlContent INSTANCE = new VoidPearlContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy",
            "void_pearl");
    /**
     * One Random is held by the singleton, so every player and servant draws from the same
     * sequence.
     */
    private final Random random = new Random();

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
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Damage with the id goety.dismissed is ignored entirely, so dismissing a servant triggers
        // neither the shockwave nor the blink.
        if ("goety.dismissed".equals(event.getSource().m_19385_())) {
            return;
        }
        LivingEntity servant = event.getEntity();
        if (NightCubeSummonUtil.canProc(event.getSource())) {
            // The servant is pushed with the player as owner around the cast. The finally always
            // pops, even if the spell throws.
            NightCubeSummonUtil.push(servant, player, "void_pearl");
            try {
                tryTriggerShockwave(servant, event.getAmount());
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
        // The lethal check runs whether or not canProc passed. When the blink roll fails, the
        // weakening AoE fires instead.
        if (event.getAmount() >= servant.m_21223_()) {
            if(tryVoidBlink(servant, stack)) {
                event.setCanceled(true);
            } else {
                triggerWeakening(servant);
            }
        }
    }

    /**
     * Casts a Shockwave around the entity with configured radius, potency ratio and proc chance.
     * Higher-damage hits get a higher proc chance, capped at double the base chance.
     */
    private void tryTriggerShockwave(LivingEntity entity, float damage) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        float baseChance = Config.VOID_PEARL.shockwaveChance.get().floatValue();
        // Chance scales with damage over 10 and is capped at twice the base. With base 0.2: 5
        // damage gives 0.1, 10 gives 0.2, and 30 is capped at 0.4. Zero damage never procs.
        float scaledChance = Math.min(baseChance * (damage / 10.0f), baseChance * 2.0f);
        if (random.nextFloat() >= scaledChance) {
            return;
        }
        // Potency is truncated: 7 damage at ratio 0.5 gives 3.
        int potency = (int) (damage * Config.VOID_PEARL.shockwaveDamageRatio.get().floatValue());
        SpellStat stat = new ShockwaveSpell().defaultStats()
                .setRadius(Config.VOID_PEARL.shockwaveRadius.get().floatValue())
                .setPotency(potency);
        new ShockwaveSpell().SpellResult(level, entity, ItemStack.f_41583_, stat);
    }

    @Override
    public void onPlayerDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // Only damage at or above current health is considered. If the blink roll fails, the
        // lethal damage goes through.
        if (event.getAmount() < player.m_21223_()) {
            return;
        }
        if (tryVoidBlink(player, stack)) {
            event.setCanceled(true);
        }
    }

    /**
     * Blink used for servants and for the player on lethal damage.
     * Teleport + sound, rolled against the configured "undeadProbability" chance; leaves the entity at 1 HP.
     * @return {@code true} if the blink proc fired (for the player case to cancel the lethal hit)
     */
    private boolean tryVoidBlink(LivingEntity entity, ItemStack stack) {
        // Outside a ServerLevel no blink happens, and false is returned so the player's hit is not
        // cancelled.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        float chance = Config.VOID_PEARL.undeadProbability.get().floatValue();
        // Uses the same >= roll as the shockwave, so a chance of 0 never blinks and 1 always does.
        if (random.nextFloat() >= chance) {
            return false;
        }
        int range = Config.VOID_PEARL.blinkRange.get();
        SpellStat stat = new BlinkSpell().defaultStats().setRange(range);
        new BlinkSpell().SpellResult(level, entity, ItemStack.f_41583_, stat);
        entity.m_21153_(1.0f);
        entity.m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1, 1);
        return true;
    }

    @Override
    public void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // Last-ditch weakening aura on death (runs even though it can't save the player).
        triggerWeakening(player);
    }

    /**
     * Does nothing outside a ServerLevel.
     */
    private void triggerWeakening(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Random potency 0..5, radius and duration from config.
        int randomPotency = level.m_213780_().m_188503_(6);
        SpellStat stat = new WeakeningSpell().defaultStats()
                .setRadius(Config.VOID_PEARL.weakeningRadius.get().floatValue())
                .setDuration(Config.VOID_PEARL.weakeningDuration.get())
                .setPotency(randomPotency);
        new WeakeningSpell().SpellResult(level, entity, ItemStack.f_41583_, stat);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int immortalPct = (int) (Config.VOID_PEARL.undeadProbability.get() * 100);
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.void_pearl.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.void_pearl.line_servant_title"),
                Component.m_237115_("nightcube.spellstone.void_pearl.line1"),
                Component.m_237115_("nightcube.spellstone.void_pearl.line3"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.void_pearl.line_player_title"),
                Component.m_237115_("nightcube.spellstone.void_pearl.line2")
                        .m_7220_(Component.m_237113_(immortalPct + "%").m_130940_(ChatFormatting.GOLD)));
    }
}
