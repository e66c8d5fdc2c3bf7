/*
 * Carries a list of blueprint template descriptions and a list of starter names to the client,
 * where ClientBlueprintTabSync.apply receives both lists. encode writes the template count and
 * then each template's name, rarity, three sizes and drop weight, followed by the starter count
 * and the starter strings. decode reads the same fields in the same order, so a field added to
 * TemplateInfo must be added to both methods at the same position. handle queues the apply and
 * runs it only on the client dist.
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

public class PacketSyncBlueprintTemplates {

    private final List<BlueprintTemplateCache.TemplateInfo> prefabs;
    private final List<String> starters;

    public PacketSyncBlueprintTemplates(List<BlueprintTemplateCache.TemplateInfo> prefabs,
                                        List<String> starters) {
        // List.copyOf gives the message its own unmodifiable lists, so later edits to the caller's
        // lists do not change what is encoded. It also throws if either list or any element is
        // null.
        this.prefabs = List.copyOf(prefabs);
        this.starters = List.copyOf(starters);
    }

    // Used by decode to take the freshly built lists without copying
    private PacketSyncBlueprintTemplates(List<BlueprintTemplateCache.TemplateInfo> prefabs,
                                         List<String> starters, boolean dummy) {
        this.prefabs = prefabs;
        this.starters = starters;
    }

    public static void encode(PacketSyncBlueprintTemplates msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.prefabs.size());
        for (BlueprintTemplateCache.TemplateInfo t : msg.prefabs) {
            buf.m_130070_(t.name());
            buf.m_130070_(t.rarity());
            buf.m_130130_(t.sizeX());
            buf.m_130130_(t.sizeY());
            buf.m_130130_(t.sizeZ());
            buf.writeFloat(t.dropWeight());
        }
        buf.m_130130_(msg.starters.size());
        for (String s : msg.starters) buf.m_130070_(s);
    }

    public static PacketSyncBlueprintTemplates decode(FriendlyByteBuf buf) {
        int prefabCount = buf.m_130242_();
        List<BlueprintTemplateCache.TemplateInfo> prefabs = new ArrayList<>(prefabCount);
        for (int i = 0; i < prefabCount; i++) {
            // The name and rarity are read in the order encode wrote them; swapping either pair
            // would silently mix the fields up.
            String name = buf.m_130277_();
            String rarity = buf.m_130277_();
            int sx = buf.m_130242_();
            int sy = buf.m_130242_();
            int sz = buf.m_130242_();
            float dw = buf.readFloat();
            prefabs.add(new BlueprintTemplateCache.TemplateInfo(name, rarity, sx, sy, sz, dw));
        }
        // The starter count sits directly after the last template's drop weight. A mismatch in the
        // template fields above would shift this read and corrupt every later value.
        int starterCount = buf.m_130242_();
        List<String> starters = new ArrayList<>(starterCount);
        for (int i = 0; i < starterCount; i++) starters.add(buf.m_130277_());
        return new PacketSyncBlueprintTemplates(prefabs, starters, false);
    }

    public static void handle(PacketSyncBlueprintTemplates msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork defers the apply to the main thread queue. DistExecutor then skips it on a
        // dedicated server, where the client class is not loaded.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientBlueprintTabSync.apply(msg.prefabs, msg.starters)));
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
