package com.renvivel.goeticlegacy.common.prefab.item;

import com.renvivel.goeticlegacy.client.render.VoidShapingCubeRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * The cube form of the void shaping staff. The form-toggle rituals swap the two forms and keep
 * the whole stack tag, so the cube is the staff in every respect (blueprint slot, modes, charge,
 * deploy and retract) except for its item renderer.
 */
public class VoidShapingCubeItem extends VoidShapingStaff {

    private static Object cubeRenderer;

    public VoidShapingCubeItem() {
        super();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first request, then shared by every cube stack.
                if (cubeRenderer == null) {
                    cubeRenderer = new VoidShapingCubeRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) cubeRenderer;
            }
        });
    }
}
