/*
 * Adds a blank line and a biome line to the tooltips of stacks that WildBiomeStaff accepts as
 * transmutation brews. If the brew has a recorded biome, the line shows that biome's translated
 * name in aqua. If it has none, a gray empty-state hint is shown instead.
 */
package com.renvivel.goeticlegacy.event.tooltip;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The subscriber gives no modid and is limited to the client distribution.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class BrewTooltipHandler {
    
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        
        // 只处理有效的 Transmutation Brew
        if (!WildBiomeStaff.isValidTransmutationBrew(stack)) {
            // Any stack the staff does not accept as a brew keeps its tooltip untouched.
            return;
        }
        
        // 获取现有的 tooltip
        List<Component> tooltip = event.getToolTip();
        
        // 检查是否已录制生物群系
        ResourceKey<Biome> recordedBiome = WildBiomeStaff.getRecordedBiomeFromBrew(stack);
        
        // A null recorded biome marks the brew as still empty.
        if (recordedBiome != null) {
            // 已录制状态 - 显示分隔线、标签和生物群系名称
            tooltip.add(Component.m_237119_());  // 空行作为分隔
            
            // The biome name key is built from the biome id. For example, minecraft:plains becomes
            // "biome.minecraft.plains", and that component is passed as the argument of the
            // selected_biome key.
            Component selectedBiomeText = Component.m_237110_(
                "tooltip.goeticlegacy.wild_biome.selected_biome",
                Component.m_237115_("biome." + recordedBiome.m_135782_().toString().replace(":", "."))
                    .m_130940_(ChatFormatting.AQUA)
            );
            tooltip.add(selectedBiomeText);
        } else {
            // 空状态 - 显示分隔线和提示
            tooltip.add(Component.m_237119_());
            Component emptyText = Component.m_237115_("tooltip.goeticlegacy.wild_biome.brew_empty")
                .m_130940_(ChatFormatting.GRAY);
            tooltip.add(emptyText);
        }
    }
}
