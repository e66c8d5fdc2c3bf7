// Stand-in for top.theillusivec4.curios.api.SlotTypeMessage (host/library type; only what the mod uses).
package top.theillusivec4.curios.api;

import net.minecraft.resources.ResourceLocation;

/** The IMC payload of a "register_type" message sent to "curios": a slot type id, its base size and icon. */
public class SlotTypeMessage {
    private final String identifier;
    private final int size;
    private final ResourceLocation icon;

    private SlotTypeMessage(String identifier, int size, ResourceLocation icon) {
        this.identifier = identifier;
        this.size = size;
        this.icon = icon;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getSize() {
        return size;
    }

    public ResourceLocation getIcon() {
        return icon;
    }

    public static class Builder {
        private final String identifier;
        private int size;
        private ResourceLocation icon;

        public Builder(String identifier) {
            this.identifier = identifier;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder icon(ResourceLocation icon) {
            this.icon = icon;
            return this;
        }

        public SlotTypeMessage build() {
            return new SlotTypeMessage(identifier, size, icon);
        }
    }
}
