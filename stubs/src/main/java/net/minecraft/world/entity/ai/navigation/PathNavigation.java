// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (host type; only what the mod uses).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

// No pathfinder runs in the stand-in host: creating a path finds none, so only paths handed in are followed.
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26517_(double speedModifier) {
        this.f_26497_ = speedModifier;
    }

    public Path m_7864_(BlockPos target, int accuracy) {
        return m_148222_(java.util.Set.of(target), 8, false, accuracy, (float) f_26494_.m_21133_(
                net.minecraft.world.entity.ai.attributes.Attributes.f_22277_));
    }

    protected Path m_148222_(java.util.Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy,
                             float followRange) {
        return null;
    }

    public Path m_6570_(Entity target, int accuracy) {
        return m_7864_(target.m_20183_(), accuracy);
    }

    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speedModifier);
    }

    public boolean m_5624_(Entity target, double speedModifier) {
        return m_26536_(m_6570_(target, 1), speedModifier);
    }

    public boolean m_26536_(Path path, double speedModifier) {
        if (path == null) {
            this.f_26496_ = null;
            return false;
        }
        this.f_26496_ = path;
        this.f_26497_ = speedModifier;
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public boolean m_26577_() {
        return false;
    }

    public void m_26573_() {
        this.f_26496_ = null;
    }

    public void stop() {
        m_26573_();
    }

    public boolean m_6342_(BlockPos pos) {
        return !f_26495_.m_8055_(pos.m_7495_()).m_60795_();
    }

    public void m_7638_() {
    }
}
