/*
 * Lets held lanterns drive Iris's held-item light values. @Pseudo lets the target be named by
 * string, and require = 0 lets loading continue if the update method is not matched. After Iris's
 * update has set lightValue, lightColor and intID, the injection may overwrite all three from a
 * LanternHeldLight profile.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.lantern.LanternHeldLight;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.IdMapUniforms$HeldItemSupplier", remap = false)
public abstract class IrisHeldLanternLightMixin {
    @Shadow
    @Final
    private InteractionHand hand;

    @Shadow
    @Final
    private boolean applyOldHandLight;

    @Shadow
    @Final
    private Object2IntFunction<NamespacedId> itemIdMap;

    @Shadow
    private int intID;

    @Shadow
    private int lightValue;

    @Shadow
    private Vector3f lightColor;

    @Inject(method = "update", at = @At("TAIL"), require = 0)
    private void goeticlegacy$provideLanternLight(CallbackInfo ci) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a local player, Iris's values stay as they are.
        if (player == null) return;

        // Override Iris' held-item light when a lantern profile is at least as bright,
        // and report a vanilla proxy item id so shader packs treat it as a light source.
        LanternHeldLight.Profile profile = LanternHeldLight.profile(player.m_21120_(hand));
        // With applyOldHandLight on, the main-hand supplier takes the brighter of both hands'
        // profiles, so an off-hand lantern can light the main-hand value.
        if (applyOldHandLight && hand == InteractionHand.MAIN_HAND) {
            profile = LanternHeldLight.brighter(
                    profile,
                    LanternHeldLight.profile(player.m_21120_(InteractionHand.OFF_HAND))
            );
        }
        // Example: emission 12 against an Iris lightValue of 12 overrides; emission 11 keeps
        // Iris's values.
        if (profile == null || profile.emission() < lightValue) return;

        this.lightValue = profile.emission();
        this.lightColor = new Vector3f(profile.red(), profile.green(), profile.blue());

        int proxyId = itemIdMap.applyAsInt(new NamespacedId("minecraft", proxyItem(profile)));
        // A negative id leaves intID as Iris set it, though the light value and colour have
        // already been replaced.
        if (proxyId >= 0) this.intID = proxyId;
    }

    private static String proxyItem(LanternHeldLight.Profile profile) {
        // The CURSED profile reports soul_lantern; every other profile reports verdant_froglight.
        return profile == LanternHeldLight.CURSED ? "soul_lantern" : "verdant_froglight";
    }
}
