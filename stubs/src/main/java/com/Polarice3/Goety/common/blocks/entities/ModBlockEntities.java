// Stand-in for the Goety mod's block entity types (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks.entities;

import com.Polarice3.Goety.Goety;
import com.Polarice3.Goety.common.blocks.ModBlocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, Goety.MOD_ID);

    public static final RegistryObject<BlockEntityType<DarkAltarBlockEntity>> DARK_ALTAR = BLOCK_ENTITIES.register("dark_altar",
            () -> BlockEntityType.Builder.<DarkAltarBlockEntity>m_155273_((pos, state) -> new DarkAltarBlockEntity(ModBlockEntities.DARK_ALTAR.get(), pos, state),
                    ModBlocks.DARK_ALTAR.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<PedestalBlockEntity>> PEDESTAL = BLOCK_ENTITIES.register("pedestal",
            () -> BlockEntityType.Builder.<PedestalBlockEntity>m_155273_((pos, state) -> new PedestalBlockEntity(ModBlockEntities.PEDESTAL.get(), pos, state),
                    ModBlocks.PEDESTAL.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<BarrackBlockEntity>> BARRACK = BLOCK_ENTITIES.register("barrack",
            () -> BlockEntityType.Builder.<BarrackBlockEntity>m_155273_((pos, state) -> new BarrackBlockEntity(ModBlockEntities.BARRACK.get(), pos, state),
                    ModBlocks.BARRACK.get()).m_58966_(null));
}
