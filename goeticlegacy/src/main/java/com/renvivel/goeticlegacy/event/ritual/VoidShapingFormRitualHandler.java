package com.renvivel.goeticlegacy.event.ritual;

import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Handles the Void Shaping Staff Form Toggle Rituals.
 *
 * Listens for RitualFinishedEvent for the two form-toggle recipes
 * and swaps the output item while preserving all NBT data.
 */
@Mod.EventBusSubscriber
public final class VoidShapingFormRitualHandler {

    private static final ResourceLocation SPHERE_TO_CUBE =
            ResourceLocation.parse("goeticlegacy:ritual/void_shaping_sphere_to_cube");
    private static final ResourceLocation CUBE_TO_SPHERE =
            ResourceLocation.parse("goeticlegacy:ritual/void_shaping_cube_to_sphere");

    private VoidShapingFormRitualHandler() {}

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        Item targetItem;

        // Only the two form-toggle recipes are handled; any other recipe leaves the result
        // untouched.
        if (SPHERE_TO_CUBE.equals(event.getRecipeId())) {
            // Activation item should be the sphere
            if (!event.getActivationItem().m_150930_(ModItems.PREFAB_BUILDING_TOOL.get())) {
                // A mismatched activation item leaves the recipe's own result in place.
                return;
            }
            targetItem = ModItems.VOID_SHAPING_CUBE.get();

        } else if (CUBE_TO_SPHERE.equals(event.getRecipeId())) {
            // Activation item should be the cube
            if (!event.getActivationItem().m_150930_(ModItems.VOID_SHAPING_CUBE.get())) {
                return;
            }
            targetItem = ModItems.PREFAB_BUILDING_TOOL.get();

        } else {
            // Not a form-toggle ritual
            return;
        }

        // The activation item to convert
        ItemStack activation = event.getActivationItem();

        // Convert to target item type while preserving NBT
        ItemStack converted = convertPreservingState(activation, targetItem);

        // Set the converted item as the result
        event.setResult(converted);
    }

    /**
     * Converts an ItemStack to a different item type while preserving all NBT data.
     * Falls back to a copy of the source if the blueprint slot contents were not preserved.
     */
    private static ItemStack convertPreservingState(ItemStack source, Item targetItem) {
        // Get the target item's resource ID
        ResourceLocation targetId = ForgeRegistries.ITEMS.getKey(targetItem);
        // An unregistered target has no id to write, so the source is returned unchanged in form.
        if (targetId == null) {
            return source.m_41777_(); // Fallback: return copy of source
        }

        // Serialize source to NBT
        CompoundTag nbt = source.m_41739_(new CompoundTag());

        // Change the item ID to target
        nbt.m_128359_("id", targetId.toString());

        // Deserialize back to ItemStack
        ItemStack converted = ItemStack.m_41712_(nbt);

        // Safety: ensure blueprint slot was preserved
        ItemStack sourceBlueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(source);
        ItemStack convertedBlueprint = VoidShapingStaff.BlueprintSlotHandler.getBlueprint(converted);

        // If the blueprint did not survive the round trip, the form change is dropped rather than
        // risk losing the stored blueprint.
        if (!ItemStack.m_41728_(sourceBlueprint, convertedBlueprint)) {
            // Blueprint not preserved - return a copy of source instead
            return source.m_41777_();
        }

        return converted;
    }
}
