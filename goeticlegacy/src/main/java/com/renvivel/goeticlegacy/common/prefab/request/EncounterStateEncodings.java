/*
 * Compares a block state with a target tag by encoding the state through NbtUtils and remembering
 * encodings per state instance; once 256 are stored, further new states are encoded on every call
 * without being stored.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import java.util.IdentityHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

final class EncounterStateEncodings {
    private static final int LIMIT=256;
    private final IdentityHashMap<BlockState,CompoundTag> encodings=new IdentityHashMap<>();

    boolean matches(BlockState actual,CompoundTag target){
        CompoundTag encoded=encodings.get(actual);
        if(encoded==null){
            encoded=NbtUtils.m_129202_(actual);
            if(encodings.size()<LIMIT)encodings.put(actual,encoded);
        }
        return encoded.equals(target);
    }
}
