/*
 * Handles the Void Shaping Staff's client keys and watches each tick for the staff leaving the
 * player's hands. The menu key sends the server a request to open the styling menu, flagged with
 * the hand that holds the staff. The radial key is checked both in a key event and again at the
 * start of each tick. Either path drains Goety's wandCircle presses, sets the echo-wheel flag and
 * opens EchoRadialMenuScreen. Two static fields carry the previous tick's staff state. When a
 * staff disappears, they let the tick clear the preview and any started create selection, and tell
 * the server.
 */
package com.renvivel.goeticlegacy.client.gui.staff;

import com.Polarice3.Goety.init.ModKeybindings;
import com.renvivel.goeticlegacy.client.prefab.CreateSelectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.PrefabPreviewRenderer;
import com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.staff.StaffState;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketClearCreateSelection;
import com.renvivel.goeticlegacy.network.staff.PacketOpenStaffMenu;
import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side key handling for the Void Shaping Staff.
 *
 * <p>The staff menu key opens the styling-tool menu; the staff radial key opens
 * the echo / blueprint radial wheel. Also clears preview and create-mode
 * selection when the staff is unequipped.</p>
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class ClientStaffEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientStaffEvents.class);

    // ── Staff menu key → styling-tool menu ─────────────────────────────────

    @SubscribeEvent
    public static void onStaffMenuKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Key handling is skipped while any screen is open or before a local player exists.
        if (mc.f_91080_ != null || mc.f_91074_ == null) return;

        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off  = mc.f_91074_.m_21206_();
        // A staff in either hand is enough to continue.
        if (!(main.m_41720_() instanceof VoidShapingStaff) && !(off.m_41720_() instanceof VoidShapingStaff)) return;

        if (!ModKeyMappings.STAFF_MENU_KEY.m_90859_()) return;

        // Open styling-tool menu
        InteractionHand hand = main.m_41720_() instanceof VoidShapingStaff
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ModNetwork.INSTANCE.send(PacketDistributor.SERVER.noArg(),
                new PacketOpenStaffMenu(hand == InteractionHand.MAIN_HAND));
    }

    // ── Staff radial key → echo / blueprint radial wheel ───────────────────

    @SubscribeEvent
    public static void onStaffRadialKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null) return;

        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off  = mc.f_91074_.m_21206_();
        if (!(main.m_41720_() instanceof VoidShapingStaff) && !(off.m_41720_() instanceof VoidShapingStaff)) return;

        if (!ModKeyMappings.STAFF_RADIAL_KEY.m_90859_()) return;

        // Drain Goety's wandCircle so it doesn't also fire
        if (ModKeybindings.wandCircle() != null) {
            while (ModKeybindings.wandCircle().m_90859_()) {
                LOGGER.debug("[GoeticLegacy] Consumed residual wandCircle click");
            }
        }

        // Mark the wheel as open
        StaffState.setEchoWheelOpen(true);
        mc.m_91152_(new EchoRadialMenuScreen());
        LOGGER.debug("[GoeticLegacy] STAFF_RADIAL key pressed -> EchoRadialMenuScreen opened");
    }

    // ── Staff-unequip detection ───────────────────────────────────────────

    private static boolean lastHadStaff = false;
    /**
     * Starts as the empty stack, not null. After a staff has been seen, it keeps pointing at that
     * stack even once it leaves the hands.
     */
    private static ItemStack lastStaffItem = ItemStack.f_41583_;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase runs, so the body executes once per client tick.
        if (event.phase != TickEvent.Phase.START) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off = mc.f_91074_.m_21206_();
        boolean hasStaff = main.m_41720_() instanceof VoidShapingStaff
                || off.m_41720_() instanceof VoidShapingStaff;

        // Staff was just unequipped
        if (lastHadStaff && !hasStaff) {
            // Clear client-side prefab preview
            if (PrefabPreviewRenderer.hasPreview()) {
                PrefabPreviewRenderer.clearPreview();
            }

            // Clear create-mode selection if active
            if (lastStaffItem != null && StaffState.hasCreatePos1(lastStaffItem)) {
                StaffState.clearCreatePos1(lastStaffItem);
                CreateSelectionRenderer.clearLock();
                ModNetwork.INSTANCE.sendToServer(new PacketClearCreateSelection());
            }
        }

        lastHadStaff = hasStaff;
        if (hasStaff) {
            // The main-hand stack is preferred when both hands hold a staff, matching the hand
            // choice used for the menu key.
            lastStaffItem = (main.m_41720_() instanceof VoidShapingStaff) ? main : off;
        }

        // Also poll the radial key on tick
        if (mc.f_91080_ != null) return;

        // Repeats the key event's radial path on every tick while a staff is held and no screen is
        // open, without the debug logging.
        if (hasStaff) {
            if (ModKeyMappings.STAFF_RADIAL_KEY.m_90859_()) {
                if (ModKeybindings.wandCircle() != null) {
                    while (ModKeybindings.wandCircle().m_90859_()) {
                        // drain
                    }
                }
                if (mc.f_91080_ == null) {
                    StaffState.setEchoWheelOpen(true);
                    mc.m_91152_(new EchoRadialMenuScreen());
                }
            }
        }
    }
}
