// Stand-in for net.minecraft.world.entity.EquipmentSlot (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class EquipmentSlot {
    public static class Type {
    }
}
