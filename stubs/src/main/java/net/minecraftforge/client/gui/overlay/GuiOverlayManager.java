// Stand-in for Forge's net.minecraftforge.client.gui.overlay.GuiOverlayManager (host type; the HUD's layers in drawing order).
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;

public final class GuiOverlayManager {
    private static final List<NamedGuiOverlay> OVERLAYS = new ArrayList<>(
            Stream.of(VanillaGuiOverlay.values()).map(VanillaGuiOverlay::type).toList());

    private GuiOverlayManager() {
    }

    public static List<NamedGuiOverlay> getOverlays() {
        return Collections.unmodifiableList(OVERLAYS);
    }

    /** Host: the layers a mod registered go in, each just above the layer it names, or above all. */
    public static void register(RegisterGuiOverlaysEvent event) {
        for (RegisterGuiOverlaysEvent.Registration registration : event.getRegistrations()) {
            OVERLAYS.add(registration.above() == null ? OVERLAYS.size()
                    : OVERLAYS.stream().map(NamedGuiOverlay::id).toList().indexOf(registration.above()) + 1,
                    registration.overlay());
        }
    }
}
