/*
 * Ties a StarSphereEntity to the void shaping staff ritual. When the ritual starts, it plays a
 * sound and spawns a sphere above the altar. On finish or interruption, it tells nearby spheres to
 * shrink. Position is the only link between a sphere and its ritual, so the shrink step finds
 * spheres by searching around the altar.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Manages the StarSphereEntity spawned during the Void Shaping Staff ritual.
 * Spawns a sphere when the ritual starts and makes it shrink when done or interrupted.
 */
@Mod.EventBusSubscriber
public class VoidShapingStaffRitualHandler {
    private static final ResourceLocation TARGET_RECIPE =
            ResourceLocation.parse("goeticlegacy:ritual/void_shaping_staff");

    private static final float SPHERE_RADIUS = 6.0F;

    private VoidShapingStaffRitualHandler() {
    }

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        // Every other recipe is ignored; removeSphere applies the same check.
        if (!event.getRecipeId().equals(TARGET_RECIPE)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos pos = event.getPos();

        // Play start sound
        serverLevel.m_5594_(
                null,
                pos,
                ModSounds.RITUAL_VOID_START.get(),
                SoundSource.AMBIENT,
                1.0f,
                0.8f
        );

        // Spawn the star sphere
        StarSphereEntity sphere = new StarSphereEntity((EntityType)ModEntities.STAR_SPHERE.get(), serverLevel);
        // The sphere is centred on the altar block and lifted one block: an altar at (10, 64, -3)
        // puts it at (10.5, 65.0, -2.5).
        sphere.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5);
        sphere.setRadius(SPHERE_RADIUS);

        // Set lifetime to match ritual time + buffer
        int totalTicks = (event.getRecipe().getDuration() * 20) + 60;
        // Duration is counted as seconds at 20 ticks each, plus 60 spare ticks, so a 30-second
        // ritual gives 660.
        sphere.setTotalJobTicks(totalTicks);

        serverLevel.m_7967_(sphere);
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        removeSphere(event);
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        removeSphere(event);
    }

    private static void removeSphere(RitualBaseEvent event) {
        if (!event.getRecipeId().equals(TARGET_RECIPE)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos pos = event.getPos();
        // The search box is the altar block grown by 3 in every direction, which reaches the
        // sphere placed one block up. Any other StarSphereEntity inside that box shrinks as well.
        List<StarSphereEntity> spheres = serverLevel.m_45976_(
                StarSphereEntity.class,
                new AABB(pos).m_82400_(3.0)
        );
        for (StarSphereEntity sphere : spheres) {
            sphere.startShrink();
        }
    }
}
