// Stand-in for the Goety mod's registration of its entity renderers (other mod; standing in for its renderers, which this add-on's frames draw).
package com.Polarice3.Goety.client.render;

import com.Polarice3.Goety.common.entities.ModEntityType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.registries.RegistryObject;

public class ModEntityRenderers {
    /**
     * Goety's renderers on Forge's RegisterRenderers: for each of its entity types one that draws nothing of its own,
     * a mob type's (of a category other than MISC) a living one with a biped model of no cubes.
     */
    @SuppressWarnings("unchecked")
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        for (RegistryObject<EntityType<?>> entry : ModEntityType.ENTITY_TYPES.getEntries()) {
            EntityType<?> type = entry.get();
            if (type.m_20674_() == MobCategory.MISC) {
                event.registerEntityRenderer(type, EntityRenderDispatcher.PlainRenderer::new);
            } else {
                event.registerEntityRenderer((EntityType<? extends LivingEntity>) type, EntityRenderDispatcher.PlainLivingRenderer::new);
            }
        }
    }
}
