/*
 * Builds a one-line text summary of an item stack for diagnostics. It returns fixed markers for
 * the early-exit cases, and otherwise comma-separated key=value pairs read from the stack's tag,
 * with placeholders wherever the tag or a key is absent.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class BlueprintItemDiagnostics {
    private BlueprintItemDiagnostics() {
    }

    public static String summarize(ItemStack stack) {
        if (stack.m_41619_()) return "empty-stack";
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return "non-blueprint:" + stack.m_41720_();
        }

        CompoundTag tag = stack.m_41783_();
        UUID id = LegacyBlueprintMigrator.getBlueprintId(stack);
        // rawState decodes the stored State int through BlueprintState.fromValue. It is reported
        // next to effectiveState from PrefabBlueprintItem.getState, so both can be compared.
        // MISSING means there is no tag or no State key.
        String rawState = tag != null && tag.m_128441_("State")
                ? PrefabBlueprintItem.BlueprintState.fromValue(tag.m_128451_("State")).name()
                : "MISSING";
        // v2 and legacy only report whether the BlueprintId and BlueprintUUID keys are present,
        // independently of the id resolved above.
        return "id=" + nullable(id)
                + ",v2=" + (tag != null && tag.m_128403_("BlueprintId"))
                + ",legacy=" + (tag != null && tag.m_128403_("BlueprintUUID"))
                + ",rawState=" + rawState
                + ",effectiveState=" + PrefabBlueprintItem.getState(stack)
                + ",source=" + valueOrMissing(tag, "SourceType")
                + ",capture=" + valueOrMissing(tag, "CaptureId")
                + ",template=" + valueOrMissing(tag, "TemplateName")
                + ",size=" + intOrMissing(tag, "SizeX")
                + "x" + intOrMissing(tag, "SizeY")
                + "x" + intOrMissing(tag, "SizeZ");
    }

    /**
     * Separates an absent key ("<missing>") from a present but blank string ("<blank>").
     */
    private static String valueOrMissing(@Nullable CompoundTag tag, String key) {
        if (tag == null || !tag.m_128441_(key)) return "<missing>";
        String value = tag.m_128461_(key);
        return value.isBlank() ? "<blank>" : value;
    }

    /**
     * Each size axis prints "?" on its own, so a tag with only SizeX 5 yields size=5x?x?.
     */
    private static String intOrMissing(@Nullable CompoundTag tag, String key) {
        return tag != null && tag.m_128441_(key)
                ? Integer.toString(tag.m_128451_(key))
                : "?";
    }

    private static String nullable(@Nullable Object value) {
        return value == null ? "<missing>" : value.toString();
    }
}
