// Stand-in for the Goety mod's com.Polarice3.Goety.common.research.Research (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.research;

/** A piece of knowledge a player can learn from a scroll. */
public class Research {
    private final String id;

    public Research(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
