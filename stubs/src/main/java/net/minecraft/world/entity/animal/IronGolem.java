// Stand-in for Minecraft's net.minecraft.world.entity.animal.IronGolem (host type; only what the mod uses).
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob implements NeutralMob {
    private UUID persistentAngerTarget;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    /**
     * No code here sets this field, so m_6120_ always gives null.
     */
    @Override
    public UUID m_6120_() {
        return persistentAngerTarget;
    }
}
