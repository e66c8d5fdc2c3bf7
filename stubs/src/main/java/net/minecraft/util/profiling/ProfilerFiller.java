// Stand-in for net.minecraft.util.profiling.ProfilerFiller (host/library type; only what the mod uses).
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
