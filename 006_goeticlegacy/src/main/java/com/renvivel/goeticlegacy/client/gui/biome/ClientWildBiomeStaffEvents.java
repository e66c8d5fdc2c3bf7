package com.renvivel.goeticlegacy.client.gui.biome;

import com.Polarice3.Goety.config.MainConfig;
import com.Polarice3.Goety.init.ModKeybindings;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.biome.BiomeConversionPreviewRenderer;
import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketOpenWildBiomeMenu;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge event handlers for all client-side wild biome staff interactions.
 * The staff radial key opens {@link WildBiomeStaffRadialScreen}.
 * The staff slot key asks the server to open the {@link WildBiomeStaffScreen} container GUI.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class ClientWildBiomeStaffEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientWildBiomeStaffEvents.class);

    /** True when the player was holding a staff on the previous tick. */
    private static boolean lastHadStaff = false;

    /**
     * Last observed staff mode (from the client-side tick).
     * Used to clear the preview immediately when the mode switches.
     */
    private static byte lastMode = -1;
    /**
     * Never read or written in the shown code.
     */
    private static long lastGoldenUpdate = 0;

    public static void init() {
        BiomeConversionPreviewRenderer.register();
        LOGGER.info("[WildBiomeStaff] Client events initialized");
    }

    // ── Staff slot-key press handling ────────────────────────────────────────
    // The staff slot key requests the WildBiomeStaffScreen container GUI from the server.

    @SubscribeEvent
    public static void onStaffMenuKey(InputEvent.Key event) {
        // Uses the same press-edge rules as the tick handler, so a single key press may be handled
        // by both paths.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || ModKeybindings.wandSlot() == null) return;
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        // An unbound key mapping has no key code to compare, so it is ignored.
        if (ModKeybindings.wandSlot().m_90862_()) return;
        if (event.getKey() != ModKeybindings.wandSlot().getKey().m_84873_()) return;

        ItemStack mainHand = mc.f_91074_.m_21205_();
        ItemStack offHand  = mc.f_91074_.m_21206_();
        boolean holdingStaff = mainHand.m_41720_() instanceof WildBiomeStaff
                || offHand.m_41720_() instanceof WildBiomeStaff;
        // No request is sent while any screen is open, so the key cannot reopen the menu over
        // itself.
        if (!holdingStaff || mc.f_91080_ != null) return;

        // Main hand wins when both hands hold a staff, matching the tick handler's priority.
        InteractionHand hand = mainHand.m_41720_() instanceof WildBiomeStaff
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // Consuming the click here leaves none for the tick handler, preventing a duplicate
        // request for the same press.
        if (ModKeybindings.wandSlot().m_90859_()) {
            ModNetwork.INSTANCE.send(PacketDistributor.SERVER.noArg(),
                    new PacketOpenWildBiomeMenu(hand == InteractionHand.MAIN_HAND));
        }
    }

    // ── Staff radial-key press handling ──────────────────────────────────────

    @SubscribeEvent
    public static void onStaffRadialKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null) return;

        ItemStack mainHand = mc.f_91074_.m_21205_();
        ItemStack offHand  = mc.f_91074_.m_21206_();
        if (!(mainHand.m_41720_() instanceof WildBiomeStaff)
                && !(offHand.m_41720_() instanceof WildBiomeStaff)) return;

        // The radial screen must only open while no other screen is open, which the earlier guard
        // already ensures.
        if (ModKeybindings.wandCircle() != null && ModKeybindings.wandCircle().m_90859_()) {
            mc.m_91152_(new WildBiomeStaffRadialScreen());
        }
    }

    // ── Client tick — preview / record logic + key polling ───────────────────

    /**
     * Whether the radial key was physically held on the previous tick
     * (forced to true while any screen is open).
     */
    private static boolean radialKeyWasDown = false;

    /**
     * Runs at high priority and in the START phase so movement key states are rewritten before
     * vanilla reads them this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // While the radial screen is open, vanilla releases key mappings; re-syncing them from the
        // raw state keeps the player moving.
        if (radialMovementEnabled(mc)) refreshMovementMappings(mc.f_91066_);

        // Check both hands — priority: mainHand, then offHand
        ItemStack mainHand = mc.f_91074_.m_21205_();
        ItemStack offHand  = mc.f_91074_.m_21206_();
        ItemStack staffStack = mainHand.m_41720_() instanceof WildBiomeStaff ? mainHand
                : offHand.m_41720_() instanceof WildBiomeStaff ? offHand
                        : ItemStack.f_41583_;
        boolean holding = !staffStack.m_41619_();

        if (holding) {
            byte mode = WildBiomeStaffState.getMode(staffStack);

            // Mode changed → clear any stale preview from the previous mode.
            if (mode != lastMode && lastMode >= 0) {
                BiomeConversionPreviewRenderer.clearPreview();
            }
            lastMode = mode;

            // Raycast to find the targeted block
            HitResult hit = mc.f_91074_.m_19907_(20.0, 1.0f, false);
            BlockPos goldenPos;
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                BlockHitResult blockHit = (BlockHitResult) hit;
                // Use the block position adjacent to the hit face (the selection position)
                goldenPos = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
            } else {
                // Fallback: a point 10 blocks ahead of the player's eyes
                goldenPos = BlockPos.m_274446_(mc.f_91074_.m_20154_().m_82490_(10).m_82549_(mc.f_91074_.m_20299_(1.0f)));
            }
            BlockTargetRenderer.setGoldenBoxPos(goldenPos);

            // Resolve and set biome name
            if (mc.f_91073_ != null) {
                mc.f_91073_.m_204166_(goldenPos).m_203543_().ifPresent(key -> {
                    // A biome id like "minecraft:plains" becomes the translation key
                    // "biome.minecraft.plains".
                    String keyStr = "biome." + key.m_135782_().toString().replace(":", ".");
                    BlockTargetRenderer.setBiomeDisplayName(Component.m_237115_(keyStr));
                });
            }
        }

        // Transition: staff just removed
        if (lastHadStaff && !holding) {
            BiomeConversionPreviewRenderer.clearPreview();
            BlockTargetRenderer.setGoldenBoxPos(null);
            BlockTargetRenderer.setBiomeDisplayName(null);
        }
        lastHadStaff = holding;

        boolean radialDown = isRadialKeyPhysicallyDown();

        // If a GUI is open, mark the key as "was down" and skip the open-check.
        // On close, we should NOT reopen immediately.
        if (mc.f_91080_ != null) {
            // Forcing this to true means a key still held when a screen closes does not count as a
            // fresh press.
            radialKeyWasDown = true;
            return;
        }

        // Open the radial screen on a fresh press of the radial key while a staff
        // is in hand.
        if (holding && radialDown && !radialKeyWasDown) {
            // Drain buffered presses so they don't trigger again.
            while (ModKeybindings.wandCircle() != null
                    && ModKeybindings.wandCircle().m_90859_());
            mc.m_91152_(new WildBiomeStaffRadialScreen());
        }
        radialKeyWasDown = radialDown;

        // The staff slot key opens the full staff GUI — only while holding a staff.
        if (holding && ModKeybindings.wandSlot() != null
                && ModKeybindings.wandSlot().m_90859_()
                && mc.f_91080_ == null) {
            InteractionHand hand = mainHand.m_41720_() instanceof WildBiomeStaff
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ModNetwork.INSTANCE.send(PacketDistributor.SERVER.noArg(),
                    new PacketOpenWildBiomeMenu(hand == InteractionHand.MAIN_HAND));
        }

    }

    /**
     * Check whether the staff radial keybind is physically held, reading the
     * raw key or mouse button state instead of the KeyMapping state.
     */
    public static boolean isRadialKeyPhysicallyDown() {
        return isPhysicalDown(ModKeybindings.wandCircle());
    }

    /**
     * Reads GLFW directly because key mappings are released while a screen is open; unbound
     * mappings and other input types count as not pressed.
     */
    private static boolean isPhysicalDown(KeyMapping mapping) {
        if (mapping == null || mapping.m_90862_()) return false;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return switch (mapping.getKey().m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, mapping.getKey().m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, mapping.getKey().m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    private static boolean radialMovementEnabled(Minecraft mc) {
        return mc.f_91080_ instanceof WildBiomeStaffRadialScreen && MainConfig.WheelGuiMovement.get();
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

    /**
     * Writes the raw physical state into the mapping, both pressing and releasing it.
     */
    private static void setFromPhysicalState(KeyMapping mapping) {
        mapping.m_7249_(isPhysicalDown(mapping));
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only changes input for the local player while the radial screen is open with wheel
        // movement enabled.
        if (!radialMovementEnabled(mc) || event.getEntity() != mc.f_91074_) return;

        Options options = mc.f_91066_;
        Input input = event.getInput();
        input.f_108568_ = isPhysicalDown(options.f_92085_);
        input.f_108569_ = isPhysicalDown(options.f_92087_);
        input.f_108570_ = isPhysicalDown(options.f_92086_);
        input.f_108571_ = isPhysicalDown(options.f_92088_);
        // Opposite keys cancel out: both or neither pressed gives 0, otherwise ±1.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0.0F : (input.f_108568_ ? 1.0F : -1.0F);
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0.0F : (input.f_108570_ ? 1.0F : -1.0F);
        input.f_108572_ = isPhysicalDown(options.f_92089_);
        input.f_108573_ = isPhysicalDown(options.f_92090_);
        // Crouching scales both axes to 30%, e.g. full forward 1.0 becomes 0.3.
        if (mc.f_91074_.m_108635_()) {
            input.f_108566_ *= 0.3F;
            input.f_108567_ *= 0.3F;
        }
    }
}
