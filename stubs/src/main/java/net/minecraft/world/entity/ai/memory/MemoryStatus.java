// Stand-in for net.minecraft.world.entity.ai.memory.MemoryStatus (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.memory;

public class MemoryStatus {
}
