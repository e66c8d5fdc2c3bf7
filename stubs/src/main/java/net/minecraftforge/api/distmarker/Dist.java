// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (host type; only what the mod uses).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

}
