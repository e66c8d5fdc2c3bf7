/*
 * Defines the trial networking channel and its five messages: one client-to-server Action and four
 * server-to-client replies (View, PortalCue, Catalog, Preview). Each record writes its fields in a
 * fixed order, and its decode reads them back in that same order, so the two must change together.
 * On the server, handle checks the sender and the held tool, resolves the bound spawner, runs the
 * requested action and answers with a View. For some actions, sendCatalog and sendPreview push
 * extra data first. On the client, each reply becomes an event posted on the Forge bus from the
 * main thread.
 */
package com.renvivel.goeticlegacy.network.trial;

import com.renvivel.goeticlegacy.common.trial.TrialSavedData;
import com.renvivel.goeticlegacy.common.trial.TrialSpawnerBlockEntity;
import com.renvivel.goeticlegacy.common.trial.TrialTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TrialNetwork {
    /**
     * Sentinel tool id that handle rejects even when it matches the id on the held item.
     */
    public static final UUID NO_TOOL = new UUID(0L, 0L);
    /**
     * Both sides must report protocol "2"; a peer with any other value is refused by the channel's
     * version checks.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("goeticlegacy", "trial_v1"), () -> "2", version -> "2".equals(version), version -> "2".equals(version));
    /**
     * Caps the catalog size in both encode and decode, so neither side builds a list longer than
     * 2048 entries.
     */
    private static final int MAX_LOOT_TABLES = 2048;
    private TrialNetwork() {}

    /**
     * The target is written behind a presence flag so it may be null. The action string is limited
     * to 32 characters and the payload to 262144, and decode applies the same limits.
     */
    public record Action(InteractionHand hand, int slot, UUID tool, UUID binding, BlockPos target, int revision, String action, String payload) { public void encode(FriendlyByteBuf b) { b.m_130068_(hand); b.m_130130_(slot); b.m_130077_(tool); b.m_130077_(binding); b.writeBoolean(target != null); if (target != null) b.m_130064_(target); b.writeInt(revision); b.m_130072_(action, 32); b.m_130072_(payload, 262144); } public static Action decode(FriendlyByteBuf b) { return new Action(b.m_130066_(InteractionHand.class), b.m_130242_(), b.m_130259_(), b.m_130259_(), b.readBoolean() ? b.m_130135_() : null, b.readInt(), b.m_130136_(32), b.m_130136_(262144)); } }
    /**
     * Same layout rules as Action, minus the binding and plus the accepted flag. The json may hold
     * up to 262144 characters and the message up to 4096.
     */
    public record View(InteractionHand hand, int slot, UUID tool, BlockPos target, int revision, String action, boolean accepted, String json, String message) { public void encode(FriendlyByteBuf b) { b.m_130068_(hand); b.m_130130_(slot); b.m_130077_(tool); b.writeBoolean(target != null); if (target != null) b.m_130064_(target); b.writeInt(revision); b.m_130072_(action, 32); b.writeBoolean(accepted); b.m_130072_(json, 262144); b.m_130072_(message, 4096); } public static View decode(FriendlyByteBuf b) { return new View(b.m_130066_(InteractionHand.class), b.m_130242_(), b.m_130259_(), b.readBoolean() ? b.m_130135_() : null, b.readInt(), b.m_130136_(32), b.readBoolean(), b.m_130136_(262144), b.m_130136_(4096)); } }

    public record PortalCue(UUID identity, double x, double y, double z, float yawRadians, int lifetimeTicks) { public void encode(FriendlyByteBuf b) { b.m_130077_(identity); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeFloat(yawRadians); b.m_130130_(lifetimeTicks); } public static PortalCue decode(FriendlyByteBuf b) { return new PortalCue(b.m_130259_(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.m_130242_()); } }
    /**
     * The count is clamped before it is written, so a list of 3000 names sends only the first
     * 2048. Each name may hold up to 256 characters.
     */
    public record Catalog(List<String> lootTables) { public void encode(FriendlyByteBuf b) { int n = Math.min(lootTables.size(), MAX_LOOT_TABLES); b.m_130130_(n); for (int i = 0; i < n; i++) b.m_130072_(lootTables.get(i), 256); } public static Catalog decode(FriendlyByteBuf b) { int n = Math.min(b.m_130242_(), MAX_LOOT_TABLES); List<String> list = new ArrayList<>(n); for (int i = 0; i < n; i++) list.add(b.m_130136_(256)); return new Catalog(list); } }
    /**
     * Unlike Action and View, target has no presence flag here, so a Preview must always carry a
     * position.
     */
    public record Preview(BlockPos target, String dimension, int revision, String json) { public void encode(FriendlyByteBuf b) { b.m_130064_(target); b.m_130072_(dimension, 128); b.writeInt(revision); b.m_130072_(json, 262144); } public static Preview decode(FriendlyByteBuf b) { return new Preview(b.m_130135_(), b.m_130136_(128), b.readInt(), b.m_130136_(262144)); } }

    /**
     * Message ids 0 to 4 identify each packet type on the wire, so they and their order must match
     * on both sides. Only Action is accepted from clients. Every client handler posts its event
     * inside enqueueWork, so listeners run on the main thread rather than the network thread.
     */
    public static void register() {
        CHANNEL.registerMessage(0, Action.class, Action::encode, Action::decode, TrialNetwork::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, View.class, View::encode, View::decode, (v, c) -> { NetworkEvent.Context ctx = c.get(); ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new TrialViewEvent(v))); ctx.setPacketHandled(true); }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, PortalCue.class, PortalCue::encode, PortalCue::decode, (p, c) -> { NetworkEvent.Context ctx = c.get(); ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new TrialPortalCueEvent(p.identity, p.x, p.y, p.z, p.yawRadians, p.lifetimeTicks))); ctx.setPacketHandled(true); }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, Catalog.class, Catalog::encode, Catalog::decode, (cat, c) -> { NetworkEvent.Context ctx = c.get(); ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new TrialCatalogEvent(cat.lootTables))); ctx.setPacketHandled(true); }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, Preview.class, Preview::encode, Preview::decode, (pv, c) -> { NetworkEvent.Context ctx = c.get(); ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new TrialPreviewEvent(pv.target, pv.dimension, pv.revision, pv.json))); ctx.setPacketHandled(true); }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Sends a portal cue to every player in the level within 96 blocks of the given position. */
    public static void sendBossPortal(ServerLevel level, UUID identity, double x, double y, double z, float yawRadians, int lifetimeTicks) {
        // One packet is built and reused for every recipient.
        PortalCue packet = new PortalCue(identity, x, y, z, yawRadians, lifetimeTicks);
        // The distance is compared in squared form against 9216, so no square root is taken, and a
        // player exactly 96 blocks away is still included.
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20275_(x, y, z) <= 96.0 * 96.0)
                CHANNEL.sendTo(packet, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Collects every loot table id known to the server and drops block-drop tables. It sorts the
     * rest by lootPriority, then alphabetically, then truncates. Because truncation comes after
     * sorting, the lowest-priority names are the ones lost beyond 2048.
     */
    private static void sendCatalog(ServerPlayer player) {
        Collection<ResourceLocation> keys = player.m_284548_().m_7654_().m_278653_().m_278706_(LootDataType.f_278413_);
        List<String> sorted = keys.stream().map(ResourceLocation::toString)
                .filter(id -> !isBlockDropTable(id))
                .sorted(Comparator.comparingInt(TrialNetwork::lootPriority).thenComparing(Comparator.naturalOrder()))
                .limit(MAX_LOOT_TABLES).toList();
        CHANNEL.sendTo(new Catalog(sorted), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * An id without a colon is tested as a whole. For example, minecraft:blocks/stone is excluded,
     * while minecraft:chests/blocks is kept.
     */
    private static boolean isBlockDropTable(String id) { int colon = id.indexOf(':'); String path = colon >= 0 ? id.substring(colon + 1) : id; return path.startsWith("blocks/"); }

    /**
     * Lower numbers sort first, and the first matching rule wins. So a path like
     * chests/x/equipment gets 0, not 1; entities/zombie gets 2; and anything unmatched gets 3.
     */
    private static int lootPriority(String id) {
        int colon = id.indexOf(':');
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        if (path.contains("equipment") || path.contains("gear") || path.contains("armor") || path.contains("weapon") || path.contains("gift")) return 0;
        if (path.startsWith("chests/") || path.contains("trial") || path.contains("vault")) return 1;
        if (path.startsWith("entities/")) return 2;
        return 3;
    }

    /**
     * Carries the spawner's position, the player's level id as a string, and the spawner's current
     * revision and text, so the client can tell which spawner and which state the json belongs to.
     */
    public static void sendPreview(ServerPlayer player, TrialSpawnerBlockEntity core) {
        String dim = player.m_284548_().m_46472_().m_135782_().toString();
        CHANNEL.sendTo(new Preview(core.m_58899_(), dim, core.revision(), core.text()), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * The sender is read on the network thread, and all checks and changes run in the queued
     * main-thread task. Every guard failure returns silently with no reply.
     */
    private static void handle(Action request, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            if (player == null || !TrialTool.allowed(player) || !player.m_6084_() || player.m_5833_()) return;
            // 40 is the offhand slot index
            if (request.slot != (request.hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40)) return;
            ItemStack stack = player.m_21120_(request.hand);
            // The held item must be a trial tool whose id equals the requested one, and that id
            // must not be NO_TOOL.
            if (!TrialTool.tool(stack) || !TrialTool.id(stack).equals(request.tool) || request.tool.equals(NO_TOOL)) return;
            // core stays null when no spawner is resolved. The View then echoes the requested
            // target with revision -1 and empty json.
            TrialSpawnerBlockEntity core = null; String message = ""; boolean accepted = false;
            try {
                // "mode" only changes the tool, so no spawner is involved. "preview" returns early
                // with no View and resends a Preview only when the revisions differ, for example
                // when the client holds 4 and the spawner is at 5.
                if (request.action.equals("mode")) { TrialTool.mode(stack, request.payload); accepted = true; message = "工具模式已切换"; }
                else if (request.action.equals("preview")) { core = TrialTool.bound(player, stack, true); if (core.revision() != request.revision) sendPreview(player, core); return; }
                else {
                    // Any other action needs the bound spawner, and both the tool's current
                    // binding and the spawner position must equal what the client sent. Otherwise
                    // an exception carries a message back through the catch below.
                    core = TrialTool.bound(player, stack, true);
                    if (!request.binding.equals(TrialTool.binding(stack))) throw new IllegalArgumentException("刷怪笼绑定已变化，请重新打开菜单");
                    if (!core.m_58899_().equals(request.target)) throw new IllegalArgumentException("绑定已变化，请重新打开菜单");
                    // "read" changes nothing and only reports status. "open" sends the catalog
                    // before the preview. "apply" passes the client's revision to the spawner.
                    // "test", "stop" and "reset" run only when the revision still matches.
                    switch (request.action) {
                        case "read" -> { }
                        case "open" -> { sendCatalog(player); sendPreview(player, core); }
                        case "apply" -> { core.apply(request.payload, request.revision); sendPreview(player, core); }
                        case "set_box" -> { String notice = TrialTool.applyBox(core, request.payload); sendPreview(player, core); accepted = true; message = notice; }
                        case "test", "stop", "reset" -> { if (core.revision() != request.revision) throw new IllegalArgumentException("设置已变化，请重新读取"); TrialSavedData.get(player.m_284548_()).control(core, request.action, player, request.hand, request.payload); }
                        default -> throw new IllegalArgumentException("未知试炼操作");
                    }
                    // Every branch except set_box reaches here only if nothing threw, and reports
                    // the saved-data status of the spawner as its message.
                    if (!accepted) { accepted = true; message = TrialSavedData.get(player.m_284548_()).status(core); }
                }
            } catch (RuntimeException ex) { message = ex.getMessage() == null ? "操作失败" : ex.getMessage(); }
            // Sent for every path that passed the guards, except preview. On an exception,
            // accepted stays false, but a resolved spawner still supplies its position, revision
            // and text.
            CHANNEL.sendTo(new View(request.hand, request.slot, request.tool, core == null ? request.target : core.m_58899_(), core == null ? -1 : core.revision(), request.action, accepted, core == null ? "" : core.text(), message), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        });
        // Marked handled at once on the network thread, before the queued work runs.
        ctx.setPacketHandled(true);
    }
}
