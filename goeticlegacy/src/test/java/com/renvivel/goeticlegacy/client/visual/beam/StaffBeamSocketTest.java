package com.renvivel.goeticlegacy.client.visual.beam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.visual.staffcast.OrbCastingVisuals;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The Axis Mundi drawn in its holder's hand, in third and first person, while the holder casts an orb spell. */
class StaffBeamSocketTest {
    /** The orb's point in the staff's item space, where the beam starts. */
    private static final Vec3 ORB = new Vec3(0.5322104, 1.177985, 0.53125);

    @Test
    void theStaffInTheCastersHandIsWhereTheBeamStartsAndItsOrbCasts() {
        Minecraft minecraft = TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Axis Caster");
        player.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        minecraft.m_91118_(player);
        ItemStack staff = new ItemStack(ModItems.AXIS_MUNDI.get());
        staff.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow()
                .insertItem(0, new ItemStack(ModItems.STARFALL_FOCUS.get()), false);
        player.m_21008_(InteractionHand.MAIN_HAND, staff);
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketOrbCast(Level.f_46428_.m_135782_(), player.m_20148_(),
                1L, 0, InteractionHand.MAIN_HAND, ForgeRegistries.ITEMS.getKey(ModItems.STARFALL_FOCUS.get()),
                5, 40, 20, PacketOrbCast.CHARGE));

        // A frame: the camera at the caster's eyes, looking along +z.
        TestGame.renderLevel(0.0F);
        Camera camera = minecraft.f_91063_.m_109153_();

        // Third person (F5): the level's pose turned to the view, moved to the caster.
        TestGame.click(minecraft.f_91066_.f_92103_);
        PoseStack level = new PoseStack();
        level.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        Vec3 toCaster = player.m_20182_().m_82546_(camera.m_90583_());
        level.m_85837_(toCaster.f_82479_, toCaster.f_82480_, toCaster.f_82481_);
        drawHeld(player, staff, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, level);
        assertEquals(0.0, StaffBeamSocket.resolve(player, 0.0F, null).m_82554_(player.m_20182_().m_82549_(ORB)), 0.01);

        // First person (F5 twice more, past the front view): the hand's pose in view space, in front of the eyes.
        TestGame.click(minecraft.f_91066_.f_92103_);
        TestGame.click(minecraft.f_91066_.f_92103_);
        PoseStack hand = new PoseStack();
        hand.m_252880_(0.56F, -0.52F, -0.72F);
        drawHeld(player, staff, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, hand);
        // The view looks down -z, so at yaw 0 view x and z are the world's -x and -z.
        Vec3 inView = ORB.m_82520_(0.56, -0.52, -0.72);
        Vec3 expected = camera.m_90583_().m_82520_(-inView.f_82479_, inView.f_82480_, -inView.f_82481_);
        assertEquals(0.0, StaffBeamSocket.resolve(player, 0.0F, null).m_82554_(expected), 0.01);
    }

    /** The game drawing an entity's held item: the staff beam owner set around the item's own renderer. */
    private static void drawHeld(LivingEntity holder, ItemStack stack, ItemDisplayContext context, PoseStack pose) {
        BlockEntityWithoutLevelRenderer[] renderer = new BlockEntityWithoutLevelRenderer[1];
        stack.m_41720_().initializeClient(extensions -> renderer[0] = extensions.getCustomRenderer());
        LivingEntity previous = StaffBeamSocket.pushOwner(holder);
        try {
            renderer[0].m_108829_(stack, context, pose, MultiBufferSource.m_109898_(new BufferBuilder(256)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.f_118083_);
            assertNotNull(OrbCastingVisuals.castMotion(stack, context), "the cast moves the drawn staff's orb");
        } finally {
            StaffBeamSocket.pushOwner(previous);
        }
    }
}
