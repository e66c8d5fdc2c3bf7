// Stand-in for com.Polarice3.Goety.common.events.WightSpawner (host/library type; only what the mod uses).
package com.Polarice3.Goety.common.events;

public class WightSpawner {
}
