// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType (host type; only what the mod uses).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<Boolean> f_26334_ = new MemoryModuleType<>("admiring_item");
    public static final MemoryModuleType<Boolean> f_26336_ = new MemoryModuleType<>("admiring_disabled");
    public static final MemoryModuleType<LivingEntity> f_26382_ = new MemoryModuleType<>("avoid_target");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * toString gives the bare name; the game's gives the namespaced registry key.
     */
    @Override
    public String toString() {
        return name;
    }
}
