/*
 * Server-side Forge handlers and helpers that put the combat rules of a set of armor items into
 * force: effect immunities per slot, a chance to avoid hits, damage scaling by mark level,
 * reduction of some tagged damage, a full-set melee bonus, periodic healing and the marking of
 * targets. Avoidance is split into rollVoidAvoidance, which returns a Decision, and
 * commitVoidAvoidance, which plays its feedback, so a caller can roll, cancel, and then stage or
 * commit. Priorities set the order: the HIGH hurt handlers change the amount before the LOW
 * avoidance roll, and the LOWEST damage handlers see the amount after the HIGH mark scaling.
 * Almost every handler lets f_286979_ damage through untouched and returns early on the client.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.item.armor.NihilArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilAvoidanceScope;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDodgeService;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainService;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordCombat;
import com.renvivel.goeticlegacy.mixin.damage.NihilSwordDamageAccess;
import com.renvivel.goeticlegacy.mixin.damage.ServerPlayerDotProtectionAccessor;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilArmorEvents {
    /**
     * Chance that a hit from an attacker with a level-1 mark fails; a level-2 mark uses 0.35
     * inline instead.
     */
    private static final float VOID_ATTACK_FAIL = 0.25F;
    /**
     * Multiplier on damage dealt by an attacker with a level-1 mark; level 2 uses 0.6.
     */
    private static final float VOID_OUTGOING_REDUCTION = 0.70F;
    /**
     * Multiplier on damage taken by a target with a level-1 mark; level 2 uses 1.5.
     */
    private static final float VOID_INCOMING_VULNERABILITY = 1.30F;
    /**
     * The length of this array, 4, is what countPieces is compared against to mean a full set.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private NihilArmorEvents() {
    }

    /**
     * HIGHEST priority sets the result before lower listeners run. NIHIL is always allowed, even
     * on entities that would refuse effects. Other effects are denied only when an intact piece in
     * the matching slot gives immunity; all others keep their default result.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void allowVoidAgainstImmuneTargets(MobEffectEvent.Applicable event) {
        MobEffect effect = event.getEffectInstance().m_19544_();
        if (effect == ModEffects.NIHIL.get()) {
            event.setResult(Event.Result.ALLOW);
        } else if (hasEffectImmunity(event.getEntity(), effect)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * LOW priority lets the HIGH handlers below change the amount first, and a hit that is already
     * cancelled is skipped. The guards drop non-positive or non-finite amounts, settlement damage,
     * invulnerable targets, hits that resistance would zero anyway, and hits that
     * NihilSwordCombat.current reports for this target and source.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onVoidAvoidance(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null || target.m_9236_() == null || target.m_9236_().f_46443_ || !target.m_6084_() || target.m_21224_()) {
            return;
        }
        float amount = event.getAmount();
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return;
        }

        DamageSource source = event.getSource();
        if (source == null || isKill(source) || HolyArmorDotDamageSource.isSettlement(target, source)) {
            return;
        }
        if (isTargetInvulnerable(target, source) || willBeZeroedByResistance(target, source)) {
            return;
        }
        if (NihilSwordCombat.current(target, source) != null) {
            return;
        }

        NihilAvoidanceScope.Decision decision = rollVoidAvoidance(target, source, true);
        if (decision.avoided()) {
            event.setCanceled(true);
            // The event is cancelled in both cases; feedback is committed here only when
            // stageAvoided returns false.
            if (!NihilAvoidanceScope.stageAvoided(target, source, event, decision)) {
                commitVoidAvoidance(target, source, decision);
            }
        }
    }

    /**
     * Rolls without the resistance check and commits at once; a true result tells the caller the
     * hit was avoided.
     */
    public static boolean rejectVoidAttack(LivingEntity target, DamageSource source) {
        NihilAvoidanceScope.Decision decision = rollVoidAvoidance(target, source, false);
        if (!decision.avoided()) {
            return false;
        }
        commitVoidAvoidance(target, source, decision);
        return true;
    }

    /**
     * A failed attack by a marked attacker is rolled before the armor dodge, so it takes
     * precedence, and each roll uses its own random draw. Dodge chance is pieces times
     * evasionChancePerPiece, times the domain multiplier when a domain is active, capped at 1.
     * Example: 3 pieces at 0.1 with a multiplier of 2 gives 0.6. Unlike onVoidAvoidance, only the
     * player rules are checked for invulnerability, not m_6673_.
     */
    public static NihilAvoidanceScope.Decision rollVoidAvoidance(LivingEntity target, DamageSource source, boolean checkResistance) {
        if (target == null || source == null || target.m_9236_() == null || target.m_9236_().f_46443_
            || !target.m_6084_() || target.m_21224_() || isKill(source)) {
            return NihilAvoidanceScope.Decision.NONE;
        }
        if (target instanceof Player player && isPlayerInvulnerable(player, source)) {
            return NihilAvoidanceScope.Decision.NONE;
        }
        if (checkResistance && willBeZeroedByResistance(target, source)) {
            return NihilAvoidanceScope.Decision.NONE;
        }

        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity marked
                && NihilMarkHelper.isMarked(marked)
                && target.m_9236_().f_46441_.m_188501_() < (NihilMarkHelper.level(marked) == 2 ? 0.35F : VOID_ATTACK_FAIL)) {
            return NihilAvoidanceScope.Decision.attackFailed(marked);
        }

        int pieces = NihilArmorItem.countPieces(target);
        double evasion = pieces * (double) Config.read(Config.ITEMS.nihilArmor.evasionChancePerPiece)
                * (NihilDomainService.active(target) ? NihilDomainService.evasionMultiplier(target) : 1.0D);
        if (pieces > 0 && target.m_9236_().f_46441_.m_188501_() < Math.min(1.0D, evasion)) {
            return NihilAvoidanceScope.Decision.ARMOR_DODGED;
        }
        return NihilAvoidanceScope.Decision.NONE;
    }

    /**
     * Feedback is throttled by the tryConsume calls, and a false result from them means nothing is
     * shown. A failed attack notifies the marked attacker. A dodge displaces the target if it is a
     * ServerPlayer and syncs its visual.
     */
    public static void commitVoidAvoidance(LivingEntity target, DamageSource source, NihilAvoidanceScope.Decision decision) {
        if (target == null || source == null || decision == null || !decision.avoided()) {
            return;
        }
        if (decision.kind() == NihilAvoidanceScope.Kind.ATTACK_FAILED) {
            LivingEntity marked = decision.markedAttacker();
            if (marked != null && NihilDodgeService.tryConsumeAttackFailFeedback(marked)) {
                NihilMarkHelper.attackFailed(marked);
            }
        } else if (decision.kind() == NihilAvoidanceScope.Kind.ARMOR_DODGED
                && NihilDodgeService.tryConsumeDodgeFeedback(target)) {
            if (target instanceof ServerPlayer player) {
                NihilDodgeService.displace(player, source);
            }
            NihilMarkHelper.syncVisual(target, true);
        }
    }

    /**
     * When f_19802_ is already above 10, the timer is kept and lastHurt is only raised to the
     * larger amount. Example: timer 15, lastHurt 4, incoming 6 gives lastHurt 6. Otherwise the
     * timer is reset to 20 and lastHurt becomes the incoming amount.
     */
    public static void applyDodgeInvulnerability(LivingEntity target, float incomingAmount) {
        if (target == null || !Float.isFinite(incomingAmount) || incomingAmount <= 0.0F) {
            return;
        }
        if (target.f_19802_ > 10.0F) {
            if (target instanceof NihilSwordDamageAccess access && incomingAmount > access.nihilSword$lastHurt()) {
                access.nihilSword$lastHurt(incomingAmount);
            }
            return;
        }
        target.f_19802_ = 20;
        if (target instanceof NihilSwordDamageAccess access) {
            access.nihilSword$lastHurt(incomingAmount);
        }
    }

    /**
     * True only when the effect read from f_19606_ has an m_19564_ value of at least 4, the source
     * has neither tag f_268437_ nor f_268630_, Transfix is not converting it, and no positive true
     * damage will be added. Any of those exceptions means some damage still lands.
     */
    public static boolean willBeZeroedByResistance(LivingEntity target, DamageSource source) {
        if (target == null || source == null) {
            return false;
        }
        MobEffectInstance resistance = target.m_21124_(MobEffects.f_19606_);
        if (resistance == null || resistance.m_19564_() < 4) {
            return false;
        }
        if (source.m_269533_(DamageTypeTags.f_268437_) || source.m_269533_(DamageTypeTags.f_268630_)) {
            return false;
        }
        if (TransfixScrollEffects.isConverting(target, source)) {
            return false;
        }
        return !TrueDamageHandler.willAddPositiveTrueDamage(target, source);
    }

    /**
     * Combines the entity's own m_6673_ check with the player rules below.
     */
    private static boolean isTargetInvulnerable(LivingEntity target, DamageSource source) {
        return target.m_6673_(source)
                || target instanceof Player player && isPlayerInvulnerable(player, source);
    }

    /**
     * The order matters: m_5833_ protects against every source, the f_268738_ tag then overrides
     * the remaining checks, and after that come the f_35934_ ability flag and the spawn-protection
     * time from the mixin accessor.
     */
    private static boolean isPlayerInvulnerable(Player player, DamageSource source) {
        if (player.m_5833_()) {
            return true;
        }
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        if (player.m_150110_() != null && player.m_150110_().f_35934_) {
            return true;
        }
        return player instanceof ServerPlayerDotProtectionAccessor protection
                && protection.goeticLegacy$getSpawnInvulnerableTime() > 0;
    }

    /**
     * When a player starts tracking a marked entity, the mark visual is sent to that viewer alone,
     * so it sees marks that were applied before tracking began.
     */
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity target && NihilMarkHelper.isMarked(target)) {
            ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> viewer), NihilMarkHelper.visualPacket(target, false));
        }
    }

    /**
     * Each intact piece subtracts a share of the original amount, not of the amount already
     * reduced. For f_268731_ damage the share is armor value / 25, and for f_268745_ or f_268415_
     * damage it is armor value / 10. Example: 10 damage of tag f_268731_ with four pieces at armor
     * value 8 gives 3.2 each, 12.8 in total, so the amount is clamped to 0.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onNihilArmorResistance(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return; // Don't run on client
        if (isKill(event.getSource())) return;

        float damage = event.getAmount();
        if (damage <= 0) return;

        float reduction = 0.0F;
        
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41720_() instanceof NihilArmorItem armor && armor.isNotBroken(stack)) {
                // Each intact piece reduces tagged damage in proportion to its armor value
                if (event.getSource().m_269533_(DamageTypeTags.f_268731_)) {
                    reduction += damage * armor.m_40404_() / 25.0F;
                } else if (event.getSource().m_269533_(DamageTypeTags.f_268745_) || event.getSource().m_269533_(DamageTypeTags.f_268415_)) {
                    reduction += damage * armor.m_40404_() / 10.0F;
                }
            }
        }

        if (reduction > 0) {
            event.setAmount(Math.max(0.0F, damage - reduction));
        }
    }

    /**
     * Sword hits use the fullArmor flag captured by NihilSwordCombat; other hits need a melee
     * source and an attacker wearing all four pieces. Example: a bonus of 0.25 turns 10 into 12.5.
     * The bonus is applied before the f_268724_ reduction below.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        DamageSource source = event.getSource();
        if (isKill(source)) return;
        Entity attacker = source.m_7639_();

        NihilSwordCombat.Hit swordHit = NihilSwordCombat.current(target, source);
        if (swordHit != null ? swordHit.fullArmor : attacker instanceof LivingEntity living && isMelee(source) && NihilArmorItem.countPieces(living) == ARMOR_SLOTS.length) {
            event.setAmount((float) (event.getAmount() * (1.0D + Config.read(Config.ITEMS.nihilArmor.fullSetMeleeDamageBonus))));
        }

        if (source.m_276093_(DamageTypes.f_268724_)) {
            int pieces = NihilArmorItem.countPieces(target);
            if (pieces > 0) {
                // Example: 2 pieces at 0.3 per piece leave 10 × 0.4 = 4. When pieces × rate
                // reaches 1, the remaining amount is 0 and the event is cancelled instead of being
                // set to 0.
                float remaining = (float) (event.getAmount() * Math.max(0.0D, 1.0D - pieces * Config.read(Config.ITEMS.nihilArmor.voidDamageReductionPerPiece)));
                if (remaining <= 0.0F) {
                    event.setCanceled(true);
                } else {
                    event.setAmount(remaining);
                }
            }
        }
    }

    /**
     * The attacker's mark lowers damage and the target's mark raises it, and the two multiply.
     * Example: attacker at level 1 and target at level 2 give 10 × 0.7 × 1.5 = 10.5. Any level
     * above 0 other than 2 uses the level-1 constants. Sword hits use the mark levels stored in
     * the Hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        DamageSource source = event.getSource();
        if (isKill(source)) return;
        Entity attacker = source.m_7639_();
        NihilSwordCombat.Hit swordHit = NihilSwordCombat.current(target, source);

        int outgoing = swordHit != null ? swordHit.attackerMark : attacker instanceof LivingEntity living ? NihilMarkHelper.level(living) : 0;
        int incoming = swordHit != null ? swordHit.targetMark : NihilMarkHelper.level(target);
        if (outgoing > 0) event.setAmount(event.getAmount() * (outgoing == 2 ? 0.6F : VOID_OUTGOING_REDUCTION));
        if (incoming > 0) event.setAmount(event.getAmount() * (incoming == 2 ? 1.5F : VOID_INCOMING_VULNERABILITY));

        // Marks are applied only for hits that are not sword hits, with a positive amount after
        // scaling, not self-inflicted, and from an attacker wearing at least one piece.
        if (swordHit == null
                && event.getAmount() > 0.0F
                && attacker instanceof LivingEntity living
                && living != target
                && NihilArmorItem.countPieces(living) > 0) {
            // The empowered mark is used only when the attacker is a ServerPlayer whose domain
            // affects this target.
            if (living instanceof ServerPlayer owner && NihilDomainService.affects(owner, target)) {
                NihilMarkHelper.applyEmpowered(target);
            } else {
                NihilMarkHelper.apply(target);
            }
        }
    }

    /**
     * LOWEST priority sees the final amount after the mark scaling. It passes the health expected
     * after the hit: 20 health and 6 damage give 14.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onArmorDamaged(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getAmount() <= 0.0F) return;
        if (isKill(event.getSource())) return;
        if (NihilSwordCombat.current(player, event.getSource()) != null) return;
        NihilDomainService.armorDamaged(player, player.m_21223_() - event.getAmount());
    }

    /**
     * Marks targets hit in melee, with one of the three listed damage types, by a Nihil tool held
     * in the main hand. Attackers wearing any piece are excluded because onLivingDamage already
     * marks their targets.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onVoidToolHit(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.m_9236_().f_46443_
                || NihilSwordCombat.current(target, source) != null
                || event.getAmount() <= 0.0F || isKill(source) || !isMelee(source)) {
            return;
        }
        if (!source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268464_)
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268566_)
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268511_)) {
            return;
        }
        if (source.m_7639_() instanceof LivingEntity attacker
                && attacker != target
                && isVoidTool(attacker.m_21205_())
                && NihilArmorItem.countPieces(attacker) == 0) {
            NihilMarkHelper.apply(target);
        }
    }

    /**
     * Immune effects are cleared and marks ticked on every tick. Healing runs only when f_19797_
     * is a multiple of 40, for living, full-set wearers below maximum health; a configured amount
     * of 0 or less turns it off.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return; // Don't run on client

        clearImmuneEffects(entity);

        if (entity.f_19797_ % 40 == 0 && entity.m_6084_() && entity.m_21223_() < entity.m_21233_()) {
            if (NihilArmorItem.countPieces(entity) == ARMOR_SLOTS.length) {
                float healing = Config.read(Config.ITEMS.nihilArmor.regenerationAmount).floatValue();
                if (healing > 0.0F) {
                    entity.m_5634_(healing);
                }
            }
        }

        NihilMarkHelper.tick(entity);
    }

    /**
     * Keep this mapping in step with clearImmuneEffects. This one blocks new effects, while that
     * one removes effects that are already active.
     */
    private static boolean hasEffectImmunity(LivingEntity entity, MobEffect effect) {
        if (effect == MobEffects.f_19620_ || effect == MobEffects.f_19610_ || effect == MobEffects.f_216964_) {
            return hasPiece(entity, EquipmentSlot.HEAD);
        }
        if (effect == GoetyEffects.ENDER_FLUX.get()) {
            return hasPiece(entity, EquipmentSlot.LEGS);
        }
        if (effect == GoetyEffects.ENDER_GROUND.get()) {
            return hasPiece(entity, EquipmentSlot.FEET);
        }
        return effect == GoetyEffects.VOID_TOUCHED.get() && hasPiece(entity, EquipmentSlot.CHEST);
    }

    private static void clearImmuneEffects(LivingEntity entity) {
        // Returning early when no effects are active avoids six slot lookups on every tick.
        if (entity.m_21221_().isEmpty()) {
            return;
        }
        if (entity.m_21023_(MobEffects.f_19610_) && hasPiece(entity, EquipmentSlot.HEAD)) {
            entity.m_21195_(MobEffects.f_19610_);
        }
        if (entity.m_21023_(MobEffects.f_216964_) && hasPiece(entity, EquipmentSlot.HEAD)) {
            entity.m_21195_(MobEffects.f_216964_);
        }
        if (entity.m_21023_(MobEffects.f_19620_) && hasPiece(entity, EquipmentSlot.HEAD)) {
            entity.m_21195_(MobEffects.f_19620_);
        }
        if (entity.m_21023_(GoetyEffects.ENDER_FLUX.get()) && hasPiece(entity, EquipmentSlot.LEGS)) {
            entity.m_21195_(GoetyEffects.ENDER_FLUX.get());
        }
        if (entity.m_21023_(GoetyEffects.ENDER_GROUND.get()) && hasPiece(entity, EquipmentSlot.FEET)) {
            entity.m_21195_(GoetyEffects.ENDER_GROUND.get());
        }
        if (entity.m_21023_(GoetyEffects.VOID_TOUCHED.get()) && hasPiece(entity, EquipmentSlot.CHEST)) {
            entity.m_21195_(GoetyEffects.VOID_TOUCHED.get());
        }
    }

    /**
     * Broken pieces grant no immunity.
     */
    private static boolean hasPiece(LivingEntity entity, EquipmentSlot slot) {
        ItemStack stack = entity.m_6844_(slot);
        return stack.m_41720_() instanceof NihilArmorItem armor && armor.isNotBroken(stack);
    }

    /**
     * Matches the main-hand stack against seven Nihil items.
     */
    private static boolean isVoidTool(ItemStack stack) {
        return stack.m_150930_(ModItems.NIHIL_AXE.get())
                || stack.m_150930_(ModItems.NIHIL_PICKAXE.get())
                || stack.m_150930_(ModItems.NIHIL_SHOVEL.get())
                || stack.m_150930_(ModItems.NIHIL_HOE.get())
                || stack.m_150930_(ModItems.NIHIL_SCYTHE.get())
                || stack.m_150930_(ModItems.NIHIL_SWORD.get())
                || stack.m_150930_(ModItems.NIHIL_SPEAR.get());
    }

    /**
     * Safe to call with null, which returns false; this lets f_286979_ damage skip every handler.
     */
    private static boolean isKill(DamageSource source) {
        return source != null && source.m_276093_(DamageTypes.f_286979_);
    }

    /**
     * A direct hit only: the direct entity must be the owner, which rules out projectiles and
     * other indirect sources. A source with no owner, or with any of the four excluded tags, does
     * not count as melee.
     */
    private static boolean isMelee(DamageSource source) {
        Entity owner = source.m_7639_();
        return owner != null
                && source.m_7640_() == owner
                && !source.m_269533_(DamageTypeTags.f_268524_)
                && !source.m_269533_(DamageTypeTags.f_268415_)
                && !source.m_269533_(DamageTypeTags.f_268745_)
                && !source.m_269533_(DamageTypeTags.f_268731_);
    }
}
