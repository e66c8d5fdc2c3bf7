// Stand-in for net.minecraft.client.model.HumanoidModel (host/library type; only what the mod uses).
package net.minecraft.client.model;

public class HumanoidModel<T> {
    public static class ArmPose {
    }
}
