/*
 * Derives a preview's identity from a blueprint item stack, preferring a stable blueprint id over
 * the source and template name.
 */
package com.renvivel.goeticlegacy.common.prefab.preview;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public record StructurePreviewKey(String cacheKey, String source, String templateName, @Nullable UUID blueprintId) {
    @Nullable
    public static StructurePreviewKey from(ItemStack stack) {
        UUID id = PrefabBlueprintItem.getStableBlueprintId(stack);
        String template = PrefabBlueprintItem.getTemplateName(stack);
        // Null only when the stack has neither an id nor a non-blank template name.
        if (id == null && template.isBlank()) return null;

        String source = PrefabBlueprintItem.getSourceType(stack);
        // With an id the key is "blueprint:" plus the id; otherwise stacks sharing source and
        // template share one key.
        String cacheKey = id != null ? "blueprint:" + id : source + ":" + template;
        return new StructurePreviewKey(cacheKey, source, template, id);
    }
}
