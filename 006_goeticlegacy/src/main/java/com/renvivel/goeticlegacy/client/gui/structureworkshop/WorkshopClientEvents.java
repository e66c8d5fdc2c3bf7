/*
 * Handles client input for the structure workshop tool while the player holds it in either hand.
 * The wand circle key opens the radial screen, and the wand slot key opens the main editor or the
 * project catalog depending on the tool state. While the radial screen is open, movement input is
 * rebuilt from physical key state so the player can keep moving. Scrolling at an unconfirmed
 * selection moves the nearest face and sends the new corner to the server. awaitConnectorSelection
 * sets a flag that later opens the connector screen.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.Polarice3.Goety.init.ModKeybindings;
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

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class WorkshopClientEvents {
    private static boolean radialWasDown;
    private static boolean awaitingConnector;
    private WorkshopClientEvents() {
    }
    @SubscribeEvent public static void key(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing without a player, while any screen is open, or when neither hand holds the
        // tool.
        if (mc.f_91074_ == null || mc.f_91080_ != null || find(mc).m_41619_()) return;
        if (ModKeybindings.wandCircle() != null && ModKeybindings.wandCircle().m_90859_()) mc.m_91152_(new WorkshopRadialScreen());
        if (ModKeybindings.wandSlot() != null && ModKeybindings.wandSlot().m_90859_())
            mc.m_91152_(primaryScreen(find(mc)));
    }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the START phase runs, so each tick is handled once.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        boolean has = !find(mc).m_41619_();
        boolean down = isPhysicalDown(ModKeybindings.wandCircle());
        if (mc.f_91080_ instanceof WorkshopRadialScreen) refreshMovement(mc.f_91066_);
        // Opens only on the tick the key goes from up to down. radialWasDown is updated even
        // without the tool, so holding the key after the screen closes does not reopen it.
        if (mc.f_91080_ == null && has && down && !radialWasDown) mc.m_91152_(new WorkshopRadialScreen());
        radialWasDown = down;
        if (mc.f_91080_ == null && has && ModKeybindings.wandSlot() != null &&
                ModKeybindings.wandSlot().m_90859_())
            mc.m_91152_(primaryScreen(find(mc)));
        // The flag is cleared when the screen opens, so one awaitConnectorSelection call gives at
        // most one connector screen.
        if (awaitingConnector && mc.f_91080_ == null && has && WorkshopToolState.connectorTarget(find(mc)) != null) {
            awaitingConnector = false;
            mc.m_91152_(new WorkshopConnectorScreen());
        }
    }
    @SubscribeEvent public static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof WorkshopRadialScreen)) return;
        Options options = mc.f_91066_;
        Input input = event.getInput();
        input.f_108568_ = isPhysicalDown(options.f_92085_);
        input.f_108569_ = isPhysicalDown(options.f_92087_);
        input.f_108570_ = isPhysicalDown(options.f_92086_);
        input.f_108571_ = isPhysicalDown(options.f_92088_);
        // Each impulse is 0 when both or neither key of its pair is down, otherwise +1 for the
        // first key and -1 for the second; for example, only the second key held gives -1.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0 : input.f_108568_ ? 1 : -1;
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0 : input.f_108570_ ? 1 : -1;
        input.f_108572_ = isPhysicalDown(options.f_92089_);
        input.f_108573_ = isPhysicalDown(options.f_92090_);
    }
    @SubscribeEvent public static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        ItemStack tool = find(mc);
        // Scroll editing applies only in SELECT mode, before the selection is confirmed.
        if (tool.m_41619_() || WorkshopToolState.mode(tool) != WorkshopToolState.Mode.SELECT || WorkshopToolState.selectionConfirmed(tool)) return;
        var p1 = WorkshopToolState.pos1(tool);
        var p2 = WorkshopToolState.pos2(tool);
        if (p1 == null || p2 == null) return;
        net.minecraft.world.phys.AABB box = WorkshopToolState.bounds(tool);
        int face = CreateSelectionRenderer.findNearestFace(box, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
        // Falls back to the angle search when the first search finds no face; -1 from both leaves
        // the scroll event uncanceled.
        if (face < 0) face = CreateSelectionRenderer.findNearestFaceByAngle(box, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
        if (face < 0) return;
        event.setCanceled(true);
        int dir = event.getScrollDelta() > 0 ? 1 : -1, dx = 0, dy = 0, dz = 0; boolean first;
        // Even faces are treated as the low side of X, Y and Z, and odd faces as the high side.
        // Each case picks the stored corner on that side: for face 0, the corner with the smaller
        // X. Scrolling up (dir 1) on face 0 gives dx -1, which grows the box outward.
        switch (face) {
            case 0: first = p1.m_123341_() <= p2.m_123341_(); dx = -dir; break;
            case 1: first = p1.m_123341_() >= p2.m_123341_(); dx = dir; break;
            case 2: first = p1.m_123342_() <= p2.m_123342_(); dy = -dir; break;
            case 3: first = p1.m_123342_() >= p2.m_123342_(); dy = dir; break;
            case 4: first = p1.m_123343_() <= p2.m_123343_(); dz = -dir; break;
            default: first = p1.m_123343_() >= p2.m_123343_(); dz = dir; break;
        }
        // When the eye is inside the box, the step is reversed.
        if (box.m_82390_(mc.f_91074_.m_146892_())) {
            dx = -dx;
            dy = -dy;
            dz = -dz;
        }
        BlockPos corner = (first ? p1 : p2).m_7918_(dx, dy, dz);
        BlockPos other = first ? p2 : p1;
        // Min and max are rebuilt from the moved and fixed corners, so the size check holds even
        // if the move passes the other corner.
        BlockPos min = new BlockPos(Math.min(corner.m_123341_(), other.m_123341_()),
                Math.min(corner.m_123342_(), other.m_123342_()), Math.min(corner.m_123343_(), other.m_123343_()));
        BlockPos max = new BlockPos(Math.max(corner.m_123341_(), other.m_123341_()),
                Math.max(corner.m_123342_(), other.m_123342_()), Math.max(corner.m_123343_(), other.m_123343_()));
        int limit = Config.PREFAB_CONFIG.maxCreateSize.get();
        // Example: with a limit of 32, a box spanning X 0..31 grown to -1 is 33 wide, so the
        // scroll is dropped. The event stays canceled.
        if (max.m_123341_() - min.m_123341_() + 1 > limit || max.m_123342_() - min.m_123342_() + 1 > limit ||
                max.m_123343_() - min.m_123343_() + 1 > limit) return;
        // The local stack is updated right away, then the same corner is sent to the server.
        if (first) WorkshopToolState.setPos1(tool, corner); else WorkshopToolState.setPos2(tool, corner);
        ModNetwork.INSTANCE.sendToServer(
                PacketWorkshopAction.position(first ? PacketWorkshopAction.Action.SET_POS_1 : PacketWorkshopAction.Action.SET_POS_2, corner));
    }
    static boolean isPhysicalDown(KeyMapping mapping) {
        // A null mapping, or one failing the first check, counts as not pressed. Otherwise the key
        // or mouse button is polled on the window directly, so it works while a screen is open.
        // Other input types return false.
        if (mapping == null || mapping.m_90862_()) return false;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return switch (mapping.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, mapping.getKey().m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, mapping.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }
    private static void refreshMovement(Options options) {
        set(options.f_92085_); set(options.f_92087_); set(options.f_92086_); set(options.f_92088_);
        set(options.f_92089_); set(options.f_92090_); set(options.f_92091_);
    }
    private static void set(KeyMapping key) { key.m_7249_(isPhysicalDown(key)); }
    static void awaitConnectorSelection() { awaitingConnector = true; }
    private static Screen primaryScreen(ItemStack tool) {
        boolean editingModule = WorkshopToolState.projectId(tool) != null || WorkshopToolState.bounds(tool) != null ||
                !"Untitled Structure".equals(WorkshopToolState.projectName(tool));
        return editingModule ? new WorkshopMainScreen() : new WorkshopProjectCatalogScreen();
    }
    private static ItemStack find(Minecraft mc) {
        // The main hand is checked before the off hand, and an empty stack means no tool is held.
        if (mc.f_91074_.m_21205_().m_41720_() instanceof StructureWorkshopToolItem) return mc.f_91074_.m_21205_();
        if (mc.f_91074_.m_21206_().m_41720_() instanceof StructureWorkshopToolItem) return mc.f_91074_.m_21206_();
        return ItemStack.f_41583_;
    }
}
