// Stand-in for net.minecraft.client.model.HumanoidArmorModel (host/library type; only what the mod uses).
package net.minecraft.client.model;

public class HumanoidArmorModel<T> {
}
