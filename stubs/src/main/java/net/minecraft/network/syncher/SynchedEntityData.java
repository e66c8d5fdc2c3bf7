// Stand-in for net.minecraft.network.syncher.SynchedEntityData (host/library type; only what the mod uses).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class DataValue<T> {
    }
}
