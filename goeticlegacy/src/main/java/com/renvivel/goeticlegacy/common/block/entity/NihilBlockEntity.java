/*
 * Posts a NihilBlockChangedEvent carrying f_58858_ on the Forge event bus each time onLoad,
 * m_7651_ or m_155250_ runs, always after the superclass call has finished. The post happens only
 * when f_58857_ is non-null and its f_46443_ flag is set. The event carries only the position, so
 * a listener must look up anything else itself.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.renvivel.goeticlegacy.api.event.NihilBlockChangedEvent;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

public final class NihilBlockEntity extends BlockEntity {
    public NihilBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NIHIL_BLOCK.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        notifyClient();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        notifyClient();
    }

    @Override
    public void m_155250_(BlockState state) {
        super.m_155250_(state);
        notifyClient();
    }

    // Only the client side listens for nihil block changes.
    private void notifyClient() {
        if (f_58857_ != null && f_58857_.f_46443_) {
            MinecraftForge.EVENT_BUS.post(new NihilBlockChangedEvent(f_58858_));
        }
    }
}
