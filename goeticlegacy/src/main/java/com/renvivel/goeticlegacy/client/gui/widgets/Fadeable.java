/*
 * Gives widgets one call that sets the opacity they draw with.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public interface Fadeable {
    void setVisualAlpha(float alpha);
}
