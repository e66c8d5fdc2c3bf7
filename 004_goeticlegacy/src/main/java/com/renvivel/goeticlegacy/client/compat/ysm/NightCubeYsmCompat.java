/*
 * After each living entity is rendered on the client, draws the Night Cube curio a second time for
 * players whose renderer class lives under the YSM package. The handler first checks the entity
 * type and the renderer's class name. It then searches the player's Curios handlers, slot by slot,
 * for a Night Cube whose render flag is on, giving a filled cosmetic slot priority over the
 * equipped stack. Any match is drawn by one shared NightCubeCurioRenderer, using the event's pose
 * stack, buffers, light and partial tick.
 */
package com.renvivel.goeticlegacy.client.compat.ysm;

import com.renvivel.goeticlegacy.client.render.NightCubeCurioRenderer;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Re-renders a visible Night Cube curio on players drawn by a YSM renderer.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NightCubeYsmCompat {
    /**
     * Matched as a class-name prefix, so renderers in this package or any of its subpackages
     * count. The trailing dot leaves out packages that only share the leading characters.
     */
    private static final String YSM_RENDERER_PACKAGE = "com.elfmcys.ysm.";
    /**
     * One renderer instance is created when the class loads and is reused for every player and
     * frame.
     */
    private static final NightCubeCurioRenderer RENDERER = new NightCubeCurioRenderer();

    private NightCubeYsmCompat() {
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // The renderer is tested by its runtime class name as a string, so no YSM type is
        // referenced here.
        if (player.m_5833_() || !event.getRenderer().getClass().getName().startsWith(YSM_RENDERER_PACKAGE)) {
            return;
        }

        ItemStack cube = findVisibleCube(player);
        if (cube.m_41619_()) {
            return;
        }

        RENDERER.renderFromEntityRoot(
                event.getPoseStack(),
                event.getMultiBufferSource(),
                player,
                event.getPackedLight(),
                event.getPartialTick());
    }

    private static ItemStack findVisibleCube(Player player) {
        // If the Optional from getCuriosInventory is empty, f_41583_ is returned. Otherwise
        // handlers are visited in the map's iteration order, and the first one that yields a cube
        // wins.
        return CuriosApi.getCuriosInventory(player).map(inventory -> {
            for (ICurioStacksHandler stacksHandler : inventory.getCurios().values()) {
                ItemStack cube = findVisibleCube(stacksHandler);
                if (!cube.m_41619_()) {
                    return cube;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    private static ItemStack findVisibleCube(ICurioStacksHandler stacksHandler) {
        IDynamicStackHandler stacks = stacksHandler.getStacks();
        // Null when the handler has no cosmetic stacks; only equipped stacks are checked then.
        IDynamicStackHandler cosmetics = stacksHandler.hasCosmetic() ? stacksHandler.getCosmeticStacks() : null;
        NonNullList<Boolean> renders = stacksHandler.getRenders();
        // The bound is the smaller of the stack count and the render-flag count, so a slot without
        // a flag is never read.
        for (int slot = 0; slot < stacks.getSlots() && slot < renders.size(); slot++) {
            if (!renders.get(slot)) {
                continue;
            }
            // A non-empty cosmetic slot replaces the equipped stack visually.
            if (cosmetics != null) {
                ItemStack cosmetic = cosmetics.getStackInSlot(slot);
                if (!cosmetic.m_41619_()) {
                    if (cosmetic.m_41720_() instanceof NightCubeItem) {
                        return cosmetic;
                    }
                    // A filled cosmetic that is not a Night Cube hides the equipped stack. For
                    // example, a cosmetic hat over an equipped cube in slot 0 causes slot 0 to be
                    // skipped.
                    continue;
                }
            }
            ItemStack stack = stacks.getStackInSlot(slot);
            if (stack.m_41720_() instanceof NightCubeItem) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
