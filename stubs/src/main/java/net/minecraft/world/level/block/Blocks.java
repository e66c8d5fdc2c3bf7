// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (host type; only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla blocks the mod names. Each is its vanilla block class where the mod relies on it; the
 * stand-in does not carry vanilla block data, so most are built with default properties.
 */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    public static final Block f_49990_ = register("water", new LiquidBlock(() -> Fluids.f_76193_, liquid()));
    /**
     * This lava gives no light, unlike the game's lava at level 15.
     */
    public static final Block f_49991_ = register("lava", new LiquidBlock(() -> Fluids.f_76195_, liquid()));
    public static final Block f_50330_ = register("redstone_block", new PoweredBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * This fire gives no light and does not break instantly; the game's fire has light level 15
     * and breaks at once.
     */
    public static final Block f_50083_ = register("fire", new FireBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_278183_()));
    /**
     * From here on, blocks not passed to register get no entry in the block registry, while the
     * game registers every block in this class.
     */
    public static final Block f_49992_ = new SandBlock(14406560, BlockBehaviour.Properties.m_284310_());
    public static final Block f_49999_ = new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50283_ = new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50705_ = new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50050_ = new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60955_());
    public static final Block f_50034_ = new TallGrassBlock(plant().m_278183_());
    public static final Block f_50035_ = new TallGrassBlock(plant().m_278183_());
    public static final Block f_271445_ = new PinkPetalsBlock(plant());
    public static final Block f_50191_ = register("vine", new VineBlock(plant().m_278183_()));
    public static final Block f_50355_ = new DoublePlantBlock(plant());
    public static final Block f_50356_ = new DoublePlantBlock(plant());
    public static final Block f_50357_ = new DoublePlantBlock(plant());
    public static final Block f_50358_ = new DoublePlantBlock(plant());
    public static final Block f_50359_ = new DoublePlantBlock(plant().m_278183_());
    public static final Block f_50360_ = new DoublePlantBlock(plant().m_278183_());
    public static final Block f_50489_ = new EndRodBlock(BlockBehaviour.Properties.m_284310_().m_60955_());
    public static final Block f_50490_ = new ChorusPlantBlock(BlockBehaviour.Properties.m_284310_().m_60955_());
    public static final Block f_50491_ = new ChorusFlowerBlock((ChorusPlantBlock) f_50490_, BlockBehaviour.Properties.m_284310_().m_60955_());
    public static final Block f_50154_ = new DoorBlock(BlockBehaviour.Properties.m_284310_().m_60955_(), BlockSetType.f_271198_);
    public static final Block f_50216_ = new TrapDoorBlock(BlockBehaviour.Properties.m_284310_().m_60955_(), BlockSetType.f_271198_);
    public static final Block f_50251_ = new ButtonBlock(BlockBehaviour.Properties.m_284310_().m_60910_(), BlockSetType.f_271198_, 30, true);
    public static final Block f_50167_ = new PressurePlateBlock(PressurePlateBlock.Sensitivity.EVERYTHING,
            BlockBehaviour.Properties.m_284310_().m_60910_(), BlockSetType.f_271198_);
    public static final Block f_152490_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_152497_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_152499_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_152544_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_152550_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_152555_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_152559_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_152589_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50070_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50080_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50085_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50128_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50142_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50257_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50259_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50375_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50446_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50450_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50454_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50493_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50542_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50627_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50628_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50677_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50678_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50683_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50684_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50685_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50706_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block f_50723_ = new Block(BlockBehaviour.Properties.m_284310_());
    public static final Block WHITE_CONCRETE = f_50542_;
    public static final Block f_50322_ = register("anvil", new AnvilBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_(), () -> BlockEntityType.CHEST));

    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.m_284310_().m_60910_();
    }

    private static BlockBehaviour.Properties liquid() {
        return BlockBehaviour.Properties.m_284310_().m_60910_().m_278183_().m_222994_();
    }

    private static Block register(String name, Block block) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation(name), block);
    }
}
