// Stand-in for net.minecraftforge.common.crafting.conditions.IConditionSerializer (host/library type; only what the mod uses).
package net.minecraftforge.common.crafting.conditions;

public interface IConditionSerializer<T> {
}
