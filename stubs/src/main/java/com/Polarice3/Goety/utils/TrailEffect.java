// Stand-in for the Goety mod's com.Polarice3.Goety.utils.TrailEffect (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

/** The recent positions of a moving entity, for drawing a trail behind it. */
public class TrailEffect {
    private final List<Vec3> points = new ArrayList<>();

    public void prepareRender(Vec3 position, float partialTick) {
        this.points.add(position);
        if (this.points.size() > 16) {
            this.points.remove(0);
        }
    }

    public List<Vec3> getPoints() {
        return this.points;
    }

    public enum TrailOffsetFunction {
        FACE_CAMERA,
        VERTICAL,
        HORIZONTAL
    }
}
