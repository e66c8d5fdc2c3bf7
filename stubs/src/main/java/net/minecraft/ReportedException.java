// Stand-in for net.minecraft.ReportedException (host/library type; only what the mod uses).
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(Throwable cause) {
        super(cause);
    }
}
