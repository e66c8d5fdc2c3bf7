/*
 * Persists the per-chunk origin value with chunk saves, but only for the level whose key is
 * PersonalCourtSavedData.LEVEL_KEY. Reading copies the value from the chunk tag onto the newly
 * built chunk after the vanilla read returns; writing adds it to the finished tag.
 */
package com.renvivel.goeticlegacy.mixin.world;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtChunkOrigin;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkSerializer.class)
public abstract class PersonalCourtChunkSerializerMixin {
    /**
     * Both injections use require = 1, so mixin application fails outright if the target is not
     * found.
     */
    @Inject(method = "read", at = @At("RETURN"), require = 1)
    private static void goeticlegacy$readPlatformOrigin(ServerLevel level, PoiManager poiManager, ChunkPos pos,
            CompoundTag tag, CallbackInfoReturnable<ProtoChunk> callback) {
        // Chunks in other levels are skipped, so they keep the default origin of -1 from the
        // origin mixin.
        if (level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            PersonalCourtChunkOrigin.set(callback.getReturnValue(),  PersonalCourtChunkOrigin.read(tag));
        }
    }

    @Inject(method = "write", at = @At("RETURN"), require = 1)
    private static void goeticlegacy$writePlatformOrigin(ServerLevel level, ChunkAccess chunk,
            CallbackInfoReturnable<CompoundTag> callback) {
        if (!level.m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) return;
        int origin = PersonalCourtChunkOrigin.get(chunk);
        // A negative origin, including the default -1, writes no entry; otherwise the value is
        // stored under the literal key below.
        if (origin >= 0) {
            callback.getReturnValue().m_128405_("goeticlegacy_court_platform_v3", origin);
        }
    }
}
