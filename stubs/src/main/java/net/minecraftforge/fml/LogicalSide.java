// Stand-in for Forge's net.minecraftforge.fml.LogicalSide (host type; only what the mod uses).
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

}
