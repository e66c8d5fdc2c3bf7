// Stand-in for top.theillusivec4.curios.api.CuriosApi (host/library type; only what the mod uses).
package top.theillusivec4.curios.api;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventory;
import top.theillusivec4.curios.common.capability.CuriosSlotTypes;

/**
 * Entry point of the Curios stand-in. Players carry a curio inventory (kept per entity while it
 * lives) holding one stacks handler per slot type: Curios' own and those registered through
 * {@link #registerSlotType} (the host passes on the "register_type" IMC messages sent to "curios");
 * other entities have none.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, CurioInventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /** Registers (or replaces) a slot type from a "register_type" IMC message. */
    public static void registerSlotType(SlotTypeMessage message) {
        CuriosSlotTypes.register(message);
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player)) return LazyOptional.empty();
        CurioInventory inventory;
        synchronized (INVENTORIES) {
            inventory = INVENTORIES.computeIfAbsent(entity, CurioInventory::new);
        }
        return LazyOptional.of(() -> inventory);
    }

    /** The attribute modifiers the stack grants in the given slot: those of its curio item, else none. */
    public static Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid,
            ItemStack stack) {
        if (stack.m_41720_() instanceof ICurioItem curio) {
            return curio.getAttributeModifiers(slotContext, uuid, stack);
        }
        return LinkedHashMultimap.create();
    }
}
