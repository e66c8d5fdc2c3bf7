/*
 * Client-side Forge event handlers and key entry points for the void-shaping staff, starter
 * blueprints and prefab interaction sessions. At the start of each client tick it advances the
 * preview and observation controllers. It then compares the held items with the previous tick's
 * remembered state so that a preview or create selection is cleared once, when the staff or
 * starter leaves both hands. Scroll, left-click and interaction-key events become packets: with an
 * active session they adjust that session by its id, otherwise scroll resizes a locked create
 * selection and left-click rotates the staff's blueprint preview. While the echo wheel screen is
 * open and the Goety config allows it, movement input is rebuilt from physical key state; during
 * observation the player's movement input is zeroed.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.Polarice3.Goety.config.MainConfig;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.gui.settings.ClientSettingsScreen;
import com.renvivel.goeticlegacy.client.gui.settings.StaffSettingsPage;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.PrefabObservationController;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionAdjustment;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustCreateSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketBeginPrefabConfirmation;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketClearCreateSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketRotateBlueprint;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered only on the physical client, so every static handler below runs with client classes
 * available.
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(value = net.minecraftforge.api.distmarker.Dist.CLIENT)
public class ClientStaffEvents {
    /**
     * Used only for the debug line written when the radial menu opens.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientStaffEvents.class);

    /**
     * Opens the session settings while a prefab interaction is active, otherwise asks the
     * server to open the staff menu for the hand holding the staff.
     */
    public static boolean openMenuFromKey(Minecraft mc, boolean hasStaff) {
        // An active session takes precedence, so the staff menu packet is not sent then, even when
        // hasStaff is true.
        if (openSessionSettings(mc)) return true;
        if (hasStaff && mc.f_91074_ != null) {
            // hasStaff comes from the caller and is not re-checked here; whenever the main-hand
            // item is not a VoidShapingStaff, OFF_HAND is chosen.
            net.minecraft.world.InteractionHand hand = mc.f_91074_.m_21205_().m_41720_() instanceof VoidShapingStaff
                ? net.minecraft.world.InteractionHand.MAIN_HAND
                : net.minecraft.world.InteractionHand.OFF_HAND;
            // The packet's boolean is true for the main hand and false for the off hand.
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(net.minecraftforge.network.PacketDistributor.SERVER.noArg(),
                new com.renvivel.goeticlegacy.network.prefab.PacketOpenStaffMenu(hand == net.minecraft.world.InteractionHand.MAIN_HAND));
            return true;
        }
        // false tells the caller the key press was not consumed.
        return false;
    }

    /**
     * Returns true only when it opened the settings screen, which makes openMenuFromKey stop
     * there.
     */
    private static boolean openSessionSettings(Minecraft mc) {
        if (!PrefabInteractionClient.active()) return false;
        mc.m_91152_(new ClientSettingsScreen(StaffSettingsPage.ID));
        return true;
    }

    /**
     * Ask the server to open the player's Echoes Pack from keybind press.
     */
    public static boolean openEchoesPackFromKey(Minecraft mc) {
        return sendOpenEchoesPack(mc);
    }

    private static boolean sendOpenEchoesPack(Minecraft mc) {
        // With no player the prefab interaction state is dropped, as onClientTick does, and the
        // key reports itself unconsumed.
        if (mc.f_91074_ == null) {
            PrefabInteractionClient.clear();
            return false;
        }
        ItemStack pack = findEchoesPack(mc.f_91074_);
        // When no pack is found in either place, no packet goes out; the packet carries no data,
        // so the lookup only decides whether to send it.
        if (pack.m_41619_()) return false;
        com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(
            net.minecraftforge.network.PacketDistributor.SERVER.noArg(),
            new com.renvivel.goeticlegacy.network.prefab.PacketOpenEchoesPack());
        return true;
    }

    /**
     * Curios slots are searched first and the first match wins; only if none holds a pack is the
     * player's inventory list scanned in index order.
     */
    private static ItemStack findEchoesPack(net.minecraft.world.entity.player.Player player) {
        net.minecraftforge.common.util.LazyOptional<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> opt =
            top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player);
        // A player without a Curios inventory resolves to null and goes straight to the inventory
        // scan.
        top.theillusivec4.curios.api.type.capability.ICuriosItemHandler inv = opt.resolve().orElse(null);
        if (inv != null) {
            java.util.List<top.theillusivec4.curios.api.SlotResult> results = inv.findCurios(
                s -> s.m_41720_() instanceof com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem);
            if (!results.isEmpty()) return results.get(0).stack();
        }
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack s = player.m_150109_().f_35974_.get(i);
            if (s.m_41720_() instanceof com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem) return s;
        }
        // Returns the empty stack rather than null, so callers test emptiness instead of null.
        return ItemStack.f_41583_;
    }

    /**
     * The echo wheel flag is set before the screen is shown; the key always reports itself
     * consumed.
     */
    public static boolean openRadialFromKey(Minecraft mc) {
        StaffState.setEchoWheelOpen(true);
        mc.m_91152_(new EchoRadialMenuScreen());
        LOGGER.debug("[GoeticLegacy] tool radial key pressed -> EchoRadialMenuScreen opened");
        return true;
    }

    /**
     * Previous-tick state: these flags turn "not holding" into a one-time "just stopped holding"
     * event in onClientTick.
     */
    private static boolean lastHadStaff = false;
    /**
     * Keeps the stack last seen in a hand, so its stored pos1 can still be cleared after it has
     * left the hand.
     */
    private static ItemStack lastStaffItem = ItemStack.f_41583_;
    private static boolean lastHadStarter = false;

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Runs once per tick, at START only.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player the last* fields are left unchanged, so the removal checks resume from
        // their old values once a player exists again.
        if (mc.f_91074_ == null) {
            PrefabInteractionClient.clear();
            return;
        }

        // Both controllers advance before the held-item checks, so a preview cleared below is
        // cleared after this tick's update.
        PrefabPreviewRenderer.tick();
        PrefabObservationController.tick();

        // Detect staff removal — clear preview AND selection
        ItemStack mainHand = mc.f_91074_.m_21205_();
        ItemStack offHand = mc.f_91074_.m_21206_();
        boolean hasStaff = mainHand.m_41720_() instanceof VoidShapingStaff ||
                           offHand.m_41720_() instanceof VoidShapingStaff;
        // Fires only on a held-to-not-held transition and never during construction. Example: the
        // staff is held on tick n and swapped out on tick n+1, so cleanup runs once; on tick n+2
        // lastHadStaff is already false and nothing repeats.
        if (lastHadStaff && !hasStaff && !PrefabInteractionClient.construction()) {
            if (PrefabPreviewRenderer.hasPreview()) {
                PrefabPreviewRenderer.clearPreview();
            }
            // Also clear creation selection from staff
            if (lastStaffItem != null && StaffState.hasCreatePos1(lastStaffItem)) {
                // Local pos1, the renderer's pos2 lock and the server's copy are cleared together,
                // so no side keeps half a selection.
                StaffState.clearCreatePos1(lastStaffItem);
                CreateSelectionRenderer.clearLock();
                ModNetwork.INSTANCE.sendToServer(new PacketClearCreateSelection());
            }
        }
        lastHadStaff = hasStaff;
        if (hasStaff) {
            // If both hands hold a staff, the main-hand stack is remembered.
            lastStaffItem = mainHand.m_41720_() instanceof VoidShapingStaff ? mainHand : offHand;
        }

        // Same cleanup for starter blueprints.
        boolean holdingStarter = isHoldingStarter(mainHand) || isHoldingStarter(offHand);
        // Only the preview is cleared for starters; they hold no create selection.
        if (lastHadStarter && !holdingStarter && PrefabPreviewRenderer.hasPreview()
                && !PrefabInteractionClient.construction()) {
            PrefabPreviewRenderer.clearPreview();
        }
        lastHadStarter = holdingStarter;

        // While the echo wheel is open, mirror the physical state of the movement keys into their mappings.
        if (radialMovementEnabled(mc)) refreshMovementMappings(mc.f_91066_);
    }

    /**
     * Reads the key straight from the GLFW window instead of the mapping's stored pressed state,
     * so the result stays live while a screen is open. A null mapping, or one whose m_90862_ check
     * is true, reports not down.
     */
    static boolean isPhysicalDown(@javax.annotation.Nullable KeyMapping mapping) {
        if (mapping == null || mapping.m_90862_()) return false;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // Keyboard keys go through InputConstants and mouse buttons through GLFW's PRESS state;
        // any other key type, such as a scancode binding, reports false.
        return switch (mapping.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, mapping.getKey().m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, mapping.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    private static boolean radialMovementEnabled(Minecraft mc) {
        // Both conditions must hold: the radial menu is the current screen, and Goety's
        // WheelGuiMovement config is on.
        return mc.f_91080_ instanceof EchoRadialMenuScreen
            && MainConfig.WheelGuiMovement.get();
    }

    /**
     * Covers seven movement-related mappings from Options, the same ones onMovementInput reads.
     */
    private static void refreshMovementMappings(Options options) {
        setFromPhysicalState(options.f_92085_);
        setFromPhysicalState(options.f_92087_);
        setFromPhysicalState(options.f_92086_);
        setFromPhysicalState(options.f_92088_);
        setFromPhysicalState(options.f_92089_);
        setFromPhysicalState(options.f_92090_);
        setFromPhysicalState(options.f_92091_);
    }

    private static void setFromPhysicalState(KeyMapping mapping) {
        // Writes the physical state into the mapping's down flag, so code reading these mappings
        // sees the real keys even while the wheel screen is open.
        mapping.m_7249_(isPhysicalDown(mapping));
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onRenderTick(net.minecraftforge.event.TickEvent.RenderTickEvent event) {
        // Per-frame update at START, alongside the per-tick update in onClientTick.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.START) {
            PrefabObservationController.frameTick();
        }
    }

    @SubscribeEvent
    public static void onMovementInput(net.minecraftforge.client.event.MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (radialMovementEnabled(mc)) {
            Options options = mc.f_91066_;
            Input input = event.getInput();
            // Rebuilds the input from the physical keys, replacing whatever state the event
            // carried in.
            input.f_108568_ = isPhysicalDown(options.f_92085_);
            input.f_108569_ = isPhysicalDown(options.f_92087_);
            input.f_108570_ = isPhysicalDown(options.f_92086_);
            input.f_108571_ = isPhysicalDown(options.f_92088_);
            // Opposite keys cancel out: forward only gives 1.0, back only gives -1.0, and both or
            // neither give 0.0; the next line applies the same rule sideways.
            input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0.0f : input.f_108568_ ? 1.0f : -1.0f;
            input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0.0f : input.f_108570_ ? 1.0f : -1.0f;
            input.f_108572_ = isPhysicalDown(options.f_92089_);
            input.f_108573_ = isPhysicalDown(options.f_92090_);
            // When the local player's m_108635_ check holds, both impulses are scaled to 30%, so
            // 1.0 becomes 0.3.
            if (event.getEntity() instanceof LocalPlayer localPlayer && localPlayer.m_108635_()) {
                input.f_108566_ *= 0.3f;
                input.f_108567_ *= 0.3f;
            }
        }
        // Observation freezes the real player's movement input.
        if (PrefabInteractionClient.observing() && event.getEntity() == mc.f_91074_) {
            Input input = event.getInput();
            // The chained assignment clears all four direction flags at once.
            input.f_108571_ = input.f_108570_ = input.f_108569_ = input.f_108568_ = false;
            input.f_108566_ = input.f_108567_ = 0.0f;
            input.f_108573_ = input.f_108572_ = false;
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onMouseScroll(net.minecraftforge.client.event.InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Needs both a player and a level; otherwise the scroll passes through untouched.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91080_ != null) return; // don't intercept when screen is open

        // Active session: shift + scroll moves it vertically, plain scroll moves it along the targeted face's axis.
        if (PrefabInteractionClient.active()) {
            UUID sessionId = PrefabInteractionClient.sessionId();
            // The existing comment's "shift" is this key; cancelling keeps vanilla from also
            // handling the scroll.
            if (mc.f_91066_.f_92090_.m_90857_()) {
                event.setCanceled(true);
                // Positive delta moves up; zero or negative moves down.
                PrefabInteractionAdjustment adjustment = event.getScrollDelta() > 0
                    ? PrefabInteractionAdjustment.UP
                    : PrefabInteractionAdjustment.DOWN;
                // The scroll is consumed even when there is no session id, in which case nothing
                // is sent.
                if (sessionId != null) {
                    ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(sessionId, adjustment));
                }
                return;
            }
            // Without preview bounds the scroll is not cancelled and vanilla handles it.
            AABB selection = PrefabPreviewRenderer.getWorldBounds();
            if (selection == null) return;
            net.minecraft.world.phys.Vec3 eye = currentViewPosition(mc.f_91074_);
            net.minecraft.world.phys.Vec3 look = currentViewDirection(mc.f_91074_);
            // A ray hit on a face is tried first, then an angle-based guess; if both give -1 the
            // scroll passes through.
            int faceIndex = CreateSelectionRenderer.findNearestFace(selection, eye, look);
            if (faceIndex < 0) faceIndex = CreateSelectionRenderer.findNearestFaceByAngle(selection, eye, look);
            if (faceIndex < 0) return;
            event.setCanceled(true);

            // Faces 0, 2 and 4 (west, down and north, per the labels further down) are the
            // negative faces of their axes.
            int outwardSign = switch (faceIndex) {
                case 0, 2, 4 -> -1;
                default -> 1;
            };
            int direction = event.getScrollDelta() > 0 ? 1 : -1;
            int delta = outwardSign * direction;
            // Scrolling up always pushes the session out through the face being looked at.
            // Example: face 1 (east, sign +1) with scroll up gives delta +1 and EAST; face 0
            // (west, sign -1) with scroll up gives delta -1 and WEST.
            PrefabInteractionAdjustment adjustment = switch (faceIndex) {
                case 0, 1 -> delta < 0 ? PrefabInteractionAdjustment.WEST : PrefabInteractionAdjustment.EAST;
                case 2, 3 -> delta < 0 ? PrefabInteractionAdjustment.DOWN : PrefabInteractionAdjustment.UP;
                default -> delta < 0 ? PrefabInteractionAdjustment.NORTH : PrefabInteractionAdjustment.SOUTH;
            };
            final PrefabInteractionAdjustment adjustmentToSend = adjustment;
            if (sessionId != null) {
                ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(sessionId, adjustmentToSend));
            }
            return;
        }

        // Only handle creation selection if the staff actually has a creation selection locked
        ItemStack staff = findStaff(mc.f_91074_);
        if (staff.m_41619_()) return;

        byte action = StaffState.getBlueprintAction(staff);
        // Scroll resizing applies only while the staff's blueprint action is a selection action.
        if (!StaffState.isSelectionAction(action)) return;

        // Requires pos1 set and pos2 locked
        if (!StaffState.hasCreatePos1(staff)) return;
        // Both corners must exist: pos1 stored on the staff and pos2 locked in the renderer.
        if (!CreateSelectionRenderer.isLocked()) return;

        net.minecraft.core.BlockPos pos1 = StaffState.getCreatePos1(staff);
        net.minecraft.core.BlockPos pos2 = CreateSelectionRenderer.getLockedPos2();
        if (pos1 == null || pos2 == null) return;

        // From here on the scroll is consumed, even if a later check rejects the move.
        event.setCanceled(true);

        // Compute current AABB from pos1 and pos2
        net.minecraft.core.BlockPos min = new net.minecraft.core.BlockPos(
            Math.min(pos1.m_123341_(), pos2.m_123341_()),
            Math.min(pos1.m_123342_(), pos2.m_123342_()),
            Math.min(pos1.m_123343_(), pos2.m_123343_()));
        net.minecraft.core.BlockPos max = new net.minecraft.core.BlockPos(
            Math.max(pos1.m_123341_(), pos2.m_123341_()),
            Math.max(pos1.m_123342_(), pos2.m_123342_()),
            Math.max(pos1.m_123343_(), pos2.m_123343_()));
        // The max corner is offset by one because each block position covers a whole block.
        // Example: pos1 (0,0,0) and pos2 (2,1,0) give a box from 0 to 3 in X, 0 to 2 in Y and 0 to
        // 1 in Z.
        AABB aabb = new AABB(min, max.m_7918_(1, 1, 1));

        // Determine which face is nearest — check raycast first, angle fallback
        net.minecraft.world.phys.Vec3 eye = mc.f_91074_.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 look = mc.f_91074_.m_20154_();
        // Uses the player's own eye and look, not the observation view used for sessions.
        int faceIndex = CreateSelectionRenderer.findNearestFace(aabb, eye, look);
        if (faceIndex < 0) {
            faceIndex = CreateSelectionRenderer.findNearestFaceByAngle(aabb, eye, look);
        }
        if (faceIndex < 0) return;

        double scroll = event.getScrollDelta();
        int direction = scroll > 0 ? 1 : -1;

        // Determine axis and which corner is on this face
        int axis; // 0=X, 1=Y, 2=Z
        int outwardSign; // +1 for positive faces, -1 for negative faces
        // Faces outside 0 to 5 end handling here, after the event has already been cancelled.
        switch (faceIndex) {
            case 0 -> { axis = 0; outwardSign = -1; }
            case 1 -> { axis = 0; outwardSign =  1; }
            case 2 -> { axis = 1; outwardSign = -1; }
            case 3 -> { axis = 1; outwardSign =  1; }
            case 4 -> { axis = 2; outwardSign = -1; }
            case 5 -> { axis = 2; outwardSign =  1; }
            default -> { return; }
        }

        // Decides which corner lies on the targeted face; if both corners share that coordinate (a
        // span of 1), pos1 is the one that moves.
        boolean on1Face = switch (faceIndex) {
            case 0 -> pos1.m_123341_() == min.m_123341_(); // WEST: pos1 at AABB min X
            case 1 -> pos1.m_123341_() == max.m_123341_(); // EAST: pos1 at AABB max X
            case 2 -> pos1.m_123342_() == min.m_123342_(); // DOWN
            case 3 -> pos1.m_123342_() == max.m_123342_(); // UP
            case 4 -> pos1.m_123343_() == min.m_123343_(); // NORTH
            default -> pos1.m_123343_() == max.m_123343_(); // SOUTH
        };

        // Move the corner on the targeted face along its axis; the direction flips
        // when the eye is inside the selection.
        boolean playerInside = aabb.m_82390_(eye);
        // Example: eye outside the box, looking at east face 1 (sign +1) and scrolling up (+1)
        // gives -1, so the east corner moves toward -X and the box shrinks, while scrolling down
        // grows it; with the eye inside, the same scroll up grows it.
        int inverse = outwardSign * direction * (playerInside ? 1 : -1);

        net.minecraft.core.BlockPos newPos1 = pos1;
        net.minecraft.core.BlockPos newPos2 = pos2;

        // Only one corner moves per scroll step, along a single axis by one block.
        net.minecraft.core.BlockPos affected = on1Face ? pos1 : pos2;
        switch (axis) {
            case 0 -> affected = affected.m_7918_(inverse, 0, 0);
            case 1 -> affected = affected.m_7918_(0, inverse, 0);
            case 2 -> affected = affected.m_7918_(0, 0, inverse);
        }

        if (on1Face) {
            newPos1 = affected;
        } else {
            newPos2 = affected;
        }

        // Recompute AABB with the new positions
        net.minecraft.core.BlockPos newMin = on1Face
            ? new net.minecraft.core.BlockPos(
                Math.min(newPos1.m_123341_(), pos2.m_123341_()),
                Math.min(newPos1.m_123342_(), pos2.m_123342_()),
                Math.min(newPos1.m_123343_(), pos2.m_123343_()))
            : new net.minecraft.core.BlockPos(
                Math.min(pos1.m_123341_(), newPos2.m_123341_()),
                Math.min(pos1.m_123342_(), newPos2.m_123342_()),
                Math.min(pos1.m_123343_(), newPos2.m_123343_()));
        // Min and max are recomputed because moving a corner past the other can swap which side is
        // lower.
        net.minecraft.core.BlockPos newMax = on1Face
            ? new net.minecraft.core.BlockPos(
                Math.max(newPos1.m_123341_(), pos2.m_123341_()),
                Math.max(newPos1.m_123342_(), pos2.m_123342_()),
                Math.max(newPos1.m_123343_(), pos2.m_123343_()))
            : new net.minecraft.core.BlockPos(
                Math.max(pos1.m_123341_(), newPos2.m_123341_()),
                Math.max(pos1.m_123342_(), newPos2.m_123342_()),
                Math.max(pos1.m_123343_(), newPos2.m_123343_()));

        // Enforce min 1×1×1 and the configured max create size
        int spanX = newMax.m_123341_() - newMin.m_123341_() + 1;
        // Spans count blocks inclusively, so equal min and max give 1.
        int spanY = newMax.m_123342_() - newMin.m_123342_() + 1;
        int spanZ = newMax.m_123343_() - newMin.m_123343_() + 1;
        // The config value is read as a generic Number and narrowed to int.
        int maxDim = ((Number) Config.read(Config.PREFAB_CONFIG.maxCreateSize)).intValue();
        if (spanX < 1 || spanY < 1 || spanZ < 1) return;
        // Rejected moves leave both the local and the server state unchanged. Example: with a
        // limit of 32, a step that makes any span 33 is ignored.
        if (spanX > maxDim || spanY > maxDim || spanZ > maxDim) return;

        // Update the local corner and send packet
        if (on1Face) {
            // The local corner is updated before the packet, whose flag tells the server which
            // corner the position replaces.
            StaffState.setCreatePos1(staff, newPos1);
        } else {
            CreateSelectionRenderer.lockPos2(newPos2);
        }
        ModNetwork.INSTANCE.sendToServer(new PacketAdjustCreateSelection(on1Face, on1Face ? newPos1 : newPos2));
    }

    /**
     * Main hand first, then off hand; returns the empty stack when neither holds a staff.
     */
    private static ItemStack findStaff(net.minecraft.world.entity.player.Player player) {
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof VoidShapingStaff) return main;
        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof VoidShapingStaff) return off;
        return ItemStack.f_41583_;
    }

    /**
     * Both must hold: the item is a blueprint and that blueprint reports itself as a starter.
     */
    private static boolean isHoldingStarter(ItemStack stack) {
        return stack.m_41720_() instanceof PrefabBlueprintItem && PrefabBlueprintItem.isStarter(stack);
    }

    /**
     * Left-click while a prefab session or a staff preview is active → rotate or mirror it.
     */
    @SubscribeEvent
    public static void onLeftClickEmpty(net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickEmpty event) {
        // The return value is ignored here because this event is not cancellable in Forge.
        sendTransformIfReady(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeftClickBlock(net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
        // Cancels the block hit only when a transform was handled.
        if (sendTransformIfReady(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeftClickEntity(net.minecraftforge.event.entity.player.AttackEntityEvent event) {
        if (sendTransformIfReady(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Returns true when the click was turned into a transform, so callers can cancel the vanilla
     * action; with an active session that is the case even if no session id exists to send.
     */
    private static boolean sendTransformIfReady(net.minecraft.world.entity.player.Player player) {
        if (PrefabInteractionClient.active()) {
            UUID sessionId = PrefabInteractionClient.sessionId();
            PrefabInteractionAdjustment adjustment;
            // Sneaking mirrors and a plain click rotates clockwise. Faces 0 and 1 mirror X and
            // faces 4 and 5 mirror Z; for top or bottom faces, or no face, the larger horizontal
            // look component decides, with ties going to X. Example: look (0.6, -0.5, 0.6) mirrors
            // X.
            if (Minecraft.m_91087_().f_91066_.f_92090_.m_90857_()) {
                int faceIndex = selectedPreviewFace(player);
                boolean xAxis = faceIndex == 0 || faceIndex == 1;
                if (faceIndex == 2 || faceIndex == 3 || faceIndex < 0) {
                    net.minecraft.world.phys.Vec3 look = currentViewDirection(player);
                    xAxis = Math.abs(look.f_82479_) >= Math.abs(look.f_82481_);
                }
                adjustment = xAxis
                    ? PrefabInteractionAdjustment.MIRROR_WORLD_X
                    : PrefabInteractionAdjustment.MIRROR_WORLD_Z;
            } else {
                adjustment = PrefabInteractionAdjustment.ROTATE_CLOCKWISE;
            }
            if (sessionId != null) {
                ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(sessionId, adjustment));
            }
            return true;
        }

        ItemStack staff = findStaff(player);
        if (staff.m_41619_()) return false;
        // The staff preview path applies only when modern interaction is off for this player.
        if (VoidShapingStaff.usesModernInteraction(player)) return false;
        if (!PrefabPreviewRenderer.hasPreview()) return false;

        ItemStack blueprint = com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
        if (!(blueprint.m_41720_() instanceof com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem)) return false;
        com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.BlueprintState state =
            com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.getState(blueprint);
        // Empty and deployed blueprints have nothing to rotate.
        if (state == com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.BlueprintState.EMPTY ||
            state == com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.BlueprintState.DEPLOYED) return false;

        // The packet carries the preview origin when one is available and is sent without one
        // otherwise.
        net.minecraft.core.BlockPos origin = PrefabPreviewRenderer.hasPreview()
            ? PrefabPreviewRenderer.getOrigin()
            : null;
        if (origin != null) {
            ModNetwork.INSTANCE.sendToServer(new PacketRotateBlueprint(origin));
        } else {
            ModNetwork.INSTANCE.sendToServer(new PacketRotateBlueprint());
        }
        return true;
    }

    /**
     * Intercept vanilla key mappings while observing or constructing a prefab.
     * - Attack → rotate or mirror the prefab
     * - Use    → begin confirmation, or cancel the session while sneaking
     * Cancelling the triggered event prevents vanilla from processing the key.
     */
    @SubscribeEvent
    public static void onInteractionKey(net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        // Outside observation and construction the key is left for vanilla.
        if (!PrefabInteractionClient.observing() && !PrefabInteractionClient.construction()) return;
        UUID sessionId = PrefabInteractionClient.sessionId();
        Minecraft mc = Minecraft.m_91087_();
        if (event.isAttack() && mc.f_91074_ != null) {
            sendTransformIfReady(mc.f_91074_);
        } else if (event.isUseItem() && sessionId != null && mc.f_91074_ != null) {
            // Sneak plus use cancels the session; a plain use starts confirmation.
            if (mc.f_91066_.f_92090_.m_90857_()) {
                ModNetwork.INSTANCE.sendToServer(new PacketCancelPrefabInteraction(sessionId));
            } else {
                ModNetwork.INSTANCE.sendToServer(new PacketBeginPrefabConfirmation(sessionId));
                InteractionHand confirmationHand = confirmationHand(mc.f_91074_);
                // Swing the confirming hand only outside construction.
                if (confirmationHand != null && !PrefabInteractionClient.construction()) {
                    mc.f_91074_.m_6672_(confirmationHand);
                }
            }
        }
        // Every interaction key triggered in these modes is cancelled with no swing, including any
        // other key such as pick-block and cases where no packet was sent.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /**
     * Returns -1 when there are no preview bounds; otherwise it returns the ray-hit face, falling
     * back to the angle-based face.
     */
    private static int selectedPreviewFace(net.minecraft.world.entity.player.Player player) {
        AABB selection = PrefabPreviewRenderer.getWorldBounds();
        if (selection == null) return -1;
        net.minecraft.world.phys.Vec3 eye = currentViewPosition(player);
        net.minecraft.world.phys.Vec3 look = currentViewDirection(player);
        int faceIndex = CreateSelectionRenderer.findNearestFace(selection, eye, look);
        return faceIndex >= 0
            ? faceIndex
            : CreateSelectionRenderer.findNearestFaceByAngle(selection, eye, look);
    }

    /**
     * While observation is active the view comes from the observation controller, so face
     * selection follows that view instead of the player's eyes.
     */
    private static net.minecraft.world.phys.Vec3 currentViewPosition(
        net.minecraft.world.entity.player.Player player
    ) {
        return PrefabObservationController.active()
            ? PrefabObservationController.viewPosition()
            : player.m_20299_(1.0F);
    }

    private static net.minecraft.world.phys.Vec3 currentViewDirection(
        net.minecraft.world.entity.player.Player player
    ) {
        return PrefabObservationController.active()
            ? PrefabObservationController.viewDirection()
            : player.m_20154_();
    }

    /**
     * Main hand first; null when neither hand holds a staff or a starter, in which case no swing
     * happens.
     */
    private static InteractionHand confirmationHand(net.minecraft.world.entity.player.Player player) {
        if (player.m_21205_().m_41720_() instanceof VoidShapingStaff || isHoldingStarter(player.m_21205_())) {
            return InteractionHand.MAIN_HAND;
        }
        if (player.m_21206_().m_41720_() instanceof VoidShapingStaff || isHoldingStarter(player.m_21206_())) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
