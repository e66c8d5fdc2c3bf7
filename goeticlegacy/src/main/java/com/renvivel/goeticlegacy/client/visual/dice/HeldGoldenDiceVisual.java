/*
 * Replaces the first-person hand render of a golden die or coin with a short roll animation for a
 * roll packet from the server. receive opens a session when the roll is fresh and unclaimed and
 * the player still holds the same item. The client tick and each hand render drop the session once
 * the item stops matching, the level or player changes, or the roll reaches 34 ticks of age. While
 * a session is live, hand cancels the normal render, lifts and spins the item into the pose that
 * GoldenCoinFlip or FloatingDicePose gives for the rolled face, flashes it with a sparkle, then
 * draws the result label. Age is read from the roll held by GoldenDiceReadoutVisual, so both views
 * run on one clock.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.dice.DiceKind;
import com.renvivel.goeticlegacy.common.dice.FloatingDicePose;
import com.renvivel.goeticlegacy.common.dice.GoldenCoinFlip;
import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceRoll;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class HeldGoldenDiceVisual {
    /**
     * At most one animation runs at a time; null means nothing is being drawn.
     */
    private static Session session;
    /**
     * Snapshots of the level and player the session belongs to, compared by identity in resetWorld
     * to spot a world or player change.
     */
    private static ClientLevel level;
    private static LocalPlayer owner;

    private HeldGoldenDiceVisual() {}

    public static void receive(PacketGoldenDiceRoll packet) {
        var mc = Minecraft.getInstance();
        resetWorld(mc);
        // A session opens only for a roll younger than 34 ticks that no host has claimed yet.
        GoldenDiceReadoutState.Roll roll = GoldenDiceReadoutVisual.receiveHand(packet);
        if (roll == null || !roll.unclaimed() || GoldenDiceReadoutVisual.age(roll) >= 34L || !matches(mc, packet))
            return;
        // A running session that is still young and still matches wins over a newer packet, so a
        // second packet cannot restart an animation already in progress.
        if (session != null && age(0f) < 34f
                && matches(mc, session.receipt))
            return;
        session = new Session(packet, roll);
    }

    /**
     * The packet must still describe what the player holds: for the main hand the selected hotbar
     * slot must be the one the packet names, a coin must be a stack of exactly 1, and the held
     * stack must have the same item and tags as the packet's source.
     */
    private static boolean matches(Minecraft mc, PacketGoldenDiceRoll packet) {
        return mc.player != null && mc.player.isAlive() && !mc.player.isSpectator()
                && (packet.hand() != InteractionHand.MAIN_HAND
                        || mc.player.getInventory().selected == packet.slot())
                && (!packet.coin()
                        || mc.player.getItemInHand(packet.hand()).getCount() == 1)
                && ItemStack.isSameItemSameTags(mc.player.getItemInHand(packet.hand()), packet.source());
    }

    private static void resetWorld(Minecraft mc) {
        // While mc.player is null this branch runs on every call, so no session can survive
        // without a player.
        if (level != mc.level || owner != mc.player || mc.player == null) {
            session = null;
            level = mc.level;
            owner = mc.player;
        }
    }

    public static PacketGoldenDiceRoll activeReceipt() {
        return session == null ? null : session.receipt;
    }

    public static float age(float partial) {
        // Returns -1 without a session, which hand treats as out of range; otherwise the roll's
        // tick age plus the partial tick, e.g. 10 ticks at partial 0.4 gives 10.4.
        return session == null || level == null ? -1f : GoldenDiceReadoutVisual.age(session.roll) + partial;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        session = null;
        level = null;
        owner = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END)
            return;
        var mc = Minecraft.getInstance();
        resetWorld(mc);
        if (session != null
                && (!matches(mc, session.receipt)
                        || age(0f) >= 34f))
            session = null;
    }

    /**
     * Lowest priority lets other listeners act first; this handler then cancels the event and
     * draws the hand itself.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hand(RenderHandEvent event) {
        var mc = Minecraft.getInstance();
        resetWorld(mc);
        if (session == null || level != mc.level
                || event.getHand() != session.receipt.hand()
                || !matches(mc, session.receipt)
                || !ItemStack.isSameItemSameTags(event.getItemStack(),
                        session.receipt.source()))
            return;

        float age = age(event.getPartialTick());
        if (age < 0f || age >= 34f)
            return;
        event.setCanceled(true);
        PoseStack poseStack = event.getPoseStack();
        boolean coin = session.receipt.coin();
        int face = session.receipt.face();
        var arm = event.getHand() == InteractionHand.MAIN_HAND
                ? mc.player.getMainArm()
                : mc.player.getMainArm().getOpposite();
        // Mirrors x offsets and y/z rotations for the left arm.
        int sign = arm == HumanoidArm.LEFT ? -1 : 1;
        // Fades in over the first ticks and back out before the roll expires
        float envelope = FloatingDicePose
                .smooth(0f, 6f, age)
                * (1f - FloatingDicePose.smooth(28f, 34f, age));
        ItemStack stack = event.getItemStack();
        BakedModel model = mc.getItemRenderer().getModel(stack, level,
                mc.player, 0);
        // The model's first-person transform is applied by hand below, and the item is then
        // rendered with the NONE context, so it is not applied a second time.
        ItemTransform transform = model.getTransforms().getTransform(
                arm == HumanoidArm.LEFT ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);

        poseStack.pushPose();
        try {
            vanillaArm(poseStack, sign, event.getSwingProgress(),
                    event.getEquipProgress());
            poseStack.translate(sign * transform.translation.x, transform.translation.y,
                    transform.translation.z);
            // The coin gets an extra arc over the first 16 ticks, 0.09 * sin(pi * age / 16), which
            // is highest at age 8 and back to zero at 16.
            float lift = coin
                    ? 0.43f * envelope + 0.09f * Mth.sin(
                            Mth.PI * Mth.clamp(age / 16f,
                                    0f, 1f))
                    : 0.38f * envelope;
            poseStack.translate(-sign * 0.08f * envelope, lift,
                    -0.06f * envelope);
            // Inverting the pose maps the camera origin into the item's local space, giving the
            // direction from the item toward the viewer.
            Vector3f facing = new Matrix4f(poseStack.last().pose()).invert()
                    .transformPosition(new Vector3f())
                    .normalize();
            // Copied before any spin, so the sparkle stays flat to the view and does not turn with
            // the item.
            Matrix4f gleamPose = new Matrix4f(poseStack.last().pose());
            // Display rotation in degrees converted to radians, with y and z mirrored for the left
            // arm.
            Quaternionf held = new Quaternionf().rotationXYZ(
                    transform.rotation.x * 0.017453292f,
                    sign * transform.rotation.y * 0.017453292f,
                    sign * transform.rotation.z * 0.017453292f);
            Quaternionf result = coin ? new Quaternionf().rotationTo(
                    GoldenCoinFlip.normal(face), facing)
                    : FloatingDicePose.rotation(DiceKind.fromId(session.receipt.kindId()), face,
                            16f, facing, 0f, 0f);
            // At envelope 0 the item keeps its normal held angle; at 1 it takes the result pose.
            Quaternionf rotation = new Quaternionf(held).slerp(result, envelope);
            float t = Mth.clamp(age / 16f, 0f, 1f);
            // Cubic ease-out: at age 8, t = 0.5 and ease = 0.875, so the coin has spun 5.25 pi. At
            // age 16 the spin reaches exactly 6 pi for a coin or 4 pi for a die, whole turns that
            // leave the result pose as it is.
            float ease = 1f - (1f - t) * (1f - t) * (1f - t);
            rotation.premul(new Quaternionf().rotationAxis(
                    (float) ((coin ? 6 : 4) * Math.PI) * ease,
                    (coin ? new Vector3f(1f, sign * 0.13f, 0.08f)
                            : new Vector3f(0.35f, 0.82f, 0.20f)).normalize()));
            if (coin) {
                // Offsets the spin so that while rotation still equals held, model point (0.1875,
                // 0.4375, 0.1875) lands exactly at the lifted origin.
                Vector3f pivot = held.transform(new Vector3f(0.1875f, 0.4375f, 0.1875f)
                        .mul(transform.scale));
                poseStack.translate(-pivot.x, -pivot.y, -pivot.z);
            }
            poseStack.mulPose(rotation);
            poseStack.scale(transform.scale.x, transform.scale.y, transform.scale.z);
            if (coin)
                poseStack.translate(0.1875f, 0.4375f, 0.1875f);
            // Full brightness for ticks 16 to 20, the same window as the sparkle.
            mc.getItemRenderer().render(stack, ItemDisplayContext.NONE, false,
                    poseStack, event.getMultiBufferSource(),
                    age >= 16f
                            && age < 20f
                                    ? LightTexture.FULL_BRIGHT
                                    : event.getPackedLight(),
                    OverlayTexture.NO_OVERLAY, model);
            if (age >= 16f
                    && age < 20f) {
                gleam(event, gleamPose, age);
            }
        } finally {
            poseStack.popPose();
        }

        // The label shows from the end of the spin until the fade-out starts, and only if
        // GoldenDiceReadoutVisual allows the hand to draw it.
        if (age >= 16f
                && age < 28f
                && GoldenDiceReadoutVisual.canDrawHand(session.roll, mc)) {
            poseStack.pushPose();
            try {
                vanillaArm(poseStack, sign, event.getSwingProgress(),
                        event.getEquipProgress());
                poseStack.translate(sign * (transform.translation.x - 0.08f),
                        transform.translation.y + 0.15f,
                        transform.translation.z + 0.08f);
                // The negative y scale flips the font's downward y axis so the text stands
                // upright.
                poseStack.scale(0.006f, -0.006f, 0.006f);
                String text = GoldenDiceReadoutVisual.label(
                        session.receipt.kindId(), session.receipt.face());
                mc.font.drawInBatch(text, -mc.font.width(text) / 2f, 0f, 0xFFFFF7DD,
                        true, poseStack.last().pose(), event.getMultiBufferSource(),
                        Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                // Tells the roll that the hand drew its label in this frame.
                session.roll.submitted(GoldenDiceReadoutState.Host.HAND);
            } finally {
                poseStack.popPose();
            }
        }
    }

    // Four short sparkle strokes around the item that shrink as the flash fades
    private static void gleam(RenderHandEvent event, Matrix4f matrix, float age) {
        // fade runs from 1 at age 16 to 0 at age 20; at age 18 it is 0.5, giving radius 0.275,
        // span 0.0175 and alpha 85.
        float fade = 1f - (age - 16f) / 4f;
        float radius = 0.25f + (0.05f * (1f - fade));
        float span = 0.035f * fade;
        float width = 0.006f * fade;
        VertexConsumer out = event.getMultiBufferSource().getBuffer(RenderType.lightning());
        // One stroke at each of 0, 90, 180 and 270 degrees; the four vertices of a stroke form a
        // thin diamond, long along the radius and narrow across it.
        for (int i = 0; i < 4; i++) {
            float angle = Mth.HALF_PI * i;
            float x = Mth.cos(angle) * radius;
            float y = Mth.sin(angle) * radius;
            float dx = Mth.cos(angle) * span;
            float dy = Mth.sin(angle) * span;
            float nx = -Mth.sin(angle) * width;
            float ny = Mth.cos(angle) * width;
            out.vertex(matrix, x - dx, y - dy, 0f).color(255, 239, 184, (int) (170 * fade)).endVertex();
            out.vertex(matrix, x + nx, y + ny, 0f).color(255, 239, 184, (int) (170 * fade)).endVertex();
            out.vertex(matrix, x + dx, y + dy, 0f).color(255, 239, 184, (int) (170 * fade)).endVertex();
            out.vertex(matrix, x - nx, y - ny, 0f).color(255, 239, 184, (int) (170 * fade)).endVertex();
        }
    }

    /**
     * Moves the pose for the arm's swing and equip progress. At swing 0 and equip 0 it shifts by
     * (0.56 * sign, -0.52, -0.72) and the two Y turns of 45 and -45 degrees cancel; an equip of 1
     * lowers the item by a further 0.6.
     */
    private static void vanillaArm(PoseStack poseStack, int sign, float swing, float equip) {
        float root = Mth.sqrt(swing);
        poseStack.translate(sign * -0.4f * Mth.sin(root * Mth.PI),
                0.2f * Mth.sin(root * Mth.TWO_PI),
                -0.2f * Mth.sin(swing * Mth.PI));
        poseStack.translate(sign * 0.56f, -0.52f - equip * 0.6f, -0.72f);
        poseStack.mulPose(Axis.YP.rotationDegrees(sign * (45f
                - Mth.sin(swing * swing * Mth.PI) * 20f)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(sign * Mth.sin(root * Mth.PI) * -20f));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.sin(root * Mth.PI) * -80f));
        poseStack.mulPose(Axis.YP.rotationDegrees(sign * -45f));
    }

    /**
     * Pairs the packet that started the animation with the roll that supplies its age.
     */
    private record Session(PacketGoldenDiceRoll receipt, GoldenDiceReadoutState.Roll roll) {}
}
