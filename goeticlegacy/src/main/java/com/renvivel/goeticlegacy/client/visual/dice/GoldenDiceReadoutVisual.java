/*
 * Subscribes to client events, feeds golden dice packets into one shared GoldenDiceReadoutState,
 * and draws their labels on the HUD and in the world. A private tick counter, advanced once per
 * unpaused client tick, is the clock for every age and eligibility check; sync wipes the state and
 * resets the counter whenever the cached level or player reference changes, and logout does the
 * same. Roll packets are passed to HeldGoldenDiceVisual, which calls receiveHand back, while
 * non-thrown result packets become player results. Since player results and hand rolls share Roll
 * objects with the HUD, whichever host draws a roll first keeps it.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.dice.DiceKind;
import com.renvivel.goeticlegacy.common.dice.GoldenCoinFlip;
import com.renvivel.goeticlegacy.common.dice.ThrownGoldenDice;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.item.GoldenDiceNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceResult;
import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceRoll;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenDiceReadoutVisual {
    static final int COLOR = 0xFFFFF7DD;
    private static final GoldenDiceReadoutState STATE = new GoldenDiceReadoutState();
    /**
     * The negated scale at the text transform flips font coordinates, so this is also the world
     * size of one font pixel.
     */
    private static final float WORLD_SCALE = 0.023F;
    /**
     * Entities are searched in a box twice this size, and labels are drawn only within this
     * distance, compared squared as 1024.
     */
    private static final double WORLD_RANGE = 32.0;
    private static ClientLevel level;
    private static LocalPlayer player;
    /**
     * Starts at 0 and reaches 1 on the first counted tick; rolls stamped during a tick share that
     * value as their start.
     */
    private static long clock;

    /**
     * Created on the first world label and flushed once per render pass; it is set to null after a
     * failure so the next frame starts a new one.
     */
    private static MultiBufferSource.BufferSource worldText;

    private GoldenDiceReadoutVisual() {}

    private static void sync(Minecraft mc) {
        // Reference comparison: any new level or player object discards all rolls, since their
        // ages belong to the old counter.
        if (level != mc.f_91073_ || player != mc.f_91074_) {
            clear();
            level = mc.f_91073_;
            player = mc.f_91074_;
        }
    }

    private static void clear() {
        STATE.clear();
        clock = 0L;
        level = null;
        player = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the clock advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        sync(mc);
        // Returning before the increment stops the clock, so no roll ages or expires on these
        // ticks.
        if (level == null || player == null || mc.m_91104_()) return;
        STATE.prune(++clock);
        // An owner counts as tracked only if the level finds them and they pass the actor check;
        // other revealed results are dropped.
        STATE.prunePlayers(clock, owner -> {
            Player actor = level.m_46003_(owner);
            return actor != null && actor.m_6084_();
        });
    }

    @SubscribeEvent
    public static void receive(GoldenDiceNetwork.Receipt event) {
        // Roll packets are handed off whole; the shared state only sees them through receiveHand.
        if (event.payload() instanceof PacketGoldenDiceRoll roll) {
            HeldGoldenDiceVisual.receive(roll);
            return;
        }
        if (!(event.payload() instanceof PacketGoldenDiceResult packet)) return;
        sync(Minecraft.m_91087_());
        // Results from another dimension are ignored.
        if (level == null || player == null
            || !packet.dimension().equals(level.m_46472_().m_135782_())) return;
        // Thrown-die results are skipped because the world pass reads those from the die entities;
        // others reveal 16 ticks after arrival.
        if (packet.source() != PacketGoldenDiceResult.Source.THROWN)
            STATE.receivePlayerResult(packet, clock, 16);
    }

    static GoldenDiceReadoutState.Roll receiveHand(PacketGoldenDiceRoll packet) {
        sync(Minecraft.m_91087_());
        // Only valid rolls owned by the local player in the current dimension are accepted.
        if (level == null || player == null || !packet.valid() || !packet.owner().equals(player.m_20148_())
            || !packet.dimension().equals(level.m_46472_().m_135782_())) return null;
        // The owner doubles as lane group, so the player's own hand rolls stack against each
        // other.
        GoldenDiceReadoutState.Roll roll = STATE.receive(packet.eventId(), packet.owner(), packet.owner(),
            packet.started(), clock, 16, packet.kindId(), packet.face());
        return roll != null && roll.takeOwnerReceipt() ? roll : null;
    }

    static long age(GoldenDiceReadoutState.Roll roll) {
        return roll.age(clock);
    }

    static boolean canDrawHand(GoldenDiceReadoutState.Roll roll, Minecraft mc) {
        return selfFirstPerson(mc) && mc.f_91080_ == null
            && roll.eligible(GoldenDiceReadoutState.Host.HAND, clock);
    }

    private static boolean selfFirstPerson(Minecraft mc) {
        return player != null && mc.m_91288_() == player && mc.f_91066_.m_92176_().m_90612_();
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        sync(mc);
        // HUD labels are drawn only in first person on the player's own camera, with the options
        // flag clear and the screen field null.
        if (!selfFirstPerson(mc) || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        var graphics = event.getGuiGraphics();
        for (var roll : STATE.rolls()) {
            // Only the local player's rolls are shown here, and the D20_VARIANT_1 kind is never
            // drawn on the HUD.
            if (!player.m_20148_().equals(roll.owner)
                || !roll.eligible(GoldenDiceReadoutState.Host.HUD, clock)
                || roll.kindId == DiceKind.D20_VARIANT_1.ordinal()) continue;
            // Skip the exact reveal tick of a delayed roll.
            if (roll.reveal > 0 && age(roll) == roll.reveal) continue;
            String text = label(roll.kindId, roll.face);
            // Five columns fan out from centre: columns 0 to 4 sit at offsets 0, +22, −22, +44 and
            // −44 pixels.
            int column = roll.lane % 5;
            int x = graphics.m_280182_() / 2 + (column == 0 ? 0 :
                ((column + 1) / 2) * ((column % 2 == 0) ? -22 : 22));
            // Rows of 11 pixels start 14 below centre; lane 7 lands in column 2 at −22 and row 1
            // at centre + 25.
            int y = graphics.m_280206_() / 2 + 14 + (roll.lane / 5) * 11;
            // A label that would pass the bottom edge is skipped without claiming, so another host
            // may still draw the roll.
            if (y + mc.f_91062_.f_92710_ > graphics.m_280206_()) continue;
            graphics.m_280056_(mc.f_91062_, text, x - mc.f_91062_.m_92895_(text) / 2, y, COLOR, true);
            // Claiming for the HUD also blocks world drawing of the same Roll, because player
            // results share these objects.
            roll.submitted(GoldenDiceReadoutState.Host.HUD);
        }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        sync(mc);
        if (level == null || player == null) return;
        Vec3 cameraPos = event.getCamera().m_90583_();
        var pose = event.getPoseStack();
        boolean self = selfFirstPerson(mc);
        // The ten-second setting turns on the 200-tick limit in worldEligible.
        boolean timedReadout = ClientConfig.TABLETOP_READOUT_DURATION.get()
            == ClientConfig.TabletopReadoutDuration.TEN_SECONDS;
        try {
            // Dice are found in the search box and kept only if they report a world readout for
            // the chosen duration.
            for (var die : level.m_6443_(ThrownGoldenDice.class,
                AABB.m_165882_(cameraPos, WORLD_RANGE * 2.0, WORLD_RANGE * 2.0, WORLD_RANGE * 2.0),
                die -> die.hasWorldReadout(timedReadout))) {
                // The anchor sits 0.14 above the top of the die's bounding box, at the
                // interpolated position.
                Vec3 top = die.m_20318_(event.getPartialTick()).m_82520_(0.0,
                    die.m_20191_().f_82292_ - die.m_20186_() + 0.14, 0.0);
                if (!visible(event, cameraPos, top)) continue;
                drawWorldText(mc.f_91062_, pose, event.getCamera(), top,
                    label(die.kindId(), die.resultFace()));
            }
            for (var roll : STATE.playerResults()) {
                // The local player's own results are hidden in first person or while the screen
                // field is set, since the HUD covers those.
                if (!roll.worldEligible(clock, timedReadout)
                    || (player.m_20148_().equals(roll.owner)
                    && (self || mc.f_91080_ != null))) continue;
                Player actor = level.m_46003_(roll.owner);
                if (actor == null || !actor.m_6084_()) continue;
                // Player labels float 0.38 above the owner's height, at the interpolated position.
                Vec3 top = actor.m_20318_(event.getPartialTick())
                    .m_82520_(0.0, actor.m_20206_() + 0.38, 0.0);
                if (!visible(event, cameraPos, top)) continue;
                // An unclaimed result of the local player is hidden while a block lies between
                // camera and anchor; once claimed, it keeps drawing.
                if (player.m_20148_().equals(roll.owner) && roll.unclaimed()
                    && level.m_45547_(new ClipContext(cameraPos, top,
                        ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, player)).m_6662_()
                        != HitResult.Type.MISS) continue;
                drawWorldText(mc.f_91062_, pose, event.getCamera(), top,
                    label(roll.kindId, roll.face));
                roll.submitted(GoldenDiceReadoutState.Host.WORLD);
            }
            // All labels are batched into one buffer source and flushed once per pass.
            if (worldText != null) worldText.m_109911_();
        } catch (RuntimeException | Error failure) {
            // The buffer source is discarded before rethrowing, so a half-filled batch is not
            // reused next frame.
            worldText = null;
            throw failure;
        }
    }

    private static boolean visible(RenderLevelStageEvent event, Vec3 camera, Vec3 top) {
        // Both the squared distance and a small box around the anchor must pass; the frustum test
        // alone would draw labels beyond range.
        return top.m_82557_(camera) <= WORLD_RANGE * WORLD_RANGE
            && event.getFrustum().m_113029_(
                AABB.m_165882_(top, 0.65, 0.40, 0.65));
    }

    private static void drawWorldText(Font font, PoseStack pose,
                                      Camera camera, Vec3 top, String text) {
        if (worldText == null) worldText = MultiBufferSource.m_109898_(new BufferBuilder(4096));
        Vec3 cameraPos = camera.m_90583_();
        // Push and a pop in finally keep the pose stack balanced even if drawing throws.
        pose.m_85836_();
        try {
            // Translation is relative to the camera, matching the camera-relative pose of this
            // render stage.
            pose.m_85837_(top.f_82479_ - cameraPos.f_82479_, top.f_82480_ - cameraPos.f_82480_,
                top.f_82481_ - cameraPos.f_82481_);
            pose.m_252781_(camera.m_253121_());
            pose.m_85841_(-WORLD_SCALE, -WORLD_SCALE, WORLD_SCALE);
            // Text is centred on the anchor both horizontally and vertically.
            font.m_271703_(text, -font.m_92895_(text) / 2.0F, -font.f_92710_ / 2.0F,
                COLOR, false, pose.m_85850_().m_252922_(), worldText, Font.DisplayMode.NORMAL, 0, 15728880);
        } finally {
            pose.m_85849_();
        }
    }

    static String label(int kindId, int face) {
        // Kind id −1 marks a coin flip; other ids map the face to a value through their dice kind.
        if (kindId == -1) return Integer.toString(GoldenCoinFlip.faceValue(face));
        DiceKind kind = DiceKind.fromId(kindId);
        return kind.valueLabel(kind.faceValue(face));
    }

}
