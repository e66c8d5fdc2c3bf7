// Stand-in for net.minecraft.client.model.geom.PartPose (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

public class PartPose {
}
