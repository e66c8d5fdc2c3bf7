// Stand-in for com.Polarice3.Goety.client.render.animation.MinisterAnimations (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.render.animation;

public class MinisterAnimations {
}
