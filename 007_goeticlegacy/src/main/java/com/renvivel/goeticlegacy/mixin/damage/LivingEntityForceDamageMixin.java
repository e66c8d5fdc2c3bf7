/*
 * Redirects LivingEntity damage through a shelter check and adds a separate damage path. The
 * wrapper around both actuallyHurt calls in hurt sets goeticLegacy$standardDamage for the length
 * of each call. The setHealth hook inside actuallyHurt reads that flag and lets
 * MyriadSanctuaryEvents shelter the entity before health is written. While goeticLegacy$sheltered
 * is true, hurt skips actuallyHurt and returns false at its DAMAGES_HELMET read.
 * goeticLegacy$forceDamage runs its own chain of Forge hooks, shield, reductions, absorption and
 * health write, and uses the same shelter check just before health changes.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageTarget;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;
import com.renvivel.goeticlegacy.common.myriadtesseract.MyriadSanctuaryEvents;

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

@Mixin(LivingEntity.class)
public abstract class LivingEntityForceDamageMixin implements IForcedDamageTarget {
    @Shadow protected float f_20898_;
    @Shadow protected boolean f_20890_;
    @Shadow protected Player f_20888_;
    @Shadow protected int f_20889_;
    @Shadow public abstract float m_6103_();
    @Shadow public abstract void m_7911_(float amount);
    @Shadow protected abstract float m_21161_(DamageSource source, float amount);
    @Shadow protected abstract float m_6515_(DamageSource source, float amount);
    @Shadow public abstract boolean m_21275_(DamageSource source);
    @Shadow protected abstract void m_7909_(float amount);
    @Shadow protected abstract void m_6728_(LivingEntity attacker);
    @Shadow protected abstract SoundEvent m_5592_();
    @Shadow protected abstract float m_6121_();
    @Shadow protected abstract float m_6100_();
    @Shadow protected abstract void m_6677_(DamageSource source);
    @Shadow public abstract boolean m_21224_();
    @Shadow public abstract boolean m_6084_();
    @Shadow public abstract void m_21153_(float health);
    @Shadow public abstract void m_6667_(DamageSource source);


    /**
     * True only while a wrapped actuallyHurt call runs on a Mob whose m_9236_().f_46443_ is false;
     * the setHealth hook does nothing unless it is set.
     */
    @Unique private boolean goeticLegacy$standardDamage;
    /**
     * Reentry guard, set only while MyriadSanctuaryEvents.tryShelterBeforeDamage runs, so a nested
     * attempt gets false instead of recursing.
     */
    @Unique private boolean goeticLegacy$shelterInProgress;
    /**
     * Result of the last shelter attempt; while true, hurt returns false and both damage paths
     * stop before health changes.
     */
    @Unique private boolean goeticLegacy$sheltered;


    /**
     * require and allow of 2 make the mixin fail unless exactly two actuallyHurt calls in hurt are
     * matched.
     */
    @WrapOperation(method = "hurt", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V"),
            require = 2, allow = 2)
    private void goeticLegacy$scopeStandardDamage(LivingEntity self, DamageSource source, float amount,
                                                  Operation<Void> original) {
        // The whole actuallyHurt call is skipped when sheltered, or for a Mob whose f_20890_ is
        // set or whose m_213877_() is true.
        if (goeticLegacy$sheltered || self instanceof Mob && (f_20890_ || self.m_213877_())) return;
        // The previous value is restored in finally, so a nested hurt call or an exception leaves
        // the outer call's flag as it was.
        boolean previous = goeticLegacy$standardDamage;
        goeticLegacy$standardDamage = self instanceof Mob && !self.m_9236_().f_46443_;
        try {
            original.call(self, source, amount);
        } finally {
            goeticLegacy$standardDamage = previous;
        }
    }

    /**
     * finalDamage is the float local in slot 3 of actuallyHurt at the point where setHealth is
     * about to be called, and it is the amount passed to the shelter check.
     */
    @Inject(method = "actuallyHurt",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"),
            cancellable = true, require = 1, allow = 1)
    private void goeticLegacy$shelterBeforeHealthWrite(DamageSource source, float amount, CallbackInfo ci,
                                                       @Local(index = 3) float finalDamage) {
        if (!goeticLegacy$standardDamage) return;
        LivingEntity self = (LivingEntity) (Object) this;
        // The shelter is tried first; the health write is also cancelled when f_20890_ is set or
        // m_213877_() is true.
        if (goeticLegacy$tryShelter(source, finalDamage) || f_20890_ || self.m_213877_()) ci.cancel();
    }

    /**
     * At the DAMAGES_HELMET read, hurt returns false for a sheltered entity or for a Mob with
     * f_20890_ set or m_213877_() true.
     */
    @Inject(method = "hurt",
            at = @At(value = "FIELD", target = "Lnet/minecraft/tags/DamageTypeTags;DAMAGES_HELMET:Lnet/minecraft/tags/TagKey;"),
            cancellable = true, require = 1, allow = 1)
    private void goeticLegacy$exitShelteredHit(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (goeticLegacy$sheltered || self instanceof Mob && (f_20890_ || self.m_213877_())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Returns true at once if already sheltered. Returns false without asking when f_20890_ is set
     * or a check is already running. Otherwise it stores and returns the verdict of
     * MyriadSanctuaryEvents.
     */
    @Unique
    private boolean goeticLegacy$tryShelter(DamageSource source, float finalDamage) {
        if (goeticLegacy$sheltered) return true;
        if (f_20890_ || goeticLegacy$shelterInProgress) return false;
        goeticLegacy$shelterInProgress = true;
        try {
            goeticLegacy$sheltered = MyriadSanctuaryEvents.tryShelterBeforeDamage(
                    (LivingEntity) (Object) this, source, finalDamage);
            return goeticLegacy$sheltered;
        } finally {
            goeticLegacy$shelterInProgress = false;
        }
    }

    /**
     * Applies damage without going through hurt and returns the health removed. It returns 0 when
     * any step rejects the hit.
     */
    @Override
    public final float goeticLegacy$forceDamage(DamageSource source, float amount) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Rejects the hit when m_9236_().f_46443_ is set, the source is null, the amount is NaN,
        // infinite or not positive, m_21224_() is true, the source matches
        // ModDamageSource.DISMISSED, or m_6673_ accepts the source.
        if (self.m_9236_().f_46443_ || source == null || !Float.isFinite(amount) || amount <= 0.0F
                || self.m_21224_() || source.m_276093_(ModDamageSource.DISMISSED) || self.m_6673_(source)) {
            return 0.0F;
        }

        // A HolyArmorDotDamageSource must accept claim. It then uses the player-attack hook and
        // its own postHurt and postDamage, and it skips the shield, m_21161_, m_6515_ and
        // absorption steps.
        HolyArmorDotDamageSource settlement = source instanceof HolyArmorDotDamageSource dot ? dot : null;
        if (settlement != null && !settlement.claim(self, amount)) return 0.0F;

        // Either Forge attack hook returning false cancels the hit.
        if (settlement != null ? !ForgeHooks.onPlayerAttack(self, source, amount)
                : !ForgeHooks.onLivingAttack(self, source, amount)) {
            return 0.0F;
        }

        float damage = amount;
        // Only non-settlement hits are tested with m_21275_. If the ShieldBlockEvent is not
        // cancelled, the blocked amount is subtracted and the result clamped at zero; for example
        // 8 damage with 5 blocked leaves 3. m_6728_ runs on a living direct entity unless the
        // source has tag f_268524_.
        if (settlement == null && this.m_21275_(source)) {
            ShieldBlockEvent shield = ForgeHooks.onShieldBlock(self, source, damage);
            if (!shield.isCanceled()) {
                if (shield.shieldTakesDamage()) this.m_7909_(damage);
                damage -= shield.getBlockedDamage();
                Entity attacker;
                if (!source.m_269533_(DamageTypeTags.f_268524_)
                        && (attacker = source.m_7640_()) instanceof LivingEntity living) {
                    this.m_6728_(living);
                }
                damage = Math.max(0.0F, damage);
            }
        }

        // A non-positive amount here ends the hit before any reduction.
        float hurtAmount = settlement != null ? settlement.postHurt() : ForgeHooks.onLivingHurt(self, source, damage);
        if (hurtAmount <= 0.0F) return 0.0F;

        float healthDamage = hurtAmount;
        if (settlement == null) {
            // Reduced by m_21161_ and then m_6515_, then absorption is spent first. With 6 damage
            // and 4 absorption, healthDamage is 2 and m_7911_ receives 4 - (6 - 2) = 0.
            hurtAmount = this.m_21161_(source, hurtAmount);
            hurtAmount = this.m_6515_(source, hurtAmount);
            float absorbed = this.m_6103_();
            healthDamage = Math.max(hurtAmount - absorbed, 0.0F);
            this.m_7911_(absorbed - (hurtAmount - healthDamage));
        }

        healthDamage = settlement != null ? settlement.postDamage() : ForgeHooks.onLivingDamage(self, source, healthDamage);
        // A NaN, infinite or non-positive final amount stops the hit.
        if (!Float.isFinite(healthDamage) || healthDamage <= 0.0F) return 0.0F;

        // Last shelter chance with the exact health loss after every hook. f_20890_ and
        // m_213877_() are checked again just before health changes.
        if (goeticLegacy$tryShelter(source, healthDamage)) return 0.0F;
        if (this.f_20890_ || self.m_213877_()) return 0.0F;

        self.m_21231_().m_289194_(source, healthDamage);
        // Health is read before the write, so LanternSoulCaptureService receives the value from
        // before this hit.
        float before = self.m_21223_();
        this.m_21153_(before - healthDamage);
        LanternSoulCaptureService.healthCommitted(self, source, before);
        if (settlement != null) settlement.markCommitted();
        self.m_146850_(GameEvent.f_223706_);

        // Records the source and the m_46467_ value through LivingEntityDamageSourceAccessor.
        LivingEntityDamageSourceAccessor mark = (LivingEntityDamageSourceAccessor) self;
        mark.goeticLegacy$setLastDamageSource(source);
        mark.goeticLegacy$setLastDamageStamp(self.m_9236_().m_46467_());

        Entity attacker;
        // m_6703_ receives the causing entity when it is living, unless the source has tag
        // f_268718_.
        if ((attacker = source.m_7639_()) instanceof LivingEntity living
                && !source.m_269533_(DamageTypeTags.f_268718_)) {
            self.m_6703_(living);
        }

        // A Player attacker is stored in f_20888_. For a tamed TamableAnimal, its owner is stored
        // if that owner is a Player, otherwise null. Both cases set f_20889_ to 100.
        if (attacker instanceof Player player) {
            this.f_20889_ = 100;
            this.f_20888_ = player;
        } else if (attacker instanceof TamableAnimal tamable && tamable.m_21824_()) {
            LivingEntity owner = tamable.m_269323_();
            this.f_20889_ = 100;
            this.f_20888_ = owner instanceof Player player ? player : null;
        }

        // Settlement hits leave f_19802_ and f_20898_ untouched. Other hits store the post-shield
        // amount, before reductions and absorption, in f_20898_.
        if (settlement == null) {
            self.f_19802_ = 20;
            this.f_20898_ = damage;
        }
        self.f_20917_ = 10;
        self.f_20916_ = self.f_20917_;

        self.m_9236_().m_269196_(self, source);
        // When m_21224_() is true after the write, the totem check runs first; only if it fails
        // does the death sound play and m_6667_ run. A surviving entity gets m_6677_ instead.
        if (this.m_21224_()) {
            if (!((LivingEntityTotemAccessor) this).goeticLegacy$checkTotemDeathProtection(source)) {
                SoundEvent deathSound = this.m_5592_();
                if (deathSound != null) self.m_5496_(deathSound, this.m_6121_(), this.m_6100_());
                this.m_6667_(source);
            }
        } else {
            this.m_6677_(source);
        }

        return Math.max(0.0F, healthDamage);
    }
}
