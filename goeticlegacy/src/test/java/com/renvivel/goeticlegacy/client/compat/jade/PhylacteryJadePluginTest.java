/*
 * Checks that the Jade plugin pairs each server-data provider it registers with a client component
 * under the same id, so data the server sends always has something on the client to show it.
 * Registration stands in for both of Jade's registration interfaces and records each provider's id
 * and target class in four lists. The plugin's register and registerClient fill them, then the
 * test collects every data entry without a matching component and expects none.
 */
package com.renvivel.goeticlegacy.client.compat.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.callback.JadeRayTraceCallback;

class PhylacteryJadePluginTest {
    /**
     * uid is the provider's id; target is the block entity, entity or block class it was
     * registered for.
     */
    private record Entry(ResourceLocation uid, Class<?> target) {
    }

    /** Jade's two registrations, keeping what the plugin registers. */
    private static final class Registration implements IWailaCommonRegistration, IWailaClientRegistration {
        final List<Entry> blockData = new ArrayList<>();
        final List<Entry> entityData = new ArrayList<>();
        final List<Entry> blockComponents = new ArrayList<>();
        final List<Entry> entityComponents = new ArrayList<>();

        @Override
        public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends BlockEntity> type) {
            blockData.add(new Entry(provider.getUid(), type));
        }

        @Override
        public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> type) {
            entityData.add(new Entry(provider.getUid(), type));
        }

        @Override
        public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> type) {
            blockComponents.add(new Entry(provider.getUid(), type));
        }

        @Override
        public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> type) {
            entityComponents.add(new Entry(provider.getUid(), type));
        }

        /**
         * Not needed for what this test checks: the callback is dropped and the builder is null.
         */
        @Override
        public void addRayTraceCallback(JadeRayTraceCallback callback) {
        }

        @Override
        public BlockAccessor.Builder blockAccessor() {
            return null;
        }
    }

    @Test
    void everyServerDataTheServerSendsHasAClientLineOfTheSameIdForThatTarget() {
        TestGame.clientSetup();
        Registration registration = new Registration();
        PhylacteryJadePlugin plugin = new PhylacteryJadePlugin();
        plugin.register(registration);
        plugin.registerClient(registration);
        // Without this check an empty list would let the loops below find nothing unread and pass.
        assertFalse(registration.entityData.isEmpty());

        List<Entry> unread = new ArrayList<>();
        for (Entry data : registration.entityData) {
            // An entity component matches when its id is equal and its target is the data's class
            // or a supertype of it, e.g. a component registered for Entity covers data registered
            // for any entity subclass.
            if (registration.entityComponents.stream().noneMatch(component -> component.uid().equals(data.uid())
                    && component.target().isAssignableFrom(data.target()))) {
                unread.add(data);
            }
        }
        for (Entry data : registration.blockData) {
            // Block data matches by id alone, since data targets block entity classes and
            // components target block classes, which assignability can't relate.
            if (registration.blockComponents.stream().noneMatch(component -> component.uid().equals(data.uid()))) {
                unread.add(data);
            }
        }
        // Comparing against an empty list prints every unmatched entry when it fails.
        assertEquals(List.of(), unread);
    }
}
