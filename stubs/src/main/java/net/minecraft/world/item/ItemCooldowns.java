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

    public void m_41518_() {
        this.f_41516_++;
        this.f_41515_.values().removeIf(cooldown -> cooldown.endTime <= this.f_41516_);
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

    public void m_41524_(Item item, int ticks) {
        this.f_41515_.put(item, new CooldownInstance(this.f_41516_, this.f_41516_ + ticks));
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
