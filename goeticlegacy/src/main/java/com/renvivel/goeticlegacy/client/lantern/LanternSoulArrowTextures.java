/*
 * Holds the death arrow texture location and a test that reports an arrow as an apostle arrow. The
 * test passes only when the arrow implements LanternSoulArrowAppearance and that interface's flag
 * returns true.
 */
package com.renvivel.goeticlegacy.client.lantern;

import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulArrowAppearance;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.AbstractArrow;

public final class LanternSoulArrowTextures {
    public static final ResourceLocation DEATH_ARROW = new ResourceLocation("goety",
            "textures/entity/projectiles/death_arrow.png");

    private LanternSoulArrowTextures() {
    }

    public static boolean apostle(AbstractArrow arrow) {
        return arrow instanceof LanternSoulArrowAppearance appearance
                && appearance.goeticlegacy$apostleArrow();
    }
}
