/*
 * Client-side Forge event handlers that turn keyboard, mouse and tick input for the void shaping
 * staff and prefab sessions into screens, local render state and server packets. Menu, echoes pack
 * and radial wheel keys are read both in key-input events and in the start-of-tick handler, gated
 * on the legacy key flow config and on a held staff or an active prefab session. The tick handler
 * keeps hand contents from tick to tick in static fields, so it can clear previews and the create
 * selection when a staff or starter blueprint leaves the hands. While the radial screen is open,
 * it also feeds physical key state into movement. Scrolls and clicks either adjust an active
 * prefab session by its id, or, in the legacy staff flow, resize the locked create selection or
 * rotate a blueprint preview.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.Polarice3.Goety.config.MainConfig;
import com.Polarice3.Goety.init.ModKeybindings;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.PrefabInteractionClient;
import com.renvivel.goeticlegacy.client.prefab.PrefabObservationController;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItem;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionAdjustment;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustCreateSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketBeginPrefabConfirmation;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketClearCreateSelection;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenEchoesPack;
import com.renvivel.goeticlegacy.network.prefab.PacketOpenStaffMenu;
import com.renvivel.goeticlegacy.network.prefab.PacketRotateBlueprint;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class ClientStaffEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientStaffEvents.class);

    @SubscribeEvent
    public static void onStaffMenuKey(net.minecraftforge.client.event.InputEvent.Key event) {
        if (!ClientConfig.PREFAB_LEGACY_KEY_FLOW_ENABLED.get()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null) {
            return;
        }
        if (ModKeybindings.wandSlot() == null) {
            return;
        }
        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off = mc.f_91074_.m_21206_();
        boolean hasVoidShapingStaff = main.m_41720_() instanceof VoidShapingStaff || off.m_41720_() instanceof VoidShapingStaff;
        // A session can be active without a held staff, so the key still matters then, though only
        // for opening session settings.
        if (!hasVoidShapingStaff && !PrefabInteractionClient.active()) {
            return;
        }
        if (ModKeybindings.wandSlot().m_90859_()) {
            if (openSessionSettings(mc)) {
                return;
            }
            if (!hasVoidShapingStaff) {
                return;
            }
            InteractionHand hand = main.m_41720_() instanceof VoidShapingStaff
                    ? InteractionHand.MAIN_HAND
                    : InteractionHand.OFF_HAND;
            ModNetwork.INSTANCE.send(PacketDistributor.SERVER.noArg(),
                    new PacketOpenStaffMenu(hand == InteractionHand.MAIN_HAND));
        }
    }

    /**
     * Returns true only when a session is active and the settings screen was opened, which tells
     * callers to skip sending the staff menu packet.
     */
    private static boolean openSessionSettings(Minecraft mc) {
        if (!PrefabInteractionClient.active()) {
            return false;
        }
        mc.m_91152_(new VoidShapingStaffSettingsScreen(null));
        return true;
    }

    @SubscribeEvent
    public static void onEchoesPackKey(net.minecraftforge.client.event.InputEvent.Key event) {
        if (!ClientConfig.PREFAB_LEGACY_KEY_FLOW_ENABLED.get()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null) {
            return;
        }

        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off = mc.f_91074_.m_21206_();
        if (!(main.m_41720_() instanceof VoidShapingStaff) && !(off.m_41720_() instanceof VoidShapingStaff)) {
            return;
        }

        if (ModKeybindings.keyBindings != null && ModKeybindings.keyBindings.length > 2) {
            if (ModKeybindings.keyBindings[2] != null && ModKeybindings.keyBindings[2].m_90859_()) {
                sendOpenEchoesPack(mc);
            }
        }
    }

    /**
     * Sends the open packet only when a pack is found in a curios slot or in the inventory item
     * list, so the server is not asked for a pack the client cannot see.
     */
    private static void sendOpenEchoesPack(Minecraft mc) {
        if (mc.f_91074_ == null) {
            PrefabInteractionClient.clear();
            return;
        }
        ItemStack packStack = findEchoesPack(mc.f_91074_);
        if (packStack.m_41619_()) {
            return;
        }
        ModNetwork.INSTANCE.send(PacketDistributor.SERVER.noArg(), new PacketOpenEchoesPack());
    }

    /**
     * Curios slots are searched first and the first match wins. Only then is the inventory item
     * list scanned in index order. Returns the empty stack when nothing matches.
     */
    private static ItemStack findEchoesPack(Player player) {
        LazyOptional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
        ICuriosItemHandler curiosInv = opt.resolve().orElse(null);
        if (curiosInv != null) {
            List<SlotResult> results = curiosInv.findCurios(stack -> stack.m_41720_() instanceof EchoesPackItem);
            if (!results.isEmpty()) {
                return results.get(0).stack();
            }
        }

        for (int i = 0; i < player.m_150109_().f_35974_.size(); ++i) {
            ItemStack slotStack = player.m_150109_().f_35974_.get(i);
            if (slotStack.m_41720_() instanceof EchoesPackItem) {
                return slotStack;
            }
        }
        return ItemStack.f_41583_;
    }

    @SubscribeEvent
    public static void onStaffRadialKey(net.minecraftforge.client.event.InputEvent.Key event) {
        if (!ClientConfig.PREFAB_LEGACY_KEY_FLOW_ENABLED.get()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null) {
            return;
        }
        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off = mc.f_91074_.m_21206_();
        if (!(main.m_41720_() instanceof VoidShapingStaff) && !(off.m_41720_() instanceof VoidShapingStaff)) {
            return;
        }

        if (ModKeybindings.wandCircle() != null && ModKeybindings.wandCircle().m_90859_()) {
            StaffState.setEchoWheelOpen(true);
            mc.m_91152_(new EchoRadialMenuScreen());
            LOGGER.debug("[GoeticLegacy] STAFF_RADIAL key pressed -> EchoRadialMenuScreen opened");
        }
    }

    /**
     * Whether a staff was in either hand on the previous tick; a true-to-false change triggers the
     * cleanup in the tick handler.
     */
    private static boolean lastHadStaff = false;
    /**
     * The staff stack last seen in hand, kept so its stored first create corner can still be
     * cleared after it leaves the hand.
     */
    private static net.minecraft.world.item.ItemStack lastStaffItem = net.minecraft.world.item.ItemStack.f_41583_;
    /**
     * Physical radial key state from the previous tick, so the wheel opens only on a press edge
     * and not while the key stays held.
     */
    private static boolean radialKeyWasDown = false;
    /**
     * Whether a starter blueprint was held last tick; losing it clears the preview.
     */
    private static boolean lastHadStarter = false;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // With no player, any client-side interaction session is dropped and nothing else
            // runs.
            PrefabInteractionClient.clear();
            return;
        }
        PrefabPreviewRenderer.tick();
        PrefabObservationController.tick();

        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off = mc.f_91074_.m_21206_();
        boolean hasStaff = main.m_41720_() instanceof VoidShapingStaff || off.m_41720_() instanceof VoidShapingStaff;

        if (lastHadStaff && !hasStaff) {
            if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
            // Only a stack still carrying a first create corner needs clearing. The locked second
            // corner is cleared locally and the server is told, so both sides drop the selection
            // together.
            if (lastStaffItem != null && StaffState.hasCreatePos1(lastStaffItem)) {
                StaffState.clearCreatePos1(lastStaffItem);
                CreateSelectionRenderer.clearLock();
                ModNetwork.INSTANCE.sendToServer(new PacketClearCreateSelection());
            }
        }
        lastHadStaff = hasStaff;
        if (hasStaff) {
            // The main hand is preferred when both hands hold a staff, matching the hand choice
            // used for the menu packet.
            lastStaffItem = main.m_41720_() instanceof VoidShapingStaff ? main : off;
        }

        boolean hasStarter = isHoldingStarter(main) || isHoldingStarter(off);
        if (lastHadStarter && !hasStarter) {
            if (PrefabPreviewRenderer.hasPreview()) PrefabPreviewRenderer.clearPreview();
        }
        lastHadStarter = hasStarter;

        // Screens normally stop movement keys from registering, so the seven movement mappings are
        // re-set from the real key state while the radial screen is open and wheel movement is
        // enabled.
        if (radialMovementEnabled(mc)) {
            refreshMovementMappings(mc.f_91066_);
        }

        boolean radialDown = isPhysicalDown(ModKeybindings.wandCircle());
        // While any screen is open the radial key counts as held. Closing the wheel with that key
        // therefore cannot reopen it until the key is released and pressed again.
        if (mc.f_91080_ != null) {
            radialKeyWasDown = true;
            return;
        }
        if (!ClientConfig.PREFAB_LEGACY_KEY_FLOW_ENABLED.get()) return;

        // Rising edge only: for example, down this tick and up last tick opens the wheel once.
        // Holding the key for ten ticks still opens it just once.
        if (hasStaff && radialDown && !radialKeyWasDown) {
            StaffState.setEchoWheelOpen(true);
            mc.m_91152_(new EchoRadialMenuScreen());
        }
        radialKeyWasDown = radialDown;

        // Same staff menu and session settings logic as the key-event handler. Whichever handler
        // consumes the click first acts on it.
        if ((hasStaff || PrefabInteractionClient.active())
                && ModKeybindings.wandSlot() != null
                && ModKeybindings.wandSlot().m_90859_()
                && mc.f_91080_ == null) {
            if (openSessionSettings(mc)) {
                return;
            }

            InteractionHand hand = main.m_41720_() instanceof VoidShapingStaff
                    ? InteractionHand.MAIN_HAND
                    : InteractionHand.OFF_HAND;
            ModNetwork.INSTANCE.send(PacketDistributor.SERVER.noArg(),
                    new PacketOpenStaffMenu(hand == InteractionHand.MAIN_HAND));
        }

        if (hasStaff
                && ModKeybindings.keyBindings != null
                && ModKeybindings.keyBindings.length > 2
                && ModKeybindings.keyBindings[2] != null
                && ModKeybindings.keyBindings[2].m_90859_()) {
            sendOpenEchoesPack(mc);
        }
    }

    /**
     * Reads key or mouse-button state straight from the window instead of from the mapping, so the
     * result reflects the hardware even while a screen has taken input. Unbound mappings and key
     * types other than keyboard keys and mouse buttons report false.
     */
    static boolean isPhysicalDown(@Nullable net.minecraft.client.KeyMapping mapping) {
        if (mapping == null || mapping.m_90862_()) return false;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return switch (mapping.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, mapping.getKey().m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, mapping.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    /**
     * True only while the echo radial screen is open and the Goety wheel movement config is on.
     */
    private static boolean radialMovementEnabled(Minecraft mc) {
        return mc.f_91080_ instanceof EchoRadialMenuScreen
                && MainConfig.WheelGuiMovement.get();
    }

    private static void refreshMovementMappings(Options options) {
        setFromPhysicalState(options.f_92085_);
        setFromPhysicalState(options.f_92087_);
        setFromPhysicalState(options.f_92086_);
        setFromPhysicalState(options.f_92088_);
        setFromPhysicalState(options.f_92089_);
        setFromPhysicalState(options.f_92090_);
        setFromPhysicalState(options.f_92091_);
    }

    private static void setFromPhysicalState(net.minecraft.client.KeyMapping mapping) {
        mapping.m_7249_(isPhysicalDown(mapping));
    }

    @SubscribeEvent
    public static void onRenderTick(net.minecraftforge.event.TickEvent.RenderTickEvent event) {
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.START) {
            PrefabObservationController.frameTick();
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (radialMovementEnabled(mc)) {
            Options options = mc.f_91066_;
            Input input = event.getInput();
            input.f_108568_ = isPhysicalDown(options.f_92085_);
            input.f_108569_ = isPhysicalDown(options.f_92087_);
            input.f_108570_ = isPhysicalDown(options.f_92086_);
            input.f_108571_ = isPhysicalDown(options.f_92088_);
            input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0.0F : (input.f_108568_ ? 1.0F : -1.0F);
            input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0.0F : (input.f_108570_ ? 1.0F : -1.0F);
            input.f_108572_ = isPhysicalDown(options.f_92089_);
            input.f_108573_ = isPhysicalDown(options.f_92090_);

            if (event.getEntity() instanceof LocalPlayer localPlayer && localPlayer.m_108635_()) {
                input.f_108566_ *= 0.3F;
                input.f_108567_ *= 0.3F;
            }
        }
        // During observation the sneak flag is always forced off, because the sneak key serves as
        // a modifier for scroll, click and use actions here.
        if (PrefabObservationController.active()) event.getInput().f_108573_ = false;
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;

        if (PrefabInteractionClient.active()) {
            UUID sessionId = PrefabInteractionClient.sessionId();
            // With sneak held, scrolling moves the session vertically: a positive delta sends UP
            // and anything else sends DOWN.
            if (mc.f_91066_.f_92090_.m_90857_()) {
                event.setCanceled(true);
                PrefabInteractionAdjustment adjustment = event.getScrollDelta() > 0.0D
                        ? PrefabInteractionAdjustment.UP
                        : PrefabInteractionAdjustment.DOWN;
                if (sessionId != null) ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(sessionId, adjustment));
                return;
            }

            AABB bounds = PrefabPreviewRenderer.getWorldBounds();
            if (bounds == null) return;
            Vec3 eyePos = currentViewPosition(mc.f_91074_);
            Vec3 look = currentViewDirection(mc.f_91074_);

            // Prefers the face the view ray hits. If the ray misses, it falls back to the face
            // closest by angle, and with no face at all the scroll passes through uncancelled.
            int face = CreateSelectionRenderer.findNearestFace(bounds, eyePos, look);
            if (face < 0) {
                face = CreateSelectionRenderer.findNearestFaceByAngle(bounds, eyePos, look);
            }
            if (face < 0) return;

            event.setCanceled(true);
            int outwardSign = switch (face) {
                case 0, 2, 4 -> -1; // WEST, DOWN, NORTH are negative-outward faces.
                default -> 1;
            };
            int scrollDir = event.getScrollDelta() > 0.0D ? 1 : -1;
            // Scrolling up pushes the preview out through the looked-at face. For example, face 1
            // with scroll up gives offset 1, so EAST. Face 0 with scroll up gives -1, so WEST, and
            // scrolling down reverses both.
            int offset = outwardSign * scrollDir;

            PrefabInteractionAdjustment adjustment = switch (face) {
                case 0, 1 -> offset < 0 ? PrefabInteractionAdjustment.WEST : PrefabInteractionAdjustment.EAST;
                case 2, 3 -> offset < 0 ? PrefabInteractionAdjustment.DOWN : PrefabInteractionAdjustment.UP;
                default -> offset < 0 ? PrefabInteractionAdjustment.NORTH : PrefabInteractionAdjustment.SOUTH;
            };

            if (sessionId != null) ModNetwork.INSTANCE.sendToServer(new PacketAdjustPrefabInteraction(sessionId, adjustment));
            return;
        }

        ItemStack staff = findStaff(mc.f_91074_);
        if (staff.m_41619_()) return;

        // Only blueprint actions 3 and 4 resize the create selection.
        byte action = StaffState.getBlueprintAction(staff);
        if (action != 3 && action != 4) {
            return;
        }

        // Resizing needs both corners: the first stored on the staff stack, and the second locked
        // in the selection renderer.
        if (!StaffState.hasCreatePos1(staff)) return;

        if (!CreateSelectionRenderer.isLocked()) return;

        BlockPos pos1 = StaffState.getCreatePos1(staff);
        BlockPos pos2 = CreateSelectionRenderer.getLockedPos2();
        if (pos1 == null || pos2 == null) return;

        event.setCanceled(true);

        BlockPos min = new BlockPos(
                Math.min(pos1.m_123341_(), pos2.m_123341_()),
                Math.min(pos1.m_123342_(), pos2.m_123342_()),
                Math.min(pos1.m_123343_(), pos2.m_123343_()));
        BlockPos max = new BlockPos(
                Math.max(pos1.m_123341_(), pos2.m_123341_()),
                Math.max(pos1.m_123342_(), pos2.m_123342_()),
                Math.max(pos1.m_123343_(), pos2.m_123343_()));
        // Block corners are inclusive, so the box extends one past the max. Corners (0,0,0) and
        // (3,2,1) give a box from (0,0,0) to (4,3,2).
        AABB box = new AABB(min, max.m_7918_(1, 1, 1));

        net.minecraft.world.phys.Vec3 eyePos = mc.f_91074_.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 lookVec = mc.f_91074_.m_20154_();
        int face = CreateSelectionRenderer.findNearestFace(box, eyePos, lookVec);
        if (face < 0) face = CreateSelectionRenderer.findNearestFaceByAngle(box, eyePos, lookVec);
        if (face < 0) return;

        double delta = event.getScrollDelta();
        int scrollDir = delta > 0 ? 1 : -1;

        int axisIndex;
        int outwardSign;
        boolean adjustPos1;

        // Each face maps to an axis and an outward sign. The moved corner is the one lying on that
        // face; if both corners share the coordinate, the first corner is moved.
        switch (face) {
            case 0: axisIndex = 0; outwardSign = -1; adjustPos1 = pos1.m_123341_() == min.m_123341_(); break;
            case 1: axisIndex = 0; outwardSign = 1; adjustPos1 = pos1.m_123341_() == max.m_123341_(); break;
            case 2: axisIndex = 1; outwardSign = -1; adjustPos1 = pos1.m_123342_() == min.m_123342_(); break;
            case 3: axisIndex = 1; outwardSign = 1; adjustPos1 = pos1.m_123342_() == max.m_123342_(); break;
            case 4: axisIndex = 2; outwardSign = -1; adjustPos1 = pos1.m_123343_() == min.m_123343_(); break;
            case 5: axisIndex = 2; outwardSign = 1; adjustPos1 = pos1.m_123343_() == max.m_123343_(); break;
            default: return;
        }

        boolean inside = box.m_82390_(eyePos);
        // Seen from outside, scrolling up pulls the face inward. For example, with corners (0,0,0)
        // and (3,2,1), face 1 moves the second corner: offset = 1 × 1 × -1 = -1, so it becomes
        // (2,2,1). From inside the box the same scroll pushes the face outward.
        int offset = outwardSign * scrollDir * (inside ? 1 : -1);
        BlockPos corner = adjustPos1 ? pos1 : pos2;
        BlockPos newCorner = switch (axisIndex) {
            case 0 -> corner.m_7918_(offset, 0, 0);
            case 1 -> corner.m_7918_(0, offset, 0);
            default -> corner.m_7918_(0, 0, offset);
        };

        BlockPos newMin = adjustPos1
                ? new BlockPos(
                Math.min(newCorner.m_123341_(), pos2.m_123341_()),
                Math.min(newCorner.m_123342_(), pos2.m_123342_()),
                Math.min(newCorner.m_123343_(), pos2.m_123343_()))
                : new BlockPos(
                Math.min(pos1.m_123341_(), newCorner.m_123341_()),
                Math.min(pos1.m_123342_(), newCorner.m_123342_()),
                Math.min(pos1.m_123343_(), newCorner.m_123343_()));
        BlockPos newMax = adjustPos1
                ? new BlockPos(
                Math.max(newCorner.m_123341_(), pos2.m_123341_()),
                Math.max(newCorner.m_123342_(), pos2.m_123342_()),
                Math.max(newCorner.m_123343_(), pos2.m_123343_()))
                : new BlockPos(
                Math.max(pos1.m_123341_(), newCorner.m_123341_()),
                Math.max(pos1.m_123342_(), newCorner.m_123342_()),
                Math.max(pos1.m_123343_(), newCorner.m_123343_()));

        // Sizes are inclusive block counts along each axis. Any size above the configured maximum
        // makes the whole step return without changing anything, although the scroll stays
        // cancelled.
        int sx = newMax.m_123341_() - newMin.m_123341_() + 1;
        int sy = newMax.m_123342_() - newMin.m_123342_() + 1;
        int sz = newMax.m_123343_() - newMin.m_123343_() + 1;
        int maxCreate = Config.PREFAB_CONFIG.maxCreateSize.get();
        if (sx < 1 || sy < 1 || sz < 1 || sx > maxCreate || sy > maxCreate || sz > maxCreate) return;

        // The local state is updated first so rendering follows at once, then the server receives
        // the same corner choice and position.
        if (adjustPos1) {
            StaffState.setCreatePos1(staff, newCorner);
        } else {
            CreateSelectionRenderer.lockPos2(newCorner);
        }

        ModNetwork.INSTANCE.sendToServer(new PacketAdjustCreateSelection(adjustPos1, newCorner));
    }

    /**
     * Main hand first, then off hand; returns the empty stack when neither hand holds a staff.
     */
    private static net.minecraft.world.item.ItemStack findStaff(net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.item.ItemStack mainStack = player.m_21205_();
        if (mainStack.m_41720_() instanceof com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff) {
            return mainStack;
        }
        net.minecraft.world.item.ItemStack offStack = player.m_21206_();
        if (offStack.m_41720_() instanceof com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff) {
            return offStack;
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /**
     * True only for a blueprint item that reports itself as a starter.
     */
    private static boolean isHoldingStarter(net.minecraft.world.item.ItemStack stack) {
        return stack.m_41720_() instanceof com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem
                && com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem.isStarter(stack);
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        sendTransformIfReady(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Block and entity left clicks are cancelled when a transform packet was sent, so the
        // click does not also break or attack.
        if (sendTransformIfReady(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeftClickEntity(AttackEntityEvent event) {
        if (sendTransformIfReady(event.getEntity())) event.setCanceled(true);
    }

    /**
     * In an active session, a left click sends a transform and always returns true, even without a
     * session id. Sneak picks a mirror and otherwise the preview rotates clockwise. In the legacy
     * flow, it rotates a loaded or placed blueprint preview and returns true. Every other case
     * returns false, so the click proceeds normally.
     */
    private static boolean sendTransformIfReady(Player player) {
        if (PrefabInteractionClient.active()) {
            UUID sessionId = PrefabInteractionClient.sessionId();
            PrefabInteractionAdjustment adjustment;
            if (Minecraft.m_91087_().f_91066_.f_92090_.m_90857_()) {
                int face = selectedPreviewFace(player);
                boolean xAxis = face == 0 || face == 1;
                // X faces mirror on world X, Z faces on Z. Vertical faces or no face use the
                // larger horizontal look component, and ties go to X. For example, a look of (0.6,
                // -0.5, 0.62) picks Z.
                if (face == 2 || face == 3 || face < 0) {
                    Vec3 look = currentViewDirection(player);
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
        if (!staff.m_41619_()) {
            // Staffs that use the modern interaction are left to the session path above.
            if (VoidShapingStaff.usesModernInteraction(staff)) {
                return false;
            }
            if (!PrefabPreviewRenderer.hasPreview()) {
                return false;
            }
            ItemStack blueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(staff);
            if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
                return false;
            }
            PrefabBlueprintItem.BlueprintState state = PrefabBlueprintItem.getState(blueprint);
            // Rotation needs blueprint content that is not yet deployed, so empty and deployed
            // states let the click through.
            if (state == PrefabBlueprintItem.BlueprintState.EMPTY ||
                    state == PrefabBlueprintItem.BlueprintState.DEPLOYED) {
                return false;
            }

            BlockPos origin = PrefabPreviewRenderer.hasPreview() ? PrefabPreviewRenderer.getOrigin() : null;
            if (origin != null) {
                ModNetwork.INSTANCE.sendToServer(new PacketRotateBlueprint(origin));
            } else {
                ModNetwork.INSTANCE.sendToServer(new PacketRotateBlueprint());
            }
            return true;
        }

        return false;
    }

    @SubscribeEvent
    public static void onInteractionKey(net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        if (!PrefabInteractionClient.observing()) return;
        UUID sessionId = PrefabInteractionClient.sessionId();
        Minecraft mc = Minecraft.m_91087_();

        if (event.isAttack() && mc.f_91074_ != null) {
            sendTransformIfReady(mc.f_91074_);
        } else if (event.isUseItem() && sessionId != null && mc.f_91074_ != null) {
            if (mc.f_91066_.f_92090_.m_90857_()) {
                ModNetwork.INSTANCE.sendToServer(new PacketCancelPrefabInteraction(sessionId));
            } else {
                ModNetwork.INSTANCE.sendToServer(new PacketBeginPrefabConfirmation(sessionId));
                InteractionHand hand = confirmationHand(mc.f_91074_);
                if (hand != null) mc.f_91074_.m_6672_(hand);
            }
        }

        // The trigger is always cancelled with no swing while observing, even when neither branch
        // sent anything, so vanilla attack and use never fire then.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /**
     * Returns -1 when there is no preview, otherwise the ray-hit face, falling back to the nearest
     * face by angle.
     */
    private static int selectedPreviewFace(Player player) {
        AABB bounds = PrefabPreviewRenderer.getWorldBounds();
        if (bounds == null) return -1;
        Vec3 eye = currentViewPosition(player);
        Vec3 look = currentViewDirection(player);
        int face = CreateSelectionRenderer.findNearestFace(bounds, eye, look);
        return face >= 0 ? face : CreateSelectionRenderer.findNearestFaceByAngle(bounds, eye, look);
    }

    /**
     * The observation camera replaces the player's eye while observation is active, so face
     * picking follows what is on screen.
     */
    private static Vec3 currentViewPosition(Player player) {
        return PrefabObservationController.active()
                ? PrefabObservationController.viewPosition()
                : player.m_20299_(1.0F);
    }

    private static Vec3 currentViewDirection(Player player) {
        return PrefabObservationController.active()
                ? PrefabObservationController.viewDirection()
                : player.m_20154_();
    }

    /**
     * Main hand wins when both hands qualify; null means no hand holds a staff or starter, and
     * then no item use starts.
     */
    private static InteractionHand confirmationHand(Player player) {
        if (player.m_21205_().m_41720_() instanceof VoidShapingStaff || isHoldingStarter(player.m_21205_())) {
            return InteractionHand.MAIN_HAND;
        }
        if (player.m_21206_().m_41720_() instanceof VoidShapingStaff || isHoldingStarter(player.m_21206_())) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
