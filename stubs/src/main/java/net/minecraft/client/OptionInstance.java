// Stand-in for net.minecraft.client.OptionInstance (host/library type; only what the mod uses).
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initialValue) {
        this.key = key;
        this.value = initialValue;
    }

    public T m_231551_() {
        return value;
    }

    public T get() {
        return m_231551_();
    }

    public void m_231514_(T newValue) {
        this.value = newValue;
    }

    public void set(T newValue) {
        m_231514_(newValue);
    }

    @Override
    public String toString() {
        return key;
    }
}
