/*
 * Sends the server's prefab template list and starter names to the client, where
 * ClientBlueprintTabSync.apply receives both. encode writes the prefab count with nine fields per
 * template, then the starter count and names; decode reads the same layout and builds the packet
 * through the private constructor. Decode rejects more than 16,384 templates and more starters
 * than templates.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientBlueprintTabSync;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintTemplateCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> Client: the server-authoritative prefabs and starter-prefab grants. */
public class PacketSyncBlueprintTemplates {

    /**
     * The public constructor stores unmodifiable copies while the decode path stores mutable
     * ArrayLists, so apply may receive either kind.
     */
    private final List<BlueprintTemplateCache.TemplateInfo> prefabs;
    private final List<String> starters;

    public PacketSyncBlueprintTemplates(
            List<BlueprintTemplateCache.TemplateInfo> prefabs,
            List<String> starters) {
        this.prefabs = List.copyOf(prefabs);
        this.starters = List.copyOf(starters);
    }

    // Used by decode: takes the freshly built lists without copying them.
    private PacketSyncBlueprintTemplates(
            List<BlueprintTemplateCache.TemplateInfo> prefabs,
            List<String> starters,
            boolean dummy) {
        this.prefabs = prefabs;
        this.starters = starters;
    }

    public static void encode(PacketSyncBlueprintTemplates msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.prefabs.size());
        for (BlueprintTemplateCache.TemplateInfo template : msg.prefabs) {
            buf.m_130070_(template.name());
            buf.m_130070_(template.rarity());
            buf.m_130130_(template.sizeX());
            buf.m_130130_(template.sizeY());
            buf.m_130130_(template.sizeZ());
            buf.writeFloat(template.dropWeight());
            buf.m_130070_(template.langKey());
            buf.m_130070_(template.displayName());
            buf.m_130070_(template.description());
        }
        // Starters follow all templates, so decode already knows the template count when it checks
        // the starter count.
        buf.m_130130_(msg.starters.size());
        for (String starter : msg.starters) buf.m_130070_(starter);
    }

    public static PacketSyncBlueprintTemplates decode(FriendlyByteBuf buf) {
        int prefabCount = buf.m_130242_();
        // Checked before the ArrayList is sized.
        if (prefabCount < 0 || prefabCount > 16_384) throw new IllegalArgumentException("Invalid template count");
        List<BlueprintTemplateCache.TemplateInfo> prefabs = new ArrayList<>(prefabCount);
        for (int i = 0; i < prefabCount; i++) {
            // Arguments are read left to right, matching encode: name, rarity, three sizes, drop
            // weight, lang key, display name, description.
            prefabs.add(new BlueprintTemplateCache.TemplateInfo(
                buf.m_130277_(), buf.m_130277_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readFloat(), buf.m_130277_(), buf.m_130277_(), buf.m_130277_()));
        }
        int starterCount = buf.m_130242_();
        // Example: 3 templates with 4 starters throws; 0 templates allow only 0 starters.
        if (starterCount < 0 || starterCount > prefabCount) throw new IllegalArgumentException("Invalid starter count");
        List<String> starters = new ArrayList<>(starterCount);
        for (int i = 0; i < starterCount; i++) starters.add(buf.m_130277_());
        return new PacketSyncBlueprintTemplates(prefabs, starters, false);
    }

    public static void handle(PacketSyncBlueprintTemplates msg, Supplier<NetworkEvent.Context> ctx) {
        // Only the client dist applies the lists.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientBlueprintTabSync.apply(msg.prefabs, msg.starters)));
        ctx.get().setPacketHandled(true);
    }
}
