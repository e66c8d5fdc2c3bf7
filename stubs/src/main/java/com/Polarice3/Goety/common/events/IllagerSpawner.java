// Stand-in for the Goety mod's com.Polarice3.Goety.common.events.IllagerSpawner (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.events;

/** Named only as a target of the add-on's mixins; the stand-in spawns nothing on its own. */
public class IllagerSpawner {
}
