/*
 * Builds the boundary prism-wall shader during client shader registration on the mod event bus and
 * keeps the loaded instance for later lookup.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shader registration for the personal court boundary prism wall.
 *
 * <p>{@link #getShader()} returns {@code null} until the shader has been registered.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD,
                        value = Dist.CLIENT)
public final class PersonalCourtBoundaryShader {

    @Nullable private static ShaderInstance prismWallShader;

    private PersonalCourtBoundaryShader() {}

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // The instance is built from the event's resource provider with the same vertex format the
        // boundary renderer begins its buffer with, and the registration callback stores the
        // result in the static field.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                                                      "personal_court_prism_wall"),
                DefaultVertexFormat.f_85818_),
            shader -> prismWallShader = shader);
    }

    @Nullable
    public static ShaderInstance getShader() {
        return prismWallShader;
    }
}
