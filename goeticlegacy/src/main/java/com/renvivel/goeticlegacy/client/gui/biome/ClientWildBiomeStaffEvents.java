/*
 * Client-only handlers that keep the staff's golden targeting box in sync and let the player keep
 * moving while the radial wheel is open. At the start of each client tick, the held staff (main
 * hand first) and the mode from StaffPreferences.signed(player, 4) decide what the box shows. Mode
 * 0 gives a unit box at the record target with the biome name. Otherwise, while the box hint is
 * on, it shows an area box at the resolved target, or else no box. The lastHadStaff flag clears
 * the box once when the staff leaves both hands. While the radial screen is open and the
 * wheel-movement config is on, key mappings and movement input are rebuilt from physical keyboard
 * and mouse state.
 */
package com.renvivel.goeticlegacy.client.gui.biome;

import com.Polarice3.Goety.config.MainConfig;
import com.mojang.blaze3d.platform.InputConstants;
import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketOpenWildBiomeMenu;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side event hooks for the Wild Biome Staff.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ClientWildBiomeStaffEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientWildBiomeStaffEvents.class);

    /**
     * Tracks whether the previous tick found a staff, so the box is cleared only on the tick the
     * staff goes away.
     */
    private static boolean lastHadStaff = false;
    private static long lastGoldenUpdate = 0L;

    public static void init() {
        LOGGER.info("[WildBiomeStaff] Client events initialized");
    }

    @Nullable
    private static Component biomeNameAt(Minecraft mc, BlockPos pos) {
        if (mc.level == null) return null;
        return mc.level.getBiome(pos).unwrapKey()
                .map(key -> Component.translatable(
                        "biome." + key.location().toString().replace(":", ".")))
                .orElse(null);
    }

    /** Asks the server to open the item GUI for the hand holding the staff. */
    public static boolean openMenuFromKey(Minecraft mc) {
        if (mc.player == null) {
            return false;
        }
        // Main hand wins. In every other case the packet says off hand, even if neither hand holds
        // the staff. The result is false only when there is no player.
        InteractionHand hand = mc.player.getMainHandItem().getItem() instanceof WildBiomeStaff
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ModNetwork.INSTANCE.send(PacketDistributor.SERVER.noArg(),
                new PacketOpenWildBiomeMenu(hand == InteractionHand.MAIN_HAND));
        return true;
    }

    public static boolean openRadialFromKey(Minecraft mc) {
        // Does not check for the staff; the radial screen's own tick closes it again if no staff
        // is held.
        mc.setScreen(new WildBiomeStaffRadialScreen());
        return true;
    }

    // ---- Tick: golden-box selector ------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so this keeps the work to once per tick.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (radialMovementEnabled(mc)) {
            refreshMovementMappings(mc.options);
        }

        ItemStack main = mc.player.getMainHandItem();
        ItemStack off = mc.player.getOffhandItem();
        // Main hand is preferred when both hands hold a staff, the same order findStaff in the
        // radial screen uses.
        ItemStack staff = main.getItem() instanceof WildBiomeStaff ? main
                : off.getItem() instanceof WildBiomeStaff ? off : ItemStack.EMPTY;
        boolean hasStaff = !staff.isEmpty();

        if (hasStaff) {
            byte mode = StaffPreferences.signed(mc.player, 4);
            boolean recordMode = mode == 0;
            // Golden box shows:
            //   1. ALWAYS in Record mode.
            //   2. Whenever `boxHintOn` is true.
            // Otherwise we hide the box.
            boolean showBox = recordMode || WildBiomeStaff.boxHintOn(mc.player);
            if (showBox) {
                // Record mode targets the record position as a single-block box. The other modes
                // use the resolved target with an area box.
                BlockPos target = recordMode
                        ? WildBiomeStaff.recordTarget(mc.player)
                        : WildBiomeStaff.resolveTarget(mc.player);
                BlockTargetRenderer.setGoldenBoxKind(
                        recordMode ? BlockTargetRenderer.BoxKind.UNIT
                                : BlockTargetRenderer.BoxKind.AREA);
                BlockTargetRenderer.setGoldenBoxPos(target);
                // Biome name only in Record mode.
                BlockTargetRenderer.setBiomeDisplayName(
                        recordMode ? biomeNameAt(mc, target) : null);
            } else {
                BlockTargetRenderer.clearGoldenBox();
            }
        }
        // When the staff is gone, the branch above is skipped and nothing else would clear a box
        // set earlier.
        if (lastHadStaff && !hasStaff) {
            BlockTargetRenderer.clearGoldenBox();
        }
        lastHadStaff = hasStaff;
    }

    private static boolean isPhysicalDown(KeyMapping mapping) {
        if (mapping == null || mapping.isUnbound()) {
            return false;
        }
        // Polls GLFW on the game window directly, so the answer reflects the real key or button
        // regardless of the mapping's own pressed flag.
        long window = Minecraft.getInstance().getWindow().getWindow();
        return switch (mapping.getKey().getType()) {
            case KEYSYM -> InputConstants.isKeyDown(window, mapping.getKey().getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(window, mapping.getKey().getValue())
                    == GLFW.GLFW_PRESS;
            // Any other key type, such as scancode bindings, counts as not pressed.
            default -> false;
        };
    }

    private static boolean radialMovementEnabled(Minecraft mc) {
        return mc.screen instanceof WildBiomeStaffRadialScreen
                && MainConfig.WheelGuiMovement.get();
    }

    private static void refreshMovementMappings(Options options) {
        // Each of these seven mappings is forced to its physical state, so code reading isDown
        // sees live keys while the wheel screen is open.
        setFromPhysicalState(options.keyUp);
        setFromPhysicalState(options.keyDown);
        setFromPhysicalState(options.keyLeft);
        setFromPhysicalState(options.keyRight);
        setFromPhysicalState(options.keyJump);
        setFromPhysicalState(options.keyShift);
        setFromPhysicalState(options.keySprint);
    }

    private static void setFromPhysicalState(KeyMapping mapping) {
        mapping.setDown(isPhysicalDown(mapping));
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's input is rewritten, and only while the wheel is open with
        // movement allowed.
        if (!radialMovementEnabled(mc) || event.getEntity() != mc.player) {
            return;
        }

        Options options = mc.options;
        Input input = event.getInput();

        input.up = isPhysicalDown(options.keyUp);
        input.down = isPhysicalDown(options.keyDown);
        input.left = isPhysicalDown(options.keyLeft);
        input.right = isPhysicalDown(options.keyRight);
        // Both or neither pressed cancel to 0. Up alone gives 1 and down alone gives -1, and the
        // left and right axis follows the same rule.
        input.forwardImpulse = input.up == input.down ? 0.0F : input.up ? 1.0F : -1.0F;
        input.leftImpulse = input.left == input.right ? 0.0F : input.left ? 1.0F : -1.0F;
        input.jumping = isPhysicalDown(options.keyJump);
        input.shiftKeyDown = isPhysicalDown(options.keyShift);

        // The values above overwrote the computed input, so the 0.3 slow-movement factor is
        // applied again here; for example, forward 1.0 becomes 0.3.
        if (mc.player.isMovingSlowly()) {
            input.leftImpulse *= 0.3F;
            input.forwardImpulse *= 0.3F;
        }
    }
}
