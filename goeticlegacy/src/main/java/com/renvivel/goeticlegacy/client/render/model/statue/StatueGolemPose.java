/*
 * Exposes the golem's awaken clip under another name as a single static constant; the class itself
 * cannot be instantiated.
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import net.minecraft.client.animation.AnimationDefinition;

public final class StatueGolemPose {
    public static final AnimationDefinition animation = StatueGolemAnimations.awaken;

    private StatueGolemPose() {
    }
}
