/*
 * Marks widgets inactive with a tooltip holding the disabled text and an optional reason, and adds
 * that text as a narration hint for inactive widgets.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DisabledState {
    public static final String KEY_DISABLED = "menu.goeticlegacy.settings.disabled";

    private DisabledState() {
    }

    public static void apply(AbstractWidget widget, Component reason) {
        if (widget == null) {
            return;
        }
        widget.f_93623_ = false;
        widget.m_257544_(Tooltip.m_257550_(tooltip(reason)));
    }

    public static void hint(AbstractWidget widget, NarrationElementOutput out) {
        // The hint is added only while f_93623_ is false, the flag that apply clears.
        if (!widget.f_93623_) {
            out.m_169146_(NarratedElementType.HINT, Component.m_237115_(KEY_DISABLED));
        }
    }

    public static Component tooltip(Component reason) {
        // Without a reason the tooltip is only the disabled text; with one, the reason follows on
        // a new line.
        return reason == null
                ? Component.m_237115_(KEY_DISABLED)
                : Component.m_237115_(KEY_DISABLED).m_7220_(Component.m_237113_("\n")).m_7220_(reason);
    }
}
