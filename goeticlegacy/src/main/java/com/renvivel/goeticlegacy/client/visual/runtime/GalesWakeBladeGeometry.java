package com.renvivel.goeticlegacy.client.visual.runtime;

import org.joml.Vector3f;

/** Blade root and tip in the item bone's local space, in block units. */
final class GalesWakeBladeGeometry {
    private GalesWakeBladeGeometry() {}
    /**
     * The tip sits about two blocks above the root along Y and slightly further along Z.
     */
    static Vector3f root() { return new Vector3f(0.5f, -0.0304975f, 0.50625f); }
    static Vector3f tip() { return new Vector3f(0.5f, 1.9658992f, 0.70194334f); }
}
