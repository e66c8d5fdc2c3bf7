package com.renvivel.goeticlegacy.client.visual.runtime;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Gale's Wake drawn in its swinging holder's hand in third person. */
class GalesWakeWeaponSocketTest {
    @Test
    void theBladeDrawnInTheSwingersHandInThirdPersonLeavesATrail() {
        Minecraft minecraft = TestGame.clientSetup();
        MinecraftForge.EVENT_BUS.register(GalesWakeClient.class);
        LocalPlayer player = TestGame.localPlayer("Gale Swinger");
        minecraft.m_91152_(null);
        minecraft.windowActive = true;
        player.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GALES_WAKE.get()));
        try {
            // The perspective key (F5) puts the camera behind him; the attack button (its default, the left mouse
            // button) starts a swing; a third-person frame begins.
            TestGame.click(minecraft.f_91066_.f_92103_);
            TestGame.press(minecraft.f_91066_.f_92096_, true);
            TestGame.renderLevel(0.0F);

            // The blade drawn in the right hand: the level's pose turned to the view (yaw 0) and moved to the
            // player, the owner set around the draw as the held-item renderer sets it, the blade's socket taken
            // where the item renderer emits the model.
            PoseStack pose = new PoseStack();
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            Vec3 toPlayer = player.m_20182_().m_82546_(minecraft.f_91063_.m_109153_().m_90583_());
            pose.m_85837_(toPlayer.f_82479_, toPlayer.f_82480_, toPlayer.f_82481_);
            GalesWakeWeaponSocket.pushOwner(player, false, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            try {
                GalesWakeWeaponSocket.captureCurrent(pose);
            } finally {
                GalesWakeWeaponSocket.popOwner();
            }
            assertNotNull(GalesWakeWeaponSocket.trail(player.m_20148_(), false), "the swing's blade trail");
        } finally {
            TestGame.press(minecraft.f_91066_.f_92096_, false);
            MinecraftForge.EVENT_BUS.unregister(GalesWakeClient.class);
            minecraft.windowActive = false;
            TestGame.click(minecraft.f_91066_.f_92103_);
            TestGame.click(minecraft.f_91066_.f_92103_);
        }
    }
}
