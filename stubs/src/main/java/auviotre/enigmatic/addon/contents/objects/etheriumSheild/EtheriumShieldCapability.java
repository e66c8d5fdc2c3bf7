// Stand-in for auviotre.enigmatic.addon.contents.objects.etheriumSheild.EtheriumShieldCapability (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.objects.etheriumSheild;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public class EtheriumShieldCapability {
    public static final Capability<IEtheriumShieldData> ETHERIUM_SHIELD_DATA = CapabilityManager.get(new CapabilityToken<>() {});
}
