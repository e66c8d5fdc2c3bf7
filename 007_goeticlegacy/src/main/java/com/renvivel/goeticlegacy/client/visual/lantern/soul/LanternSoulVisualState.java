/*
 * Keeps the client's set of soul visuals, one View per server receipt id, built from
 * PacketLanternSoulVisual messages. receive validates each packet against the current level and a
 * per-connection receipt table, turns server timing into a local expiry tick, and stores or
 * updates the View. tick, run each client tick, prunes views whose owner left, fades views whose
 * source item is gone or whose time ran out, and removes faded ones. views gives renderers the
 * visible subset. A level change clears the views, and a new connection or logout also forgets the
 * receipts.
 */
package com.renvivel.goeticlegacy.client.visual.lantern.soul;

import com.renvivel.goeticlegacy.client.render.FloatingLanternRenderer;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulData;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulVisual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** Client-side registry of soul visual instances, keyed by the server's receipt id. */
public final class LanternSoulVisualState {
    /**
     * CAPTURE visuals last this many ticks from the server's start time.
     */
    static final int CAPTURE_LIFETIME_TICKS = 110;
    private static final int MAX_INSTANCES = 128;
    private static final int MAX_RECEIPTS = 2_048;
    /**
     * Insertion-ordered, so the oldest receipt is evicted first when the cap is reached.
     */
    private static final LinkedHashMap<UUID, View> INSTANCES = new LinkedHashMap<>();
    /**
     * Receipt id to stopped flag; a stopped receipt is never accepted again on this connection.
     */
    private static final LinkedHashMap<UUID, Boolean> RECEIPTS = new LinkedHashMap<>();
    private static ClientLevel world;
    private static ClientPacketListener connection;

    private LanternSoulVisualState() {}

