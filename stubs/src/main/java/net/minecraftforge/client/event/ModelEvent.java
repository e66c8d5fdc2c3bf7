// Stand-in for net.minecraftforge.client.event.ModelEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class ModelEvent {
    public static class ModifyBakingResult {
    }
    public static class RegisterAdditional {
    }
    public static class RegisterGeometryLoaders {
    }
}
