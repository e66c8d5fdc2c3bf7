// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional (host type; a lazily made, invalidatable value).
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Holds a supplier that is asked once on first use; after invalidate() it is empty and listeners are told. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T resolved;
    private boolean valid = true;
    private final List<Consumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
        if (supplier == null) valid = false;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private synchronized T getValue() {
        if (!valid) return null;
        if (resolved == null) {
            resolved = supplier.get();
            if (resolved == null) throw new IllegalStateException("Supplier of a LazyOptional gave null");
        }
        return resolved;
    }

    public boolean isPresent() {
        return valid && supplier != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T value = getValue();
        if (value != null) consumer.accept(value);
    }

    public Optional<T> resolve() {
        return isPresent() ? Optional.of(getValue()) : Optional.empty();
    }

    /** The mapped value when present (the mapping must not give null), otherwise empty. */
    public <U> Optional<U> map(java.util.function.Function<? super T, ? extends U> mapper) {
        T value = getValue();
        return value == null ? Optional.empty() : Optional.of(mapper.apply(value));
    }

    public T orElse(T other) {
        T value = getValue();
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        T value = getValue();
        return value != null ? value : other.get();
    }

    public T orElseThrow() {
        T value = getValue();
        if (value == null) throw new NoSuchElementException("No value present");
        return value;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        T value = getValue();
        if (value == null) throw exceptionSupplier.get();
        return value;
    }

    /** Runs the listener when this becomes invalid (at once if it already is). */
    public void addListener(Consumer<LazyOptional<T>> listener) {
        if (isPresent()) {
            synchronized (this) {
                listeners.add(listener);
            }
        } else {
            listener.accept(this);
        }
    }

    public void invalidate() {
        List<Consumer<LazyOptional<T>>> toRun;
        synchronized (this) {
            if (!valid) return;
            valid = false;
            resolved = null;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        toRun.forEach(listener -> listener.accept(this));
    }
}