    /**
     * Ignores packets for another dimension or while the local player is missing or dead.
     */
    public static void receive(PacketLanternSoulVisual p) {
        Minecraft mc = Minecraft.m_91087_();
        syncConnection();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !mc.f_91073_.m_46472_().m_135782_().equals(p.dimension())) return;
        // Views from a previous level are dropped before the new level is bound.
        if (world != mc.f_91073_) {
            if (world != null) clear();
            world = mc.f_91073_;
        }
        long now = mc.f_91073_.m_46467_();
        if (p.mode() == PacketLanternSoulVisual.Mode.STOP) {
            // STOP is honoured even for unseen receipts, so a later start packet for that receipt
            // is refused.
            if (!remember(p.receipt(), true)) return;
            INSTANCES.computeIfPresent(p.receipt(),
                    (id, view) -> view.release(now)); return;
        }
        if (Boolean.TRUE.equals(RECEIPTS.get(p.receipt()))) return;
        boolean first = !RECEIPTS.containsKey(p.receipt());
        View old = INSTANCES.get(p.receipt());
        // Start modes are accepted only on a receipt's first packet; later packets of other modes
        // may update an existing view.
        if ((p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE
                || p.mode() == PacketLanternSoulVisual.Mode.CAPTURE
                || p.mode() == PacketLanternSoulVisual.Mode.RECALL) && !first) return;
        if (!remember(p.receipt(), false)) return;
        LanternSoulGhostMeshes.bind(p);
        // Times are rebased to local ticks: with remaining 100 sampled at tick 990 and now 1000,
        // 90 ticks remain.
        long elapsed = Math.max(0L, now - p.startedAt());
        int remaining = (int) Math.max(0L, p.remaining()
                - Math.max(0L, now - p.sampledAt()));
        // Packets arriving after their effect would already have ended are remembered but not
        // shown.
        if ((p.mode() == PacketLanternSoulVisual.Mode.CAPTURE
                && elapsed >= CAPTURE_LIFETIME_TICKS)
                || (p.mode() == PacketLanternSoulVisual.Mode.RECALL
                && elapsed >= 42L)
                || (p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE
                && elapsed >= 24L
                && p.remaining() == 0)) return;
        if (p.mode() == PacketLanternSoulVisual.Mode.RESUME && remaining <= 0) return;
        // CAPTURE started at 980 and received at 1000 runs until 1090; ACTIVATE lasts at least the
        // rest of its 24-tick opening.
        long until = p.mode() == PacketLanternSoulVisual.Mode.CAPTURE
                ? now + Math.max(0L, CAPTURE_LIFETIME_TICKS - elapsed)
                : p.mode() == PacketLanternSoulVisual.Mode.RECALL
                ? now + Math.max(0L, 42L - elapsed)
                : now + Math.max(remaining,
                p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE
                        ? Math.max(0L, 24L - elapsed) : 0L);
        if (old == null && INSTANCES.size() >= MAX_INSTANCES)
            INSTANCES.remove(INSTANCES.keySet().iterator().next());
        // A view already fading is not revived by a later update.
        if (old != null && old.releasedAt() >= 0L) return;
        // receivedAt and burst carry over from an existing view, so updates keep the original
        // grace window and burst choice.
        INSTANCES.put(p.receipt(), new View(p, old == null ? now : old.receivedAt(),
                until, old != null ? old.burst()
                : first && p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE
                && elapsed < 24L, -1L));
        // The idle effect plays only for a fresh ACTIVATE received within its first 24 ticks.
        if (first && p.mode() == PacketLanternSoulVisual.Mode.ACTIVATE
                && elapsed < 24L)
            LanternSoulIdle.play(p);
    }

    private static boolean remember(UUID id, boolean stopped) {
        // When the table is full a new receipt is rejected outright, while known ids can still be
        // updated.
        if (!RECEIPTS.containsKey(id) && RECEIPTS.size() >= MAX_RECEIPTS) return false;
        // The stopped flag is sticky: once true it stays true.
        RECEIPTS.put(id, stopped || Boolean.TRUE.equals(RECEIPTS.get(id))); return true;
    }

    private static void syncConnection() {
        // A new connection resets all state, including receipts, before it is recorded.
        ClientPacketListener current = Minecraft.m_91087_().m_91403_();
        if (current == null || current == connection) return;
        if (connection != null) resetConnection(); connection = current;
    }

    public static List<View> views() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns nothing until receive or tick has bound the current level.
        if (mc.f_91073_ == null || mc.f_91073_ != world) return List.of();
        return INSTANCES.values().stream().filter(view -> {
            Player owner = mc.f_91073_.m_46003_(view.packet().player());
            // Released views stay visible while they fade even without the source item.
            return owner != null && owner.m_6084_() && (view.releasedAt() >= 0L
                    || sourcePresent(owner, view.packet()));
        }).toList();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        syncConnection();
        // Losing the level or the local player's life drops all views, though receipts survive.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()) { clear(); return; }
        if (mc.f_91073_ != world) { if (world != null) clear(); world = mc.f_91073_; }
        long now = mc.f_91073_.m_46467_();
        for (Iterator<Map.Entry<UUID, View>> iterator = INSTANCES.entrySet().iterator();
                iterator.hasNext();) {
            Map.Entry<UUID, View> entry = iterator.next();
            View view = entry.getValue(); PacketLanternSoulVisual p = view.packet();
            Player owner = mc.f_91073_.m_46003_(p.player());
            if (owner == null || !owner.m_6084_() || owner.m_213877_())
            { iterator.remove(); continue; }
            if (view.releasedAt() >= 0L) {
                // Fading views are removed 24 ticks after release.
                if (now - view.releasedAt() >= 24L)
                    iterator.remove();
                continue;
            }
            // A live view survives while unexpired and either its source is present or it was
            // received no more than 5 ticks ago.
            if (now < view.expiresAt() && (sourcePresent(owner, p)
                    || now - view.receivedAt() <= 5L)) continue;
            // CAPTURE, RECALL and views with no remaining time vanish without a fade.
            if ((p.mode() == PacketLanternSoulVisual.Mode.CAPTURE
                    || p.mode() == PacketLanternSoulVisual.Mode.RECALL)
                    || p.remaining() <= 0) { iterator.remove(); continue; }
            // The receipt is marked stopped and the fade is dated no later than the expiry tick.
            remember(p.receipt(), true);
            entry.setValue(view.release(Math.min(now, view.expiresAt())));
        }
    }

    static boolean sourcePresent(Player owner, PacketLanternSoulVisual p) {
        return sourcePresent(owner, p, p.mode() != PacketLanternSoulVisual.Mode.CAPTURE);
    }

    static boolean appearanceSourcePresent(Player owner, PacketLanternSoulVisual p) {
        return sourcePresent(owner, p, true);
    }

    private static boolean sourcePresent(Player owner, PacketLanternSoulVisual p,
            boolean allowSlot) {
        // RECALL needs only a living owner in the packet's dimension, with no item check.
        if (p.mode() == PacketLanternSoulVisual.Mode.RECALL)
            return owner.m_6084_() && !owner.m_213877_()
                    && owner.m_9236_().m_46472_().m_135782_()
                    .equals(p.dimension());
        ArrayList<ItemStack> equipped = new ArrayList<>();
        equipped.add(owner.m_21205_()); equipped.add(owner.m_21206_());
        // CAPTURE only counts the two hands; the other modes also check every stack in the lantern
        // curio slot.
        if (allowSlot) CuriosApi.getCuriosInventory(owner).ifPresent(inv -> {
            ICurioStacksHandler slot = inv.getCurios().get("lantern");
            if (slot != null) for (int i = 0; i < slot.getStacks().getSlots(); i++)
                equipped.add(slot.getStacks().getStackInSlot(i));
        });
        for (ItemStack stack : equipped) {
            // A stack counts only if it is a soul carrier for the packet's vessel and is unique
            // among the owner's accessible vessels.
            if (!LanternSoulCarrierPolicy.isSoulCarrier(stack)
                    || !p.vessel().equals(LanternSoulData.vesselId(stack.m_41783_()))
                    || !LanternSoulCarrierPolicy.unique(
                    PhylacteryCarrierPolicy.accessibleVessels(owner), stack, p.vessel()))
                continue;
            // The stored soul must also be of the packet's kind at the current game time.
            if (LanternSoulData.read(stack.m_41783_(), owner.m_9236_().m_46467_())
                    .map(kind -> kind.id().equals(p.kind())).orElse(false)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { resetConnection(); }

    /** Drops all soul visual instances and resets the dependent client renderers. */
    public static void clear() {
        // Receipts are kept, so stopped receipts stay blocked after a level change on the same
        // connection.
        INSTANCES.clear(); world = null; LanternSoulIdle.clear(); LanternSoulBloom.clear();
        LanternSoulAnchors.clear(); LanternSoulScreenMist.clear();
        LanternSoulGhostMeshes.clear();
        LanternSoulGhostRenderer.clear();
        LanternSoulStreams.clear(); LanternSoulActivationExchange.clear();
        FloatingLanternRenderer.resetSoulLayer();
    }

    /**
     * Unlike clear, also forgets receipts and the bound connection.
     */
    private static void resetConnection() { clear(); RECEIPTS.clear(); connection = null; }

    public record View(PacketLanternSoulVisual packet, long receivedAt,
                       long expiresAt, boolean burst, long releasedAt) {
        /**
         * Stays 1 until release, then is one minus LanternSoulScreenMist.smooth over the ticks
         * since release.
         */
        public double releaseFactor(double now) { return releasedAt < 0L ? 1D
                : 1D - LanternSoulScreenMist.smooth(0D,
                6.8, now - releasedAt); }
        /**
         * The first release time wins, so repeated releases do not restart the fade.
         */
        View release(long now) { return releasedAt >= 0L ? this
                : new View(packet, receivedAt, expiresAt, burst, now); }
    }
}
