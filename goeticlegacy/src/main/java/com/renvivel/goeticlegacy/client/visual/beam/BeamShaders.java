/*
 * Registers two beam shaders when RegisterShadersEvent fires on the mod bus, and stores each
 * loaded instance in a public static field through its callback. Both fields are null until then,
 * which is why BeamImpactHalo checks beam before drawing. Both use DefaultVertexFormat.f_85818_,
 * the same format that BeamImpactHalo and BeamMotes begin their buffers with.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BeamShaders {
    public static ShaderInstance beam;
    public static ShaderInstance shockwave;

    private BeamShaders() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "corruption_beam"),
                DefaultVertexFormat.f_85818_), shader -> beam = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "energy_shockwave"),
                DefaultVertexFormat.f_85818_), shader -> shockwave = shader);
    }
}
