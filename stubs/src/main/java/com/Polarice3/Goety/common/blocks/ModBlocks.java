// Stand-in for the Goety mod's com.Polarice3.Goety.common.blocks.ModBlocks (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks;

import com.Polarice3.Goety.Goety;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, Goety.MOD_ID);

    /**
     * Every block gets bare default properties here, with no strength, sound or shape settings,
     * unlike Goety's own blocks, which set these.
     */
    public static final RegistryObject<Block> DARK_ALTAR = BLOCKS.register("dark_altar", () -> new DarkAltarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> PEDESTAL = BLOCKS.register("pedestal", () -> new PedestalBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> BARRACK = BLOCKS.register("barrack", () -> new BarrackBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Block> STASH_URN = BLOCKS.register("stash_urn", () -> new Block(BlockBehaviour.Properties.m_284310_()));
}
