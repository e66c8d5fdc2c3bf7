// Stand-in for com.Polarice3.Goety.common.events.IllagerSpawner (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.events;

public class IllagerSpawner {
}
