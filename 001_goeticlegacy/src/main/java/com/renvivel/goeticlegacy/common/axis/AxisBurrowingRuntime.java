package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.HashMap;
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
 * Per-caster Axis Burrowing mining state machine. One {@link AxisBurrowingCast} per player;
 * blocks are broken via {@link BurrowingSpell#breakBlocks}.
 */
public final class AxisBurrowingRuntime {
    /** A cast untouched this long was never ended cleanly (logout / empty world) and is pruned. */
    private static final long STALE_TICKS = 200L;

    /**
     * Keyed by UUID, so a cast outlives the player object. Entries leave only through begin, end
     * or prune.
     */
    private static final Map<UUID, AxisBurrowingCast> CASTS = new HashMap<>();

    private AxisBurrowingRuntime() {
    }

    /** Reset any leftover mode for a fresh hold. */
    public static void begin(Player player) {
        if (player != null) CASTS.remove(player.m_20148_());
    }

    /** End the hold: drop the cast, clear its crack and reset the spell's mining progress. */
    public static void end(ServerLevel level, Player player) {
        if (player == null) return;
        // Mining progress is reset even when no cast exists.
        AxisBurrowingCast cast = CASTS.remove(player.m_20148_());
        if (cast != null) clearCrack(cast, player);
        if (level != null) BurrowingSpell.resetMiningProgress(level, player);
    }

    /**
     * Dispatch one server tick of held right-click into the current mode, creating the mode from
     * the targeted block when none is established yet.
     */
    public static void tick(ServerLevel level, BurrowingSpell spell, Player player,
                            ItemStack staff, SpellStat stats) {
        long now = level.m_46467_();
        // Pruning runs before this caster's entry is fetched. A stale cast of this same player is
        // cleaned up and replaced by a fresh one.
        prune(now);
        AxisBurrowingCast cast = CASTS.computeIfAbsent(player.m_20148_(), u -> new AxisBurrowingCast(level));
        // The level is refreshed every tick, because crack packets and pruning use the cast's
        // stored level.
        cast.level = level;
        cast.lastTouch = now;
        // The staff is compared by reference. A different stack instance in use ends the hold.
        if (!player.m_6117_() || player.m_21211_() != staff) {
            end(level, player);
            return;
        }
        // Mode-agnostic entity damage first: aiming at a mob damages it regardless of
        // what mode is active.
        if (damageEntity(level, spell, player, staff, stats, cast)) return;
        // Mode dispatch. None = no established target yet: attempt to establish one from the
        // current block.
        switch (cast.mode) {
            case TUNNEL -> {
                // Any mode returning false ends the whole hold. The next tick begins again from a
                // new cast.
                if (!tunnel(level, spell, player, staff, stats, cast)) end(level, player);
            }
            case VEIN -> {
                if (!vein(level, spell, player, staff, stats, cast)) end(level, player);
            }
            case SINGLE -> {
                if (!single(level, spell, player, staff, stats, cast)) end(level, player);
            }
            case NONE -> start(level, spell, player, stats, cast);
        }
    }

    /**
     * If the crosshair is on a living entity in sight, damage it. Returns {@code true} when this
     * tick was an entity-damage tick — the caller returns immediately and skips the mining mode.
     */
    private static boolean damageEntity(ServerLevel level, BurrowingSpell spell, Player player,
                                        ItemStack staff, SpellStat stats, AxisBurrowingCast cast) {
        HitResult hit = spell.rayTrace(level, player, rayRange(player, stats), 3.0);
        if (!(hit instanceof EntityHitResult entityHit)
                || !(entityHit.m_82443_() instanceof LivingEntity target)
                || target == player || !target.m_6084_() || !player.m_142582_(target)
                || MobUtil.areAllies(player, target)) {
            return false;
        }
        // Hitting an entity drops the current mining target and its crack. Looking back at blocks
        // then starts over.
        clearCrack(cast, player);
        cast.reset();
        target.f_19802_ = 0;
        // The motion is saved and restored after the hit, so the damage adds no knockback.
        Vec3 push = target.m_20184_();
        double corruptionMult = AxisStaffEnhancement.isActive(staff, AxisStaffEnhancement.Feature.CORRUPTION_BEAM)
                ? Config.AXIS_MUNDI.corruptionDamageMultiplier.get() : 1.0;
        // Example: beam damage 10 with a multiplier of 1, no corruption and a ratio of 0.5 deals
        // 5.
        float damage = (float) ((double) SpellConfig.CorruptedBeamDamage.get() * WandUtil.damageMultiply()
                * corruptionMult
                * Config.AXIS_MUNDI.burrowingEntityDamageRatio.get());
        target.m_6469_(player.m_269291_().m_269104_(player, player), damage);
        target.m_20256_(push);
        return true;
    }

    /**
     * Establish a mode from the targeted block. Crouching mines exactly that block; otherwise ore
     * starts vein mining that type, and anything else becomes the tunnel anchor along the look axis.
     */
    private static void start(ServerLevel level, BurrowingSpell spell, Player player, SpellStat stats,
                              AxisBurrowingCast cast) {
        BlockHitResult hit = ray(level, spell, player, stats);
        if (hit == null) return;
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        // Aiming at air keeps the cast unestablished, and the next tick tries again.
        if (state.m_60795_()) return;
        // Crouching is checked before the ore tag. A crouched player mines a single ore block
        // instead of the vein.
        if (player.m_6047_()) {
            cast.toSingle(pos.m_7949_());
            return;
        }
        if (state.m_204336_(Tags.Blocks.ORES)) {
            cast.toVein(state.m_60734_(), pos.m_7949_());
        } else {
            Vec3 look = player.m_20252_(1.0F);
            Direction.Axis axis = AxisBurrowingGeometry.advanceAxis(look);
            cast.toTunnel(axis, AxisBurrowingGeometry.advanceSign(look, axis), pos.m_7949_());
        }
    }

    /** Single-block mode while crouching. Re-targets when the aimed block changes, ends on release. */
    private static boolean single(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                                  SpellStat stats, AxisBurrowingCast cast) {
        if (!player.m_6047_()) return false;
        if (cast.singleTarget == null) return false;
        BlockHitResult hit = ray(level, spell, player, stats);
        BlockPos hitPos = hit == null ? null : hit.m_82425_();
        if (hitPos == null) return false;
        // Moving the aim to another block restarts the timer for that block.
        if (!hitPos.equals(cast.singleTarget)) {
            cast.singleTarget = hitPos.m_7949_();
            cast.singleTicks = 0;
        }
        BlockState target = level.m_8055_(hitPos);
        if (!BurrowingSpell.canMineBlock(level, player, hitPos, target)) return false;
        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        float hardness = hardnessAt(level, player, hitPos, target, potency, staffBonus);
        float threshold = AxisBurrowingMining.sneakThreshold(hardness);
        cast.singleTicks++;
        sendCrack(cast, player, hitPos, cast.singleTicks, threshold);
        maybeHitSound(level, player, hitPos, target, cast.singleTicks, cast);
        if (cast.singleTicks < threshold) return true;
        breakOne(level, spell, player, hitPos, target, potency, burning(player, stats), staffBonus);
        clearCrack(cast, player);
        return true;
    }

    /**
     * Breaks one 3x3 face of the tunnel's current layer, then advances {@code depth} one layer in
     * its fixed direction; the next layer's center follows the block actually struck. Crouching,
     * aiming off the tunnel or aiming at ore ends the cast.
     */
    private static boolean tunnel(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                                  SpellStat stats, AxisBurrowingCast cast) {
        if (cast.axis == null || cast.layerCenter == null) return false;
        if (player.m_6047_()) return false;
        BlockHitResult hit = ray(level, spell, player, stats);
        BlockPos hitPos = hit == null ? null : hit.m_82425_();
        // Aiming off the tunnel, or at no block, ends the cast rather than re-anchoring it.
        if (!AxisBurrowingGeometry.onTunnel(cast.axis, cast.sign, cast.layerCenter, hitPos)) return false;
        BlockState target = level.m_8055_(hitPos);
        if (target.m_204336_(Tags.Blocks.ORES)) return false; // tunneling never mines an entry ore; ends cast
        if (!BurrowingSpell.canMineBlock(level, player, hitPos, target)) return false;
        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        float hardness = hardnessAt(level, player, hitPos, target, potency, staffBonus);
        cast.layerTicks++;
        sendCrack(cast, player, hitPos, cast.layerTicks, hardness);
        maybeHitSound(level, player, hitPos, target, cast.layerTicks, cast);
        if (cast.layerTicks < hardness) return true;
        // A face with nothing mineable ends the tunnel instead of advancing into it.
        if (breakFace(level, spell, player, cast, potency, burning(player, stats), staffBonus) == 0) return false;
        clearCrack(cast, player);
        cast.depth++;
        int facing = effectiveDepth(spell, player, stats);
        // Example: with an effective depth of 3, layers 0, 1 and 2 are broken, then the cast ends.
        if (cast.depth >= facing) return false; // end after breaking effectiveDepth layers total
        cast.layerCenter = AxisBurrowingGeometry.nextLayerCenter(
                cast.axis, cast.sign, cast.layerCenter, hitPos);
        cast.layerTicks = 0;
        return true;
    }

    /**
     * Break the 3x3 tunnel face on the current layer: 9 cells in {@link AxisBurrowingGeometry}
     * order. Air and unmineable blocks are skipped. Returns the number of blocks broken.
     */
    private static int breakFace(ServerLevel level, BurrowingSpell spell, Player player,
                                 AxisBurrowingCast cast, int potency, int burning, boolean staffBonus) {
        int broken = 0;
        for (int i = 0; i < 9; i++) {
            BlockPos pos = cast.layerCenter.m_121955_(AxisBurrowingGeometry.sectionOffset(cast.axis, i));
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || !BurrowingSpell.canMineBlock(level, player, pos, state)) continue;
            breakOne(level, spell, player, pos, state, potency, burning, staffBonus);
            broken++;
        }
        return broken;
    }

    /**
     * Vein mode: once the seed ore's timing elapses, mine a batch of connected blocks of the seed
     * type, found by adjacency from the seed block.
     */
    private static boolean vein(ServerLevel level, BurrowingSpell spell, Player player, ItemStack staff,
                                SpellStat stats, AxisBurrowingCast cast) {
        if (cast.veinTarget == null || cast.veinBlock == null) return false;
        if (player.m_6047_()) return false;
        BlockState target = level.m_8055_(cast.veinTarget);
        // The seed is re-read each tick. If anything broke or replaced it, the vein ends.
        if (target.m_60734_() != cast.veinBlock) return false; // seed ore missing/replaced — vein spent
        if (!BurrowingSpell.canMineBlock(level, player, cast.veinTarget, target)) return false;
        int potency = potency(player, stats);
        boolean staffBonus = spell.rightStaff(staff);
        float hardness = hardnessAt(level, player, cast.veinTarget, target, potency, staffBonus);
        cast.veinTicks++;
        sendCrack(cast, player, cast.veinTarget, cast.veinTicks, hardness);
        maybeHitSound(level, player, cast.veinTarget, target, cast.veinTicks, cast);
        if (cast.veinTicks < hardness) return true;
        int batchSize = Config.AXIS_MUNDI.burrowingVeinBatchSize.get();
        // Vein reach never exceeds the cast's ray range, even when the configured distance is
        // larger.
        int maxDistance = Math.min(rayRange(player, stats),
                Config.AXIS_MUNDI.burrowingVeinMaxDistance.get());
        List<BlockPos> batch = AxisBurrowingVein.batch(
                cast.veinTarget, batchSize, maxDistance, p -> sameMineable(level, player, p, cast.veinBlock));
        int burning = burning(player, stats);
        for (BlockPos p : batch) {
            BlockState st = level.m_8055_(p);
            // Each block is re-checked right before it breaks, because earlier breaks in the batch
            // may have changed the world.
            if (st.m_60795_() || !BurrowingSpell.canMineBlock(level, player, p, st)) continue;
            breakOne(level, spell, player, p, st, potency, burning, staffBonus);
        }
        clearCrack(cast, player);
        return false; // every vein ends after one batch
    }

    /** Same block type as the vein seed, and the player may build and interact at that position. */
    private static boolean sameMineable(ServerLevel level, Player player, BlockPos p, Block seedBlock) {
        return level.m_8055_(p).m_60734_() == seedBlock
                && player.m_36326_() && level.m_7966_(player, p);
    }

    /**
     * Dig hardness in ticks for a block at the given burrowing potency/staff bonus, using the
     * block's own hardness. Blocks the tier can't harvest take five times their hardness.
     */
    private static float hardnessAt(ServerLevel level, Player player, BlockPos pos, BlockState state,
                                    int potency, boolean staffBonus) {
        float toolSpeed = AxisBurrowingMining.toolSpeed(potency, SpellConfig.BurrowingInitialSpeed.get(),
                digSpeedMultiplier(player), fatigueFactor(player));
        toolSpeed = ForgeEventFactory.getBreakSpeed(player, state, toolSpeed, pos);
        float hardness = AxisBurrowingMining.hardness(state.m_60800_(level, pos), toolSpeed);
        // Example: 2.7 rounds down to 2 ticks. 0.4 floors to 0 and is raised to 1, so every block
        // takes at least one tick.
        hardness = (float) Math.floor(hardness);
        if (hardness == 0) hardness = 1;
        int miningLevel = AxisBurrowingMining.miningLevel(potency + (staffBonus ? 1 : 0));
        // A tier too low to harvest the block replaces the timing with raw block hardness × 5,
        // ignoring tool speed and haste. Hardness 3 gives 15 ticks.
        if (!TierSortingRegistry.isCorrectTierForDrops(AxisBurrowingMining.tierFor(miningLevel), state)) {
            hardness = state.m_60800_(level, pos) * 5;
        }
        return hardness;
    }

    /** Break one block for real via {@link BurrowingSpell#breakBlocks} and count the mined stat. */
    private static void breakOne(ServerLevel level, BurrowingSpell spell, Player player, BlockPos pos,
                                 BlockState state, int potency, int burning, boolean staffBonus) {
        // The staff bonus adds one level of potency before it is turned into a mining level.
        int miningLevel = AxisBurrowingMining.miningLevel(potency + (staffBonus ? 1 : 0));
        Tier tier = AxisBurrowingMining.tierFor(miningLevel);
        int shearPicker = WandUtil.getLevels(Enchantments.f_44985_, player);
        int fortunePicker = WandUtil.getLevels(Enchantments.f_44987_, player);
        SoundType soundType = state.getSoundType(level, pos, player);
        spell.breakBlocks(level, state, pos, player, soundType, shearPicker, fortunePicker, burning,
                AxisBurrowingMining.tempTool(miningLevel, shearPicker, fortunePicker), tier);
        player.m_36246_(Stats.f_12949_.m_12902_(state.m_60734_()));
    }

    private static BlockHitResult ray(ServerLevel level, BurrowingSpell spell, Player player, SpellStat stats) {
        BlockHitResult hit = spell.blockResult(level, player, rayRange(player, stats));
        // Any miss returns null, and callers treat null as "no block".
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit : null;
    }

    private static int rayRange(Player player, SpellStat stats) {
        int range = stats.getRange();
        if (WandUtil.enchantedFocus(player)) range += WandUtil.getRangeLevel(player);
        return range;
    }

    private static int potency(Player player, SpellStat stats) {
        int potency = stats.getPotency();
        if (WandUtil.enchantedFocus(player)) potency += WandUtil.getPotencyLevel(player);
        return potency;
    }

    private static int burning(Player player, SpellStat stats) {
        int burning = stats.getBurning();
        if (WandUtil.enchantedFocus(player)) burning += WandUtil.getLevels(ModEnchantments.BURNING.get(), player);
        return burning;
    }

    /**
     * Effective tunnel depth for this cast, derived from the configured base and maximum depth,
     * the cast's ray range and the spell's default range.
     */
    private static int effectiveDepth(BurrowingSpell spell, Player player, SpellStat stats) {
        int base = Config.AXIS_MUNDI.burrowingBaseTunnelDepth.get();
        int configuredMaxDepth = Config.AXIS_MUNDI.burrowingMaxTunnelDepth.get();
        return AxisBurrowingGeometry.effectiveDepth(
                base, configuredMaxDepth, rayRange(player, stats), spell.defaultStats().getRange());
    }

    /** Haste multiplier. */
    private static float digSpeedMultiplier(Player player) {
        if (MobEffectUtil.m_19584_(player)) {
            // Example: amplifier 0 gives 1.2 and amplifier 1 gives 1.4.
            return 1.0F + (MobEffectUtil.m_19586_(player) + 1) * 0.2F;
        }
        return 1.0F;
    }

    /** Mining-fatigue multiplier. */
    private static float fatigueFactor(Player player) {
        MobEffectInstance fatigue = player.m_21124_(MobEffects.f_19599_);
        if (fatigue == null) return 1.0F;
        return AxisBurrowingMining.fatigueFactor(fatigue.m_19564_());
    }

    // --- feedback ------------------------------------------------------------

    /** Send the block-break cracking progress for the block actually being struck, clearing prior. */
    private static void sendCrack(AxisBurrowingCast cast, Player player, BlockPos pos, int ticks, float hardness) {
        // Example: 3 ticks into a hardness of 10 gives stage 3. Stage is capped at 9, so it never
        // goes past the last crack stage.
        int stage = hardness <= 0 ? 0 : Math.min(9, (int) (ticks / hardness * 10.0F));
        // Switching blocks clears the old crack first. The next check then fails, so the new
        // position is always sent.
        if (!pos.equals(cast.crackPos)) clearCrack(cast, player);
        if (pos.equals(cast.crackPos) && stage == cast.crackStage) return;
        cast.crackPos = pos;
        cast.crackStage = stage;
        BurrowingSpell.destroyBlockProgress(cast.level, player.m_19879_(), pos, stage);
    }

    /** Play the block's hit sound every 4 ticks while mining it, at most once per game tick. */
    private static void maybeHitSound(ServerLevel level, Player player, BlockPos pos, BlockState state,
                                      int ticks, AxisBurrowingCast cast) {
        if (ticks % 4 != 0) return;
        long now = level.m_46467_();
        // Guards against a second sound when two modes strike in the same game tick.
        if (cast.lastSoundTick == now) return;
        cast.lastSoundTick = now;
        SoundType soundType = state.getSoundType(level, pos, player);
        // Example: sound volume 0.6 plays at (0.6 + 1) / 2 = 0.8, with pitch scaled to 80%.
        level.m_5594_(null, pos, soundType.m_56778_(), SoundSource.BLOCKS,
                (soundType.m_56773_() + 1.0F) / 2.0F, soundType.m_56774_() * 0.8F);
    }

    /** Clear any crack this cast sent for the player. No-op when nothing was ever sent. */
    private static void clearCrack(AxisBurrowingCast cast, Player player) {
        if (cast.crackPos == null) return;
        // Stage -1 removes the crack overlay for this player's breaker id.
        BurrowingSpell.destroyBlockProgress(cast.level, player.m_19879_(), cast.crackPos, -1);
        cast.crackPos = null;
        cast.crackStage = -1;
    }

    /** Prune casts that were never {@link #end}-ed (logout / empty server), restoring player state first. */
    private static void prune(long now) {
        if (CASTS.isEmpty()) return;
        for (var it = CASTS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            AxisBurrowingCast cast = entry.getValue();
            // The check is strictly greater. A cast last touched at tick 100 survives through tick
            // 300 and is pruned at 301.
            if (now - cast.lastTouch <= STALE_TICKS) continue;
            // An offline player is looked up by UUID and not found, so the entry is just dropped
            // with no packets sent.
            ServerPlayer p = cast.level == null ? null
                    : cast.level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (p != null) {
                clearCrack(cast, p);
                BurrowingSpell.resetMiningProgress(cast.level, p);
            }
            // The iterator's remove() is used so the map can shrink during the loop.
            it.remove();
        }
    }
}
