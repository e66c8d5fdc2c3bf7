// Stand-in for Forge's net.minecraftforge.fluids.FluidType (host type; the shared properties of a fluid's source and flowing forms).
package net.minecraftforge.fluids;

import java.util.function.Consumer;

import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

public class FluidType {
    /**
     * The properties are kept but never read in this stub. Forge copies them into the type, which
     * then reports density, viscosity and the other values through getters.
     */
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    /** Hands the client extensions to the consumer; nothing by default. */
    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
    }

    public static final class Properties {
        private String descriptionId;
        private boolean canDrown = true;
        private boolean canConvertToSource;
        private boolean canHydrate;
        private boolean canExtinguish;
        private int density = 1000;
        private int viscosity = 1000;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            this.canConvertToSource = canConvertToSource;
            return this;
        }

        public Properties canHydrate(boolean canHydrate) {
            this.canHydrate = canHydrate;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }
    }
}
