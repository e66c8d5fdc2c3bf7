/*
 * Builds one fluid family per row of the bundled fluids.json during class initialization. Each
 * family gets its own fluid type, source and flowing fluids, liquid block and bucket. Types and
 * fluids go into this class's registers, while blocks and buckets go into RuinBlocks' registers,
 * so both classes' register methods must be hooked for a family to be complete. Every family
 * shares the same fluid-type and flow settings and differs only in id and textures.
 */
package com.renvivel.goeticlegacy.registries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RuinFluids {
    public static final DeferredRegister<FluidType> TYPES = DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "goeticlegacy");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(ForgeRegistries.FLUIDS, "goeticlegacy");

    public static final class Family {
        public final String id; public final ResourceLocation stillTexture, flowTexture;
        public final RegistryObject<FluidType> type; public final RegistryObject<FlowingFluid> source, flowing;
        public final RegistryObject<LiquidBlock> block; public final RegistryObject<Item> bucket;
        /**
         * For id x this registers type x, fluids x and flowing_x, block x and item x_bucket. The
         * first touch of RuinBlocks.BLOCKS initializes RuinBlocks if it has not been already, so
         * its catalog is queued before any fluid block.
         */
        Family(String id, String still, String flow) {
            this.id = id; stillTexture = ResourceLocation.parse(still); flowTexture = ResourceLocation.parse(flow);
            // The client extension returns the still and flow textures parsed from this family's
            // row.
            type = TYPES.register(id, () -> new FluidType(FluidType.Properties.create().descriptionId("fluid_type.goeticlegacy." + id).canDrown(false).canConvertToSource(false).canHydrate(false).canExtinguish(false).density(1000).viscosity(1200)) {
                public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) { consumer.accept(new IClientFluidTypeExtensions() {
                    public ResourceLocation getStillTexture() { return stillTexture; }
                    public ResourceLocation getFlowingTexture() { return flowTexture; }
                }); }
            });
            // Each supplier calls properties() only when the registry fires, after this
            // constructor has assigned type, source, flowing, block and bucket, so the properties
            // see every field set.
            source = FLUIDS.register(id, () -> new ForgeFlowingFluid.Source(properties()));
            flowing = FLUIDS.register("flowing_" + id, () -> new ForgeFlowingFluid.Flowing(properties()));
            block = RuinBlocks.BLOCKS.register(id, () -> new LiquidBlock(source, BlockBehaviour.Properties.m_60926_(Blocks.f_49990_).m_222994_()));
            bucket = RuinBlocks.ITEMS.register(id + "_bucket", () -> new BucketItem(source, new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1)));
        }
        /**
         * Builds a fresh Properties on each call, linking all five registry objects of this family
         * so source, flowing, block and bucket resolve to one another.
         */
        private ForgeFlowingFluid.Properties properties() { return new ForgeFlowingFluid.Properties(type, source, flowing).block(block).bucket(bucket).tickRate(8).slopeFindDistance(4).levelDecreasePerBlock(1).explosionResistance(100); }
    }

    /**
     * Declared after TYPES and FLUIDS, which must already exist when load constructs families.
     */
    public static final List<Family> FAMILIES = load();
    /**
     * Any error, such as a missing file or a row without id, still or flow, is wrapped in
     * IllegalStateException and stops class initialization. Rows are kept in file order, which is
     * also the bucket order on the ruin tab.
     */
    private static List<Family> load() {
        List<Family> result = new ArrayList<>();
        try (InputStream stream = RuinFluids.class.getResourceAsStream("/assets/goeticlegacy/ruin_materials/fluids.json")) {
            if (stream == null) throw new IllegalStateException("Missing ruin fluid catalog");
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                for (JsonElement row : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("fluids")) {
                    JsonObject value = row.getAsJsonObject(); result.add(new Family(value.get("id").getAsString(), value.get("still").getAsString(), value.get("flow").getAsString()));
                }
            }
            return List.copyOf(result);
        } catch (Exception ex) { throw new IllegalStateException("Cannot register ruin fluids", ex); }
    }

    /**
     * Registers only types and fluids; liquid blocks and buckets are registered through
     * RuinBlocks.register.
     */
    public static void register(IEventBus bus) { TYPES.register(bus); FLUIDS.register(bus); }
    private RuinFluids() {}
}
