// Stand-in for net.minecraftforge.entity.IEntityAdditionalSpawnData (host/library type; only what the mod uses).
package net.minecraftforge.entity;

public interface IEntityAdditionalSpawnData {
}
