// Stand-in for top.theillusivec4.curios.api.SlotTypeMessage (host/library type; only what the mod uses).
package top.theillusivec4.curios.api;

public class SlotTypeMessage {
    public static class Builder {
    }
}
