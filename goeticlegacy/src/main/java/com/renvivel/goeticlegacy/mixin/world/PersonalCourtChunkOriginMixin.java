/*
 * Adds one int field to every ChunkAccess and implements PersonalCourtChunkOrigin with a getter
 * and a setter for it.
 */
package com.renvivel.goeticlegacy.mixin.world;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtChunkOrigin;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkAccess.class)
public abstract class PersonalCourtChunkOriginMixin implements PersonalCourtChunkOrigin {
    @Unique
    private int goeticlegacy$plotOrigin = -1;

    public int goeticlegacy$platformOrigin() {
        return goeticlegacy$plotOrigin;
    }

    public void goeticlegacy$platformOrigin(int origin) {
        this.goeticlegacy$plotOrigin = origin;
    }
}
