/*
 * Links one setting to a getter, a setter and a declared default. Builder widgets can then read
 * and write any value through the same three calls.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 单个设置项的 getter / setter / 默认值绑定。
 */
public final class SettingBinding<T> {

    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final T defaultValue;

    private SettingBinding(Supplier<T> getter, Consumer<T> setter, T defaultValue) {
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
    }

    public static <T> SettingBinding<T> of(Supplier<T> getter, Consumer<T> setter, T defaultValue) {
        return new SettingBinding<>(getter, setter, defaultValue);
    }

    public T get() {
        return getter.get();
    }

    /**
     * This value is only reported; get() never falls back to it. Pages reset values themselves in
     * their onResetDefaults hooks.
     */
    public T defaultValue() {
        return defaultValue;
    }

    public void set(T value) {
        setter.accept(value);
    }
}
