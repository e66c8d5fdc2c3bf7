/*
 * Applies damage to a living entity directly, without calling its hurt method, while still firing
 * the Forge attack, shield, hurt and damage hooks in that order. HolyArmorDotDamageSource hits
 * take a reduced route: they must claim the hit, go through onPlayerAttack, skip shield handling
 * and the m_21161_/m_6515_/absorption steps, and take their hurt and damage amounts from the
 * source itself. After health drops, it records the source and time through
 * LivingEntityDamageSourceAccessor, updates attacker-related fields, and runs death or hurt
 * handling, with totem protection through LivingEntityTotemAccessor. The result is the health
 * removed, or 0 when the hit is refused.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageTarget;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LivingEntity.class)
public abstract class LivingEntityForceDamageMixin implements IForcedDamageTarget {
    @Shadow protected float f_20898_;
    @Shadow protected Player f_20888_;
    @Shadow protected int f_20889_;

    @Shadow public abstract float m_6103_();
    @Shadow public abstract void m_7911_(float amount);
    @Shadow protected abstract float m_21161_(DamageSource source, float amount);
    @Shadow protected abstract float m_6515_(DamageSource source, float amount);
    @Shadow public abstract boolean m_21275_(DamageSource source);
    @Shadow protected abstract void m_7909_(float damage);
    @Shadow protected abstract void m_6728_(LivingEntity attacker);
    @Shadow protected abstract net.minecraft.sounds.SoundEvent m_5592_();
    @Shadow protected abstract float m_6121_();
    @Shadow protected abstract float m_6100_();
    @Shadow protected abstract void m_6677_(DamageSource source);
    @Shadow public abstract boolean m_21224_();
    @Shadow public abstract boolean m_6084_();
    @Shadow public abstract void m_21153_(float health);
    @Shadow public abstract void m_6667_(DamageSource source);

    @Override
    public final float goeticLegacy$forceDamage(DamageSource source, float amount) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Refusal returns 0 when the level's f_46443_ flag is set, the source is null, the amount
        // is NaN, infinite or not above 0, m_21224_ is already true, the source is Goety's
        // DISMISSED type, or m_6673_ rejects the source.
        if (self.m_9236_().f_46443_
            || source == null
            || !Float.isFinite(amount)
            || amount <= 0.0f
            || self.m_21224_()
            || source.m_276093_(ModDamageSource.DISMISSED)
            || self.m_6673_(source)) {
            return 0.0f;
        }

        HolyArmorDotDamageSource dot =
            source instanceof HolyArmorDotDamageSource dotSource ? dotSource : null;
        // A false claim for this entity and amount drops the DoT hit before any Forge hook fires.
        if (dot != null && !dot.claim(self, amount)) {
            return 0.0f;
        }

        // Either hook returning false ends the hit with 0.
        if (!(dot != null
            ? ForgeHooks.onPlayerAttack(self, source, amount)
            : ForgeHooks.onLivingAttack(self, source, amount))) {
            return 0.0f;
        }
        // incoming is the amount left after shield blocking; for non-DoT hits it is later stored
        // in f_20898_.
        float incoming = amount;
        // Shield handling runs only for non-DoT sources for which m_21275_ is true; a canceled
        // ShieldBlockEvent leaves the full amount.
        if (dot == null && this.m_21275_(source)) {
            ShieldBlockEvent shield = ForgeHooks.onShieldBlock(self, source, incoming);
            if (!shield.isCanceled()) {
                if (shield.shieldTakesDamage()) {
                    this.m_7909_(incoming);
                }
                // Example: 6 incoming with 6 blocked leaves 0; a blocked value above incoming goes
                // negative, which the clamp below raises to 0.
                float blocked = shield.getBlockedDamage();
                incoming -= blocked;
                if (!source.m_269533_(DamageTypeTags.f_268524_)
                    && source.m_7640_() instanceof LivingEntity blockedAttacker) {
                    this.m_6728_(blockedAttacker);
                }
                incoming = Math.max(0.0f, incoming);
            }
        }

        // A result of 0 or less from the hurt step stops the hit before any further reduction.
        float hurtAmount = dot != null ? dot.postHurt() : ForgeHooks.onLivingHurt(self, source, incoming);
        if (hurtAmount <= 0.0f) {
            return 0.0f;
        }
        float healthDamage = hurtAmount;
        if (dot == null) {
            hurtAmount = this.m_21161_(source, hurtAmount);
            hurtAmount = this.m_6515_(source, hurtAmount);
            // Absorption soaks first: with 10 left after m_21161_ and m_6515_ and 4 absorption,
            // healthDamage is 6 and absorption becomes 4 - (10 - 6) = 0; with 3 left, healthDamage
            // is 0 and absorption becomes 1.
            float absorptionBefore = this.m_6103_();
            healthDamage = Math.max(hurtAmount - absorptionBefore, 0.0f);
            this.m_7911_(absorptionBefore - (hurtAmount - healthDamage));
        }
        float finalDamage = dot != null ? dot.postDamage() : ForgeHooks.onLivingDamage(self, source, healthDamage);
        if (!Float.isFinite(finalDamage) || finalDamage <= 0.0f) {
            return 0.0f;
        }

        // finalDamage is passed to m_21231_().m_289194_ and subtracted from m_21223_ through
        // m_21153_; markCommitted only runs after health is lowered.
        self.m_21231_().m_289194_(source, finalDamage);
        self.m_21153_(self.m_21223_() - finalDamage);
        if (dot != null) dot.markCommitted();
        self.m_146850_(GameEvent.f_223706_);

        LivingEntityDamageSourceAccessor damageSource = (LivingEntityDamageSourceAccessor) this;
        damageSource.goeticLegacy$setLastDamageSource(source);
        // The stamp is the level's m_46467_ value at the moment of the hit.
        damageSource.goeticLegacy$setLastDamageStamp(self.m_9236_().m_46467_());

        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living && !source.m_269533_(DamageTypeTags.f_268718_)) {
            self.m_6703_(living);
        }
        // A player attacker, or the owner of a TamableAnimal for which m_21824_ is true, goes into
        // f_20888_ with f_20889_ set to 100; an owner that isn't a player sets f_20888_ to null.
        if (attacker instanceof Player player) {
            this.f_20889_ = 100;
            this.f_20888_ = player;
        } else if (attacker instanceof TamableAnimal tamable && tamable.m_21824_()) {
            LivingEntity owner = tamable.m_269323_();
            this.f_20889_ = 100;
            this.f_20888_ = owner instanceof Player player ? player : null;
        }
        // DoT hits leave f_19802_ and f_20898_ as they were.
        if (dot == null) {
            self.f_19802_ = 20;
            this.f_20898_ = incoming;
        }
        self.f_20917_ = 10;
        self.f_20916_ = self.f_20917_;

        self.m_9236_().m_269196_(self, source);
        // If m_21224_ is now true and the totem check returns false, the m_5592_ sound plays when
        // not null and m_6667_ runs; a true totem result skips both, and a living entity gets
        // m_6677_ instead.
        if (self.m_21224_()) {
            if (!((LivingEntityTotemAccessor) self).goeticLegacy$checkTotemDeathProtection(source)) {
                net.minecraft.sounds.SoundEvent deathSound = this.m_5592_();
                if (deathSound != null) {
                    self.m_5496_(deathSound, this.m_6121_(), this.m_6100_());
                }
                this.m_6667_(source);
            }
        } else {
            this.m_6677_(source);
        }
        // finalDamage is already above 0 here, so the clamp never changes it.
        return Math.max(0.0f, finalDamage);
    }
}
