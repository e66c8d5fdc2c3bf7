/*
 * Defines the trial tool's channel and its two messages: an Action request from client to server
 * and a View reply. register must run before either message is sent. The server handler checks the
 * player, hand slot and tool id again, applies the action either to the tool's mode or to the
 * bound spawner, and answers every request that gets past those checks with a View. That View
 * carries the success flag, the spawner's text and a message, even when the action failed.
 */
package com.renvivel.goeticlegacy.network.trial;

import com.renvivel.goeticlegacy.common.trial.TrialSavedData;
import com.renvivel.goeticlegacy.common.trial.TrialSpawnerBlockEntity;
import com.renvivel.goeticlegacy.common.trial.TrialTool;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** 试炼网络的消息统一在此注册。*/
public final class TrialNetwork {
    /**
     * handle refuses this tool id even when the held stack reports it.
     */
    public static final UUID NO_TOOL = new UUID(0, 0);

    /**
     * Both sides report version "1", and both predicates reject a peer that reports any other
     * version.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("goeticlegacy", "trial_v1"),
            () -> "1", v -> "1".equals(v), v -> "1".equals(v));

    private TrialNetwork() {}

    /** 客户端请求不可信；服务端必须再次校验工具、手 slot 和绑定 id。*/
    public record Action(InteractionHand hand, int slot, UUID tool, UUID binding, @Nullable BlockPos target,
                         int revision, String action, String payload) {
        /**
         * target is preceded by a presence flag. action is capped at 32 chars and payload at
         * 262_144, and decode uses the same caps in the same order.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130068_(hand);
            b.m_130130_(slot);
            b.m_130077_(tool);
            b.m_130077_(binding);
            b.writeBoolean(target != null);
            if (target != null) b.m_130064_(target);
            b.writeInt(revision);
            b.m_130072_(action, 32);
            b.m_130072_(payload, 262_144);
        }

        /**
         * Relies on left-to-right argument evaluation, so the flag is read just before the
         * optional position.
         */
        public static Action decode(FriendlyByteBuf b) {
            return new Action(b.m_130066_(InteractionHand.class), b.m_130242_(), b.m_130259_(),
                    b.m_130259_(), b.readBoolean() ? b.m_130135_() : null, b.readInt(),
                    b.m_130136_(32), b.m_130136_(262_144));
        }
    }

    /**
     * The server's reply echoes hand, slot, tool and action from the request. revision is -1 and
     * json is empty when no spawner was resolved.
     */
    public record View(InteractionHand hand, int slot, UUID tool, @Nullable BlockPos target, int revision,
                       String action, boolean accepted, String json, String message) {
        /**
         * Same layout as Action, but without binding and with an accepted flag. json is capped at
         * 262_144 chars and message at 4096.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130068_(hand); b.m_130130_(slot); b.m_130077_(tool);
            b.writeBoolean(target != null); if (target != null) b.m_130064_(target); b.writeInt(revision);
            b.m_130072_(action, 32); b.writeBoolean(accepted); b.m_130072_(json, 262_144); b.m_130072_(message, 4096);
        }

        public static View decode(FriendlyByteBuf b) {
            return new View(b.m_130066_(InteractionHand.class), b.m_130242_(), b.m_130259_(),
                    b.readBoolean() ? b.m_130135_() : null, b.readInt(), b.m_130136_(32),
                    b.readBoolean(), b.m_130136_(262_144), b.m_130136_(4096));
        }
    }

    /**
     * Ids 0 and 1 select the message class on receipt, so both sides must register the same ids
     * for the same classes.
     */
    public static void register() {
        CHANNEL.registerMessage(0, Action.class, Action::encode, Action::decode, TrialNetwork::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // On the client the View is posted to the event bus on the main thread, and listeners
        // there do the rest.
        CHANNEL.registerMessage(1, View.class, View::encode, View::decode, (view, supplier) -> {
            var ctx = supplier.get(); ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new TrialViewEvent(view))); ctx.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * The sender is read on the network thread, and the checks below run again once the work
     * reaches the main thread.
     */
    private static void handle(Action r, Supplier<NetworkEvent.Context> supplier) {
        var ctx = supplier.get(); ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // 进入主线程后重新判权。
            if (player == null || !TrialTool.allowed(player) || !player.m_6084_() || player.m_5833_()) return;
            // 副手对应 slot 40；无论手别如何，都要验证当前 slot。
            int expected = r.hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
            // A slot mismatch drops the request silently, with no View sent back.
            if (r.slot != expected) return;
            ItemStack stack = player.m_21120_(r.hand);
            // These checks also return without a reply, so the client gets no answer for a wrong
            // tool.
            if (!TrialTool.tool(stack) || !TrialTool.id(stack).equals(r.tool) || r.tool.equals(NO_TOOL)) return;

            // core stays null for "mode" and when an exception is thrown before bound returns, and
            // that decides what the reply carries.
            TrialSpawnerBlockEntity core = null; boolean ok = false; String message;
            try {
                // Switching mode changes only the stack and skips the binding and target checks.
                if (r.action.equals("mode")) { TrialTool.mode(stack, r.payload); message = "工具模式已切换"; ok = true; }
                else {
                    // bound may throw, and the catch below turns its message into the reply text.
                    core = TrialTool.bound(player, stack, true);
                    if (!r.binding.equals(TrialTool.binding(stack))) throw new IllegalArgumentException("刷怪笼绑定已变化，请重新打开菜单");
                    // A null r.target never equals the core position, so requests without a target
                    // fail here.
                    if (!core.m_58899_().equals(r.target)) throw new IllegalArgumentException("绑定已变化，请重新打开菜单");
                    switch (r.action) {
                        case "read", "open" -> {}
                        // The request revision is handed to apply, and any revision check for
                        // apply happens there.
                        case "apply" -> core.apply(r.payload, r.revision);
                        case "test", "stop", "reset" -> {
                            // 控制操作要求请求的 revision 与当前设置一致。
                            if (core.revision() != r.revision) throw new IllegalArgumentException("设置已变化，请重新读取");
                            TrialSavedData.get(player.m_284548_()).control(core, r.action, player, r.hand);
                        }
                        default -> throw new IllegalArgumentException("未知试炼操作");
                    }
                    // status is read after the action, so the message reflects the new state.
                    ok = true; message = TrialSavedData.get(player.m_284548_()).status(core);
                }
            } catch (RuntimeException ex) { message = ex.getMessage() == null ? "操作失败" : ex.getMessage(); }
            // Example: for "mode", core is null, so the reply has r.target, revision -1 and empty
            // json. If a check throws after bound, core is set, and the reply carries the
            // spawner's current position, revision and text.
            CHANNEL.sendTo(new View(r.hand, r.slot, r.tool, core == null ? r.target : core.m_58899_(), core == null ? -1 : core.revision(),
                            r.action, ok, core == null ? "" : core.text(), message), player.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT);
        });
        // Marked handled before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
