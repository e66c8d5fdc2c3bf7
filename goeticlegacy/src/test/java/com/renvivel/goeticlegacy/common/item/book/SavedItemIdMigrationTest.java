/*
 * Posts a MissingMappingsEvent for the items registry on Forge's event bus and checks how each
 * missing id is answered. Eight goeticlegacy paths that have an expected item must be remapped to
 * that exact item. These include gale_force_tome, which maps to the same wind book as wind_book.
 * An unknown goeticlegacy path and a wind_book id from another namespace must be left at DEFAULT.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;

/** Old item ids that a saved world names are remapped onto the current items when Forge reports them missing. */
class SavedItemIdMigrationTest {
    @Test
    void oldBookAndScrollIdsResolveToTheCurrentItems() {
        TestGame.start();
        // A LinkedHashMap keeps insertion order, so the missing list follows the order written
        // here.
        Map<String, Item> expected = new LinkedHashMap<>();
        expected.put("godfather_book", ModItems.GODFATHER_BOOK.get());
        expected.put("lost_book", ModItems.LOST_BOOK.get());
        expected.put("wind_book", ModItems.WIND_BOOK.get());
        expected.put("gale_force_tome", ModItems.WIND_BOOK.get());
        expected.put("golden_library", ModItems.GOLDEN_LIBRARY.get());
        expected.put("mind_court_key", ModItems.MIND_COURT_KEY.get());
        expected.put("briar_scroll", ModItems.BRIAR_SCROLL.get());
        expected.put("unholy_scroll", ModItems.UNHOLY_SCROLL.get());
        // The result is copied into an ArrayList because Stream.toList returns an unmodifiable
        // list, and two more ids are added next.
        List<ResourceLocation> missing = new java.util.ArrayList<>(expected.keySet().stream()
                .map(path -> new ResourceLocation("goeticlegacy", path)).toList());
        missing.add(new ResourceLocation("goeticlegacy", "never_existed"));
        // This id shares its path with a mapped entry, so only the namespace decides that it must
        // stay DEFAULT.
        missing.add(new ResourceLocation("othermod", "wind_book"));

        MissingMappingsEvent event = new MissingMappingsEvent(ForgeRegistries.Keys.ITEMS, missing);
        MinecraftForge.EVENT_BUS.post(event);

        for (MissingMappingsEvent.Mapping<?> mapping : event.getAllMappings()) {
            Item target = expected.get(mapping.getKey().m_135815_());
            // Both checks are needed, because the path lookup alone would find the wind book for
            // othermod:wind_book.
            if (mapping.getKey().m_135827_().equals("goeticlegacy") && target != null) {
                // The key's string form is the assertion message, so a failure names the id at
                // fault.
                assertEquals(MissingMappingsEvent.Action.REMAP, mapping.getAction(), mapping.getKey().toString());
                assertSame(target, mapping.getTarget(), mapping.getKey().toString());
            } else {
                assertEquals(MissingMappingsEvent.Action.DEFAULT, mapping.getAction(), mapping.getKey().toString());
            }
        }
    }
}
