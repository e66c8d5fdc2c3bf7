package com.renvivel.goeticlegacy.common.item.spear;

import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.spear.PacketSpearHitFeedback;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.registries.ModSounds;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Shared behaviour for every item carrying {@link SpearItem}.
 *
 * <h2>Charge (right click held)</h2>
 * Each server-side {@link #chargeTick} advances the charge, casts along the look vector between
 * {@code minReach} and {@code maxReach}, and tests every entity hit against the profile's dismount,
 * knockback and damage conditions. Each target has its own contact cooldown, and every hit pierces.
 *
 * <h2>Jab (left click)</h2>
 * {@link #tryJab} strikes all entities along the same ray once the attack is fully recharged, then applies
 * the Lunge enchantment if present.
 *
 * @see SpearProfile
 */
public final class SpearCombat {

    /**
     * Static and shared by all levels; entries leave through endCharge or forget, which
     * SpearLifecycleEvents calls on use stop, death and level leave.
     */
    private static final Map<UUID, ChargeState> CHARGE_STATES = new HashMap<>();
    private static final Map<UUID, Long> LAST_HIT_FEEDBACK = new HashMap<>();
    /**
     * At 20 ticks per second, 10 ticks is half a second.
     */
    private static final int HIT_FEEDBACK_COOLDOWN_TICKS = 10;
    private static final int CONTACT_COOLDOWN_TICKS = 10;
    private static final SpearJabGuard JAB_GUARD = new SpearJabGuard();

    private static final class ChargeState {
        private Vec3 lastPosition;
        /**
         * Target entity id mapped to the game tick of its last counted contact; cleared with the
         * charge.
         */
        private final Int2LongMap lastContactTicks = new Int2LongOpenHashMap();

        private ChargeState(Vec3 lastPosition) {
            this.lastPosition = lastPosition;
        }
    }

    private SpearCombat() {
    }

    public static void beginCharge(LivingEntity user, ItemStack stack) {
        // Replaces any earlier state, so contact cooldowns from a previous charge do not carry
        // over.
        CHARGE_STATES.put(user.m_20148_(), new ChargeState(user.m_20182_()));
    }

    public static void endCharge(LivingEntity user) {
        CHARGE_STATES.remove(user.m_20148_());
    }

    public static boolean hasChargeState(LivingEntity user) {
        return CHARGE_STATES.containsKey(user.m_20148_());
    }

    /**
     * Drops all spear state kept for the entity: its charge and its hit feedback timestamp.
     */
    public static void forget(LivingEntity user) {
        endCharge(user);
        LAST_HIT_FEEDBACK.remove(user.m_20148_());
    }

    /**
     * Advances the user's charge by one server tick.
     *
     * @param pRemainingTicks remaining use ticks, counting down from the stack's use duration; elapsed ticks
     *                        measure the charge.
     */
    public static void chargeTick(ServerLevel level, LivingEntity user, ItemStack stack, SpearProfile profile, int pRemainingTicks) {
        // Elapsed use ticks, e.g. a duration of 72000 with 71990 remaining gives 10.
        int heldTicks = stack.m_41779_() - pRemainingTicks;
        // Created on demand when no charge was begun; starting from the current position makes the
        // first step zero.
        ChargeState state = CHARGE_STATES.computeIfAbsent(user.m_20148_(), id -> new ChargeState(user.m_20182_()));
        Vec3 currentPos = user.m_20182_();
        Vec3 perTickStep = SpearCombatMath.displacement(state.lastPosition, currentPos);
        // Stored before the delay check so the first active tick measures one tick of movement,
        // not the whole delay.
        state.lastPosition = currentPos;
        if (heldTicks < profile.delayTicks()) {
            // delay phase: building up, nothing yet
            return;
        }
        int activeTicks = heldTicks - profile.delayTicks();

        Vec3 look = user.m_20154_();
        // Forward speed in blocks per second.
        double forwardSpeed = look.m_82526_(perTickStep.m_82490_(20.0));
        // Non-players need only a fifth of each profile threshold.
        float speedFactor = user instanceof Player ? 1.0F : 0.2F;
        float baseDamage = baseAttackDamage(user);
        boolean hitAny = false;
        long now = level.m_46467_();

        for (EntityHitResult hit : collectPiercingHits(level, user, profile, perTickStep)) {
            Entity target = unwrapPart(hit.m_82443_());
            // Each target keeps its own cooldown, so one slow target does not block others on the
            // same ray.
            if (state.lastContactTicks.containsKey(target.m_19879_())
                    && !SpearCombatMath.contactReady(
                    now,
                    state.lastContactTicks.get(target.m_19879_()),
                    CONTACT_COOLDOWN_TICKS)) {
                continue;
            }
            // The target's own speed along the look is subtracted, e.g. 6 - 2 = 4 blocks per
            // second; a target moving away as fast or faster gives 0.
            double relativeSpeed = Math.max(0.0, forwardSpeed - look.m_82526_(amplifiedMotion(target)));

            boolean dismount = profile.dismount().test(activeTicks, forwardSpeed, relativeSpeed, speedFactor);
            boolean knockback = profile.knockback().test(activeTicks, forwardSpeed, relativeSpeed, speedFactor);
            boolean damage = profile.damage().test(activeTicks, forwardSpeed, relativeSpeed, speedFactor);
            if (!dismount && !knockback && !damage) {
                continue;
            }

            // Recorded before pierce runs, so the cooldown applies even if no effect lands.
            state.lastContactTicks.put(target.m_19879_(), now);
            // The speed bonus is floored, e.g. 4.0 * 1.5 = 6, but 3.9 * 1.5 = 5.85 adds only 5.
            float amount = baseDamage + enchantDamageBonus(stack, target)
                    + Mth.m_14107_(relativeSpeed * profile.damageMultiplier());
            // Wear goes to the hand actually holding the spear.
            EquipmentSlot slot = user.m_7655_() == InteractionHand.OFF_HAND
                    ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
            hitAny |= pierce(level, user, stack, target, slot, amount, damage, knockback, dismount);
        }
        if (hitAny) {
            emitHitFeedback(level, user);
        }

        // Checked after the hits, so the last tick of the window can still land.
        if (SpearCombatMath.exhausted(heldTicks, profile)) {
            // The charge window is over: stop using the item and drop the state.
            user.m_5810_();
            endCharge(user);
        }
    }

    /**
     * Left click jab with a spear in the main hand.
     *
     * @param player The attacking server player.
     * @return Whether the jab was performed.
     */
    public static boolean tryJab(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof SpearItem spear) || player.m_5833_() || player.m_6117_()) {
            return false;
        }
        if (!SpearCombatMath.canJab(player.m_36403_(5.0F))) {
            return false;
        }
        // A second jab by the same player while this one runs returns false.
        return JAB_GUARD.run(player.m_20148_(), () -> performJab(player, stack, spear));
    }

    private static boolean performJab(ServerPlayer player, ItemStack stack, SpearItem spear) {
        ServerLevel level = player.m_284548_();
        SpearProfile profile = spear.spearProfile();
        float base = (float) player.m_21133_(Attributes.f_22281_);
        boolean hitAny = false;
        for (EntityHitResult hit : collectPiercingHits(level, player, profile, perTickDisplacement(player))) {
            Entity target = unwrapPart(hit.m_82443_());
            // Other handlers can cancel the attack per target; cancelled targets are skipped, the
            // rest are still hit.
            if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) {
                continue;
            }
            float amount = base + enchantDamageBonus(stack, target);
            // A jab always requests damage and knockback, never dismount.
            hitAny |= pierce(level, player, stack, target, EquipmentSlot.MAINHAND, amount, true, true, false);
        }
        // The attack sound plays even when nothing was hit.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.SPEAR_ATTACK.get(),
                player.m_5720_(), 1.0F, 1.0F);
        if (hitAny) {
            emitHitFeedback(level, player);
        }

        // Lunge applies whether or not anything was hit.
        applyLunge(level, player, stack);

        player.m_36334_();
        player.m_21011_(InteractionHand.MAIN_HAND, false);
        return true;
    }

    private static void applyLunge(ServerLevel level, Player player, ItemStack stack) {
        int lungeLevel = EnchantmentHelper.m_44843_(ModEnchantments.LUNGE.get(), stack);
        if (lungeLevel <= 0) {
            return;
        }
        // No lunge while riding, gliding or swimming.
        if (!player.m_20159_() && !player.m_21255_() && !player.m_20069_()) {
            // Survival players need enough food to lunge.
            if (!player.m_150110_().f_35936_ && player.m_36324_().m_38702_() < 6) {
                return;
            }
            Vec3 look = player.m_20154_();
            // Horizontal push along the look direction, scaled by the enchantment level.
            double strength = 0.916F * (double) lungeLevel;
            player.m_5997_(look.f_82479_ * strength, 0.0, look.f_82481_ * strength);
            // Flags the changed velocity so the server sends it to the player's client.
            player.f_19864_ = true;
            if (!player.m_150110_().f_35936_) {
                // Exhaustion of 4 per level: level 1 adds 4, level 3 adds 12.
                player.m_36399_(4.0F + 4.0F * (lungeLevel - 1));
            }
            // Each lunge costs one durability point.
            stack.m_41622_(1, player, p -> p.m_21166_(EquipmentSlot.MAINHAND));
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.SPEAR_LUNGE.get(),
                    player.m_5720_(), 1.0F, 1.0F);
        }
    }

    /**
     * Plays the hit sound and notifies clients, at most once per cooldown per attacker.
     */
    private static void emitHitFeedback(ServerLevel level, LivingEntity attacker) {
        long now = level.m_46467_();
        Long last = LAST_HIT_FEEDBACK.get(attacker.m_20148_());
        // Charge hits and jabs share this per-attacker cooldown, so feedback plays at most once
        // every 10 ticks.
        if (last != null && now - last < HIT_FEEDBACK_COOLDOWN_TICKS) {
            return;
        }
        LAST_HIT_FEEDBACK.put(attacker.m_20148_(), now);
        // Broadcast so other players hear it too, not just the attacker.
        level.m_6263_(null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                ModSounds.SPEAR_HIT.get(), attacker.m_5720_(), 1.0F, 1.0F);

        // Sent to the attacker and everyone tracking them.
        if (attacker instanceof ServerPlayer player) {
            ModNetwork.INSTANCE.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new PacketSpearHitFeedback(player.m_19879_()));
        }
    }

    /**
     * Applies the requested effects of one spear contact: damage (with fire aspect and enchantment effects),
     * knockback and dismount. Wears the weapon when the target is living.
     *
     * @return whether any effect landed.
     */
    private static boolean pierce(ServerLevel level, LivingEntity attacker, ItemStack stack, Entity target,
            EquipmentSlot slot, float amount, boolean dealDamage, boolean knockback, boolean dismount) {
        DamageSource source = ModDamageTypes.spear(level.m_9598_(), attacker);
        LivingEntity victim = target instanceof LivingEntity living ? living : null;
        int fireAspect = dealDamage ? EnchantmentHelper.m_44914_(attacker) : 0;
        // The target burns briefly before the hit, and the flame is removed again if the damage is
        // rejected.
        boolean preIgnited = fireAspect > 0 && !target.m_6060_();
        // Health snapshot for the dealt amount used by stats and particles.
        float healthBefore = victim == null ? 0.0F : victim.m_21223_();
        if (preIgnited) {
            target.m_20254_(1);
        }
        boolean damaged = dealDamage && target.m_6469_(source, amount);
        if (!damaged && preIgnited) {
            target.m_20095_();
        }
        boolean hit = damaged;

        if (knockback && victim != null) {
            // Base strength 0.4 plus the player's knockback enchantment level.
            double velocity = 0.4 + (attacker instanceof Player player
                    ? EnchantmentHelper.m_44894_(player)
                    : 0.0);
            double yaw = Math.toRadians(attacker.m_146908_());
            // The push follows the attacker's yaw, not the ray direction.
            victim.m_147240_(velocity, Math.sin(yaw), -Math.cos(yaw));
            // Each knockback contact keeps 60% of the attacker's horizontal motion, so two targets
            // in one tick leave 36%.
            attacker.m_20256_(attacker.m_20184_().m_82542_(0.6, 1.0, 0.6));
            hit = true;
        }

        if (dismount && target.m_20159_()) {
            target.m_8127_();
            hit = true;
        }

        if (victim != null) {
            damageWeapon(stack, attacker, victim, slot);
        }

        if (damaged) {
            if (victim != null) {
                EnchantmentHelper.m_44823_(victim, attacker);
            }
            EnchantmentHelper.m_44896_(attacker, target);

            if (fireAspect > 0) {
                target.m_20254_(fireAspect * 4);
            }

            if (attacker instanceof Player player && victim != null) {
                float dealt = healthBefore - victim.m_21223_();
                // The statistic counts tenths, so 3.5 damage adds 35.
                player.m_36222_(Stats.f_12928_, Math.round(dealt * 10.0F));
                // Particles scale with the damage actually dealt.
                if (dealt > 2.0F) {
                    level.m_8767_(ParticleTypes.f_123798_,
                            target.m_20185_(), target.m_20227_(0.5), target.m_20189_(),
                            (int) (dealt * 0.5F), 0.1, 0.0, 0.1, 0.2);
                }
            }
        }

        if (!hit) {
            return false;
        }

        // Only reached when damage, knockback or dismount landed.
        attacker.m_21335_(target);
        if (attacker instanceof Player player) {
            player.m_36399_(0.1F);
        }
        return true;
    }

    private static void damageWeapon(ItemStack stack, LivingEntity attacker, LivingEntity target, EquipmentSlot slot) {
        // The copy is kept so a break can be reported with the stack as it was before.
        ItemStack before = stack.m_41777_();
        if (slot == EquipmentSlot.MAINHAND && attacker instanceof Player player) {
            stack.m_41640_(target, player);
        } else {
            stack.m_41622_(1, attacker, broken -> broken.m_21166_(slot));
        }
        // Fires only when this wear turned a non-empty stack empty.
        if (attacker instanceof Player player && !before.m_41619_() && stack.m_41619_()) {
            ForgeEventFactory.onPlayerDestroyItem(
                    player, before, slot == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Finds every entity whose hitbox lies along the thrust: along the look vector from {@code minReach} to
     * {@code maxReach} (extended by this tick's forward movement), stopping at blocks. With a positive
     * {@code hitboxMargin}, near misses count when no block lies between them and the hitbox.
     */
    private static List<EntityHitResult> collectPiercingHits(ServerLevel level, LivingEntity attacker, SpearProfile profile,
                                                             Vec3 perTickStep) {
        Vec3 look = attacker.m_20154_();
        Vec3 eye = attacker.m_146892_();
        Vec3 from = eye.m_82549_(look.m_82490_(profile.minReach()));
        // Moving forward extends the reach by this tick's forward step.
        double forwardStep = look.m_82526_(perTickStep);
        // Forward movement lengthens the ray, e.g. maxReach 4.5 with a 0.3 forward step reaches
        // 4.8; moving backwards never shortens it.
        Vec3 to = eye.m_82549_(look.m_82490_(profile.maxReach() + Math.max(0.0, forwardStep)));

        // A block in the way shortens the thrust; if it is closer than the minimum reach, nothing can be hit.
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            to = blockHit.m_82450_();
            // Squared distances are enough to compare which point is nearer.
            if (eye.m_82557_(to) < eye.m_82557_(from)) {
                return List.of();
            }
        }

        float margin = profile.hitboxMargin();
        // The box spans the whole ray plus the margin and one extra block, so large hitboxes whose
        // edges touch the ray are still found.
        AABB searchBox = AABB.m_165882_(from, margin, margin, margin).m_82369_(to.m_82546_(from)).m_82400_(1.0);
        List<EntityHitResult> hits = new ArrayList<>();
        for (Entity entity : level.m_6249_(attacker, searchBox, e -> canHitEntity(attacker, e))) {
            AABB box = entity.m_20191_();
            if (box.m_82390_(from)) {
                // The thrust starts inside this entity.
                hits.add(new EntityHitResult(entity, from));
                continue;
            }
            Optional<Vec3> clip = box.m_82371_(from, to);
            if (clip.isPresent()) {
                hits.add(new EntityHitResult(entity, clip.get()));
                continue;
            }
            if (margin <= 0.0F) {
                continue;
            }
            // A glancing miss is accepted only when terrain does not interrupt the line to the real hitbox.
            Optional<Vec3> inflatedClip = box.m_82400_(margin).m_82371_(from, to);
            if (inflatedClip.isEmpty()) {
                continue;
            }
            Vec3 glancingStart = inflatedClip.get();
            // The glancing line aims at the hitbox centre.
            Vec3 hitTarget = box.m_82399_();
            BlockHitResult glancingBlock = level.m_45547_(new ClipContext(
                    glancingStart, hitTarget, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
            if (glancingBlock.m_6662_() != HitResult.Type.MISS) {
                hitTarget = glancingBlock.m_82450_();
            }
            // If a block cuts the line before it reaches the real hitbox, there is no hit point
            // and the entity is skipped.
            Optional<Vec3> display = box.m_82371_(glancingStart, hitTarget);
            if (display.isPresent()) {
                hits.add(new EntityHitResult(entity, display.get()));
            }
        }
        return hits;
    }

    private static boolean canHitEntity(Entity attacker, Entity entity) {
        if (!entity.m_6084_() || entity.m_20147_()) {
            return false;
        }
        if (attacker instanceof Player player && entity.m_7313_(player)) {
            return false;
        }
        if (entity instanceof Interaction) {
            // Interaction entities are always hittable.
            return true;
        }
        if (!entity.m_271807_()) {
            return false;
        }
        if (entity instanceof Player victim && attacker instanceof Player player
                && !player.m_7099_(victim)) {
            return false;
        }
        // Never hit entities riding the same vehicle as the attacker.
        return !attacker.m_20365_(entity);
    }

    private static Entity unwrapPart(Entity entity) {
        // Parts are replaced by the dragon itself, so damage and contact cooldowns go to one
        // entity.
        return entity instanceof EnderDragonPart part ? part.f_31010_ : entity;
    }

    /**
     * Movement over the last server tick, scaled to blocks per second. Non-player riders use their root
     * vehicle's movement.
     */
    private static Vec3 amplifiedMotion(Entity entity) {
        // Player riders use their own movement; other riders use the vehicle at the root of the
        // stack.
        Entity self = !(entity instanceof Player) && entity.m_20159_() ? entity.m_20201_() : entity;
        return perTickDisplacement(self).m_82490_(20.0);
    }

    /**
     * Difference from the position recorded at the previous tick, in blocks per tick.
     */
    private static Vec3 perTickDisplacement(Entity self) {
        return new Vec3(
                self.m_20185_() - self.f_19854_,
                self.m_20186_() - self.f_19855_,
                self.m_20189_() - self.f_19856_);
    }

    private static float baseAttackDamage(LivingEntity entity) {
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22281_);
        // Entities without the attribute add no base damage.
        return attribute == null ? 0.0F : (float) attribute.m_22135_();
    }

    /**
     * Damage bonus from the stack's enchantments against the target's mob type.
     */
    private static float enchantDamageBonus(ItemStack stack, Entity target) {
        MobType type = target instanceof LivingEntity living ? living.m_6336_() : MobType.f_21640_;
        return EnchantmentHelper.m_44833_(stack, type);
    }
}
