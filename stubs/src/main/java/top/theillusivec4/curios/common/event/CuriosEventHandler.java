// Stand-in for Curios' game event handler top.theillusivec4.curios.common.event.CuriosEventHandler (other mod; only the flows this add-on's curios run through).
package top.theillusivec4.curios.common.event;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.network.SyncCuriosPacket;

/**
 * Curios' part of an entity's life. Each living tick every worn curio ticks, and on the server each slot
 * whose stack differs from the one last seen there is reported: CurioChangeEvent, then the old stack's
 * attribute modifiers come off the entity and its onUnequip runs, then the new stack's modifiers go on
 * (under the slot's UUID) and its onEquip runs. A right-click with a curio that may be equipped from use
 * puts it into the first empty slot that takes it. The clients of the players that see an entity, and its own,
 * get its curios when a slot changed; a player who starts seeing it, or logs in as it, gets them too.
 */
public class CuriosEventHandler {
    @SubscribeEvent
    public void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        boolean[] changed = {false};
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> handler.getCurios().forEach((identifier, stacksHandler) -> {
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                SlotContext context = context(identifier, entity, i, stacksHandler.getRenders());
                ItemStack stack = stacks.getStackInSlot(i);
                if (stack.m_41720_() instanceof ICurioItem curio && !stack.m_41619_()) {
                    curio.curioTick(context, stack);
                }
                if (entity.m_9236_().f_46443_) {
                    continue;
                }
                ItemStack previous = stacks.getPreviousStackInSlot(i);
                if (ItemStack.m_41728_(stack, previous)) {
                    continue;
                }
                changed[0] = true;
                MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(entity, stack));
                UUID uuid = slotUuid(context);
                if (!previous.m_41619_()) {
                    entity.m_21204_().m_22161_(CuriosApi.getAttributeModifiers(context, uuid, previous));
                    if (previous.m_41720_() instanceof ICurioItem curio) {
                        curio.onUnequip(context, stack, previous);
                    }
                }
                if (!stack.m_41619_()) {
                    entity.m_21204_().m_22178_(CuriosApi.getAttributeModifiers(context, uuid, stack));
                    if (stack.m_41720_() instanceof ICurioItem curio) {
                        curio.onEquip(context, previous, stack);
                    }
                }
                stacks.setPreviousStackInSlot(i, stack.m_41777_());
            }
        }));
        if (changed[0] && entity.m_9236_() instanceof ServerLevel level) {
            level.m_7726_().m_8445_(entity, sync(entity));
        }
    }

    /** A player who starts seeing an entity is sent its curios. */
    @SubscribeEvent
    public void startTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity target
                && CuriosApi.getCuriosInventory(target).isPresent()) {
            player.connection.m_9829_(sync(target));
        }
    }

    /** A player who logs in is sent its own curios. */
    @SubscribeEvent
    public void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.connection.m_9829_(sync(player));
        }
    }

    private static SyncCuriosPacket sync(LivingEntity entity) {
        return new SyncCuriosPacket(entity, CuriosApi.getCuriosInventory(entity).orElseThrow().getCurios());
    }

    @SubscribeEvent
    public void rightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (player.m_9236_().f_46443_ || !(stack.m_41720_() instanceof ICurioItem curio)) {
            return;
        }
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    SlotContext context = context(entry.getKey(), player, i, entry.getValue().getRenders());
                    if (stacks.getStackInSlot(i).m_41619_() && curio.canEquipFromUse(context, stack)
                            && isStackValid(context, stack)) {
                        stacks.setStackInSlot(i, stack.m_41777_());
                        if (!player.m_7500_()) {
                            stack.m_41774_(stack.m_41613_());
                        }
                        event.setCancellationResult(InteractionResult.SUCCESS);
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        });
    }

    private static SlotContext context(String identifier, LivingEntity entity, int index, NonNullList<Boolean> renders) {
        return new SlotContext(identifier, entity, index, false, index < renders.size() && renders.get(index));
    }

    /** A slot takes a stack whose item carries the slot type's tag (curios:<id>) and that the curio lets in. */
    public static boolean isStackValid(SlotContext context, ItemStack stack) {
        TagKey<net.minecraft.world.item.Item> tag = TagKey.m_203882_(Registries.f_256913_,
                new ResourceLocation("curios", context.identifier()));
        return stack.m_204117_(tag) && (!(stack.m_41720_() instanceof ICurioItem curio) || curio.canEquip(context, stack));
    }

    /** The UUID Curios gives the modifiers of a slot: one per slot type and index. */
    private static UUID slotUuid(SlotContext context) {
        return UUID.nameUUIDFromBytes((context.identifier() + context.index()).getBytes(StandardCharsets.UTF_8));
    }
}
