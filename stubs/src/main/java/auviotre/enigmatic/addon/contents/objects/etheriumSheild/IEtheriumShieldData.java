// Stand-in for auviotre.enigmatic.addon.contents.objects.etheriumSheild.IEtheriumShieldData (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.contents.objects.etheriumSheild;

/** The etherium shield state of a player: ticks the shield stays up. */
public interface IEtheriumShieldData {
    int getTick();

    void setTick(int tick);
}
