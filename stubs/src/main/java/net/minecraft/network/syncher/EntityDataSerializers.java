// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (host/library type; only what the mod uses).
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
