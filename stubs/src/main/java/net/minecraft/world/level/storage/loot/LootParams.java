// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The level and parameter values loot is rolled with. */
public class LootParams {
    private final ServerLevel level;
    /**
     * Unlike Minecraft's LootParams, which also carries a map of dynamic drops, these parameters
     * hold only parameter values and luck.
     */
    private final Map<LootContextParam<?>, Object> params;

    private final float luck;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public float m_287264_() {
        return luck;
    }

    public ServerLevel m_287182_() {
        return level;
    }

    /** The parameter's value, or null when the parameters do not carry it. */
    @SuppressWarnings("unchecked")
    public <T> T m_287251_(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_287159_(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel m_287258_() {
            return level;
        }

        public Builder m_287239_(float luck) {
            this.luck = luck;
            return this;
        }

        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder m_287289_(LootContextParam<T> param, T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T m_287159_(LootContextParam<T> param) {
            return (T) params.get(param);
        }

        /** The parameters, checked against the set: all required present, none beyond those allowed. */
        public LootParams m_287235_(LootContextParamSet set) {
            // Minecraft gathers every disallowed parameter, then every missing one, into one
            // exception; this stub throws at the first one it meets.
            for (LootContextParam<?> param : params.keySet())
                if (!set.m_81398_().contains(param)) throw new IllegalArgumentException("Parameter not allowed in this parameter set: " + param);
            for (LootContextParam<?> param : set.m_81394_())
                if (!params.containsKey(param)) throw new IllegalArgumentException("Missing required parameter: " + param);
            return new LootParams(level, Map.copyOf(params), luck);
        }
    }
}
