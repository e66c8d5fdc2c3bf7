package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.MobUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.TierSortingRegistry;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Per-player state for Axis Mundi's burrowing. Each player's cast is a small state machine
 * dispatched on {@link AxisBurrowingCast#mode}, leaning on {@link AxisBurrowingGeometry},
 * {@link AxisBurrowingMining} and {@link AxisBurrowingVein} for the maths.
 * <ul>
 *   <li>NONE — selecting a mode from the first block the player aims at;</li>
 *   <li>SINGLE — mining one block at a time while sneaking;</li>
 *   <li>TUNNEL — mining a 3×3 face and advancing along the axis;</li>
 *   <li>VEIN — mining a batch of connected blocks matching an ore.</li>
 * </ul>
 * {@link #tick} drives the progression and {@link #end} stops it.
 */
public final class AxisBurrowingRuntime {
    /**
     * Maximum blocks collected for one vein batch. Vein mode mines a single batch and then ends
     * the cast, so a larger vein needs another cast.
     */
    public static final int BURROWING_VEIN_BATCH_SIZE = 9;

    /**
     * Caps the vein search distance even when the range enchantment pushes the ray range higher.
     */
    public static final int BURROWING_VEIN_MAX_DISTANCE = 32;

    /**
     * Hard ceiling on tunnel layers, passed to AxisBurrowingGeometry.effectiveDepth with the
     * configured base depth.
     */
    public static final int BURROWING_MAX_TUNNEL_DEPTH = 32;

    /** Ticks of inactivity after which an abandoned cast is dropped (and its crack/timer cleared). */
    private static final long STALE_TICKS = 200L;

    /**
     * One entry per player key. An entry stays until begin, end or prune removes it, so it can
     * outlive a player who stops casting without end being called.
     */
    private static final Map<UUID, AxisBurrowingCast> CASTS = new HashMap<>();

    private AxisBurrowingRuntime() {
    }

    /** Called when the base spell begins; clears any prior mode/aim so casting always re-selects. */
    public static void begin(Player player) {
        if (player != null) {
            // The next tick builds a fresh cast, so a new cast never resumes an old mode or aim.
            CASTS.remove(player.m_20148_());
        }
    }

    /** Called when the base spell ends; resets progress, clears the crack, and drops mode state. */
    public static void end(ServerLevel level, Player player) {
        if (player == null) {
            return;
        }
        // Removing before clearing means a later tick recreates the cast instead of reusing this
        // one.
        AxisBurrowingCast cast = CASTS.remove(player.m_20148_());
        if (cast != null) {
            clearCrack(cast, player);
        }
        // Progress is reset even when no cast was recorded for this player.
        if (level != null) {
            BurrowingSpell.resetMiningProgress(level, player);
        }
    }

    /** Per-tick driver; ends the cast once the player stops using the staff. */
    public static void tick(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                            SpellStat stats) {
        long now = level.m_46467_();
        // Pruning runs before the lookup, so a player idle for more than STALE_TICKS also gets a
        // fresh cast instead of resuming old mode state.
        prune(now);
        AxisBurrowingCast cast = CASTS.computeIfAbsent(player.m_20148_(), id -> new AxisBurrowingCast(level));
        // The level is refreshed every tick because crack updates are sent through cast.level.
        cast.level = level;
        cast.lastTouch = now;

        // The item check compares references, so a different stack object, even an equal one, ends
        // the cast.
        if (!player.m_6117_() || player.m_21211_() != staff) {
            end(level, player);
            return;
        }

        boolean alive;
        // Runs before mode dispatch. Aiming at a valid entity resets the cast on that tick, so
        // mining afterwards starts again from mode selection.
        if (damageEntity(level, spell, player, staff, stats, cast)) {
            return;
        }
        // NONE never ends the cast. SINGLE, TUNNEL and VEIN end it as soon as their handler
        // returns false.
        switch (cast.mode) {
            case NONE -> start(level, spell, player, stats, cast);
            case TUNNEL -> {
                alive = tunnel(level, spell, player, staff, stats, cast);
                if (!alive) {
                    end(level, player);
                }
            }
            case VEIN -> {
                alive = vein(level, spell, player, staff, stats, cast);
                if (!alive) {
                    end(level, player);
                }
            }
            case SINGLE -> {
                alive = single(level, spell, player, staff, stats, cast);
                if (!alive) {
                    end(level, player);
                }
            }
        }
    }

    /**
     * If the player aims at a living, visible, non-allied entity, damages it instead of mining and
     * resets the current mining state.
     */
    private static boolean damageEntity(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                                        SpellStat stats, AxisBurrowingCast cast) {
        var hit = spell.rayTrace(level, player, rayRange(player, stats), 3.0D);
        if (!(hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity target
                && target != player
                && target.m_6084_()
                && player.m_142582_(target)
                && !MobUtil.areAllies(player, target))) {
            return false;
        }
        clearCrack(cast, player);
        cast.reset();
        target.f_19802_ = 0;
        // Keep the target's motion so the hit causes no knockback.
        Vec3 motion = target.m_20184_();
        // Config damage times the wand multiplier, e.g. 4 × 1.5 = 6.
        float damage = (float) ((double) Config.read(Config.SPELLS.burrowingEntityDamage)
                * WandUtil.damageMultiply());
        target.m_6469_(player.m_269291_().m_269104_(player, player), damage);
        target.m_20256_(motion);
        return true;
    }

    /**
     * Selects a mode from the first block ray-trace: sneaking picks single-block mode, ores pick vein
     * mode, and anything else starts a tunnel along the player's look axis. Air selects nothing.
     */
    private static void start(ServerLevel level, BurrowingSpell spell, Player player, SpellStat stats,
                              AxisBurrowingCast cast) {
        BlockHitResult hit = ray(level, spell, player, stats);
        if (hit == null) {
            return;
        }
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        // Aiming at air leaves the mode at NONE, so selection is retried on the next tick.
        if (state.m_60795_()) {
            return;
        }
        // Sneaking is checked before the ore tag, so sneaking at an ore mines only that block.
        if (player.m_6047_()) {
            cast.toSingle(pos.m_7949_());
            return;
        }
        if (state.m_204336_(Tags.Blocks.ORES)) {
            cast.toVein(state.m_60734_(), pos.m_7949_());
            return;
        }
        Vec3 look = player.m_20252_(1.0F);
        Direction.Axis axis = AxisBurrowingGeometry.advanceAxis(look);
        cast.toTunnel(axis, AxisBurrowingGeometry.advanceSign(look, axis), pos.m_7949_());
    }

    /**
     * Single-block mode: while sneaking, mines the block under the crosshair one tick at a time with
     * the crack and hit sound. Moving the aim to another block restarts progress on that block.
     */
    private static boolean single(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                                  SpellStat stats, AxisBurrowingCast cast) {
        if (!player.m_6047_()) {
            return false;
        }
        if (cast.singleTarget == null) {
            return false;
        }
        BlockHitResult hit = ray(level, spell, player, stats);
        BlockPos hitPos = hit == null ? null : hit.m_82425_();
        if (hitPos == null) {
            return false;
        }
        // Retargeting restarts the count. sendCrack clears the overlay on the old block when the
        // position changes.
        if (!hitPos.equals(cast.singleTarget)) {
            cast.singleTarget = hitPos.m_7949_();
            cast.singleTicks = 0;
        }
        BlockState target = level.m_8055_(hitPos);
        if (!BurrowingSpell.canMineBlock(level, player, hitPos, target)) {
            return false;
        }
        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        float hardness = hardnessAt(level, player, hitPos, target, potency, staffBonus);
        // Only single mode passes hardness through sneakThreshold. Tunnel and vein compare against
        // hardness directly.
        float threshold = AxisBurrowingMining.sneakThreshold(hardness);
        // The count rises before the comparison, so with a threshold of 3 the block breaks on the
        // third tick.
        cast.singleTicks++;
        sendCrack(cast, player, hitPos, cast.singleTicks, threshold);
        maybeHitSound(level, player, hitPos, target, cast.singleTicks, cast);
        if (cast.singleTicks < threshold) {
            return true;
        }
        // Returns true so the player can keep sneaking and move on to the next block.
        breakOne(level, spell, player, hitPos, target, potency, burning(player, stats), staffBonus);
        clearCrack(cast, player);
        return true;
    }

    /**
     * Tunnel mode: counts ticks against the aimed block's hardness, then breaks the whole 3×3 face and
     * advances one layer. Ends when the player sneaks, aims off the tunnel, aims at an ore, breaks
     * nothing, or reaches the maximum depth.
     */
    private static boolean tunnel(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                                  SpellStat stats, AxisBurrowingCast cast) {
        if (cast.axis == null || cast.layerCenter == null) {
            return false;
        }
        if (player.m_6047_()) {
            return false;
        }
        BlockHitResult hit = ray(level, spell, player, stats);
        BlockPos hitPos = hit == null ? null : hit.m_82425_();
        if (!AxisBurrowingGeometry.onTunnel(cast.axis, cast.sign, cast.layerCenter, hitPos)) {
            return false;
        }
        BlockState target = level.m_8055_(hitPos);
        // Reaching an ore ends the tunnel, so the next cast can select vein mode on it.
        if (target.m_204336_(Tags.Blocks.ORES)) {
            return false;
        }
        if (!BurrowingSpell.canMineBlock(level, player, hitPos, target)) {
            return false;
        }

        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        float hardness = hardnessAt(level, player, hitPos, target, potency, staffBonus);
        cast.layerTicks++;
        sendCrack(cast, player, hitPos, cast.layerTicks, hardness);
        maybeHitSound(level, player, hitPos, target, cast.layerTicks, cast);
        if (cast.layerTicks < hardness) {
            return true;
        }
        int broken = breakFace(level, spell, player, cast, potency,
                burning(player, stats), staffBonus);
        // Ending when nothing broke stops a tunnel that runs into air or into blocks it cannot
        // mine.
        if (broken == 0) {
            return false;
        }
        clearCrack(cast, player);
        cast.depth++;
        // depth counts completed layers. With an effective depth of 5, the cast ends right after
        // the fifth face breaks.
        if (cast.depth >= effectiveDepth(spell, player, stats)) {
            return false;
        }
        cast.layerCenter = AxisBurrowingGeometry.nextLayerCenter(cast.axis, cast.sign, cast.layerCenter,
                hitPos);
        cast.layerTicks = 0;
        return true;
    }

    /** Breaks the 3×3 face centred on {@code cast.layerCenter}, skipping air and blocks the spell can't mine. */
    private static int breakFace(ServerLevel level, BurrowingSpell spell, Player player, AxisBurrowingCast cast,
                                 int potency, int burning, boolean staffBonus) {
        int broken = 0;
        // Nine slots form the 3×3 face. Slot offsets come from sectionOffset for indices 0 through
        // 8.
        for (int i = 0; i < 9; i++) {
            BlockPos pos = cast.layerCenter.m_121955_(AxisBurrowingGeometry.sectionOffset(cast.axis, i));
            BlockState slot = level.m_8055_(pos);
            if (slot.m_60795_() || !BurrowingSpell.canMineBlock(level, player, pos, slot)) {
                continue;
            }
            breakOne(level, spell, player, pos, slot, potency, burning, staffBonus);
            broken++;
        }
        return broken;
    }

    /** Vein mode: once the target block cracks, mines a batch of connected matching blocks and ends. */
    private static boolean vein(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                                SpellStat stats, AxisBurrowingCast cast) {
        if (cast.veinTarget == null || cast.veinBlock == null) {
            return false;
        }
        if (player.m_6047_()) {
            return false;
        }
        BlockState target = level.m_8055_(cast.veinTarget);
        // If the target block changed, for example because it was broken some other way, the vein
        // cast ends.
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

        // With a ray range of 40 the search is capped at 32. With a range of 20 it uses 20.
        int distance = Math.min(rayRange(player, stats), BURROWING_VEIN_MAX_DISTANCE);
        List<BlockPos> batch = AxisBurrowingVein.batch(cast.veinTarget, BURROWING_VEIN_BATCH_SIZE, distance,
                pos -> sameMineable(level, player, pos, cast.veinBlock));
        int burning = burning(player, stats);
        for (BlockPos pos : batch) {
            BlockState slot = level.m_8055_(pos);
            // Each block is rechecked because the whole batch is collected before anything is
            // broken.
            if (slot.m_60795_() || !BurrowingSpell.canMineBlock(level, player, pos, slot)) {
                continue;
            }
            breakOne(level, spell, player, pos, slot, potency, burning, staffBonus);
        }
        clearCrack(cast, player);
        // Always false: one batch per cast, whatever was broken.
        return false;
    }

    /** A block matching the vein target that the player may build at and interact with. */
    private static boolean sameMineable(ServerLevel level, Player player, BlockPos pos, Block block) {
        if (level.m_8055_(pos).m_60734_() != block) {
            return false;
        }
        return player.m_36326_() && level.m_7966_(player, pos);
    }

    /**
     * Ticks needed to break a block, accounting for potency, haste, fatigue, and whether the spell's
     * tier can harvest the block. Shared by every mining mode.
     */
    private static float hardnessAt(ServerLevel level, Player player, BlockPos pos, BlockState state,
                                    int potency, boolean staffBonus) {
        float toolSpeed = AxisBurrowingMining.toolSpeed(potency,
                SpellConfig.BurrowingInitialSpeed.get(), digSpeedMultiplier(player), fatigueFactor(player));
        toolSpeed = ForgeEventFactory.getBreakSpeed(player, state, toolSpeed, pos);
        float hardness = AxisBurrowingMining.hardness(state.m_60800_(level, pos), toolSpeed);
        // Flooring and then clamping makes every block take at least one tick, e.g. 0.7 floors to
        // 0 and becomes 1.
        hardness = (float) Math.floor(hardness);
        if (hardness == 0.0F) {
            hardness = 1.0F;
        }
        int miningLevel = AxisBurrowingMining.miningLevel(potency + (staffBonus ? 1 : 0));
        if (!TierSortingRegistry.isCorrectTierForDrops(AxisBurrowingMining.tierFor(miningLevel), state)) {
            // A wrong tier replaces the speed-based value, so potency, haste and fatigue no longer
            // apply. This value is neither floored nor clamped; for example, 3 becomes 15 ticks.
            hardness = state.m_60800_(level, pos) * 5.0F;
        }
        return hardness;
    }

    /** Breaks a single block and awards the player the block-mined stat. */
    private static void breakOne(ServerLevel level, BurrowingSpell spell, Player player, BlockPos pos,
                                 BlockState state, int potency, int burning, boolean staffBonus) {
        // The tier is derived exactly as in hardnessAt, so the tier used for drops matches the one
        // used for timing.
        int miningLevel = AxisBurrowingMining.miningLevel(potency + (staffBonus ? 1 : 0));
        Tier tier = AxisBurrowingMining.tierFor(miningLevel);
        int silk = WandUtil.getLevels(Enchantments.f_44985_, player);
        int fortune = WandUtil.getLevels(Enchantments.f_44987_, player);
        SoundType sound = state.getSoundType(level, pos, player);
        spell.breakBlocks(level, state, pos, player, sound, silk, fortune, burning,
                AxisBurrowingMining.tempTool(miningLevel, silk, fortune), tier);
        player.m_36246_(Stats.f_12949_.m_12902_(state.m_60734_()));
    }

    private static BlockHitResult ray(ServerLevel level, BurrowingSpell spell, Player player, SpellStat stats) {
        BlockHitResult hit = spell.blockResult(level, player, rayRange(player, stats));
        // Misses become null, and every caller treats null as no target.
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit : null;
    }

    private static int rayRange(Player player, SpellStat stats) {
        int range = stats.getRange();
        // Range enchantment levels count only with an enchanted focus. potency and burning follow
        // the same rule.
        if (WandUtil.enchantedFocus(player)) {
            range += WandUtil.getRangeLevel(player);
        }
        return range;
    }

    private static int potency(Player player, SpellStat stats) {
        int potency = stats.getPotency();
        if (WandUtil.enchantedFocus(player)) {
            potency += WandUtil.getPotencyLevel(player);
        }
        return potency;
    }

    private static int burning(Player player, SpellStat stats) {
        int burning = stats.getBurning();
        if (WandUtil.enchantedFocus(player)) {
            burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), player);
        }
        return burning;
    }

    private static int effectiveDepth(BurrowingSpell spell, Player player, SpellStat stats) {
        int base = Config.read(Config.TOOLS.axisMundi.burrowingBaseTunnelDepth);
        return AxisBurrowingGeometry.effectiveDepth(base, BURROWING_MAX_TUNNEL_DEPTH, rayRange(player, stats), spell.defaultStats().getRange());
    }

    private static float digSpeedMultiplier(Player player) {
        if (MobEffectUtil.m_19584_(player)) {
            // One plus the effect level plus one times 0.2, e.g. level 1 gives 1.4.
            return 1.0F + (MobEffectUtil.m_19586_(player) + 1) * 0.2F;
        }
        return 1.0F;
    }

    private static float fatigueFactor(Player player) {
        MobEffectInstance fatigue = player.m_21124_(MobEffects.f_19599_);
        return fatigue == null ? 1.0F : AxisBurrowingMining.fatigueFactor(fatigue.m_19564_());
    }

    /** Updates the crack overlay only when the position or stage changes. */
    private static void sendCrack(AxisBurrowingCast cast, Player player, BlockPos pos, int used, float hardness) {
        // Stage runs from 0 to 9, e.g. 3 ticks of 10 gives stage 3. It is capped at 9 once the
        // ticks reach hardness, and non-positive hardness gives 0.
        int stage = hardness <= 0.0F ? 0 : Math.min(9, (int) ((used / hardness) * 10.0F));
        // Clearing first keeps at most one cracked block per cast.
        if (!pos.equals(cast.crackPos)) {
            clearCrack(cast, player);
        }
        // Skips the update when neither position nor stage changed.
        if (pos.equals(cast.crackPos) && stage == cast.crackStage) {
            return;
        }
        cast.crackPos = pos;
        cast.crackStage = stage;
        // The player's entity id is the breaker id here and in clearCrack, so a later update
        // replaces the earlier overlay.
        BurrowingSpell.destroyBlockProgress(cast.level, player.m_19879_(), pos, stage);
    }

    /**
     * Plays the block's hit sound every fourth mining tick, at most once per game tick.
     */
    private static void maybeHitSound(ServerLevel level, Player player, BlockPos pos, BlockState state, int used,
                                      AxisBurrowingCast cast) {
        // Counted against each mode's own tick counter, so the sound plays on mining ticks 4, 8,
        // 12 and so on.
        if (used % 4 != 0) {
            return;
        }
        long now = level.m_46467_();
        if (cast.lastSoundTick == now) {
            return;
        }
        cast.lastSoundTick = now;
        SoundType sound = state.getSoundType(level, pos, player);
        level.m_5594_(null, pos, sound.m_56778_(), SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
    }

    private static void clearCrack(AxisBurrowingCast cast, Player player) {
        if (cast.crackPos == null) {
            return;
        }
        // Stage -1 removes the overlay. crackStage is set to -1 so the next sendCrack always
        // sends.
        BurrowingSpell.destroyBlockProgress(cast.level, player.m_19879_(), cast.crackPos, -1);
        cast.crackPos = null;
        cast.crackStage = -1;
    }

    /** Drops casts that haven't been ticked recently, clearing their crack/timer. */
    private static void prune(long now) {
        if (CASTS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, AxisBurrowingCast>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AxisBurrowingCast> entry = iterator.next();
            AxisBurrowingCast cast = entry.getValue();
            // Strictly greater than the limit, so an entry goes after 201 ticks without a tick
            // call.
            if (now - cast.lastTouch > STALE_TICKS) {
                ServerPlayer online = cast.level == null ? null
                        : cast.level.m_7654_().m_6846_().m_11259_(entry.getKey());
                // Only online players get their crack and progress cleared. Other entries are
                // simply dropped.
                if (online != null) {
                    clearCrack(cast, online);
                    BurrowingSpell.resetMiningProgress(cast.level, online);
                }
                iterator.remove();
            }
        }
    }
}
