// Stand-in for net.minecraftforge.common.ForgeConfigSpec (host/library type; only what the mod uses).
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue {
    }
    public static class EnumValue<T> {
    }
    public static class IntValue {
    }
    public static class LongValue {
    }
    public static class ValueSpec {
    }
}
