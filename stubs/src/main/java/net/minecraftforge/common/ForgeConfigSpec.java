// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec (host type; own small spec over night-config).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

/**
 * A config layout: {@link #getSpec()} holds a {@link ValueSpec} at every value path (sub-configs
 * for sections), {@link #getValues()} the matching {@link ConfigValue}s. Once the host hands it
 * the loaded data ({@link #acceptConfig}), values read from and write to that data.
 */
public class ForgeConfigSpec {
    /**
     * Forge's spec extends UnmodifiableConfigWrapper over its spec tree and implements
     * IConfigSpec; this class does neither and keeps the tree in a field, so it can't be read as a
     * config itself or passed where an IConfigSpec is expected.
     */
    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    private final Map<List<String>, String> levelComments;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    /** Host: sets the loaded data, corrects it against the spec and saves a file config that changed. */
    public void acceptConfig(CommentedConfig data) {
        if (data != null && correct(data) > 0 && data instanceof FileConfig file) {
            file.save();
        }
        childConfig = data;
        clearCaches(values);
    }

    /** The data the values read from, or null before loading. */
    public CommentedConfig getConfig() {
        return childConfig;
    }

    public void save() {
        if (childConfig instanceof FileConfig file) {
            file.save();
        }
    }

    /** Fixes missing or invalid values, drops unknown keys and sets comments; returns the number of changes. */
    public int correct(CommentedConfig config) {
        return correct(spec, config, new ArrayList<>());
    }

