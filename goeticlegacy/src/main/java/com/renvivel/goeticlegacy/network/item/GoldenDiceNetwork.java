/*
 * Runs a versioned channel for golden dice messages and answers client requests for altar odds
 * previews. Client-bound packets are wrapped in a Receipt and posted on the Forge event bus from
 * the main thread. A preview request must pass a per-player rate limit, distance and aim checks,
 * and an idle-altar check; the first golden dice ritual that yields odds then fills the reply.
 */
package com.renvivel.goeticlegacy.network.item;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceRitual;
import com.renvivel.goeticlegacy.common.dice.GoldenUpgrade;

import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GoldenDiceNetwork {
    private static final String VERSION = "4";
    /**
     * Client and server accept each other only when their version strings equal "4"; changing
     * VERSION rejects peers still on the old value.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("goeticlegacy", "golden_dice"), () -> VERSION, VERSION::equals, VERSION::equals);
    /**
     * Stores, for each player, the clock value of the last preview request that passed the state
     * checks. Weak keys let an entry go once its player object is no longer referenced. Only work
     * queued to the main thread touches this map.
     */
    private static final WeakHashMap<ServerPlayer, Long> LAST_PREVIEW = new WeakHashMap<>();

    private GoldenDiceNetwork() {}

    /**
     * Ids 0 to 3 identify each message on the wire, so both sides must register them with the same
     * numbering.
     */
    public static void register() {
        CHANNEL.registerMessage(0, PacketGoldenDiceResult.class, PacketGoldenDiceResult::encode,
                PacketGoldenDiceResult::decode, PacketGoldenDiceResult::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, PacketGoldenRitualResult.class, PacketGoldenRitualResult::encode,
                PacketGoldenRitualResult::decode, PacketGoldenRitualResult::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, PreviewRequest.class, PreviewRequest::encode, PreviewRequest::decode,
                PreviewRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(3, Preview.class, Preview::encode, Preview::decode, Preview::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Wraps a received client-bound packet as an untyped payload, so listeners tell messages apart
     * by runtime type, for example Preview or PacketGoldenDiceResult.
     */
    public static final class Receipt extends Event {
        private final Object delivery;
        Receipt(Object delivery) { this.delivery = delivery; }
        public Object payload() { return delivery; }
    }

    /**
     * Posting happens inside enqueueWork so listeners run on the main thread; the packet is marked
     * handled at once because the work is only queued.
     */
    static void deliver(Object packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() ->
                MinecraftForge.EVENT_BUS.post(new Receipt(packet)));
        context.setPacketHandled(true);
    }

    public static void requestPreview(BlockPos pos, InteractionHand hand, int revision) {
        CHANNEL.sendToServer(new PreviewRequest(pos, hand, revision));
    }

    private record PreviewRequest(BlockPos pos, InteractionHand hand, int revision) {
        static void encode(PreviewRequest p, FriendlyByteBuf b) {
            b.m_130064_(p.pos); b.m_130068_(p.hand); b.m_130130_(p.revision);
        }
        static PreviewRequest decode(FriendlyByteBuf b) {
            return new PreviewRequest(b.m_130135_(), b.m_130066_(InteractionHand.class),
                    b.m_130242_());
        }
        static void handle(PreviewRequest p, Supplier<NetworkEvent.Context> s) {
            var context = s.get();
            ServerPlayer player = context.getSender();
            if (player != null) context.enqueueWork(() -> preview(player, p));
            context.setPacketHandled(true);
        }
    }

    private static void preview(ServerPlayer player, PreviewRequest request) {
        if (!player.m_6084_() || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        long now = player.f_8924_.m_129921_();
        Long last = LAST_PREVIEW.get(player);
        // Requests fewer than 5 clock units apart are dropped: with last = 100, a request at 103
        // is ignored and one at 105 proceeds. The stamp is stored before the later checks, so a
        // rejected request still restarts the window.
        if (last != null && now - last < 5) return;
        LAST_PREVIEW.put(player, now);
        if (!level.m_46805_(request.pos) || player.m_20238_(request.pos.m_252807_()) > 36D) return;
        // The pick with reach 6 must land exactly on the requested block, so a request for any
        // other position gets no reply.
        if (!(player.m_19907_(6D, 1F, false) instanceof BlockHitResult hit)
                || !hit.m_82425_().equals(request.pos)) return;
        // Only an idle Dark Altar with an empty slot 0 is previewed; if its item handler is
        // absent, orElse(false) makes the check fail and the method returns.
        if (!(level.m_7702_(request.pos) instanceof DarkAltarBlockEntity altar)
                || altar.getCurrentRitualRecipe() != null
                || !altar.itemStackHandler.map(items -> items.getStackInSlot(0).m_41619_()).orElse(false)) return;
        ItemStack input = player.m_21120_(request.hand);
        // The first golden dice ritual that yields odds for this altar decides the preview
        GoldenUpgrade.Odds preview = null;
        // The search follows the recipe manager's iteration order, so when several rituals match,
        // that order decides which one answers.
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            if (recipe instanceof RitualRecipe ritual && ritual.getRitual() instanceof GoldenDiceRitual golden) {
                GoldenUpgrade.Odds candidate = golden.preview(level, request.pos, player, input);
                if (candidate != null) {
                    preview = candidate;
                    break;
                }
            }
        }
        // When no odds are found, wins and outcomes both go out as 0; the request revision is
        // echoed back unchanged.
        Preview response = new Preview(level.m_46472_().m_135782_(), request.pos, request.revision,
                preview == null ? 0 : preview.wins(), preview == null ? 0 : preview.outcomes());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), response);
    }

    public record Preview(ResourceLocation dimension, BlockPos pos, int revision,
                          long wins, long outcomes) {
        static void encode(Preview p, FriendlyByteBuf b) {
            b.m_130085_(p.dimension); b.m_130064_(p.pos); b.m_130130_(p.revision);
            b.m_130103_(p.wins); b.m_130103_(p.outcomes);
        }
        static Preview decode(FriendlyByteBuf b) {
            return new Preview(b.m_130281_(), b.m_130135_(), b.m_130242_(), b.m_130258_(),
                    b.m_130258_());
        }
        static void handle(Preview p, Supplier<NetworkEvent.Context> s) {
            deliver(p, s);
        }
    }
}
