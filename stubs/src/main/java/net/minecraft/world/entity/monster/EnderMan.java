// Stand-in for Minecraft's net.minecraft.world.entity.monster.EnderMan (host type; only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.EnderManAngerEvent;

/** An enderman: it turns on a player who stares at it (its look-for-player target goal); nothing else of the game's. */
public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        f_21346_.m_25352_(1, new LookForPlayerGoal(this));
    }

    /**
     * The player stares at it: Forge's EnderManAngerEvent is not cancelled (the game's carved pumpkin
     * mask is left out, the stand-in has none), he looks at its head (his view within 0.025 / distance,
     * in cosine, of the line from his eyes to its eyes) and sees it.
     */
    private boolean isLookingAtMe(Player player) {
        if (MinecraftForge.EVENT_BUS.post(new EnderManAngerEvent(this, player))) {
            return false;
        }
        Vec3 toEyes = new Vec3(m_20185_() - player.m_20185_(), m_20188_() - player.m_20188_(), m_20189_() - player.m_20189_());
        double distance = toEyes.m_82553_();
        return player.m_20252_(1.0F).m_82541_().m_82526_(toEyes.m_82541_()) > 1.0D - 0.025D / distance
                && player.m_142582_(this);
    }

    /** It turns on the nearest player in its follow range who keeps staring at it for 5 ticks. */
    private static final class LookForPlayerGoal extends NearestAttackableTargetGoal<Player> {
        private final EnderMan enderman;
        private Player pending;
        private int aggroTime;

        LookForPlayerGoal(EnderMan enderman) {
            super(enderman, Player.class, 0, false, false, target -> enderman.isLookingAtMe((Player) target));
            this.enderman = enderman;
        }

        @Override
        public void m_8056_() {
            pending = (Player) f_26050_;
            aggroTime = 5;
        }

        @Override
        public boolean m_8045_() {
            return pending != null ? enderman.isLookingAtMe(pending) : super.m_8045_();
        }

        @Override
        public void m_8037_() {
            if (pending != null && --aggroTime <= 0) {
                f_26050_ = pending;
                pending = null;
                super.m_8056_();
            }
        }
    }
}
