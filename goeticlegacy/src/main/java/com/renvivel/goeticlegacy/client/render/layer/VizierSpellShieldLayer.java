/*
 * Draws a half-bright shield over a player, using a texture whose offset shifts over time. It
 * draws only while the player is casting a spell and their night cube holds the vizier book as
 * active content. Entities that are not players are never drawn. The night cube check is cached
 * per player UUID in a static map for a few ticks, so the cube search does not run every frame.
 */
package com.renvivel.goeticlegacy.client.render.layer;

import com.Polarice3.Goety.client.events.ClientEvents;
import com.Polarice3.Goety.utils.MobUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.common.nightcube.content.book.VizierBookContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class VizierSpellShieldLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation SHIELD_TEXTURE = ResourceLocation.fromNamespaceAndPath("goety", "textures/entity/grand_robe_armor.png");

    /**
     * A cached result stays valid for this many ticks. For example, a lookup made at tick 100 is
     * reused through tick 109 and recomputed at tick 110.
     */
    private static final int CACHE_TTL = 10;
    private final PlayerModel<T> model;
    /**
     * Keyed by player UUID. Each value holds the tick of the lookup and 1 or 0 for found. The map
     * is static, so all layer instances share it, and a repeat lookup for the same player replaces
     * that player's entry.
     */
    private static final Map<UUID, long[]> CACHE = new Object2ObjectOpenHashMap<>();

    public VizierSpellShieldLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.model = new PlayerModel<>(modelSet.m_171103_(ModModelLayers.VIZIER_SPELL_SHIELD), false);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity instanceof Player) {
            Player player = (Player) entity;
            // The spell-casting test runs first, so the cube lookup only happens while the player
            // is casting.
            if (!MobUtil.isSpellCasting(player)) return;
            if (!hasVizierBookInNightCube(player)) return;

            // Adding partialTicks to the tick count gives a smoothly changing time that drives
            // both texture offsets.
            float animationTime = entity.f_19797_ + partialTicks;
            this.model.m_6839_(entity, limbSwing, limbSwingAmount, partialTicks);
            new ClientEvents().followBodyRotations(entity, this.model);
            VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110436_(SHIELD_TEXTURE, this.xOffset(animationTime), animationTime * 0.01F));
            this.model.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Passing 0.5 for each of red, green and blue draws the shield at half brightness with
            // full alpha.
            this.model.m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, 0.5F, 0.5F, 0.5F, 1.0F);
        }
    }

    private static boolean hasVizierBookInNightCube(Player player) {
        UUID uuid = player.m_20148_();
        long[] cached = CACHE.get(uuid);
        int tick = player.f_19797_;
        // An entry younger than CACHE_TTL ticks is returned without searching the cube.
        if (cached != null && tick - cached[0] < CACHE_TTL) {
            return cached[1] == 1L;
        }

        long result = 0L;
        ItemStack cube = NightCubeContentHandler.findPlayerNightCube(player);
        // An empty stack means no cube was found, so the result stays 0 and is cached as not
        // found.
        if (!cube.m_41619_()) {
            boolean found = NightCubeContentHandler.getActiveContents(cube).stream()
                    .anyMatch(e -> e.content() == VizierBookContent.INSTANCE);
            if (found) result = 1L;
        }

        CACHE.put(uuid, new long[]{tick, result});
        return result == 1L;
    }

    /**
     * Returns the same value as the vertical offset passed in render, 0.01 per tick, so both
     * offsets change at the same rate.
     */
    protected float xOffset(float tick) {
        return tick * 0.01F;
    }
}
