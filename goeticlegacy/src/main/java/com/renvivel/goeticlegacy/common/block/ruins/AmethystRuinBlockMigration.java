package com.renvivel.goeticlegacy.common.block.ruins;

import com.renvivel.goeticlegacy.registries.RuinBlocks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Remaps the legacy {@code amethyst_*_bricks} ruin block ids onto their new
 * names, so saved blocks and items resolve to the renamed ruin blocks.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AmethystRuinBlockMigration {

    private static final Map<String, String> LEGACY_PATH_TO_TARGET;
    private static final Map<String, String> LEGACY_FULL_ID_TO_TARGET;

    static {
        Map<String, String> byPath = new LinkedHashMap<String, String>();
        Map<String, String> byFull = new LinkedHashMap<String, String>();

        // 2 series × 4 suffixes × 3 legacy families gives 24 entries in each map.
        String[] series = new String[] {"amethyst_infused_crypt", "amethyst_infused_ominous"};
        String[] suffixes = new String[] {"", "_slab", "_stairs", "_wall"};

        for (String s : series) {
            for (String suffix : suffixes) {
                // legacy small_bricks -> new tuff_bricks
                register(byPath, byFull, s + "_small_bricks" + suffix, s + "_tuff_bricks" + suffix);
                // legacy shade_bricks -> new small_tiles
                register(byPath, byFull, s + "_shade_bricks" + suffix, s + "_small_tiles" + suffix);
                // legacy highrock_bricks -> new indented_bricks (full) or small_tiles (slab/stairs/wall)
                String highrockTargetBase = suffix.isEmpty() ? "_indented_bricks" : "_small_tiles";
                // Highrock slab, stairs and wall land on the same small_tiles targets as shade, so
                // several legacy ids share one target and neither map can be inverted. For
                // example, amethyst_infused_crypt_highrock_bricks_slab and
                // amethyst_infused_crypt_shade_bricks_slab both become
                // amethyst_infused_crypt_small_tiles_slab.
                register(byPath, byFull, s + "_highrock_bricks" + suffix, s + highrockTargetBase + suffix);
            }
        }

        // Iteration keeps registration order, and the returned views reject writes, so callers of
        // pathMappings cannot change the table.
        LEGACY_PATH_TO_TARGET = Collections.unmodifiableMap(byPath);
        LEGACY_FULL_ID_TO_TARGET = Collections.unmodifiableMap(byFull);
    }

    private static void register(Map<String, String> byPath, Map<String, String> byFull,
                                 String oldPath, String newPath) {
        byPath.put(oldPath, newPath);
        // Both maps must always be filled together. The full-id keys carry the goeticlegacy
        // namespace, so remapFullId and remapBlockStateTag pass ids from any other namespace
        // through unchanged.
        byFull.put("goeticlegacy:" + oldPath, "goeticlegacy:" + newPath);
    }

    private AmethystRuinBlockMigration() {}

    /** Legacy path to target path (no registry access). */
    public static Map<String, String> pathMappings() {
        return LEGACY_PATH_TO_TARGET;
    }

    /** Target path for a legacy path, or {@code null} if it is not a renamed ruin block. */
    @Nullable
    public static String targetPathFor(String legacyPath) {
        return LEGACY_PATH_TO_TARGET.get(legacyPath);
    }

    /** Maps a legacy full id string to the new one; unknown ids pass through unchanged. */
    public static String remapFullId(String id) {
        if (id == null) {
            return null;
        }
        return LEGACY_FULL_ID_TO_TARGET.getOrDefault(id, id);
    }

    /**
     * Remaps the {@code Name} of a blockstate tag. Returns a copy when the tag
     * names a renamed ruin block, otherwise the same tag instance. Pure NBT,
     * no registry access.
     */
    public static CompoundTag remapBlockStateTag(CompoundTag stateTag) {
        if (stateTag == null || !stateTag.m_128425_("Name", 8)) {
            return stateTag;
        }
        String name = stateTag.m_128461_("Name");
        String replacement = LEGACY_FULL_ID_TO_TARGET.get(name);
        if (replacement == null) {
            return stateTag;
        }
        // The input tag is never modified, so callers can detect a remap by comparing the result
        // with the input by identity.
        CompoundTag copy = stateTag.m_6426_();
        copy.m_128359_("Name", replacement);
        return copy;
    }

    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Block> mapping
                : event.getMappings(ForgeRegistries.Keys.BLOCKS, "goeticlegacy")) {
            // Only the path is looked up here, because getMappings already limits the entries to
            // the goeticlegacy namespace.
            String targetPath = LEGACY_PATH_TO_TARGET.get(mapping.getKey().m_135815_());
            if (targetPath != null) {
                // This relies on every target path having a RuinBlocks entry.
                mapping.remap(RuinBlocks.get(targetPath).get());
            }
        }

        for (MissingMappingsEvent.Mapping<Item> mapping
                : event.getMappings(ForgeRegistries.Keys.ITEMS, "goeticlegacy")) {
            String targetPath = LEGACY_PATH_TO_TARGET.get(mapping.getKey().m_135815_());
            if (targetPath != null) {
                Item targetItem = ForgeRegistries.ITEMS.getValue(
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", targetPath));
                // When no item is registered under the target id, the mapping is left unhandled.
                if (targetItem != null) {
                    mapping.remap(targetItem);
                }
            }
        }
    }
}
