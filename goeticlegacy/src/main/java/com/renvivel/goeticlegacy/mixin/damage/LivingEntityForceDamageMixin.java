/*
 * Hooks LivingEntity's hurt path so that damage to server-side mobs runs inside spell-school,
 * Nihil sword and Nihil avoidance scopes. A shelter check can cancel the health write, and hurt
 * returns false when a hit was avoided or sheltered. goeticLegacy$forceDamage deals damage without
 * calling hurt: it replays the attack, shield, hurt, reduction, damage, health-write and death
 * steps itself through the Forge hooks. Three per-entity flags connect the hooks.
 * goeticLegacy$standardDamage marks the wrapped actuallyHurt call. goeticLegacy$sheltered records
 * a successful shelter. goeticLegacy$shelterInProgress blocks reentry into the shelter check.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageTarget;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilAvoidanceScope;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordCombat;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadSanctuaryEvents;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;
import com.renvivel.goeticlegacy.event.attribute.NihilArmorEvents;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies forced damage by replaying the vanilla hurt pipeline through the Forge hooks, and scopes
 * standard damage so shelter and Nihil avoidance can intercept it before health is written.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityForceDamageMixin implements IForcedDamageTarget {
    /**
     * Shadowed LivingEntity fields that forceDamage reads and writes directly: f_20890_ is checked
     * as a stop condition, f_20889_ and f_20888_ are set from the attacker, and f_20898_ is set to
     * the post-shield amount.
     */
    @Shadow protected float f_20898_;
    @Shadow protected boolean f_20890_;
    @Shadow protected Player f_20888_;
    @Shadow protected int f_20889_;

    /**
     * True only while a wrapped actuallyHurt call runs for a Mob whose level has f_46443_ false;
     * the setHealth injection does nothing unless it is set.
     */
    @Unique
    private boolean goeticLegacy$standardDamage;

    /**
     * Set only for the duration of MyriadSanctuaryEvents.tryShelterBeforeDamage, so a nested
     * damage call reaching tryShelter from inside it gets false instead of recursing.
     */
    @Unique
    private boolean goeticLegacy$shelterInProgress;

    /**
     * Holds the result of the last shelter attempt. Once true, tryShelter returns true without
     * asking the sanctuary again, the wrapper skips actuallyHurt, and hurt returns false.
     */
    @Unique
    private boolean goeticLegacy$sheltered;

    /**
     * Wraps both actuallyHurt call sites in hurt; require and allow of 2 make the mixin fail
     * unless exactly two are found.
     */
    @WrapOperation(
        method = "hurt",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V"
        ),
        require = 2,
        allow = 2
    )
    private void goeticLegacy$scopeStandardDamage(
        LivingEntity self,
        DamageSource source,
        float amount,
        Operation<Void> original
    ) {
        // When this is false the original actuallyHurt is never called. Non-mobs are blocked only
        // by the shelter flag; a Mob is also blocked when f_20890_ or m_213877_() is true.
        if (!this.goeticLegacy$sheltered
            && (!(self instanceof Mob mob) || !this.f_20890_ && !mob.m_213877_())) {
            // The previous value is saved and restored in the finally, so a nested hurt on the
            // same entity cannot clear the flag for the outer call.
            boolean previous = this.goeticLegacy$standardDamage;
            this.goeticLegacy$standardDamage = self instanceof Mob && !self.m_9236_().f_46443_;
            try {
                // Scopes nest school, then sword binding, then avoidance, and unwind in reverse.
                // completed becomes true only if original returns normally, which tells
                // exitActuallyHurt whether an exception escaped.
                Object schoolPhaseCall = SpellSchoolHitScope.enterPhaseCall(self, source);
                try {
                    NihilSwordCombat.bindActualHurtSource(self, source);
                    Object avoidPhase = NihilAvoidanceScope.enterActuallyHurt(self, source);
                    boolean completed = false;
                    try {
                        original.call(self, source, amount);
                        completed = true;
                    } finally {
                        NihilAvoidanceScope.exitActuallyHurt(avoidPhase, self, completed);
                    }
                } finally {
                    SpellSchoolHitScope.exitPhaseCall(schoolPhaseCall);
                }
            } finally {
                this.goeticLegacy$standardDamage = previous;
            }
        }
    }

    /**
     * Runs just before actuallyHurt writes health. finalDamage is the local in slot 3, the amount
     * about to be subtracted. Cancelling skips the write and the rest of actuallyHurt.
     */
    @Inject(
        method = "actuallyHurt",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"
        ),
        cancellable = true,
        require = 1,
        allow = 1
    )
    private void goeticLegacy$shelterBeforeHealthWrite(
        DamageSource source,
        float incoming,
        CallbackInfo ci,
        @Local(index = 3) float finalDamage
    ) {
        // Player, client-side and other non-wrapped damage passes through untouched.
        if (!this.goeticLegacy$standardDamage) {
            return;
        }
        LivingEntity self = (LivingEntity) (Object) this;
        // Shelter is tried first. The hit is also cancelled if f_20890_ or m_213877_() turned true
        // while the damage was being computed.
        if (this.goeticLegacy$tryShelter(source, finalDamage) || this.f_20890_ || self.m_213877_()) {
            ci.cancel();
        }
    }

    /**
     * Injects where hurt reads DamageTypeTags.DAMAGES_HELMET; setting a return value makes hurt
     * return false at that point and skips everything after it.
     */
    @Inject(
        method = "hurt",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/tags/DamageTypeTags;DAMAGES_HELMET:Lnet/minecraft/tags/TagKey;"
        ),
        cancellable = true,
        require = 1,
        allow = 1
    )
    private void goeticLegacy$exitShelteredHit(
        DamageSource source,
        float amount,
        CallbackInfoReturnable<Boolean> cir
    ) {
        LivingEntity self = (LivingEntity) (Object) this;
        // consumeAvoided comes first in the chain, so it is called on every pass, even for
        // sheltered entities. The dead-or-removed test applies only to Mobs, matching the
        // wrapper's guard.
        if (NihilAvoidanceScope.consumeAvoided(self, source)
            || this.goeticLegacy$sheltered
            || self instanceof Mob && (this.f_20890_ || self.m_213877_())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Returns true at once if already sheltered, and false if f_20890_ is set or a check is
     * already running. Example: if the sanctuary handler damages this entity again, the inner call
     * returns false and the outer result is the one stored.
     */
    @Unique
    private boolean goeticLegacy$tryShelter(DamageSource source, float damage) {
        if (this.goeticLegacy$sheltered) {
            return true;
        }
        if (this.f_20890_ || this.goeticLegacy$shelterInProgress) {
            return false;
        }
        this.goeticLegacy$shelterInProgress = true;
        try {
            // Stored in the field so the later DAMAGES_HELMET injection in hurt also sees it and
            // returns false.
            this.goeticLegacy$sheltered = MyriadSanctuaryEvents.tryShelterBeforeDamage(
                (LivingEntity) (Object) this,
                source,
                damage
            );
            return this.goeticLegacy$sheltered;
        } finally {
            this.goeticLegacy$shelterInProgress = false;
        }
    }

    /**
     * Returns the health damage actually written, or 0 when the hit is rejected, cancelled, fully
     * absorbed, avoided or sheltered.
     */
    @Override
    public final float goeticLegacy$forceDamage(DamageSource source, float amount) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Rejects the call with 0 when any of these is true: f_46443_ is set on the level, source
        // is null, amount is NaN, infinite or not above zero, m_21224_() is true, the source is of
        // type DISMISSED, or m_6673_ accepts the source.
        if (self.m_9236_().f_46443_
            || source == null
            || !Float.isFinite(amount)
            || amount <= 0.0F
            || self.m_21224_()
            || source.m_276093_(ModDamageSource.DISMISSED)
            || self.m_6673_(source)) {
            return 0.0F;
        }
        // A Holy Armor DoT source takes its own path throughout. A failed claim returns 0 before
        // any scope is entered.
        HolyArmorDotDamageSource dot = source instanceof HolyArmorDotDamageSource dotSource ? dotSource : null;
        if (dot != null && !dot.claim(self, amount)) {
            return 0.0F;
        }
        // The Transfix flag is consumed here, before the attack event, so a cancelled attack still
        // uses it up. The sword scope is closed by the outer finally on every later return,
        // including the early 0 returns.
        Object swordForce = NihilSwordCombat.enterForceCall(self, source);
        boolean preserveOrdinaryInvul = TransfixScrollEffects.consumePreserveOrdinaryInvul(self, source);
        try {
            // A DoT fires the player-attack hook and other damage fires the living-attack hook;
            // either returning false ends the call with 0.
            if (dot != null ? !ForgeHooks.onPlayerAttack(self, source, amount)
                : !ForgeHooks.onLivingAttack(self, source, amount)) {
                return 0.0F;
            }

            float incoming = amount;
            // Only ordinary damage can be shield-blocked. If the event is cancelled, incoming is
            // left unchanged. Example: incoming 8 and blocked 5 gives 3; blocked 10 gives -2,
            // clamped to 0.
            if (dot == null && this.m_21275_(source)) {
                ShieldBlockEvent shield = ForgeHooks.onShieldBlock(self, source, incoming);
                if (!shield.isCanceled()) {
                    if (shield.shieldTakesDamage()) {
                        this.m_7909_(incoming);
                    }
                    float blocked = shield.getBlockedDamage();
                    incoming -= blocked;
                    // m_6728_ runs on the direct entity unless the source has tag f_268524_.
                    if (!source.m_269533_(DamageTypeTags.f_268524_)
                        && source.m_7640_() instanceof LivingEntity attacker) {
                        this.m_6728_(attacker);
                    }
                    incoming = Math.max(0.0F, incoming);
                }
            }

            // The force scope encloses the dispatch scope, and settleHurtEvent reads the hurt
            // result while dispatch is still open. The same order is used around onLivingHurt in
            // the player's actuallyHurt.
            Object avoidForce = NihilAvoidanceScope.enterForceDamage(self, source);
            NihilAvoidanceScope.Decision confirmedAvoidance = null;
            float hurtAmount;
            try {
                Object dispatch = NihilAvoidanceScope.enterHurtDispatch(self, source);
                try {
                    hurtAmount = dot != null
                        ? dot.postHurt()
                        : ForgeHooks.onLivingHurt(self, source, incoming);
                    confirmedAvoidance = NihilAvoidanceScope.settleHurtEvent(self, source, hurtAmount);
                } finally {
                    NihilAvoidanceScope.exitHurtDispatch(dispatch);
                }
            } finally {
                NihilAvoidanceScope.exitForceDamage(avoidForce);
            }
            // A result of zero or below ends the hit. If avoidance was confirmed, an ordinary hit
            // without the Transfix flag first gets dodge invulnerability based on the post-shield
            // incoming, and then the avoidance is committed.
            if (hurtAmount <= 0.0F) {
                if (confirmedAvoidance != null) {
                    if (dot == null && !preserveOrdinaryInvul) {
                        NihilArmorEvents.applyDodgeInvulnerability(self, incoming);
                    }
                    NihilArmorEvents.commitVoidAvoidance(self, source, confirmedAvoidance);
                }
                return 0.0F;
            }

            // DoT damage skips armor, enchantment and absorption reduction; ordinary damage
            // passes through them.
            float healthDamage = hurtAmount;
            if (dot == null) {
                // Example: hurtAmount 6 with absorption 4 gives healthDamage 2, absorbed 4 and
                // absorption set to 0. hurtAmount 3 with absorption 4 gives healthDamage 0,
                // absorbed 3 and absorption 1. The sword is notified only if absorption actually
                // went down after the write.
                hurtAmount = this.m_21161_(source, hurtAmount);
                hurtAmount = this.m_6515_(source, hurtAmount);
                float absorptionBefore = self.m_6103_();
                healthDamage = Math.max(hurtAmount - absorptionBefore, 0.0F);
                float absorbed = hurtAmount - healthDamage;
                self.m_7911_(absorptionBefore - absorbed);
                if (absorbed > 0.0F && self.m_6103_() < absorptionBefore) {
                    NihilSwordCombat.forceDamageCommitted(self, source);
                }
            }
            // A non-finite or non-positive result returns 0, so a hit fully soaked by absorption
            // stops here after the absorption change.
            float finalDamage = dot != null
                ? dot.postDamage()
                : ForgeHooks.onLivingDamage(self, source, healthDamage);
            if (!Float.isFinite(finalDamage) || finalDamage <= 0.0F) {
                return 0.0F;
            }
            // This is the last check before health and the combat tracker change, and it mirrors
            // the check in actuallyHurt. A successful shelter also leaves goeticLegacy$sheltered
            // set.
            if (this.goeticLegacy$tryShelter(source, finalDamage) || this.f_20890_ || self.m_213877_()) {
                return 0.0F;
            }

            // The combat tracker records the hit before the write. Health is then reread, so the
            // sword commit fires only when the value really went below before.
            self.m_21231_().m_289194_(source, finalDamage);
            float before = self.m_21223_();
            self.m_21153_(before - finalDamage);
            if (self.m_21223_() < before) {
                NihilSwordCombat.forceDamageCommitted(self, source);
            }
            LanternSoulCaptureService.healthCommitted(self, source, before);
            if (dot != null) {
                dot.markCommitted();
            }
            self.m_146850_(GameEvent.f_223706_);

            // The accessor records this source and the level's m_46467_() as the last damage,
            // which hurt would otherwise set.
            LivingEntityDamageSourceAccessor damageSource = (LivingEntityDamageSourceAccessor) self;
            damageSource.goeticLegacy$setLastDamageSource(source);
            damageSource.goeticLegacy$setLastDamageStamp(self.m_9236_().m_46467_());

            // m_6703_ is skipped for sources with tag f_268718_. A player attacker, or a tamed
            // animal (m_21824_ true), sets f_20889_ to 100; for a tamed animal f_20888_ becomes
            // the owner only when the owner is a Player, else null.
            Entity attacker = source.m_7639_();
            if (attacker instanceof LivingEntity living && !source.m_269533_(DamageTypeTags.f_268718_)) {
                self.m_6703_(living);
            }
            if (attacker instanceof Player player) {
                this.f_20889_ = 100;
                this.f_20888_ = player;
            } else if (attacker instanceof TamableAnimal tamable && tamable.m_21824_()) {
                LivingEntity owner = tamable.m_269323_();
                this.f_20889_ = 100;
                this.f_20888_ = owner instanceof Player player ? player : null;
            }
            // Holy Armor DoT and preserved Transfix hits never receive vanilla i-frames.
            if (dot == null && !preserveOrdinaryInvul) {
                // f_20898_ takes the post-shield amount, before armor, enchantment and absorption
                // reduction.
                self.f_19802_ = 20;
                this.f_20898_ = incoming;
            }
            // f_20917_ and f_20916_ are both set to 10 for every committed hit, DoT included, and
            // the level is notified through m_269196_.
            self.f_20917_ = 10;
            self.f_20916_ = self.f_20917_;
            self.m_9236_().m_269196_(self, source);
            // If m_21224_() is true after the write, the totem check via the accessor can cancel
            // death. Otherwise a non-null m_5592_ sound plays with m_6121_ and m_6100_, and
            // m_6667_ runs. A surviving entity gets m_6677_ instead.
            if (self.m_21224_()) {
                if (!((LivingEntityTotemAccessor) self).goeticLegacy$checkTotemDeathProtection(source)) {
                    SoundEvent deathSound = this.m_5592_();
                    if (deathSound != null) {
                        self.m_5496_(deathSound, this.m_6121_(), this.m_6100_());
                    }
                    self.m_6667_(source);
                }
            } else {
                this.m_6677_(source);
            }
            return Math.max(0.0F, finalDamage);
        } finally {
            NihilSwordCombat.exitForceCall(swordForce);
        }
    }

    /**
     * Shadowed LivingEntity methods called on this from forceDamage.
     */
    @Shadow public abstract float m_6103_();
    @Shadow public abstract void m_7911_(float absorptionAmount);
    @Shadow protected abstract float m_21161_(DamageSource source, float amount);
    @Shadow protected abstract float m_6515_(DamageSource source, float amount);
    @Shadow public abstract boolean m_21275_(DamageSource source);
    @Shadow protected abstract void m_7909_(float amount);
    @Shadow protected abstract void m_6728_(LivingEntity target);
    @Shadow protected abstract SoundEvent m_5592_();
    @Shadow protected abstract float m_6121_();
    @Shadow protected abstract float m_6100_();
    @Shadow protected abstract void m_6677_(DamageSource source);
    @Shadow public abstract boolean m_21224_();
    @Shadow public abstract boolean m_6084_();
    @Shadow public abstract void m_21153_(float health);
    @Shadow public abstract void m_6667_(DamageSource source);
}
