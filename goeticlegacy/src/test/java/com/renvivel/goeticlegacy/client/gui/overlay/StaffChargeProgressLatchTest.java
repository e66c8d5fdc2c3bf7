/*
 * Tests the staff charge bar in three parts. StaffChargeProgressLatch keeps the shown fraction
 * from going down while use is held, and starts again on release. The HUD's percentage text
 * follows the ticks the void shaping staff has been held in use for a retract. Starting the charge
 * with the use key plays the staff's prepare sound on the client. The two game tests load the same
 * echo and retract action into the staff before putting it in the main hand.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.init.ModSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The staff charge bar: StaffChargeOverlay feeds its rule the use key and the charge each frame; the charge's cue. */
class StaffChargeProgressLatchTest {
    @Test
    void whileUseIsHeldTheBarNeverDropsAndReleasingStartsOver() {
        StaffChargeProgressLatch latch = new StaffChargeProgressLatch();
        // Traced: held at 0.4, a lower 0.1 still shows 0.4, and 0.7 shows 0.7. Releasing shows the
        // raw 0.1 and clears the peak, so the next held 0.2 is shown as it is.
        assertEquals(0.4F, latch.display(true, 0.4F));
        assertEquals(0.4F, latch.display(true, 0.1F));
        assertEquals(0.7F, latch.display(true, 0.7F));

        assertEquals(0.1F, latch.display(false, 0.1F));
        assertEquals(0.2F, latch.display(true, 0.2F));
    }

    @Test
    void theHudFillsWithTheTicksTheStaffIsHeld() {
        Minecraft minecraft = TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Client Shaper");
        ItemStack staff = new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());
        com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff.BlueprintSlotHandler.get(staff)
                .setStackInSlot(0, PrefabFixture.echo("common/hud_test"));
        // The retract action is stored on the stack's tag, and it decides the charge length of 40
        // ticks.
        staff.m_41784_().m_128344_("GoeticBlueprintAction", StaffState.ACTION_RETRACT);
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        List<String> shown = new ArrayList<>();
        // This GuiGraphics records every string the overlay draws, so the percentages can be
        // checked without reading pixels.
        GuiGraphics graphics = new GuiGraphics(minecraft, MultiBufferSource.m_109898_(new BufferBuilder(256))) {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                shown.add(text);
                return super.drawString(font, text, x, y, color, dropShadow);
            }
        };
        // The overlay reads the use key along with the charge. The key is released in finally, so
        // it is not left down for other tests.
        minecraft.options.keyUse.setDown(true);
        try {
            staff.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
            // A retract charges for 40 ticks.
            for (int held : new int[]{0, 10, 30}) {
                // The player is ticked until the use count reaches the target. 0, 10 and 30 of 40
                // ticks should draw 0%, 25% and 75%.
                while (player.m_21252_() < held) {
                    player.m_8119_();
                }
                // The overlay is drawn once per target, onto an 854 by 480 screen.
                StaffChargeOverlay.OVERLAY.render(null, graphics, 0.0F, 854, 480);
            }
        } finally {
            minecraft.options.keyUse.setDown(false);
        }
        // Only strings ending in % are kept, which drops any other labels the overlay draws.
        assertEquals(List.of("0%", "25%", "75%"), shown.stream().filter(text -> text.endsWith("%")).toList());
    }

    @Test
    void theChargeStartedWithTheUseKeyIsHeardOnTheClient() {
        Minecraft minecraft = TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Client Shaper Cue");
        ItemStack staff = new ItemStack(ModItems.PREFAB_BUILDING_TOOL.get());
        com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff.BlueprintSlotHandler.get(staff)
                .setStackInSlot(0, PrefabFixture.echo("common/hud_test"));
        staff.m_41784_().m_128344_("GoeticBlueprintAction", StaffState.ACTION_RETRACT);
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        // The listener is closed by try-with-resources, so it stops recording when the test ends.
        try (HeardSounds heard = HeardSounds.listen()) {
            TestGame.press(minecraft.f_91066_.f_92095_, true);
            // Three client ticks with the key down give the charge time to start and play its
            // first cue.
            for (int i = 0; i < 3; i++) {
                TestGame.clientTick();
            }
            assertTrue(heard.ids().contains(ModSounds.VOID_PREPARE_SPELL.getId()), "the charge's first cue");
        } finally {
            TestGame.press(minecraft.f_91066_.f_92095_, false);
        }
    }
}
