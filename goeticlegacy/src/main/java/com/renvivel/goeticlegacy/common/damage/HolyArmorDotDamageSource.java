/*
 * Settles a player's stored damage-over-time total as one forced hit, carried by a single-use
 * DamageSource subclass. settlePending takes a float-sized part of the persistent accumulator,
 * hands this source to the player's IForcedDamageTarget bridge, and refunds whatever part was not
 * committed. Only markCommitted makes the amount count as dealt.
 */
package com.renvivel.goeticlegacy.common.damage;

import com.renvivel.goeticlegacy.mixin.damage.ServerPlayerDotProtectionAccessor;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;

public final class HolyArmorDotDamageSource extends DamageSource {
    private final Player target;
    private final float amount;
    /**
     * claimed lets claim succeed at most once, and committed stays 0 until markCommitted copies
     * the amount into it.
     */
    private boolean claimed;
    private float committed;

    private HolyArmorDotDamageSource(Player target, float amount) {
        super(target.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268515_));
        this.target = target;
        this.amount = amount;
    }

    public static boolean isSettlement(LivingEntity target, DamageSource source) {
        return source instanceof HolyArmorDotDamageSource dot && dot.target == target;
    }

    public static double settlePending(Player player) {
        if (player.m_9236_().f_46443_ || !(player instanceof IForcedDamageTarget bridge)) return 0;
        CompoundTag data = player.getPersistentData();
        double pending = data.m_128459_("holyDotAccumulator");
        if (!Double.isFinite(pending) || pending <= 0) return 0;
        float amount = (float) Math.min(pending, Float.MAX_VALUE);
        // Float rounding can land above pending. For example, pending 1e-46 rounds up to the
        // smallest positive float, nextDown lowers that to 0, and the next check returns. This
        // keeps pending - amount non-negative.
        if (amount > pending) {
            amount = Math.nextDown(amount);
        }
        if (amount <= 0) return 0;
        HolyArmorDotDamageSource source = new HolyArmorDotDamageSource(player, amount);
        // The accumulator is lowered before the hit is forced, so anything reading it during the
        // hit already sees this amount as taken.
        data.m_128347_("holyDotAccumulator", pending - amount);
        try {
            bridge.goeticLegacy$forceDamage(source, amount);
            // The float that forceDamage returns is ignored. The committed field decides both the
            // return value and the refund, and the finally block refunds the full amount if
            // forceDamage throws before markCommitted.
            return source.committed;
        } finally {
            // Give back whatever part of the settled amount was not actually dealt
            double refund = amount - source.committed;
            if (refund > 0) {
                data.m_128347_("holyDotAccumulator",
                        data.m_128459_("holyDotAccumulator") + refund);
            }
        }
    }

    public boolean claim(LivingEntity target, float amount) {
        // Matches target by instance and amount by exact float equality, so any other target or
        // amount is refused.
        if (this.target != target || this.amount != amount || this.claimed) return false;
        if (this.target.m_5833_()) return false;
        // Invulnerable or spawn-protected players are not hit unless the damage type bypasses invulnerability.
        if (!this.m_269533_(DamageTypeTags.f_268738_)
                && (this.target.m_150110_().f_35934_
                || target instanceof ServerPlayerDotProtectionAccessor protection && protection.goeticLegacy$getSpawnInvulnerableTime() > 0)) return false;
        this.claimed = true;
        return true;
    }

    public float postHurt() {
        // A cancelled event yields 0. Otherwise the source's own amount is returned, not a value
        // read back from the event.
        return post(new LivingHurtEvent(this.target, this, this.amount)) ? 0 : this.amount;
    }

    public float postDamage() {
        return post(new LivingDamageEvent(this.target, this, this.amount)) ? 0 : this.amount;
    }

    private boolean post(Event event) {
        try (TrueDamageEventContext.Scope ignored = TrueDamageEventContext.beginEvent(event)) {
            return MinecraftForge.EVENT_BUS.post(event);
        }
    }

    public void markCommitted() {
        this.committed = this.amount;
    }
}
