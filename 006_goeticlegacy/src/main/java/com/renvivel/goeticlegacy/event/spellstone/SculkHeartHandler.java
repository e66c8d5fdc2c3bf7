/*
 * Runs every effect of a worn SculkHeartItem curio from Forge events, using hasSculkHeart as the
 * shared gate. Each living tick refreshes a persistent-data flag, clears darkness and blindness,
 * and keeps one attribute modifier that exists only while the main hand is empty. Kills grant a
 * share of soul energy, and experience drops are swapped for a burst of sculk spread. The wearer's
 * death summons a warden whose countdown is stored in its persistent data and ticked down by
 * onLivingTick. Sonic-boom hits on the wearer are cancelled, and fireSonicBoom fires the wearer's
 * own beam using calcSonicBoomDamage.
 */
package com.renvivel.goeticlegacy.event.spellstone;

import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.SculkHeartItem;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.query.CuriosHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SculkSpreader;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles all SculkHeartItem curio effects:
 *   1. Sculk muffle (muffled tag, darkness and blindness removal)
 *   2. Unarmed damage bonus
 *   3. Player kill soul gain
 *   4. Experience to Sculk conversion
 *   5. Warden summoning on Player death (despawns after a configured number of ticks)
 *   6. Sonic boom immunity and damage scaling (with Magi influence)
 *   7. Warden despawn timer
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SculkHeartHandler {

    // NBT key for tracking if sculk heart is equipped
    private static final String TAG_MUFFLED = "SculkHeartMuffled";

    // Unique UUID for the unarmed damage attribute modifier
    private static final UUID UNARMED_DAMAGE_UUID =
            UUID.fromString("f1a2b3c4-d5e6-7890-abcd-ef1234567890");

    // 1. SCULK MUFFLE + UNARMED DAMAGE
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();

        if (entity.m_9236_().f_46443_) return;

        // Handle Warden despawn timer
        if (entity instanceof Warden warden) {
            // Only wardens given a countdown by onPlayerDeath have a positive value here; others
            // read 0 and are left alone. Every warden still returns early below, so the player
            // branch never runs for it.
            int despawn = warden.getPersistentData().m_128451_("SculkHeartWardenDespawn");
            if (despawn > 0) {
                despawn--;
                warden.getPersistentData().m_128405_("SculkHeartWardenDespawn", despawn);
                // With a stored 3, three ticks write 2, 1 and 0, and the third calls m_146870_ on
                // the warden.
                if (despawn <= 0) {
                    warden.m_146870_();
                }
            }
            return;
        }

        // Sculk muffle and unarmed damage for players only
        if (entity instanceof Player player) {
            if (player.m_9236_().f_46443_) return;

            // The flag is rewritten every tick, so it turns false on the first tick after the
            // heart is unequipped.
            boolean hasItem = hasSculkHeart(player);
            player.getPersistentData().m_128379_(TAG_MUFFLED, hasItem);

            // Without the heart the modifier is stripped, so the bonus never outlives the curio.
            if (!hasItem) {
                removeUnarmedDamage(player);
                return;
            }

            // Clear darkness and blindness
            player.m_21195_(MobEffects.f_216964_);
            player.m_21195_(MobEffects.f_19610_);

            applyUnarmedDamage(player);
        }
    }

    /**
     * Keeps at most one ADDITION modifier under UNARMED_DAMAGE_UUID, and only while the main hand
     * is empty. It runs every tick, so it does nothing when the modifier already matches the
     * config.
     */
    private static void applyUnarmedDamage(Player player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22281_);
        if (attr == null) return;

        double bonus = (double) Config.SCULK_HEART.unarmedDamageBonus.get();

        // Remove existing modifier if player has a weapon equipped
        // since the bonus only applies when unarmed
        if (!player.m_21205_().m_41619_()) {
            removeUnarmedDamage(player);
            return;
        }

        // Only re-apply if the value changed
        AttributeModifier old = attr.m_22111_(UNARMED_DAMAGE_UUID);
        // Exact double comparison: a stored 4.0 with a configured 4.0 returns here, while a config
        // change to 5.0 falls through and replaces it.
        if (old != null && old.m_22218_() == bonus) return;

        // The old modifier under the same UUID is removed first, so only one copy exists once the
        // new value is added.
        attr.m_22120_(UNARMED_DAMAGE_UUID);
        attr.m_22125_(new AttributeModifier(UNARMED_DAMAGE_UUID,
                "SculkHeart unarmed bonus",
                bonus,
                AttributeModifier.Operation.ADDITION));
    }

    /**
     * Called both when the heart is missing and when a weapon is held; a null attribute instance
     * is skipped.
     */
    private static void removeUnarmedDamage(Player player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22281_);
        if (attr != null) attr.m_22120_(UNARMED_DAMAGE_UUID);
    }

    // 2. PLAYER KILL — SOUL GAIN
    @SubscribeEvent
    public static void onPlayerKill(LivingDeathEvent event) {
        LivingEntity killed = event.getEntity();
        if (killed.m_9236_().f_46443_) return;

        Player player = null;
        // Only a Player as the damage source's m_7639_ entity counts; any other killer, or none,
        // grants nothing.
        if (event.getSource().m_7639_() instanceof Player p) player = p;
        if (player == null) return;
        if (!hasSculkHeart(player)) return;

        int maxSoul = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        if (maxSoul <= 0) return;

        // The share is truncated and floored at 1: with 1000 max soul and 5 percent the gain is
        // 50; with 10 max soul and 5 percent, 0.5 truncates to 0 and becomes 1.
        int gain = Math.max(1, (int)(maxSoul *
                ((double) Config.SCULK_HEART.soulGainPercent.get()) / 100.0));
        GoetySoulEnergyHelper.addSoulEnergy(player, gain);
    }

    // 3. PLAYER DEATH — WARDEN SUMMON
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // LOWEST priority lets every other listener act first, so a death another handler
        // cancelled summons no warden.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!hasSculkHeart(player)) return;
        if (!(boolean) Config.SCULK_HEART.summonWardenOnDeath.get()) return;

        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        BlockPos pos = player.m_20183_();
        // The warden appears at the player's block position; a null result skips all setup below.
        Warden warden = EntityType.f_217015_.m_262496_(
                serverLevel, pos, MobSpawnType.TRIGGERED);

        if (warden != null) {
            // Make Warden angry at the killer
            if (event.getSource().m_7639_() instanceof LivingEntity killer) {
                warden.m_219459_(killer);
                warden.m_21561_(true);
            }
            warden.m_21530_(); // keep it from despawning naturally

            // Starts the countdown that onLivingTick consumes. A configured value of 0 or less is
            // never counted down there, so such a warden is not removed by the timer.
            warden.getPersistentData().m_128405_(
                    "SculkHeartWardenDespawn",
                    (int) Config.SCULK_HEART.wardenDespawnTicks.get());
        }
    }

    // 4. EXPERIENCE — SCULK CONVERSION
    @SubscribeEvent
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        Player player = event.getAttackingPlayer();
        if (player == null) return;
        if (!hasSculkHeart(player)) return;

        // Cancelling comes before the zero check, so a heart wearer's kills drop no experience
        // even when nothing is spread.
        event.setCanceled(true);

        int originalXp = event.getOriginalExperience();
        if (originalXp <= 0) return;

        // The configured divisor must be nonzero. For example, 10 xp with divisor 3 gives 3, and 2
        // xp with divisor 5 gives 0, raised to 1.
        int spreadAmount = Math.max(1, originalXp /
                (int) Config.SCULK_HEART.sculkXpDivisor.get());

        if (!(event.getEntity().m_9236_() instanceof ServerLevel serverLevel)) return;

        BlockPos killPos = event.getEntity().m_20183_();
        // A fresh spreader is seeded at the kill position with spreadAmount, then driven to
        // completion within this event.
        SculkSpreader spreader = SculkSpreader.m_222254_();
        spreader.m_222266_(killPos, spreadAmount);

        int safety = 0;
        // The spreader is updated until m_222283_ reports no entries left, capped at 500 passes so
        // a spread that never finishes cannot stall the server tick.
        while (!spreader.m_222283_().isEmpty() && safety < 500) {
            spreader.m_222255_(serverLevel, killPos, serverLevel.f_46441_, true);
            safety++;
        }

        // Pitch varies randomly from 0.6 up to 1.0.
        serverLevel.m_5594_(null, killPos,
                SoundEvents.f_215740_, SoundSource.BLOCKS,
                2.0F, 0.6F + serverLevel.f_46441_.m_188501_() * 0.4F);
    }

    // 5. SONIC BOOM — IMMUNITY
    @SubscribeEvent
    public static void onSonicBoomAttack(LivingAttackEvent event) {
        // Only the damage type decides; every other attack on a heart wearer passes through
        // untouched.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!hasSculkHeart(player)) return;
        // Cancel sonic boom damage against the player
        if (event.getSource().m_276093_(DamageTypes.f_268679_)) {
            event.setCanceled(true);
        }
    }

    // SCULK CHECK
    public static boolean hasSculkHeart(Player player) {
        // Returns true on the first equipped spellstone that is a SculkHeartItem, and false when
        // none are equipped.
        for (ItemStack stack : CuriosHelper.getEquippedSpellstones(player)) {
            if (stack.m_41720_() instanceof SculkHeartItem) return true;
        }
        return false;
    }

    // SONIC BOOM DAMAGE — MAGI INFLUENCE
    public static float calcSonicBoomDamage(Player player) {
        // Damage is (base + potency × per-level) × multiplier: with base 10, potency 2 and 1.5 per
        // level that is 13, and a 1.2 multiplier makes 15.6. A missing multiplier attribute leaves
        // the sum unscaled.
        float base = (float)(double) Config.SCULK_HEART.sonicBoomBaseDamage.get();
        float potency = WandUtil.getPotencyLevel(player);
        base += potency * (float)(double)
                Config.SCULK_HEART.sonicBoomPotencyPerLevel.get();
        AttributeInstance attr = player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (attr != null) base *= attr.m_22135_();
        return base;
    }

    public static void fireSonicBoom(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // The cast to ServerLevel below relies on this check.
        if (!(level instanceof ServerLevel)) return;

        float damage = calcSonicBoomDamage(player);
        int range = (int) Config.SCULK_HEART.sonicBoomRange.get();
        // The eye is approximated as 1.6 blocks above the player's position rather than read from
        // the entity.
        Vec3 eyePos = player.m_20182_().m_82520_(0, 1.6F, 0);
        Vec3 lookVec = player.m_20154_();
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(range));

        // endPos lies range look-vectors ahead, so the trail places one particle per step from 1
        // to the floored distance plus 6.
        for (int i = 1; i < Mth.m_14107_(endPos.m_82554_(eyePos)) + 7; i++) {
            Vec3 particlePos = eyePos.m_82549_(lookVec.m_82490_(i));
            ((ServerLevel) level).m_8767_(
                    ParticleTypes.f_235902_,
                    particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                    1, 0, 0, 0, 0.0);
        }

        Entity rawTarget = MobUtil.getSingleTarget(
                (ServerLevel) level, player, range, 3.0D);
        // The particle trail is already drawn; no living target means no damage, knockback or
        // sound.
        if (!(rawTarget instanceof LivingEntity target)) return;

        target.m_6469_(player.m_269291_().m_269285_(player), damage);
        // Horizontal push is 2.5 scaled by one minus the attribute value: 0 gives 2.5, 0.4 gives
        // 1.5, and 1 gives none. Vertical lift is always 0.5.
        double knockback = 2.5D * (1.0D - target.m_21133_(Attributes.f_22278_));
        // The push is the normalized direction from the eye point to the target.
        Vec3 pushVec = target.m_20182_().m_82546_(eyePos).m_82541_();
        target.m_5997_(
                pushVec.f_82479_ * knockback,
                0.5D,
                pushVec.f_82481_ * knockback);

        level.m_6263_(null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 3.0F, 1.0F);
    }
}
