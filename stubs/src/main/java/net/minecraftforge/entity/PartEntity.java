// Stand-in for net.minecraftforge.entity.PartEntity (host/library type; only what the mod uses).
package net.minecraftforge.entity;

public class PartEntity<T> {
}
