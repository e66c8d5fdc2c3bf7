/*
 * Defines a rare blueprint item whose name and tooltip show the design name stored in the stack's
 * tag under DesignName, and whose static helpers read the blueprint and design record UUIDs from
 * that tag. Design text is shown only when the tag exists and DesignName is not blank; the name
 * always keeps its cyan base text.
 */
package com.renvivel.goeticlegacy.common.prefab.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class ConstructionBlueprintItem extends Item {
    public static final String DESIGN_ID = "ConstructionDesignId";
    public static final String DESIGN_RECORD_ID = "ConstructionDesignRecordId";
    public static final String BLUEPRINT_ID = "BlueprintId";
    public static final String DESIGN_REVISION = "ConstructionDesignRevision";

    public ConstructionBlueprintItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        MutableComponent base = Component.m_237115_("item.goeticlegacy.construction_blueprint")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(0x58E1E6)));

        // The suffix is a dark aqua separator followed by the design name in a lighter blue, so a
        // design named Tower renders as the base name, then " - ", then Tower.
        if (stack.m_41782_() && !stack.m_41783_().m_128461_("DesignName").isBlank()) {
            base.m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.DARK_AQUA))
                    .m_7220_(Component.m_237113_(stack.m_41783_().m_128461_("DesignName"))
                            .m_130938_(style -> style.m_131148_(TextColor.m_131266_(0x94C4E9))));
        }
        return base;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        // A stack without a tag yields an empty name, so only the two description lines are added;
        // when the design line is present, they follow it.
        String designName = stack.m_41782_() ? stack.m_41783_().m_128461_("DesignName") : "";
        if (!designName.isBlank()) {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.construction_blueprint.design")
                    .m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(designName)
                            .m_130938_(style -> style.m_131148_(TextColor.m_131266_(0x85B8F2)))));
        }
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.construction_blueprint.desc1")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(0x9FCBD9))));
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.construction_blueprint.desc2")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(0x6A91C5))));
    }

    @Nullable
    public static UUID getBlueprintId(ItemStack stack) {
        // Returns null when the stack has no tag or the key check fails, so callers must handle a
        // blueprint with no id.
        return stack.m_41782_() && stack.m_41783_().m_128403_(BLUEPRINT_ID) ? stack.m_41783_().m_128342_(BLUEPRINT_ID) : null;
    }

    @Nullable
    public static UUID getDesignRecordId(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128403_(DESIGN_RECORD_ID)
                ? stack.m_41783_().m_128342_(DESIGN_RECORD_ID) : null;
    }
}
