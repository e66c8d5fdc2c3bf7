// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns (host type; per-item cooldowns counted in ticks).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, CooldownInstance> f_41515_ = new HashMap<>();
    private int f_41516_;

    public boolean m_41519_(Item item) {
        return this.f_41515_.containsKey(item);
    }

    /** tick: the clock goes on a tick, and each cooldown that has run out ends. */
    public void m_41518_() {
        this.f_41516_++;
        for (var entries = this.f_41515_.entrySet().iterator(); entries.hasNext(); ) {
            var cooldown = entries.next();
            if (cooldown.getValue().endTime <= this.f_41516_) {
                entries.remove();
                onCooldownEnded(cooldown.getKey());
            }
        }
    }

    /** How much of the item's cooldown is left, from 1 at its start to 0 when it is over. */
    public float m_41521_(Item item, float partialTick) {
        CooldownInstance cooldown = this.f_41515_.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float total = cooldown.endTime - cooldown.startTime;
        float left = cooldown.endTime - (this.f_41516_ + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    /** addCooldown: the item is on cooldown for the ticks from now. */
    public void m_41524_(Item item, int ticks) {
        this.f_41515_.put(item, new CooldownInstance(this.f_41516_, this.f_41516_ + ticks));
        onCooldownStarted(item, ticks);
    }

    /** Host: the item's cooldown ends now. */
    public void removeCooldown(Item item) {
        this.f_41515_.remove(item);
        onCooldownEnded(item);
    }

    /** A cooldown started (ServerItemCooldowns tells its player's client). */
    protected void onCooldownStarted(Item item, int ticks) {
    }

    /** A cooldown ended, run out or removed. */
    protected void onCooldownEnded(Item item) {
    }

    static class CooldownInstance {
        final int startTime;
        final int endTime;

        CooldownInstance(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
