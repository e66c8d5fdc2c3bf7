// Stand-in for the Goety mod's com.Polarice3.Goety.common.capabilities.soulenergy.FocusCooldown (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.capabilities.soulenergy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** A player's focus cooldowns, counted down by game ticks. */
public class FocusCooldown {
    public final Map<Item, CooldownInstance> cooldowns = new HashMap<>();
    public final Map<String, CooldownInstance> cooldownsSpecific = new HashMap<>();
    private long lastTick = Long.MIN_VALUE;

    public static String keyOf(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + (stack.m_41782_() ? stack.m_41783_().toString() : "");
    }

    /** Counts every cooldown down to the given game time, dropping the finished ones. */
    public void advanceTo(long gameTime) {
        if (this.lastTick != Long.MIN_VALUE && gameTime > this.lastTick) {
            int elapsed = (int) Math.min(Integer.MAX_VALUE, gameTime - this.lastTick);
            tick(this.cooldowns, elapsed);
            tick(this.cooldownsSpecific, elapsed);
        }
        this.lastTick = gameTime;
    }

    private static void tick(Map<?, CooldownInstance> map, int elapsed) {
        Iterator<CooldownInstance> iterator = map.values().iterator();
        while (iterator.hasNext()) {
            CooldownInstance instance = iterator.next();
            instance.decrease(elapsed);
            if (instance.getCooldown() <= 0) {
                iterator.remove();
            }
        }
    }

    public void addCooldown(Player player, Item item, int duration) {
        this.cooldowns.put(item, new CooldownInstance(duration));
        this.onCooldownStarted(player, item, duration);
    }

    public void addCooldown(Player player, ItemStack stack, int duration) {
        this.cooldownsSpecific.put(keyOf(stack), new CooldownInstance(duration));
        this.onSpecificCooldownStarted(player, stack, duration);
    }

    protected void onCooldownStarted(Player player, Item item, int duration) {
    }

    protected void onSpecificCooldownStarted(Player player, ItemStack stack, int duration) {
    }

    private CooldownInstance find(ItemStack stack) {
        CooldownInstance specific = this.cooldownsSpecific.get(keyOf(stack));
        return specific != null ? specific : this.cooldowns.get(stack.m_41720_());
    }

    public boolean isOnCooldown(ItemStack stack) {
        return this.find(stack) != null;
    }

    public float getCooldownPercent(ItemStack stack) {
        CooldownInstance instance = this.find(stack);
        return instance == null ? 0.0F : instance.getPercent();
    }

    public static class CooldownInstance {
        private final int total;
        private int cooldown;

        public CooldownInstance(int cooldown) {
            this.total = cooldown;
            this.cooldown = cooldown;
        }

        public int getCooldown() {
            return this.cooldown;
        }

        public int getTotal() {
            return this.total;
        }

        public void decrease(int amount) {
            this.cooldown = Math.max(0, this.cooldown - amount);
        }

        public float getPercent() {
            return this.total <= 0 ? 0.0F : (float) this.cooldown / (float) this.total;
        }
    }
}
