// Stand-in for net.minecraft.network.syncher.SynchedEntityData (host/library type; only what the mod uses).
// Values per accessor id; ids are handed out per entity class, continuing the ids of its superclasses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID_BY_CLASS) {
            int id;
            if (LAST_ID_BY_CLASS.containsKey(type)) {
                id = LAST_ID_BY_CLASS.get(type) + 1;
            } else {
                int parent = -1;
                for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (LAST_ID_BY_CLASS.containsKey(c)) {
                        parent = LAST_ID_BY_CLASS.get(c);
                        break;
                    }
                }
                id = parent + 1;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            LAST_ID_BY_CLASS.put(type, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        return m_135353_(type, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (items.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        items.put(id, new DataItem<>(value));
    }

    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        m_135372_(accessor, value);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.m_135015_());
        if (item == null) throw new IllegalArgumentException("Data value " + accessor.m_135015_() + " was not defined for " + entity);
        return (DataItem<T>) item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return m_135370_(accessor);
    }

    /** Stores the value; when it differs from the stored one the entity is told (onSyncedDataUpdated). */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!java.util.Objects.equals(value, item.value)) {
            item.value = value;
            entity.m_7350_(accessor);
        }
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        m_135381_(accessor, value);
    }

    private static final class DataItem<T> {
        private T value;

        DataItem(T value) {
            this.value = value;
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }
}
