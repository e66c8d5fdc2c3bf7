// Stand-in for net.minecraft.network.syncher.SynchedEntityData (host/library type; only what the mod uses).
// Values per accessor id; ids are handed out per entity class, continuing the ids of its superclasses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new java.util.TreeMap<>();
    private boolean isDirty;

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
        items.put(id, new DataItem<>(accessor, value));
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

    /** Stores the value; when it differs from the stored one it is marked to be sent and the entity is told (onSyncedDataUpdated). */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!java.util.Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.m_7350_(accessor);
        }
    }

    /** isDirty: whether some value changed since the changes were last packed. */
    public boolean m_135352_() {
        return isDirty;
    }

    /** packDirty: copies of the values changed since the last pack (null when none), no longer marked. */
    public java.util.List<DataValue<?>> m_135378_() {
        if (!isDirty) return null;
        java.util.List<DataValue<?>> values = new java.util.ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                values.add(item.value());
            }
        }
        isDirty = false;
        return values;
    }

    /** getNonDefaultValues: copies of the values that differ from the ones they were defined with (null when none). */
    public java.util.List<DataValue<?>> m_252804_() {
        java.util.List<DataValue<?>> values = new java.util.ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (!java.util.Objects.equals(item.value, item.initialValue)) values.add(item.value());
        }
        return values.isEmpty() ? null : values;
    }

    /** assignValues: the values a client receives are stored and the entity is told of each, then of them all. */
    public void m_135356_(java.util.List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = items.get(value.id());
            if (item != null) {
                assign(item, value);
                entity.onSyncedDataUpdated(item.accessor);
            }
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        item.value = (T) value.value();
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        m_135381_(accessor, value);
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initialValue;
        private T value;
        private boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        /** The value as it is sent: a copy made by its serializer. */
        DataValue<T> value() {
            return new DataValue<>(accessor.m_135015_(), accessor.m_135016_(), accessor.m_135016_().m_7020_(value));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }
}
