/*
 * Client-side Forge event handlers for the structure workshop tool, held in either hand. The key
 * handlers open the radial menu or the tool's main screen, and the main screen is reused when a
 * retained one belongs to the same project and level. Each client tick drops that retained state
 * once the player is gone or the level changes. The tick also opens the connector screen that
 * awaitConnectorSelection deferred. While the radial menu is open, movement keys are read straight
 * from the window. With no screen open, scrolling at a face of an unconfirmed selection moves that
 * face by one block.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.common.structureworkshop.item.StructureWorkshopToolItem;
import com.renvivel.goeticlegacy.common.structureworkshop.item.WorkshopToolState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopAction;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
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
    /**
     * Set by awaitConnectorSelection and cleared by tick once the connector screen opens or the
     * retained state is dropped.
     */
    private static boolean awaitingConnector;
    private static Screen connectorParent;
    /**
     * retainedModule, retainedProject and retainedLevel are set together by the remember methods
     * and checked together by primaryScreen.
     */
    private static Screen retainedModule;
    private static UUID retainedProject;
    private static ClientLevel retainedLevel;
    private WorkshopClientEvents() {}
    public static boolean openMenuFromKey(Minecraft mc, ItemStack tool) {
        if (tool.m_41619_()) return false;
        mc.m_91152_(primaryScreen(tool)); return true;
    }
    public static boolean openRadialFromKey(Minecraft mc) {
        mc.m_91152_(new WorkshopRadialScreen()); return true;
    }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drop retained screens when the player leaves or the level changes
        if (mc.f_91074_ == null || retainedLevel != null && retainedLevel != mc.f_91073_) {
            retainedModule = null; retainedProject = null; retainedLevel = null; awaitingConnector = false; connectorParent = null;
        }
        // The reset above runs first so that leaving also clears the state; past this point a
        // player is required, since find reads the player's hands.
        if (mc.f_91074_ == null) return;
        boolean has = !find(mc).m_41619_();
        // Keeps the key mappings matching the physical keys on every tick that the radial menu is
        // open.
        if (mc.f_91080_ instanceof WorkshopRadialScreen) refreshMovement(mc.f_91066_);
        // Waits until no screen is open and the held tool has a connector target, then opens the
        // connector screen once with the saved parent.
        if (awaitingConnector && mc.f_91080_ == null && has && WorkshopToolState.connectorTarget(find(mc)) != null) {
            awaitingConnector = false;
            mc.m_91152_(new WorkshopConnectorScreen(connectorParent, null));
            connectorParent = null;
        }
    }
    // Keeps the player moving from physically held keys while the radial menu is open
    @SubscribeEvent public static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof WorkshopRadialScreen)) return;
        var options = mc.f_91066_;
        var input = event.getInput();
        input.f_108568_ = isPhysicalDown(options.f_92085_);
        input.f_108569_ = isPhysicalDown(options.f_92087_);
        input.f_108570_ = isPhysicalDown(options.f_92086_);
        input.f_108571_ = isPhysicalDown(options.f_92088_);
        // Each axis is 0 when both or neither of its paired keys are down, and otherwise 1 or -1
        // depending on which key is held.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0f : input.f_108568_ ? 1f : -1f;
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0f : input.f_108570_ ? 1f : -1f;
        input.f_108572_ = isPhysicalDown(options.f_92089_);
        input.f_108573_ = isPhysicalDown(options.f_92090_);
    }
    // Scrolling while looking at a selection face pushes or pulls that face of the selection box
    @SubscribeEvent public static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        ItemStack tool = find(mc);
        // Resizing applies only in SELECT mode, before the selection is confirmed and with both
        // corners set; otherwise the scroll passes through untouched.
        if (tool.m_41619_() || WorkshopToolState.mode(tool) != WorkshopToolState.Mode.SELECT || WorkshopToolState.selectionConfirmed(tool)) return;
        BlockPos p1 = WorkshopToolState.pos1(tool), p2 = WorkshopToolState.pos2(tool);
        if (p1 == null || p2 == null) return;
        AABB box = WorkshopToolState.bounds(tool);
        int face = CreateSelectionRenderer.findNearestFace(box, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
        // Falls back to an angle-based pick when the direct face lookup returns a negative index.
        if (face < 0) face = CreateSelectionRenderer.findNearestFaceByAngle(box, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
        // From here the scroll is consumed, even when the size limit below rejects the change.
        if (face < 0) return; event.setCanceled(true);
        // Any delta that is not positive, including zero, counts as -1.
        int dir = event.getScrollDelta() > 0 ? 1 : -1, dx = 0, dy = 0, dz = 0; boolean first;
        // Even faces take the corner with the lower coordinate on their axis and move it by -dir;
        // odd faces take the higher corner and move it by +dir, and a tie uses p1. Example: with
        // p1 (0,0,0) and p2 (4,2,4), scrolling up on face 1 picks p2 and moves it to (5,2,4).
        switch (face) {
            case 0 -> { first = p1.m_123341_() <= p2.m_123341_(); dx = -dir; } case 1 -> { first = p1.m_123341_() >= p2.m_123341_(); dx = dir; }
            case 2 -> { first = p1.m_123342_() <= p2.m_123342_(); dy = -dir; } case 3 -> { first = p1.m_123342_() >= p2.m_123342_(); dy = dir; }
            case 4 -> { first = p1.m_123343_() <= p2.m_123343_(); dz = -dir; } default -> { first = p1.m_123343_() >= p2.m_123343_(); dz = dir; }
        }
        // With the eye inside the box every step is reversed; in the example above, scrolling up
        // would take p2 to (3,2,4).
        if (box.m_82390_(mc.f_91074_.m_146892_())) { dx = -dx; dy = -dy; dz = -dz; }
        BlockPos corner = (first ? p1 : p2).m_7918_(dx, dy, dz), other = first ? p2 : p1;
        // Recomputing min and max lets a shrinking corner pass the other one, so the box keeps a
        // positive size with the corners on swapped sides.
        BlockPos min = new BlockPos(Math.min(corner.m_123341_(), other.m_123341_()), Math.min(corner.m_123342_(), other.m_123342_()), Math.min(corner.m_123343_(), other.m_123343_()));
        BlockPos max = new BlockPos(Math.max(corner.m_123341_(), other.m_123341_()), Math.max(corner.m_123342_(), other.m_123342_()), Math.max(corner.m_123343_(), other.m_123343_()));
        int limit = Config.PREFAB_CONFIG.maxCreateSize.get();
        // Sizes are inclusive block counts: corners (0,0,0) and (5,2,4) give 6 by 3 by 5. If any
        // axis is over maxCreateSize, the change is dropped.
        if (max.m_123341_() - min.m_123341_() + 1 <= limit && max.m_123342_() - min.m_123342_() + 1 <= limit && max.m_123343_() - min.m_123343_() + 1 <= limit) {
            // Updates the held stack locally and sends the same corner to the server with the
            // matching SET_POS action.
            if (first) WorkshopToolState.setPos1(tool, corner); else WorkshopToolState.setPos2(tool, corner);
            ModNetwork.INSTANCE.sendToServer(PacketWorkshopAction.position(first ? PacketWorkshopAction.Action.SET_POS_1 : PacketWorkshopAction.Action.SET_POS_2, corner));
        }
    }
    /**
     * Reads the bound key straight from the GLFW window rather than from the mapping's own state.
     * A null mapping, one where m_90862_ is true, or any key type other than keyboard or mouse
     * counts as up.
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
    private static void refreshMovement(Options options) {
        set(options.f_92085_); set(options.f_92087_); set(options.f_92086_); set(options.f_92088_); set(options.f_92089_); set(options.f_92090_); set(options.f_92091_);
    }
    private static void set(KeyMapping key) { key.m_7249_(isPhysicalDown(key)); }
    static void awaitConnectorSelection() { awaitConnectorSelection(null); }
    /**
     * Only records the request; tick opens the connector screen later, once its conditions hold.
     */
    static void awaitConnectorSelection(Screen parent) { awaitingConnector = true; connectorParent = parent; }
    /**
     * Each remember method stores a screen with the current project id and level for primaryScreen
     * to reuse; rememberWorkbench needs a player because find reads the player's hands.
     */
    static void rememberModule(WorkshopMainScreen screen, ItemStack tool) { retainedModule = screen; retainedProject = WorkshopToolState.projectId(tool); retainedLevel = Minecraft.m_91087_().f_91073_; }
    static void rememberWorkbench(Screen screen) { retainedModule = screen; retainedProject = WorkshopToolState.projectId(find(Minecraft.m_91087_())); retainedLevel = Minecraft.m_91087_().f_91073_; }
    private static Screen primaryScreen(ItemStack tool) {
        // A tool counts as editing when it has a project id, bounds, or a name other than
        // "Untitled Structure"; otherwise the catalog opens.
        boolean editingModule = WorkshopToolState.projectId(tool) != null || WorkshopToolState.bounds(tool) != null || !"Untitled Structure".equals(WorkshopToolState.projectName(tool));
        if (!editingModule) return new WorkshopProjectCatalogScreen();
        // Objects.equals makes two null project ids match, so a selection without an id still gets
        // its retained screen back in the same level.
        return retainedModule != null && retainedLevel == Minecraft.m_91087_().f_91073_ && Objects.equals(retainedProject, WorkshopToolState.projectId(tool)) ? retainedModule : new WorkshopMainScreen();
    }
    /**
     * The main hand wins over the offhand. If neither hand holds the tool, ItemStack.f_41583_ is
     * returned. mc.f_91074_ must not be null.
     */
    private static ItemStack find(Minecraft mc) {
        if (mc.f_91074_.m_21205_().m_41720_() instanceof StructureWorkshopToolItem) return mc.f_91074_.m_21205_();
        if (mc.f_91074_.m_21206_().m_41720_() instanceof StructureWorkshopToolItem) return mc.f_91074_.m_21206_();
        return ItemStack.f_41583_;
    }
}
