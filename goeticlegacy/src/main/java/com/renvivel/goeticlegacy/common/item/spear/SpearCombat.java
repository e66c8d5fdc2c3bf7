/*
 * Runs spear attacks on the server: a per-tick charged thrust, a player jab and a divine release.
 * All three find targets with the same reach-segment sweep and pass each target to pierce, which
 * applies damage, knockback, dismount, enchantment effects and weapon wear. Charge state and
 * hit-feedback timestamps live in static maps keyed by entity UUID, so calls for one entity share
 * them across ticks. A charge is created by beginCharge or on the first chargeTick, advanced each
 * tick, and removed by endCharge, forget or clear. Wind and divine enhanced spears replace profile
 * rules and add effects through SpearEnhancements.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spear.PacketSpearHitFeedback;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModSounds;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SpearCombat {
    /**
     * Charge state per entity UUID. An entry exists from beginCharge, or from the first
     * chargeTick, which creates one on demand, until endCharge, forget or clear removes it.
     */
    private static final Map<UUID, ChargeState> CHARGE_STATES = new HashMap<>();
    /**
     * Game tick of the last hit feedback per entity UUID, read and written only by
     * emitHitFeedback. It outlives charges and is dropped only by forget or clear.
     */
    private static final Map<UUID, Long> LAST_HIT_FEEDBACK = new HashMap<>();
    /**
     * Minimum gap in ticks between two feedback sounds or packets for one entity.
     */
    private static final int HIT_FEEDBACK_COOLDOWN_TICKS = 10;
    /**
     * Ticks before the same target can be struck again within one charge.
     */
    private static final int CONTACT_COOLDOWN_TICKS = 10;
    /**
     * Every jab runs through this single guard, keyed by the player's UUID, and tryJab returns
     * whatever the guard's run returns.
     */
    private static final SpearJabGuard JAB_GUARD = new SpearJabGuard();

    private SpearCombat() {
    }

    // ── Charged thrust ────────────────────────────────────────────────────────

    public static void beginCharge(LivingEntity entity, ItemStack stack) {
        // Replaces any earlier state, so a new charge starts with an empty contact map and the
        // current position as the movement reference.
        CHARGE_STATES.put(entity.m_20148_(), new ChargeState(entity.m_20182_()));
    }

    public static void endCharge(LivingEntity entity) {
        // Together with the wind-speed clear below, this is the single exit for a charge;
        // chargeTick calls it itself once the charge is exhausted.
        CHARGE_STATES.remove(entity.m_20148_());
        SpearEnhancements.clearWindSpeed(entity);
    }

    public static boolean hasChargeState(LivingEntity entity) {
        return CHARGE_STATES.containsKey(entity.m_20148_());
    }

    public static void forget(LivingEntity entity) {
        // Full cleanup for one entity: charge, feedback timestamp and enhancement data.
        endCharge(entity);
        LAST_HIT_FEEDBACK.remove(entity.m_20148_());
        SpearEnhancements.forget(entity);
    }

    public static void clear() {
        // Empties both maps at once; SpearEnhancements data is not touched here.
        CHARGE_STATES.clear();
        LAST_HIT_FEEDBACK.clear();
    }

    public static void chargeTick(ServerLevel level, LivingEntity entity, ItemStack stack, SpearProfile profile, int durationLeft) {
        // The stack's m_41779_ value minus durationLeft: with 72000 and 71990 left, usedCharge is
        // 10.
        int usedCharge = stack.m_41779_() - durationLeft;

        // Created on demand, so a tick without beginCharge still works; that first tick sees zero
        // movement because lastPosition starts at the current position.
        ChargeState state = CHARGE_STATES.computeIfAbsent(entity.m_20148_(),
                ignored -> new ChargeState(entity.m_20182_()));
        Vec3 currentPosition = entity.m_20182_();
        Vec3 movementPerTick = SpearCombatMath.displacement(state.lastPosition, currentPosition);
        // Stored before the delay check, so movement stays measured per tick even while the charge
        // is still winding up.
        state.lastPosition = currentPosition;

        // During the first delayTicks ticks only the position is tracked; no wind tick and no hits
        // happen.
        if (usedCharge < profile.delayTicks()) {
            return;
        }
        boolean enhanced = stack.m_41720_() instanceof EnhancedSpearItem;
        if (stack.m_41720_() instanceof EnhancedSpearItem spear && spear.kind() == EnhancedSpearItem.Kind.WIND) {
            SpearEnhancements.windTick(level, entity, movementPerTick);
        }

        int thrustTicks = usedCharge - profile.delayTicks();
        Vec3 look = entity.m_20154_();
        // Forward speed in blocks per second: per-tick movement times 20, projected on the look
        // vector. Moving 0.3 blocks per tick straight ahead gives 6.0, and backing away gives a
        // negative value.
        double entitySpeed = look.m_82526_(movementPerTick.m_82490_(20.0));
        // Passed unchanged to each non-enhanced profile predicate: 1.0 for players, 0.2 for
        // anything else.
        float originalSpeed = entity instanceof Player ? 1.0f : 0.2f;
        // The charged stack's own attack damage counts, as if it were held in the main hand.
        float baseHitDamage = enhancedAttackDamage(entity, stack);
        SoundEvent hitSound = stack.m_41720_() instanceof SpearItem spear
                ? spear.hitSound()
                : ModSounds.SPEAR_HIT.get();
        boolean connected = false;

        long gameTime = level.m_46467_();
        // Once every 20 game ticks, contacts at least CONTACT_COOLDOWN_TICKS old are pruned, so a
        // long charge does not keep an entry for every target it ever struck.
        if (gameTime % 20L == 0L) {
            state.lastContactTicks.int2LongEntrySet()
                    .removeIf(entry -> gameTime - entry.getLongValue() >= CONTACT_COOLDOWN_TICKS);
        }

        for (EntityHitResult candidate : collectPiercingHits(level, entity, profile, movementPerTick)) {
            // Dragon parts resolve to the whole dragon, so the cooldown and the damage apply to a
            // single entity id.
            Entity target = unwrapPart(candidate.m_82443_());
            // A target struck within the cooldown is skipped; a target with no entry is always
            // eligible.
            if (state.lastContactTicks.containsKey(target.m_19879_())
                    && !SpearCombatMath.contactReady(
                    gameTime, state.lastContactTicks.get(target.m_19879_()), CONTACT_COOLDOWN_TICKS)) {
                continue;
            }

            // Closing speed is the wielder's forward speed minus the target's speed along the same
            // look vector, never below zero. At 6.0 against a target fleeing at 2.0 it is 4.0; a
            // target fleeing faster gives 0.0.
            double relativeSpeed = Math.max(0.0, entitySpeed
                    - look.m_82526_(amplifiedMotion(target)));
            int chargeStage = profile.chargeStage(usedCharge);
            boolean wind = stack.m_41720_() instanceof EnhancedSpearItem spear
                    && spear.kind() == EnhancedSpearItem.Kind.WIND;
            // Enhanced spears skip the profile predicates. Wind spears always dismount and knock
            // back; other enhanced spears dismount only at charge stage 1 and knock back at stage
            // 2 or lower, and every enhanced hit deals damage.
            boolean willDismount = enhanced
                    ? wind || chargeStage == 1
                    : profile.dismount().test(thrustTicks, entitySpeed, relativeSpeed, originalSpeed);
            boolean willKnockback = enhanced
                    ? wind || chargeStage <= 2
                    : profile.knockback().test(thrustTicks, entitySpeed, relativeSpeed, originalSpeed);
            boolean willDamage = enhanced
                    || profile.damage().test(thrustTicks, entitySpeed, relativeSpeed, originalSpeed);
            // A target meeting none of the three conditions gets no cooldown entry, so it can
            // still be struck on a later tick.
            if (!willDismount && !willKnockback && !willDamage) {
                continue;
            }
            // Only enhanced spears held by players post AttackEntityEvent; a cancelled event skips
            // the target without starting its cooldown.
            if (enhanced && entity instanceof Player player
                    && MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) {
                continue;
            }

            // Recorded before pierce, so the cooldown starts even if the damage call then fails.
            state.lastContactTicks.put(target.m_19879_(), gameTime);
            // Damage is the attribute-based base, plus the stack's enchantment bonus for the
            // target's mob type, plus a speed term: relativeSpeed times damageMultiplier passed
            // through Mth.m_14107_.
            float hitDamage = baseHitDamage + enchantDamageBonus(stack, target)
                    + Mth.m_14107_(relativeSpeed * profile.damageMultiplier());
            // Durability loss goes to the slot of the hand reported by m_7655_.
            EquipmentSlot usedSlot = entity.m_7655_() == InteractionHand.OFF_HAND
                    ? EquipmentSlot.OFFHAND
                    : EquipmentSlot.MAINHAND;
            // ORed so that one successful target is enough, and feedback is emitted at most once
            // per tick however many targets were hit.
            connected |= pierce(level, entity, stack, target, usedSlot, hitDamage,
                    willDamage, willKnockback, willDismount);
        }

        if (connected) {
            emitHitFeedback(level, entity, hitSound);
        }

        // When the charge is exhausted, m_5810_ is called on the entity and the charge state and
        // wind speed are cleared; a later tick would recreate state only through computeIfAbsent.
        if (SpearCombatMath.exhausted(usedCharge, profile)) {
            entity.m_5810_();
            endCharge(entity);
        }
    }

    // ── Jab ───────────────────────────────────────────────────────────────────

    public static boolean tryJab(ServerPlayer player) {
        // A jab needs a SpearItem in the main hand and is refused when m_5833_ holds or m_6084_
        // does not.
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof SpearItem spearItem)
                || player.m_5833_()
                || !player.m_6084_()) {
            return false;
        }
        boolean enhanced = stack.m_41720_() instanceof EnhancedSpearItem;
        // While the player is using an item, only an enhanced spear may jab, and only if the item
        // in use is this very main-hand stack (reference equality), so a use in the other hand
        // blocks it.
        if (player.m_6117_()
                && (!enhanced || player.m_7655_() != InteractionHand.MAIN_HAND || player.m_21211_() != stack)) {
            return false;
        }
        // m_36403_ is read with 0.0 for enhanced spears and 5.0 otherwise before canJab decides.
        if (!SpearCombatMath.canJab(player.m_36403_(enhanced ? 0.0F : 5.0F))) {
            return false;
        }
        return JAB_GUARD.run(player.m_20148_(), () -> performJab(player, stack, spearItem));
    }

    /**
     * Sweeps the reach once and strikes every target that survives its AttackEntityEvent. It then
     * plays sounds, applies the lunge and wind lane, and swings the main hand.
     */
    private static boolean performJab(ServerPlayer player, ItemStack stack, SpearItem spearItem) {
        ServerLevel level = player.m_284548_();
        SpearProfile profile = spearItem.spearProfile();

        // Uses the full attribute value, with the held spear's modifiers, as the charge does.
        float baseHitDamage = (float) player.m_21133_(Attributes.f_22281_);
        boolean connected = false;

        // The sweep is extended by the player's forward movement this tick, as in the charge.
        for (EntityHitResult candidate : collectPiercingHits(
                level, player, profile, perTickDisplacement(player))) {
            Entity target = unwrapPart(candidate.m_82443_());
            // Every jab target goes through AttackEntityEvent, enhanced or not, and cancelled
            // targets are skipped.
            if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) {
                continue;
            }
            float hitDamage = baseHitDamage + enchantDamageBonus(stack, target);
            // Jabs always damage and knock back but never dismount, and wear always goes to the
            // main hand.
            connected |= pierce(level, player, stack, target,
                    EquipmentSlot.MAINHAND, hitDamage, true, true, false);
        }

        // The jab sound plays even when nothing was hit.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                spearItem.jabSound(), player.m_5720_(), 1f, 1f);
        if (connected) {
            emitHitFeedback(level, player, spearItem.hitSound());
        }

        // The lunge comes after the hits, so targets were found from the position before the push.
        applyLunge(level, player, stack);
        if (stack.m_41720_() instanceof EnhancedSpearItem spear
                && spear.kind() == EnhancedSpearItem.Kind.WIND) {
            // Wind spears also send a wind lane from the eye to the reach end, cut short at the
            // first colliding block.
            SpearEnhancements.windLane(level, player,
                    player.m_146892_(), clippedEnd(level, player, profile.maxReach()));
        }
        player.m_36334_();
        // play the main-hand swing animation
        player.m_21011_(InteractionHand.MAIN_HAND, false);
        return true;
    }

    // ── Lunge enchantment ─────────────────────────────────────────────────────

    private static void applyLunge(ServerLevel level, Player player, ItemStack stack) {
        // Lunge enchantment level of the stack, 0 when absent.
        int lunge = EnchantmentHelper.m_44843_(ModEnchantments.LUNGE.get(), stack);
        if (stack.m_41720_() instanceof EnhancedSpearItem spear) {
            // Wind spears get 0.25 plus 0.15 per level, so 0.25 at level 0 and 0.55 at level 2,
            // and lunge even without the enchantment. Other enhanced kinds get 0.35 per level and
            // nothing at level 0.
            double enhancedLunge = spear.kind() == EnhancedSpearItem.Kind.WIND
                    ? 0.25 + 0.15 * lunge
                    : 0.35 * lunge;
            if (enhancedLunge <= 0.0) {
                return;
            }
            // The push goes to m_20201_() when m_20159_() holds, otherwise to the player.
            Entity mover = player.m_20159_() ? player.m_20201_() : player;
            Vec3 direction = player.m_20154_();
            // When m_20096_ holds for the mover, the vertical part is dropped and the rest
            // rescaled to unit length, so the whole strength goes horizontal.
            if (mover.m_20096_()) {
                direction = new Vec3(direction.f_82479_, 0.0, direction.f_82481_).m_82541_();
            }
            // Unlike the plain lunge below, the vertical part of the look is kept unless the
            // flattening above ran.
            mover.m_5997_(direction.f_82479_ * enhancedLunge,
                    direction.f_82480_ * enhancedLunge,
                    direction.f_82481_ * enhancedLunge);
            mover.f_19864_ = true;
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.SPEAR_LUNGE.get(), player.m_5720_(), 1f, 1f);
            // Enhanced lunges end here: none of the checks, costs or durability loss below apply
            // to them.
            return;
        }
        // The plain lunge needs level 1 or more. It is refused when m_20159_, m_21255_ or m_20069_
        // holds, and it needs either the f_35936_ ability flag or an m_38702_ reading of at least
        // 6.
        if (lunge <= 0
                || player.m_20159_()
                || player.m_21255_()
                || player.m_20069_()
                || !(player.m_150110_().f_35936_
                || player.m_36324_().m_38702_() >= 6)) {
            return;
        }
        Vec3 look = player.m_20154_();
        // 0.458 per level and horizontal only: level 2 pushes by 0.916 along the look's x and z.
        double enchantedLunge = 0.458F * lunge;
        player.m_5997_(look.f_82479_ * enchantedLunge, 0.0, look.f_82481_ * enchantedLunge);
        player.f_19864_ = true;

        // Without the f_35936_ flag, m_36399_ receives 4 at level 1 plus 4 per extra level, which
        // is 12 at level 3.
        if (!player.m_150110_().f_35936_) {
            player.m_36399_(4.0F + 4.0F * (lunge - 1));
        }

        // Each plain lunge costs one durability, with the main-hand break callback.
        stack.m_41622_(1, player, broken -> broken.m_21166_(EquipmentSlot.MAINHAND));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.SPEAR_LUNGE.get(), player.m_5720_(), 1f, 1f);
    }

    // ── Hit feedback ──────────────────────────────────────────────────────────

    private static void emitHitFeedback(ServerLevel level, LivingEntity entity, SoundEvent sound) {
        // Rate-limited per entity: with the last feedback at tick 100, a hit at tick 105 stays
        // silent and one at tick 110 plays. A null entry means no feedback has played yet.
        long gameTime = level.m_46467_();
        Long lastFeedback = LAST_HIT_FEEDBACK.get(entity.m_20148_());
        if (lastFeedback != null && gameTime - lastFeedback < HIT_FEEDBACK_COOLDOWN_TICKS) {
            return;
        }
        // The timestamp is updated only when feedback actually plays.
        LAST_HIT_FEEDBACK.put(entity.m_20148_(), gameTime);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                sound, entity.m_5720_(), 1f, 1f);
        // Only server players send the packet, to themselves and to everyone tracking them; other
        // entities get just the sound.
        if (entity instanceof ServerPlayer player) {
            ModNetwork.INSTANCE.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new PacketSpearHitFeedback(player.m_19879_()));
        }
    }

    // ── Primitive: deal damage, apply effects, damage weapon ─────────────────

    /**
     * Deals {@code damage} to {@code target} if {@code willDamage}, applies knockback if
     * {@code willKnockback}, and dismounts if {@code willDismount}. Returns whether the hit landed.
     */
    private static boolean pierce(ServerLevel level, LivingEntity entity, ItemStack stack,
                                  Entity target, EquipmentSlot slot, float damage,
                                  boolean willDamage, boolean willKnockback, boolean willDismount) {
        DamageSource source = ModDamageTypes.spear(level.m_9598_(), entity);
        LivingEntity living = target instanceof LivingEntity ? (LivingEntity) target : null;
        boolean enhanced = stack.m_41720_() instanceof EnhancedSpearItem;
        // Fire aspect level is read from the stack for enhanced spears and from
        // EnchantmentHelper.m_44914_ on the attacker otherwise. It is 0 when no damage is dealt.
        int fireAspect = !willDamage ? 0
                : enhanced
                ? EnchantmentHelper.m_44843_(Enchantments.f_44981_, stack)
                : EnchantmentHelper.m_44914_(entity);
        // Set only when fire aspect applies and m_6060_ is false for the target. It gates the
        // one-second ignition before the damage call and its removal by m_20095_ if that call
        // fails, so a failed hit leaves no fire.
        boolean wasFireImmune = fireAspect > 0 && !target.m_6060_();
        // Health before the hit, used later for the damage stat and the particles.
        float oldHealth = living == null ? 0.0f : living.m_21223_();

        if (wasFireImmune) {
            target.m_20254_(1);
        }

        boolean divine = stack.m_41720_() instanceof EnhancedSpearItem spear
                && spear.kind() == EnhancedSpearItem.Kind.DIVINE;
        // A divine hit on a target that SpearEnhancements reports as marked adds half the attack
        // damage: a base of 10 adds 5.
        boolean beated = divine && living != null
                && SpearEnhancements.marked(level, entity, living);
        if (beated) {
            damage += enhancedAttackDamage(entity, stack) * 0.5f;
        }

        boolean damaged;
        // Divine damage is split into two typed sources, 75% then 25%, so 12 becomes 9 and 3. The
        // second runs only if m_6084_ still holds, and either one landing counts as damaged.
        if (divine && willDamage) {
            boolean first = target.m_6469_(ModDamageTypes.divineSpear(level.m_9598_(), entity, false), damage * 0.75f);
            boolean second = target.m_6084_()
                    && target.m_6469_(ModDamageTypes.divineSpear(level.m_9598_(), entity, true), damage * 0.25f);
            damaged = first || second;
        } else {
            damaged = willDamage && target.m_6469_(source, damage);
        }
        if (!damaged && wasFireImmune) {
            target.m_20095_();
        }
        boolean hit = damaged;

        // Strength is 0.4 plus the knockback level, taken from the stack for enhanced spears and
        // from EnchantmentHelper.m_44894_ for a player; other attackers get 0.4. Direction comes
        // from the attacker's yaw through sine and negative cosine.
        if (willKnockback && living != null) {
            double pushStrength = 0.4 + (enhanced
                    ? EnchantmentHelper.m_44843_(Enchantments.f_44980_, stack)
                    : entity instanceof Player player
                    ? EnchantmentHelper.m_44894_(player)
                    : 0.0);
            double directionRad = Math.toRadians(entity.m_146908_());
            living.m_147240_(pushStrength,
                    Math.sin(directionRad),
                    -Math.cos(directionRad));
            // Plain spears scale the attacker's horizontal motion by 0.6 after knocking back;
            // enhanced spears keep it.
            if (!(stack.m_41720_() instanceof EnhancedSpearItem)) {
                entity.m_20256_(entity.m_20184_().m_82542_(0.6, 1.0, 0.6));
            }
            // Knockback alone counts as a hit even if no damage landed.
            hit = true;
        }

        if (willDismount && target.m_20159_()) {
            target.m_8127_();
            hit = true;
        }

        // Wear is applied to any living target whether or not damage landed.
        if (living != null) {
            damageWeapon(stack, entity, living, slot);
        }

        // Enchantment callbacks, fire, stats and particles run only when damage actually landed.
        if (damaged) {
            if (divine && living != null) {
                SpearEnhancements.divineHit(level, entity, living);
            }
            if (living != null) {
                EnchantmentHelper.m_44823_(living, entity);
            }
            EnchantmentHelper.m_44896_(entity, target);

            if (fireAspect > 0) {
                // Fire lasts 4 per fire aspect level and replaces the one-second ignition above.
                target.m_20254_(fireAspect * 4);
            }

            if (entity instanceof Player player && living != null) {
                // The stat counts tenths of health removed, so losing 3.45 adds 35. Particles need
                // a loss above 2, and their count is half the loss: 10 gives 5, while 100 gives 50
                // on plain spears and 32 on enhanced ones.
                float healthDelta = oldHealth - living.m_21223_();
                player.m_36222_(Stats.f_12928_, Math.round(healthDelta * 10f));
                if (healthDelta > 2.0f) {
                    level.m_8767_(ParticleTypes.f_123798_,
                            target.m_20185_(), target.m_20227_(0.5), target.m_20189_(),
                            enhanced
                                    ? Math.min(32, (int)(healthDelta * 0.5f))
                                    : (int) (healthDelta * 0.5f),
                            0.1, 0, 0.1, 0.2);
                }
            }
        }

        // Only landed hits call m_21335_ on the target and, for players, add 0.1 through m_36399_.
        if (!hit) {
            return false;
        }
        entity.m_21335_(target);
        if (entity instanceof Player player) {
            player.m_36399_(0.1f);
        }
        return true;
    }

    private static void damageWeapon(ItemStack stack, LivingEntity entity,
                                     LivingEntity target, EquipmentSlot slot) {
        // A copy taken before the wear lets the destroy event receive the item as it was.
        ItemStack original = stack.m_41777_();
        // Player main-hand hits go through the stack's own m_41640_. Every other case takes one
        // durability from the given slot.
        if (slot == EquipmentSlot.MAINHAND && entity instanceof Player player) {
            // counts as a regular melee hit with the held item
            stack.m_41640_(target, player);
        } else {
            stack.m_41622_(1, entity, breaker -> breaker.m_21166_(slot));
        }
        // The destroy event fires only when the stack went from non-empty to empty, with the hand
        // matching the slot.
        if (entity instanceof Player player && !original.m_41619_() && stack.m_41619_()) {
            ForgeEventFactory.onPlayerDestroyItem(player, original, slot == EquipmentSlot.OFFHAND
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND);
        }
    }

    // ── Hit detection ─────────────────────────────────────────────────────────

    private static List<EntityHitResult> collectPiercingHits(ServerLevel level, LivingEntity entity,
            SpearProfile profile, Vec3 movementPerTick) {
        // The segment starts minReach along the look from the eye and ends at maxReach plus any
        // forward movement this tick. With minReach 2, maxReach 4.5 and 0.5 blocks forward, it
        // ends at 5.0; backward movement adds nothing.
        Vec3 direction = entity.m_20154_();
        Vec3 eye = entity.m_146892_();
        Vec3 start = eye.m_82549_(direction.m_82490_(profile.minReach()));
        double approachSpeed = direction.m_82526_(movementPerTick);
        Vec3 end = eye.m_82549_(direction.m_82490_(
                profile.maxReach() + Math.max(0.0, approachSpeed)));
        // A colliding block shortens the segment, and if that block is nearer than the start,
        // nothing can be hit.
        net.minecraft.world.phys.BlockHitResult blockHit = level.m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            end = blockHit.m_82450_();
            if (eye.m_82557_(end) < eye.m_82557_(start)) {
                return List.of();
            }
        }

        // The broad-phase box covers the start, the whole segment and the margin, and is then
        // grown by one more block, so entities that only graze the segment still get listed.
        float margin = profile.hitboxMargin();
        AABB sweep = AABB.m_165882_(start, margin, margin, margin)
                .m_82369_(end.m_82546_(start)).m_82400_(1.0);
        List<EntityHitResult> hits = new ArrayList<>();
        List<Entity> candidates = level.m_6249_(entity, sweep, ignored -> true);
        for (Entity candidate : candidates) {
            // Candidates failing canHitEntity are dropped before any geometry test.
            if (!canHitEntity(entity, candidate)) {
                continue;
            }

            AABB box = candidate.m_20191_();
            // Three hit tests run in order: the start already inside the box, then the segment
            // crossing the box, then the segment crossing the box grown by the margin.
            if (box.m_82390_(start)) {
                hits.add(new EntityHitResult(candidate, start));
                continue;
            }

            var direct = box.m_82371_(start, end);
            if (direct.isPresent()) {
                hits.add(new EntityHitResult(candidate, direct.get()));
                continue;
            }

            // With a zero or negative margin, only exact hits count.
            if (margin <= 0.0f) {
                continue;
            }
            var marginalHit = box.m_82400_(margin).m_82371_(start, end);
            if (marginalHit.isEmpty()) {
                continue;
            }

            // A margin-only hit is confirmed by a block ray from the margin point to the box
            // centre. If a block stands between them, the entity counts only if the shortened line
            // still meets its real box, so the margin cannot reach through walls.
            Vec3 marginPoint = marginalHit.get();
            Vec3 center = box.m_82399_();
            net.minecraft.world.phys.BlockHitResult coverCheck = level.m_45547_(
                    new ClipContext(marginPoint, center, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, entity));
            Vec3 confirmTarget = coverCheck.m_6662_() == HitResult.Type.MISS
                    ? center : coverCheck.m_82450_();
            box.m_82371_(marginPoint, confirmTarget)
                    .ifPresent(refined -> hits.add(new EntityHitResult(candidate, refined)));
        }
        // Hits come in the order the level listed the candidates, not by distance, with each
        // entity at most once.
        return hits;
    }

    static boolean canHitEntity(Entity owner, Entity target) {
        // Checks run in order: m_6084_ and m_20147_, then a player owner rejected by
        // target.m_7313_. After that, Interaction entities pass at once and skip the remaining
        // checks.
        if (!target.m_6084_() || target.m_20147_()) {
            return false;
        }
        if (owner instanceof Player player && target.m_7313_(player)) {
            return false;
        }
        if (target instanceof Interaction) {
            return true;
        }
        // Other targets must pass m_271807_, player targets must pass m_7099_ for a player owner,
        // and any target related to the owner through m_20365_ is excluded.
        if (!target.m_271807_()) {
            return false;
        }
        if (target instanceof Player targetPlayer && owner instanceof Player ownerPlayer
                && !ownerPlayer.m_7099_(targetPlayer)) {
            return false;
        }
        return !owner.m_20365_(target);
    }

    static Vec3 clippedEnd(ServerLevel level, LivingEntity owner, double maxReach) {
        // Reach end along the look from the eye, cut back to the first colliding block, with
        // fluids ignored.
        Vec3 eye = owner.m_146892_();
        Vec3 end = eye.m_82549_(owner.m_20154_().m_82490_(maxReach));
        net.minecraft.world.phys.BlockHitResult hit = level.m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        return hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
    }

    static boolean unobstructed(ServerLevel level, Vec3 start, Vec3 end, Entity owner) {
        // True when no colliding block lies between the two points; fluids are ignored.
        return level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
    }

    public static void releaseDivine(LivingEntity user, ItemStack stack, int heldTicks) {
        // Nothing happens on a non-server level, for a user failing m_6084_ or passing m_5833_,
        // for any stack but a divine enhanced spear, or when held for fewer ticks than the profile
        // delay.
        if (!(user.m_9236_() instanceof ServerLevel level)
                || !user.m_6084_()
                || user.m_5833_()
                || !(stack.m_41720_() instanceof EnhancedSpearItem spear)
                || spear.kind() != EnhancedSpearItem.Kind.DIVINE
                || heldTicks < spear.spearProfile().delayTicks()) {
            return;
        }

        float power = SpearEnhancementMath.releasePower(heldTicks);
        SpearProfile base = spear.spearProfile();
        // A one-off profile copies the spear's own but swaps three reach values scaled by power.
        // At power 1 they are 1.5, 0.0 and 18.0, and the last flag is true.
        SpearProfile smite = new SpearProfile(
                base.delayTicks(),
                base.dismount(),
                base.knockback(),
                base.damage(),
                base.forwardMovement(),
                base.damageMultiplier(),
                0.65f + 0.85f * power,
                0.0f,
                8.0f + 10.0f * power,
                base.stabSwingTicks(),
                true);

        boolean connected = false;
        // A zero movement vector gives the release no forward extension of its reach.
        for (EntityHitResult candidate : collectPiercingHits(level, user, smite, Vec3.f_82478_)) {
            Entity target = unwrapPart(candidate.m_82443_());
            if (user instanceof Player player
                    && MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) {
                continue;
            }
            // Damage grows with power: at power 0.5, a base of 8 and a bonus of 2 give 20.
            float damage = (enhancedAttackDamage(user, stack) + enchantDamageBonus(stack, target))
                    * (1.0f + 2.0f * power);
            // Releases always damage, knock back and dismount.
            connected |= pierce(level, user, stack, target,
                    user.m_7655_() == InteractionHand.OFF_HAND
                            ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND,
                    damage, true, true, true);
        }
        Vec3 start = user.m_146892_();
        Vec3 end = clippedEnd(level, user, smite.maxReach());
        // Particles fall on 25 evenly spaced points from the eye to the clipped end, both ends
        // included.
        for (int step = 0; step <= 24; step++) {
            Vec3 point = start.m_165921_(end, step / 24.0);
            level.m_8767_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_,
                    2, 0.12, 0.12, 0.12, 0.04);
        }
        level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                ModSounds.SPEAR_ATTACK.get(), user.m_5720_(), 1.4f, 0.65f);
        if (connected) {
            emitHitFeedback(level, user, spear.hitSound());
        }
    }

    static float enhancedAttackDamage(LivingEntity user, ItemStack stack) {
        // When the stack is the main-hand item itself (same reference), the live attribute value
        // already includes its modifiers.
        if (stack == user.m_21205_()) {
            return (float) user.m_21133_(Attributes.f_22281_);
        }
        AttributeInstance original = user.m_21051_(Attributes.f_22281_);
        // A user without the attack damage attribute gets 0.
        if (original == null) {
            return 0.0f;
        }
        // A detached preview with a no-op callback rebuilds the value as if this stack were in the
        // main hand, leaving the real attribute untouched.
        AttributeInstance preview = new AttributeInstance(Attributes.f_22281_, ignored -> {});
        preview.m_22100_(original.m_22115_());
        Collection<AttributeModifier> heldModifiers = user.m_21205_()
                .m_41638_(EquipmentSlot.MAINHAND)
                .get(Attributes.f_22281_);
        // Real modifiers are copied except those whose m_22209_ equals one from the actual
        // main-hand item, which takes that item's contribution out.
        for (AttributeModifier modifier : original.m_22122_()) {
            boolean heldEquivalent = heldModifiers.stream().anyMatch(held ->
                    held.m_22209_().equals(modifier.m_22209_()));
            if (!heldEquivalent) {
                preview.m_22118_(modifier);
            }
        }
        for (AttributeModifier modifier : stack.m_41638_(EquipmentSlot.MAINHAND)
                .get(Attributes.f_22281_)) {
            // Removing by the same key first means an already copied modifier is replaced rather
            // than added twice.
            preview.m_22120_(modifier.m_22209_());
            preview.m_22118_(modifier);
        }
        return (float) preview.m_22135_();
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private static Entity unwrapPart(Entity entity) {
        // Dragon parts resolve to the entity held in the part's f_31010_ field.
        return entity instanceof EnderDragonPart part ? part.f_31010_ : entity;
    }

    /** Returns the velocity of {@code entity} (or its vehicle for non-player riders) in blocks/second. */
    private static Vec3 amplifiedMotion(Entity entity) {
        // Players are measured on themselves, while other entities use m_20201_ when m_20159_
        // holds. A move of 0.25 blocks per tick gives 5.0.
        Entity reference = entity instanceof Player || !entity.m_20159_() ? entity : entity.m_20201_();
        return perTickDisplacement(reference).m_82490_(20.0);
    }

    private static Vec3 perTickDisplacement(Entity entity) {
        // Taken as current coordinates minus the f_19854_, f_19855_ and f_19856_ fields, so it
        // depends on those being from the previous tick.
        return new Vec3(entity.m_20185_() - entity.f_19854_,
                entity.m_20186_() - entity.f_19855_,
                entity.m_20189_() - entity.f_19856_);
    }

    private static float enchantDamageBonus(ItemStack stack, Entity target) {
        // Non-living targets use MobType.f_21640_ for the bonus lookup.
        MobType mobType = target instanceof LivingEntity living ? living.m_6336_() : MobType.f_21640_;
        return EnchantmentHelper.m_44833_(stack, mobType);
    }

    /**
     * Per-charge data: the reference position for the next tick's movement, and the game tick of
     * the last contact for each target entity id.
     */
    private static final class ChargeState {
        private Vec3 lastPosition;
        private final Int2LongMap lastContactTicks = new Int2LongOpenHashMap();

        private ChargeState(Vec3 position) {
            this.lastPosition = position;
        }

    }
}
