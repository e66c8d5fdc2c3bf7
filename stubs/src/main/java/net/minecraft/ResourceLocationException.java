// Stand-in for net.minecraft.ResourceLocationException (host/library type; only what the mod uses).
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