    private int correct(UnmodifiableConfig specLevel, CommentedConfig config, List<String> parent) {
        int count = 0;
        for (UnmodifiableConfig.Entry entry : specLevel.entrySet()) {
            List<String> key = List.of(entry.getKey());
            List<String> full = new ArrayList<>(parent);
            full.add(entry.getKey());
            Object specValue = entry.getRawValue();
            Object current = config.getRaw(key);
            if (specValue instanceof UnmodifiableConfig childSpec) {
                CommentedConfig child;
                if (current instanceof CommentedConfig existing) {
                    child = existing;
                } else {
                    child = config.createSubConfig();
                    config.set(key, child);
                    count++;
                }
                String comment = levelComments.get(full);
                if (comment != null && !comment.equals(config.getComment(key))) {
                    config.setComment(key, comment);
                    count++;
                }
                count += correct(childSpec, child, full);
            } else {
                ValueSpec valueSpec = (ValueSpec) specValue;
                if (!valueSpec.test(current)) {
                    config.set(key, valueSpec.correct(current));
                    count++;
                }
                String comment = valueSpec.getComment();
                if (comment != null && !comment.equals(config.getComment(key))) {
                    config.setComment(key, comment);
                    count++;
                }
            }
        }
        List<String> unknown = new ArrayList<>();
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            if (!specLevel.contains(List.of(entry.getKey()))) unknown.add(entry.getKey());
        }
        for (String key : unknown) {
            config.remove(List.of(key));
            count++;
        }
        return count;
    }

    private static void clearCaches(UnmodifiableConfig level) {
        for (UnmodifiableConfig.Entry entry : level.entrySet()) {
            Object value = entry.getRawValue();
            if (value instanceof UnmodifiableConfig child) {
                clearCaches(child);
            } else if (value instanceof ConfigValue<?> configValue) {
                configValue.clearCache();
            }
        }
    }

    private static Config newLevel() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    /**
     * This builder lacks worldRestart, defineInList and configure, which Forge's Builder offers.
     */
    public static class Builder {
        private final Config storage = newLevel();
        private final Config valueStorage = newLevel();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> made = new ArrayList<>();
        private String comment;
        private String translationKey;

        public Builder() {
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            this.translationKey = key;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                levelComments.put(List.copyOf(currentPath), comment);
            }
            comment = null;
            translationKey = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " levels from " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private List<String> fullPath(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return full;
        }

        private <V extends ConfigValue<?>> V add(List<String> path, ValueSpec valueSpec, V value) {
            if (storage.contains(path)) {
                throw new IllegalArgumentException("Config path defined twice: " + String.join(".", path));
            }
            storage.set(path, valueSpec);
            valueStorage.set(path, value);
            made.add(value);
            comment = null;
            translationKey = null;
            return value;
        }

        private ValueSpec spec(Supplier<?> defaultSupplier, Predicate<Object> validator, Class<?> clazz, Range<?> range) {
            return new ValueSpec(defaultSupplier, validator, clazz, comment, translationKey, range, null, false);
        }

        // generic values

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            Class<?> clazz = defaultValue.getClass();
            return define(path, () -> defaultValue, clazz::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return define(split(path), () -> defaultValue, validator);
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return define(split(path), defaultSupplier, validator);
        }

        public <T> ConfigValue<T> define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            List<String> full = fullPath(path);
            Object sample = defaultSupplier.get();
            return add(full, spec(defaultSupplier, validator, sample == null ? Object.class : sample.getClass(), null),
                    new ConfigValue<>(full, defaultSupplier));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return define(split(path), defaultValue);
        }

        public BooleanValue define(List<String> path, boolean defaultValue) {
            List<String> full = fullPath(path);
            Supplier<Boolean> def = () -> defaultValue;
            return add(full, spec(def, value -> value instanceof Boolean, Boolean.class, null), new BooleanValue(full, def));
        }

        // ranges

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public IntValue defineInRange(List<String> path, int defaultValue, int min, int max) {
            List<String> full = fullPath(path);
            Range<Integer> range = new Range<>(Integer.class, min, max);
            Supplier<Integer> def = () -> defaultValue;
            return add(full, spec(def, range::test, Integer.class, range), new IntValue(full, def));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public LongValue defineInRange(List<String> path, long defaultValue, long min, long max) {
            List<String> full = fullPath(path);
            Range<Long> range = new Range<>(Long.class, min, max);
            Supplier<Long> def = () -> defaultValue;
            return add(full, spec(def, range::test, Long.class, range), new LongValue(full, def));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public DoubleValue defineInRange(List<String> path, double defaultValue, double min, double max) {
            List<String> full = fullPath(path);
            Range<Double> range = new Range<>(Double.class, min, max);
            Supplier<Double> def = () -> defaultValue;
            return add(full, spec(def, range::test, Double.class, range), new DoubleValue(full, def));
        }

        // enums

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return defineEnum(split(path), defaultValue);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(List<String> path, V defaultValue) {
            List<String> full = fullPath(path);
            Class<V> clazz = defaultValue.getDeclaringClass();
            Supplier<V> def = () -> defaultValue;
            Predicate<Object> validator = value -> EnumValue.parse(clazz, value) != null;
            return add(full, new ValueSpec(def, validator, clazz, comment, translationKey, null, null, false),
                    new EnumValue<>(full, def, clazz));
        }

        // lists

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), defaultSupplier, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return list(path, defaultSupplier, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(split(path), () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(split(path), defaultSupplier, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(path, () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return list(path, defaultSupplier, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> list(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                                                        Predicate<Object> elementValidator, boolean allowEmpty) {
            List<String> full = fullPath(path);
            Predicate<Object> validator = value -> value instanceof List<?> list
                    && (allowEmpty || !list.isEmpty()) && list.stream().allMatch(elementValidator);
            ValueSpec valueSpec = new ValueSpec(defaultSupplier, validator, List.class, comment, translationKey, null,
                    elementValidator, allowEmpty);
            return add(full, valueSpec, new ConfigValue<>(full, defaultSupplier));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec built = new ForgeConfigSpec(storage, valueStorage, Map.copyOf(levelComments));
            for (ConfigValue<?> value : made) {
                value.spec = built;
            }
            return built;
        }
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    /** The inclusive bounds of a number value. */
    public static class Range<V extends Comparable<? super V>> {
        /**
         * Forge's Range exposes its class and bounds through getClazz, getMin and getMax; this one
         * keeps them private and has no getters.
         */
        private final Class<V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public boolean test(Object value) {
            // Forge's Range rejects any value that is not an instance of its own class, but this
            // one first converts a number of another width. An Integer 3 passes a Double range as
            // 3.0, and a Double 3.0 passes an Integer range as 3. A Double 3.5 fails an Integer
            // range, because its longValue 3 differs from 3.5. The same conversion lets correct
            // clamp such values where Forge's returns the default.
            V number = convert(value);
            return number != null && min.compareTo(number) <= 0 && max.compareTo(number) >= 0;
        }

        /** A number of another width counts when it converts exactly (an integer written for a double). */
        private V convert(Object value) {
            if (!(value instanceof Number number)) return null;
            Object converted;
            if (clazz == Integer.class) {
                if (number.longValue() != number.doubleValue() || number.longValue() != number.intValue()) return null;
                converted = number.intValue();
            } else if (clazz == Long.class) {
                if (number.longValue() != number.doubleValue()) return null;
                converted = number.longValue();
            } else {
                converted = number.doubleValue();
            }
            return clazz.cast(converted);
        }

        public Object correct(Object value, Object defaultValue) {
            V number = convert(value);
            if (number == null) return defaultValue;
            if (min.compareTo(number) > 0) return min;
            if (max.compareTo(number) < 0) return max;
            return number;
        }
    }

    /** What may stand at one path: default, validator, comment and range. */
    public static class ValueSpec {
        private final Supplier<?> defaultSupplier;
        private final Predicate<Object> validator;
        /**
         * Forge's ValueSpec returns the class and translation key from getClazz and
         * getTranslationKey; this one stores both, but nothing reads them.
         */
        private final Class<?> clazz;
        private final String comment;
        private final String translationKey;
        private final Range<?> range;
        private final Predicate<Object> listElementValidator;
        private final boolean allowEmptyList;

        ValueSpec(Supplier<?> defaultSupplier, Predicate<Object> validator, Class<?> clazz, String comment,
                  String translationKey, Range<?> range, Predicate<Object> listElementValidator, boolean allowEmptyList) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.clazz = clazz;
            this.comment = comment;
            this.translationKey = translationKey;
            this.range = range;
            this.listElementValidator = listElementValidator;
            this.allowEmptyList = allowEmptyList;
        }

        public String getComment() {
            return comment;
        }

        public Range<?> getRange() {
            return range;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        public Object getDefault() {
            return defaultSupplier.get();
        }

        /** The value to store in place of an invalid one. */
        public Object correct(Object value) {
            if (range != null) {
                return range.correct(value, getDefault());
            }
            if (listElementValidator != null && value instanceof List<?> list) {
                List<Object> kept = new ArrayList<>();
                for (Object element : list) {
                    if (listElementValidator.test(element)) kept.add(element);
                }
                return kept.isEmpty() && !allowEmptyList ? getDefault() : kept;
            }
            Object def = getDefault();
            return def instanceof Enum<?> e ? e.name() : def;
        }
    }

    /** A handle on one value; reads the loaded data, or the default before loading. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private ForgeConfigSpec spec;
        private T cached;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            // Forge's ConfigValue fails when it is read before its spec is built, while this one
            // returns the default then.
            if (spec == null || spec.childConfig == null) {
                return getDefault();
            }
            if (cached == null) {
                Object raw = spec.childConfig.get(path);
                cached = raw == null ? getDefault() : convert(raw);
            }
            return cached;
        }

        @SuppressWarnings("unchecked")
        protected T convert(Object raw) {
            return (T) raw;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Stores a new value in the loaded data; write it out with {@link #save()}. */
        public void set(T value) {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot set config value " + String.join(".", path) + " before the config is loaded");
            }
            spec.childConfig.set(path, value instanceof Enum<?> e ? e.name() : value);
            cached = value;
        }

        public void save() {
            if (spec != null) spec.save();
        }

        public void clearCache() {
            cached = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Supplier<Long> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Long convert(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, Supplier<T> defaultSupplier, Class<T> clazz) {
            super(path, defaultSupplier);
            this.clazz = clazz;
        }

        @Override
        protected T convert(Object raw) {
            T value = parse(clazz, raw);
            return value == null ? getDefault() : value;
        }

        static <E extends Enum<E>> E parse(Class<E> clazz, Object raw) {
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            if (raw instanceof String name) {
                for (E constant : clazz.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) return constant;
                }
            }
            return null;
        }
    }
}
