// Stand-in for auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.objects.bookbag;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public class AntiqueBagCapability {
    public static final Capability<IAntiqueBagHandler> INVENTORY = CapabilityManager.get(new CapabilityToken<>() {});
}
