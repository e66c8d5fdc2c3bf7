/*
 * Keeps one AxisBurrowingCast per player in a static map keyed by UUID, and advances it once for
 * each call to tick, which the spell's cast loop must make every tick with the same staff. The
 * first tick of a cast picks a mode from the ray-traced block and the m_6047_ flag: single, vein
 * for ore-tagged blocks, or tunnel along the dominant look axis. Later ticks route to that mode's
 * handler, and a false result ends the cast. Each handler counts ticks against a threshold derived
 * from hardness by AxisBurrowingMining, sends crack stages and periodic hit sounds, then breaks
 * blocks through BurrowingSpell.breakBlocks.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.TierSortingRegistry;
import net.minecraftforge.event.ForgeEventFactory;

// Per-player axis Burrowing mining state, driven from the spell cast loop.
// Each mode tick revalidates its target every tick and fails closed: any
// mismatch ends the cast. State is reset on cast end and pruned when players
// go stale.
public final class AxisBurrowingRuntime {
    // ~10 seconds without a tick means the cast ended without our end() call.
    private static final long STALE_TICKS = 200;
    /**
     * Entries are created lazily in tick and removed by begin, end and prune, so a player has at
     * most one cast at a time.
     */
    private static final Map<UUID, AxisBurrowingCast> CASTS = new HashMap<>();

    private AxisBurrowingRuntime() {
    }

    /**
     * Drops any leftover entry without clearing its crack overlay or mining progress, so the next
     * tick builds a new AxisBurrowingCast through computeIfAbsent; a null player is ignored.
     */
    public static void begin(Player player) {
        if (player != null) {
            CASTS.remove(player.m_20148_());
        }
    }

    /**
     * Calling this twice is harmless: the second call finds no entry, so it skips clearCrack and
     * only resets BurrowingSpell mining progress again, which runs whenever level is non-null.
     */
    public static void end(ServerLevel level, Player player) {
        if (player == null) {
            return;
        }
        AxisBurrowingCast cast = CASTS.remove(player.m_20148_());
        if (cast != null) {
            clearCrack(cast, player);
        }
        if (level != null) {
            BurrowingSpell.resetMiningProgress(level, player);
        }
    }

    public static void tick(ServerLevel level, BurrowingSpell spell, Player player,
                            ItemStack staff, SpellStat stats) {
        long now = level.m_46467_();
        // Pruning runs on every tick call from any player, so stale entries belonging to other
        // players are swept here with a full scan of the map.
        prune(now);
        AxisBurrowingCast cast = CASTS.computeIfAbsent(player.m_20148_(), id -> new AxisBurrowingCast(level));
        // level and lastTouch are refreshed before any check that may end the cast; lastTouch is
        // what keeps prune from removing a cast that is still being ticked.
        cast.level = level;
        cast.lastTouch = now;

        // The staff check uses reference inequality, so a different ItemStack instance with the
        // same contents still ends the cast.
        if (!player.m_6117_() || player.m_21211_() != staff) {
            end(level, player);
            return;
        }
        // NONE always yields true even when start finds nothing to mine, so a cast aimed at air
        // keeps retrying start on each later tick.
        boolean alive = switch (cast.mode) {
            case TUNNEL -> tunnel(level, spell, player, staff, stats, cast);
            case VEIN -> vein(level, spell, player, staff, stats, cast);
            case SINGLE -> single(level, spell, player, staff, stats, cast);
            case NONE -> {
                start(level, spell, player, stats, cast);
                yield true;
            }
        };
        // Every false from a mode handler goes through end, which removes the entry; a mode is
        // never changed in place, only replaced by a new entry.
        if (!alive) {
            end(level, player);
        }
    }

    private static void start(ServerLevel level, BurrowingSpell spell, Player player,
                              SpellStat stats, AxisBurrowingCast cast) {
        BlockHitResult hit = ray(level, spell, player, stats);
        if (hit == null) {
            return;
        }
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return;
        }
        // The m_6047_ check comes before the ore check, so an ore targeted while that flag is set
        // is mined as a single block rather than as a vein.
        if (player.m_6047_()) {
            // Sneaking always mines a single block, ores included.
            cast.toSingle(pos.m_7949_());
        } else if (state.m_204336_(Tags.Blocks.ORES)) {
            cast.toVein(state.m_60734_(), pos.m_7949_());
        } else {
            Vec3 look = player.m_20252_(1);
            Direction.Axis axis = AxisBurrowingGeometry.advanceAxis(look);
            // Example: a look vector of (0.3, -0.9, 0.3) gives axis Y because 0.9 beats both other
            // components, and sign -1, so the tunnel digs downward from the hit block.
            cast.toTunnel(axis, AxisBurrowingGeometry.advanceSign(look, axis), pos.m_7949_());
        }
    }

    // Sneak mode: mines the looked-at block one at a time, at a sneak-scaled
    // per-block duration.
    private static boolean single(ServerLevel level, BurrowingSpell spell, Player player,
                                  ItemStack staff, SpellStat stats, AxisBurrowingCast cast) {
        // Returning false when the m_6047_ flag drops means releasing it ends a single-mode cast.
        if (!player.m_6047_() || cast.singleTarget == null) {
            return false;
        }
        BlockHitResult hit = ray(level, spell, player, stats);
        BlockPos hitPos = hit == null ? null : hit.m_82425_();
        if (hitPos == null) {
            return false;
        }
        // A miss on the ray ends the cast on the line above, while a hit on a different block only
        // restarts the counter; sendCrack moves the overlay to the new block.
        if (!hitPos.equals(cast.singleTarget)) {
            // Re-targeting to a different block: full duration from scratch.
            cast.singleTarget = hitPos.m_7949_();
            cast.singleTicks = 0;
        }
        BlockState target = level.m_8055_(hitPos);
        if (!BurrowingSpell.canMineBlock(level, player, hitPos, target)) {
            return false;
        }
        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        // Example: a hardness of 9 gives a threshold of 3 ticks, and a hardness of 2 gives max(1,
        // 0.67) = 1 tick.
        float threshold = AxisBurrowingMining.sneakThreshold(
                hardnessAt(level, player, hitPos, target, potency, staffBonus));
        cast.singleTicks++;
        sendCrack(cast, player, hitPos, cast.singleTicks, threshold);
        maybeHitSound(level, player, hitPos, target, cast.singleTicks, cast);
        // The counter is incremented before this test, so a threshold of 3 breaks the block on the
        // third tick of looking at it.
        if (cast.singleTicks < threshold) {
            return true;
        }
        breakOne(level, spell, player, hitPos, target, potency, burning(player, stats), staffBonus);
        clearCrack(cast, player);
        return true;
    }

    private static boolean tunnel(ServerLevel level, BurrowingSpell spell, Player player,
                                  ItemStack staff, SpellStat stats, AxisBurrowingCast cast) {
        if (cast.axis == null || cast.layerCenter == null) {
            return false;
        }
        if (player.m_6047_()) {
            // Sneaking ends a tunnel cast.
            return false;
        }
        BlockHitResult hit = ray(level, spell, player, stats);
        BlockPos hitPos = hit == null ? null : hit.m_82425_();
        // onTunnel returns false for a null hitPos, so a ray that finds no block ends the tunnel.
        // Example: axis X, sign +1, centre (10,64,5): a hit at (11,65,4) passes, but (9,64,5)
        // behind the centre or (10,66,5) two blocks off the axis fails.
        if (!AxisBurrowingGeometry.onTunnel(cast.axis, cast.sign, cast.layerCenter, hitPos)) {
            return false;
        }
        BlockState target = level.m_8055_(hitPos);
        // An ore in the tunnel's path ends the cast instead of being mined.
        if (target.m_204336_(Tags.Blocks.ORES)) {
            return false;
        }
        if (!BurrowingSpell.canMineBlock(level, player, hitPos, target)) {
            return false;
        }
        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        // Only the looked-at block's hardness times the whole 3x3 face; harder neighbours break at
        // the same moment.
        float hardness = hardnessAt(level, player, hitPos, target, potency, staffBonus);
        cast.layerTicks++;
        sendCrack(cast, player, hitPos, cast.layerTicks, hardness);
        maybeHitSound(level, player, hitPos, target, cast.layerTicks, cast);
        if (cast.layerTicks < hardness) {
            return true;
        }
        int broken = breakFace(level, spell, player, cast, potency, burning(player, stats), staffBonus);
        // A face with nothing breakable ends the cast instead of advancing the tunnel into empty
        // space.
        if (broken == 0) {
            return false;
        }
        clearCrack(cast, player);
        cast.depth++;
        // Example: base 8, max 16, range 20, default range 16 gives min(8+4, 16) = 12 layers
        // before the cast stops.
        if (cast.depth >= effectiveDepth(spell, player, stats)) {
            return false;
        }
        // The next centre steps one block along the axis but takes its perpendicular coordinates
        // from hitPos, so aiming at an edge block shifts the tunnel sideways; layerTicks restarts
        // so each face gets its own full duration.
        cast.layerCenter = AxisBurrowingGeometry.nextLayerCenter(cast.axis, cast.sign, cast.layerCenter, hitPos);
        cast.layerTicks = 0;
        return true;
    }

    private static int breakFace(ServerLevel level, BurrowingSpell spell, Player player,
                                 AxisBurrowingCast cast, int potency, int burning, boolean staffBonus) {
        int broken = 0;
        for (int i = 0; i < AxisBurrowingGeometry.SECTION_SIZE; i++) {
            // sectionOffset maps index i to (i/3-1, i%3-1) in the plane across the axis; for axis
            // X, index 0 is (0,-1,-1) and index 4 is the centre itself.
            BlockPos pos = cast.layerCenter.m_121955_(AxisBurrowingGeometry.sectionOffset(cast.axis, i));
            BlockState state = level.m_8055_(pos);
            // m_60795_ states and blocks that BurrowingSpell.canMineBlock rejects are skipped and
            // not counted, so the result ranges from 0 to SECTION_SIZE.
            if (state.m_60795_() || !BurrowingSpell.canMineBlock(level, player, pos, state)) {
                continue;
            }
            breakOne(level, spell, player, pos, state, potency, burning, staffBonus);
            broken++;
        }
        return broken;
    }

    private static boolean vein(ServerLevel level, BurrowingSpell spell, Player player,
                                ItemStack staff, SpellStat stats, AxisBurrowingCast cast) {
        if (cast.veinTarget == null || cast.veinBlock == null) {
            return false;
        }
        // Sneaking ends the cast before anything new gets mined.
        if (player.m_6047_()) {
            return false;
        }
        BlockState target = level.m_8055_(cast.veinTarget);
        // This compares Block identity, not the full state, so a state change of the same block
        // keeps the vein alive.
        if (target.m_60734_() != cast.veinBlock) {
            return false;
        }
        if (!BurrowingSpell.canMineBlock(level, player, cast.veinTarget, target)) {
            return false;
        }
        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        float hardness = hardnessAt(level, player, cast.veinTarget, target, potency, staffBonus);
        cast.veinTicks++;
        sendCrack(cast, player, cast.veinTarget, cast.veinTicks, hardness);
        maybeHitSound(level, player, cast.veinTarget, target, cast.veinTicks, cast);
        if (cast.veinTicks < hardness) {
            return true;
        }
        int batchSize = Config.AXIS_MUNDI.burrowingVeinBatchSize.get();
        // Example: a ray range of 20 and a configured max distance of 12 give a distance of 12.
        int distance = Math.min(rayRange(player, stats), Config.AXIS_MUNDI.burrowingVeinMaxDistance.get());
        List<BlockPos> batch = AxisBurrowingVein.batch(cast.veinTarget, batchSize, distance,
                pos -> sameMineable(level, player, pos, cast.veinBlock));
        int burning = burning(player, stats);
        for (BlockPos pos : batch) {
            BlockState state = level.m_8055_(pos);
            // Batch positions are rechecked here because the batch filter, sameMineable, does not
            // call canMineBlock or test m_60795_.
            if (state.m_60795_() || !BurrowingSpell.canMineBlock(level, player, pos, state)) {
                continue;
            }
            breakOne(level, spell, player, pos, state, potency, burning, staffBonus);
        }
        // One-shot: the vein is broken, the cast ends.
        clearCrack(cast, player);
        // A vein cast always ends after its first batch, whether or not every member broke.
        return false;
    }

    // A vein member must be the same block and still buildable/interactable
    // for the player at that position.
    private static boolean sameMineable(ServerLevel level, Player player, BlockPos pos, Block block) {
        if (level.m_8055_(pos).m_60734_() != block) {
            return false;
        }
        // Both the m_36326_ check and level.m_7966_ must pass at the member's own position, not
        // only at the starting block.
        return player.m_36326_() && level.m_7966_(player, pos);
    }

    private static float hardnessAt(ServerLevel level, Player player, BlockPos pos,
                                    BlockState state, int potency, boolean staffBonus) {
        float toolSpeed = AxisBurrowingMining.toolSpeed(potency,
                (Integer) SpellConfig.BurrowingInitialSpeed.get(),
                digSpeedMultiplier(player), fatigueFactor(player));
        // ForgeEventFactory.getBreakSpeed lets break-speed event handlers change the speed before
        // it feeds the hardness formula.
        toolSpeed = ForgeEventFactory.getBreakSpeed(player, state, toolSpeed, pos);
        float hardness = AxisBurrowingMining.hardness(state.m_60800_(level, pos), toolSpeed);
        // Example: potency 2, an initial speed of 1, no Haste or Fatigue gives 1+5 = 6; a destroy
        // speed of 1.5 gives 1.5*30/6 = 7.5, floored to 7 ticks. Flooring to 0 becomes 1 on the
        // next lines.
        hardness = (float) Math.floor(hardness);
        if (hardness == 0) {
            hardness = 1;
        }
        int miningLevel = AxisBurrowingMining.miningLevel(potency + (staffBonus ? 1 : 0));
        // When the tier cannot drop from this state, the timing becomes destroy speed times 5
        // instead. Example: potency 1 without the staff bonus gives level 2 and Tiers.IRON.
        if (!TierSortingRegistry.isCorrectTierForDrops(AxisBurrowingMining.tierFor(miningLevel), state)) {
            hardness = state.m_60800_(level, pos) * 5.0f;
        }
        return hardness;
    }

    private static void breakOne(ServerLevel level, BurrowingSpell spell, Player player,
                                 BlockPos pos, BlockState state, int potency,
                                 int burning, boolean staffBonus) {
        int miningLevel = AxisBurrowingMining.miningLevel(potency + (staffBonus ? 1 : 0));
        Tier tier = AxisBurrowingMining.tierFor(miningLevel);
        // tempTool puts Silk Touch on the temporary tool when both levels are positive, so Fortune
        // only applies without Silk Touch.
        int silk = WandUtil.getLevels(Enchantments.f_44985_, player);
        int fortune = WandUtil.getLevels(Enchantments.f_44987_, player);
        SoundType sound = state.getSoundType(level, pos, player);
        spell.breakBlocks(level, state, pos, player, sound, silk, fortune, burning,
                AxisBurrowingMining.tempTool(miningLevel, silk, fortune), tier);
        // Each broken block awards the Stats.f_12949_ statistic for its Block, including each
        // block broken in tunnel faces and vein batches.
        player.m_36246_(Stats.f_12949_.m_12902_(state.m_60734_()));
    }

    private static BlockHitResult ray(ServerLevel level, BurrowingSpell spell,
                                      Player player, SpellStat stats) {
        BlockHitResult hit = spell.blockResult(level, player, rayRange(player, stats));
        // Any hit type other than BLOCK becomes null, which start ignores and every mode handler
        // treats as an end of the cast.
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit : null;
    }

    private static int rayRange(Player player, SpellStat stats) {
        int range = stats.getRange();
        // The range bonus applies only when WandUtil.enchantedFocus is true; potency and burning
        // below follow the same rule with their own enchantment levels.
        return WandUtil.enchantedFocus(player) ? range + WandUtil.getRangeLevel(player) : range;
    }

    private static int potency(Player player, SpellStat stats) {
        int potency = stats.getPotency();
        return WandUtil.enchantedFocus(player) ? potency + WandUtil.getPotencyLevel(player) : potency;
    }

    private static int burning(Player player, SpellStat stats) {
        int burning = stats.getBurning();
        return WandUtil.enchantedFocus(player)
                ? burning + WandUtil.getLevels(ModEnchantments.BURNING.get(), player) : burning;
    }

    private static int effectiveDepth(BurrowingSpell spell, Player player, SpellStat stats) {
        int base = Config.AXIS_MUNDI.burrowingBaseTunnelDepth.get();
        int max = Config.AXIS_MUNDI.burrowingMaxTunnelDepth.get();
        // Only range above the spell's default range adds depth, one layer per extra block,
        // clamped to the configured max and never below 1.
        return AxisBurrowingGeometry.effectiveDepth(base, max, rayRange(player, stats),
                spell.defaultStats().getRange());
    }

    // Haste multiplier: 1 + (amplifier + 1) * 0.2 on the tool speed.
    private static float digSpeedMultiplier(Player player) {
        if (MobEffectUtil.m_19584_(player)) {
            // Example: amplifier 1 gives 1 + 2*0.2 = 1.4.
            return 1.0f + (MobEffectUtil.m_19586_(player) + 1) * 0.2f;
        }
        return 1.0f;
    }

    private static float fatigueFactor(Player player) {
        MobEffectInstance fatigue = player.m_21124_(MobEffects.f_19599_);
        // Example: amplifier 0 maps to 0.3, and amplifiers of 3 and above all map to 0.00081.
        return fatigue == null ? 1.0f : AxisBurrowingMining.fatigueFactor(fatigue.m_19564_());
    }

    // Crack stage 0-9 of hardness progress; -1 clears.
    private static void sendCrack(AxisBurrowingCast cast, Player player, BlockPos pos,
                                  int ticks, float hardness) {
        // Example: 3 ticks against a hardness of 7 gives 3/7*10 = 4.28, so stage 4; the stage is
        // capped at 9, and a hardness of 0 or less always gives stage 0.
        int stage = hardness <= 0 ? 0 : Math.min(9, (int) ((float) ticks / hardness * 10.0f));
        // Moving to a new position clears the old overlay first, so at most one crack per cast is
        // shown.
        if (!pos.equals(cast.crackPos)) {
            clearCrack(cast, player);
        }
        // A packet goes out only when the position or stage changes, not on every tick.
        if (pos.equals(cast.crackPos) && stage == cast.crackStage) {
            return;
        }
        cast.crackPos = pos;
        cast.crackStage = stage;
        BurrowingSpell.destroyBlockProgress(cast.level, player.m_19879_(), pos, stage);
    }

    private static void maybeHitSound(ServerLevel level, Player player, BlockPos pos,
                                      BlockState state, int ticks, AxisBurrowingCast cast) {
        // Sounds play every fourth counter tick; lastSoundTick also blocks a second sound within
        // the same value of m_46467_.
        if (ticks % 4 != 0) {
            return;
        }
        long now = level.m_46467_();
        if (cast.lastSoundTick == now) {
            return;
        }
        cast.lastSoundTick = now;
        SoundType sound = state.getSoundType(level, pos, player);
        // The volume is the sound type's volume averaged with 1, and the pitch is scaled to 0.8 of
        // its own.
        level.m_5594_(null, pos, sound.m_56778_(), SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0f) / 2.0f, sound.m_56774_() * 0.8f);
    }

    private static void clearCrack(AxisBurrowingCast cast, Player player) {
        // Without a recorded position there is nothing shown to clear, so no -1 packet is sent.
        if (cast.crackPos == null) {
            return;
        }
        BurrowingSpell.destroyBlockProgress(cast.level, player.m_19879_(), cast.crackPos, -1);
        cast.crackPos = null;
        cast.crackStage = -1;
    }

    private static void prune(long now) {
        if (CASTS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, AxisBurrowingCast>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AxisBurrowingCast> entry = iterator.next();
            AxisBurrowingCast cast = entry.getValue();
            // An entry is stale only when more than STALE_TICKS have passed since lastTouch;
            // exactly 200 still keeps it.
            if (now - cast.lastTouch <= STALE_TICKS) {
                continue;
            }
            // The player is looked up by the entry's UUID through the cast's stored level; only a
            // player who is found gets the crack and mining progress cleared.
            ServerPlayer online = cast.level == null ? null
                    : cast.level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (online != null) {
                clearCrack(cast, online);
                BurrowingSpell.resetMiningProgress(cast.level, online);
            }
            // Removal goes through the iterator because removing from CASTS directly while looping
            // over its entry set would throw ConcurrentModificationException; the entry is dropped
            // whether or not the player was found.
            iterator.remove();
        }
    }
}
