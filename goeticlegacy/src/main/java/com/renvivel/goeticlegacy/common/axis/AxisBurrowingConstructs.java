package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.neutral.Volcano;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.event.attribute.MagicDamageHandler;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Steady Burrowing bleed against constructs along the caster's aim:
 * <ul>
 *   <li>{@link StatueEntity} — 1.5 s for its full health.</li>
 *   <li>{@link SageArcaneTowerNodeEntity} (damage goes to its {@code damageCore()}) and
 *       {@link Volcano} — 2.5 s for their full health.</li>
 * </ul>
 *
 * <p>Per-tick damage is absolute ({@code maxHealth / breakTicks}) and is delivered through
 * {@link MagicDamageHandler#hurtPreScaled} with a damage source owned by the caster.</p>
 *
 * <p>The {@code DamageType} registry key is resolved lazily (inner class).</p>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisBurrowingConstructs {
    /** Statue = 1.5 s of Burrowing bleed. */
    public static final int STATUE_BREAK_TICKS = 30;
    /** Tower/Volcano = 2.5 s of Burrowing bleed. */
    public static final int CONSTRUCT_BREAK_TICKS = 50;

    /** Resolved lazily on first use of {@link #damageType()}. */
    private static final class DamageTypeHolder {
        /**
         * Held in a nested class so the key is built on the first damageType() call, when the JVM
         * initialises the holder class.
         */
        static final ResourceKey<DamageType> KEY = ResourceKey.m_135785_(Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "burrowing_construct"));
    }

    private AxisBurrowingConstructs() {}

    public static ResourceKey<DamageType> damageType() {
        return DamageTypeHolder.KEY;
    }

    /**
     * Per-server-tick absolute damage for a construct with {@code maximumHealth} over a
     * {@code breakTicks}-tick sustain. Non-finite or non-positive health and non-positive ticks
     * yield 0. The result is bumped by a small relative margin and {@link Math#nextUp} so float
     * rounding can't leave the total short of the full health.
     */
    public static float tickDamage(float maximumHealth, int breakTicks) {
        // Zero damage here means nothing is dealt and no feedback plays, since health cannot drop.
        if (!Float.isFinite(maximumHealth) || maximumHealth <= 0.0F || breakTicks <= 0) return 0.0F;
        // Example: 60 health over 30 ticks gives 2 + 0.00006, nudged up one float step. Thirty
        // hits then total at least 60, so float rounding never leaves a sliver of health.
        return Math.nextUp((maximumHealth / breakTicks) + maximumHealth * 1.0e-6F);
    }

    // --- Tick ---------------------------------------------------------------

    /** Dimension and game tick of a caster's last hit. */
    private record Stamp(ResourceKey<Level> dim, long tick) {}

    /** Player → last stamp. A repeated stamp means the caster already hit this tick. */
    private static final Map<Player, Stamp> HITS = new WeakHashMap<>();

    /**
     * Bleeds a Burrowing construct along the caster's aim. Returns {@code true} when a construct
     * is targeted this tick (hit or not), {@code false} otherwise.
     */
    public static boolean tick(ServerLevel level, Player player, SpellStat stats) {
        int range = stats.getRange() + (WandUtil.enchantedFocus(player) ? WandUtil.getRangeLevel(player) : 0);
        // A player in another level, dead, spectating, or with no range never hits anything.
        if (player.m_9236_() != level || !player.m_6084_() || player.m_5833_() || range <= 0) return false;

        // The nearest block caps the ray, so the beam can't hit constructs behind walls.
        Vec3 look = player.m_20252_(1.0F);
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(look.m_82490_(range));
        end = level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player)).m_82450_();

        // Single nearest hit along the aim ray among entities inside the capped segment.
        LivingEntity target = null;
        Vec3 contact = end;
        // This is the squared distance to the capped end, so only entities entered before the
        // blocking block can win. The strict < keeps the first of two equal hits.
        double best = start.m_82557_(end);
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(start, end).m_82400_(0.001),
                en -> en != player && en.m_6084_() && !en.m_5833_() && en.m_6087_())) {
            // When the ray starts inside a box, that entity is hit at the start point at distance
            // zero.
            Optional<Vec3> hit = e.m_20191_().m_82390_(start) ? Optional.of(start)
                    : e.m_20191_().m_82371_(start, end);
            if (hit.isPresent() && start.m_82557_(hit.get()) < best) {
                best = start.m_82557_(hit.get());
                target = e;
                contact = hit.get();
            }
        }
        // Only the single nearest entity counts. A non-construct in front shields any construct
        // behind it, and the result is false.
        if (target == null) return false;

        final int breakTicks;
        if (target instanceof StatueEntity) breakTicks = STATUE_BREAK_TICKS;
        else if (target instanceof SageArcaneTowerNodeEntity || target instanceof Volcano) breakTicks = CONSTRUCT_BREAK_TICKS;
        else return false;

        // Towers take damage and report health through their core; Volcano is its own pool.
        LivingEntity pool = target instanceof SageArcaneTowerNodeEntity tn ? tn.damageCore() : target;
        // Allies and a missing or dead pool still return true, so the beam counts as spent on the
        // construct without dealing damage.
        if (pool == null || !pool.m_6084_() || MobUtil.areAllies(player, target)) return true; // consume, don't hit

        // At most one hit per caster per server tick.
        long now = level.m_46467_();
        Stamp stamp = new Stamp(level.m_46472_(), now);
        // put() records this tick whatever the outcome. An equal previous stamp (same dimension
        // and game time) means a second call in one tick, so it stays consumed but deals no
        // damage.
        if (stamp.equals(HITS.put(player, stamp))) return true;

        // Snapshot before the hit so feedback only plays when health or absorption actually dropped.
        Vec3 movement = pool.m_20184_();
        float hpBefore = pool.m_21223_();
        float absorbBefore = pool.m_6103_();
        // The construct is passed as the target, but health and damage are taken from the pool.
        boolean delivered = MagicDamageHandler.hurtPreScaled(target, pool,
                new DamageSource(
                        level.m_9598_().m_175515_(Registries.f_268580_)
                                .m_246971_(damageType()), player, player),
                tickDamage(pool.m_21233_(), breakTicks));
        // Restore the pre-hit motion so the bleed never pushes the construct.
        if (!pool.m_213877_()) pool.m_20256_(movement);
        // Particles play only on every 4th game tick. The sound at every 20th tick is a subset of
        // those, so it plays once a second at most.
        if (delivered
                && (pool.m_21223_() < hpBefore || pool.m_6103_() < absorbBefore)
                && now % 4L == 0L) {
            level.m_8767_(new BlockParticleOption(
                            ParticleTypes.f_123794_,
                            Blocks.f_152490_.m_49966_()),
                    contact.f_82479_, contact.f_82480_, contact.f_82481_, 4, 0.12, 0.12, 0.12, 0.035);
            level.m_8767_(ParticleTypes.f_175830_, contact.f_82479_, contact.f_82480_, contact.f_82481_, 2, 0.06, 0.06, 0.06, 0.015);
            if (now % 20L == 0L) {
                level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                        SoundEvents.f_144245_, SoundSource.PLAYERS,
                        0.45F, 1.2F);
            }
        }
        return true;
    }

    /** Drop the same-tick hit stamp for a caster whose beam ended. */
    public static void end(Player player) {
        HITS.remove(player);
    }

    // Logout and dimension change drop the caster's stamp.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        end(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        end(event.getEntity());
    }

    /** Stamp identity (dim+tick) is only sound while ticks increase: drop everything at server-down. */
    @SubscribeEvent
    public static void onServerStop(ServerStoppedEvent event) {
        // The map starts empty on the next server start, so no stamp from an earlier run can match
        // a new game time.
        HITS.clear();
    }
}
