// Stand-in for net.minecraft.util.profiling.ProfilerFiller (host/library type; only what the mod uses).
// Profiling does nothing here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
