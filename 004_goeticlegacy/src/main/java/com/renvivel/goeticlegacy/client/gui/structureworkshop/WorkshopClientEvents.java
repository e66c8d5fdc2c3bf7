/*
 * Client-side handlers for the structure workshop tool: they open its screens, keep the player
 * able to move while the radial screen is up, and let the mouse wheel push one face of an
 * unconfirmed selection. The held tool is located by find, main hand before offhand, and its state
 * is read and written through WorkshopToolState. A deferred connector screen is armed by
 * awaitConnectorSelection and opened by the client tick once no screen is shown and the tool has a
 * connector target. Selection edits are applied to the local stack first and then sent to the
 * server as a position action.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class WorkshopClientEvents {
    /**
     * Set by awaitConnectorSelection and cleared only when the tick opens the connector screen, so
     * it stays armed across ticks until every condition there holds at once.
     */
    private static boolean awaitingConnector;

    private WorkshopClientEvents() {}

    public static boolean openMenuFromKey(Minecraft mc, ItemStack stack) {
        // An empty stack opens nothing and reports false to the caller.
        if (stack.m_41619_()) return false;
        mc.m_91152_(primaryScreen(stack));
        return true;
    }

    public static boolean openRadialFromKey(Minecraft mc) {
        mc.m_91152_(new WorkshopRadialScreen());
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        boolean selecting = !find(mc).m_41619_();
        // While the radial screen is open, the key mappings are refreshed from the physical keys
        // each tick so that held movement keys stay pressed behind the screen.
        if (mc.f_91080_ instanceof WorkshopRadialScreen) refreshMovement(mc.f_91066_);
        // The screen opens only when no other screen is shown and the held tool already has a
        // connector target; otherwise the flag waits for a later tick.
        if (awaitingConnector && mc.f_91080_ == null && selecting
                && WorkshopToolState.connectorTarget(find(mc)) != null) {
            awaitingConnector = false;
            mc.m_91152_(new WorkshopConnectorScreen());
        }
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof WorkshopRadialScreen)) return;
        Options options = mc.f_91066_;
        Input input = event.getInput();
        input.f_108568_ = isPhysicalDown(options.f_92085_);
        input.f_108569_ = isPhysicalDown(options.f_92087_);
        input.f_108570_ = isPhysicalDown(options.f_92086_);
        input.f_108571_ = isPhysicalDown(options.f_92088_);
        // Each axis impulse is 0 when both or neither keys of its pair are held, 1 when only the
        // first is held and -1 when only the second is.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0.0f : input.f_108568_ ? 1.0f : -1.0f;
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0.0f : input.f_108570_ ? 1.0f : -1.0f;
        input.f_108572_ = isPhysicalDown(options.f_92089_);
        input.f_108573_ = isPhysicalDown(options.f_92090_);
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        ItemStack stack = find(mc);
        if (stack.m_41619_() || WorkshopToolState.mode(stack) != WorkshopToolState.Mode.SELECT
                || WorkshopToolState.selectionConfirmed(stack)) return;
        BlockPos oldFirst = WorkshopToolState.pos1(stack), oldSecond = WorkshopToolState.pos2(stack);
        if (oldFirst == null || oldSecond == null) return;
        AABB bounds = WorkshopToolState.bounds(stack);
        // Faces come in pairs per axis, 0 and 1 for x, 2 and 3 for y, 4 and 5 for z; a negative
        // result means no face was hit, so the angle-based lookup is tried before giving up.
        int face = CreateSelectionRenderer.findNearestFace(bounds, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
        if (face < 0) face = CreateSelectionRenderer.findNearestFaceByAngle(bounds, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
        if (face < 0) return;
        // The scroll is consumed from here on, even when the size limit below rejects the move.
        event.setCanceled(true);
        int step = event.getScrollDelta() > 0 ? 1 : -1;
        boolean firstFollowing;
        int dx = 0, dy = 0, dz = 0;
        // firstFollowing picks the corner lying on the chosen face, and on a tie both faces of an
        // axis pick the first corner. Example: pos1 (0,0,0), pos2 (4,2,2), face 1, scroll up gives
        // step 1, so pos2 follows and moves to (5,2,2), widening x from 5 to 6 blocks.
        switch (face) {
            case 0 -> { firstFollowing = oldFirst.m_123341_() <= oldSecond.m_123341_(); dx = -step; }
            case 1 -> { firstFollowing = oldFirst.m_123341_() >= oldSecond.m_123341_(); dx = step; }
            case 2 -> { firstFollowing = oldFirst.m_123342_() <= oldSecond.m_123342_(); dy = -step; }
            case 3 -> { firstFollowing = oldFirst.m_123342_() >= oldSecond.m_123342_(); dy = step; }
            case 4 -> { firstFollowing = oldFirst.m_123343_() <= oldSecond.m_123343_(); dz = -step; }
            default -> { firstFollowing = oldFirst.m_123343_() >= oldSecond.m_123343_(); dz = step; }
        }
        // With the camera inside the selection, the scroll direction of the hit face is inverted.
        if (bounds.m_82390_(mc.f_91074_.m_146892_())) { dx = -dx; dy = -dy; dz = -dz; }
        BlockPos newFollowing = (firstFollowing ? oldFirst : oldSecond).m_7918_(dx, dy, dz);
        BlockPos fixed = firstFollowing ? oldSecond : oldFirst;
        BlockPos min = new BlockPos(Math.min(newFollowing.m_123341_(), fixed.m_123341_()), Math.min(newFollowing.m_123342_(), fixed.m_123342_()), Math.min(newFollowing.m_123343_(), fixed.m_123343_()));
        BlockPos max = new BlockPos(Math.max(newFollowing.m_123341_(), fixed.m_123341_()), Math.max(newFollowing.m_123342_(), fixed.m_123342_()), Math.max(newFollowing.m_123343_(), fixed.m_123343_()));
        // Sizes are inclusive block counts per axis; a move that makes any axis exceed the
        // configured maximum is dropped without touching the stack or sending anything.
        int limit = Config.PREFAB_CONFIG.maxCreateSize.get();
        if (max.m_123341_() - min.m_123341_() + 1 > limit || max.m_123342_() - min.m_123342_() + 1 > limit
                || max.m_123343_() - min.m_123343_() + 1 > limit) return;
        // The stack is updated locally before the server is told, so a further scroll builds on
        // the new corner straight away.
        if (firstFollowing) WorkshopToolState.setPos1(stack, newFollowing); else WorkshopToolState.setPos2(stack, newFollowing);
        ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.position(
                firstFollowing ? PacketWorkshopAction.Action.SET_POS_1 : PacketWorkshopAction.Action.SET_POS_2,
                newFollowing));
    }

    /**
     * Reads the hardware state from the GLFW window instead of the mapping's own pressed flag;
     * keyboard keys and mouse buttons are supported, and any other key type counts as released.
     */
    static boolean isPhysicalDown(KeyMapping mapping) {
        if (mapping == null || mapping.m_90862_()) return false;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return switch (mapping.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, mapping.getKey().m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, mapping.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    /**
     * Pushes the physical state into seven mappings, while the movement handler separately writes
     * the input fields for the same keys.
     */
    private static void refreshMovement(Options o) {
        set(o.f_92085_); set(o.f_92087_); set(o.f_92086_); set(o.f_92088_);
        set(o.f_92089_); set(o.f_92090_); set(o.f_92091_);
    }

    private static void set(KeyMapping key) { key.m_7249_(isPhysicalDown(key)); }

    static void awaitConnectorSelection() { awaitingConnector = true; }

    private static Screen primaryScreen(ItemStack stack) {
        // A project counts as started when it has an id, a bounds box or a name other than
        // "Untitled Structure"; otherwise the project catalog opens instead of the main screen.
        boolean active = WorkshopToolState.projectId(stack) != null
                || WorkshopToolState.bounds(stack) != null
                || !"Untitled Structure".equals(WorkshopToolState.projectName(stack));
        return active ? new WorkshopMainScreen() : new WorkshopProjectCatalogScreen();
    }

    /**
     * The main hand wins when both hands hold the tool; the empty stack returned otherwise is what
     * callers treat as no tool held.
     */
    private static ItemStack find(Minecraft mc) {
        if (mc.f_91074_.m_21205_().m_41720_() instanceof StructureWorkshopToolItem) return mc.f_91074_.m_21205_();
        if (mc.f_91074_.m_21206_().m_41720_() instanceof StructureWorkshopToolItem) return mc.f_91074_.m_21206_();
        return ItemStack.f_41583_;
    }
}
