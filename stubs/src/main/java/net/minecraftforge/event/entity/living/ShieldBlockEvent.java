// Stand-in for Forge's net.minecraftforge.event.entity.living.ShieldBlockEvent (host type; only what the mod uses).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalBlockedDamage;
    private float blockedDamage;
    private boolean shieldTakesDamage = true;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.source = source;
        this.originalBlockedDamage = blocked;
        this.blockedDamage = blocked;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public float getOriginalBlockedDamage() {
        return originalBlockedDamage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void setBlockedDamage(float blocked) {
        this.blockedDamage = Math.min(blocked, originalBlockedDamage);
    }

    /**
     * Always true here because the stub has no setter, while Forge lets listeners turn shield
     * damage off.
     */
    public boolean shieldTakesDamage() {
        return shieldTakesDamage;
    }

}
