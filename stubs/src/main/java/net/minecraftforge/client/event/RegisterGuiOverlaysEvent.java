// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent (host type; records HUD layers in order).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    /** One registration: the new layer and the layer it goes above (null: above all). */
    public record Registration(NamedGuiOverlay overlay, ResourceLocation above) {
    }

    private final String modId;
    private final List<Registration> registrations = new ArrayList<>();

    /** The host passes the id of the mod whose bus this is posted on (the namespace of new ids). */
    public RegisterGuiOverlaysEvent(String modId) {
        this.modId = modId;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        registrations.add(new Registration(new NamedGuiOverlay(new ResourceLocation(modId, id), overlay), null));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        registrations.add(new Registration(new NamedGuiOverlay(new ResourceLocation(modId, id), overlay), other));
    }

    /** Host: the layers registered, in order. */
    public List<Registration> getRegistrations() {
        return Collections.unmodifiableList(registrations);
    }
}
