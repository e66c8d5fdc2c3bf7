// Stand-in for net.minecraftforge.items.wrapper.EntityEquipmentInvWrapper (host/library type; only what the mod uses).
package net.minecraftforge.items.wrapper;

public class EntityEquipmentInvWrapper {
}
