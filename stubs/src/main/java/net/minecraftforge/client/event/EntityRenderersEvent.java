// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
    public static class AddLayers {
    }
    public static class RegisterLayerDefinitions {
    }
    public static class RegisterRenderers {
    }
}
