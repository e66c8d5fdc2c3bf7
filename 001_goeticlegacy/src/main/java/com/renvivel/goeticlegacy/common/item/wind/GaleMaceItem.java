/*
 * Implements a mace whose normal melee hit turns into a smash when the wielder has fallen far
 * enough. onLeftClickEntity marks a qualifying player in CHARGED_SMASHERS. The hit callback
 * removes that mark, captures the fall distance, calls GaleMaceEmptySmashHandler.consume, and runs
 * doSmashAttack: bonus damage to the target, knockback to mobs around it, an upward bounce, and
 * sound and particles. doEmptySmash is a public static variant centred on the player that damages
 * and knocks back everything nearby at reduced strength, using the empty* helpers, which repeat
 * the full formulas times the EMPTY_* factors. Every tuning value is read from Config.GALE_MACE on
 * each use.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;
import com.renvivel.goeticlegacy.event.wind.GaleMaceEmptySmashHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.Vanishable;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.Tags;

public class GaleMaceItem extends TieredItem implements Vanishable {
    /**
     * These multipliers turn full-smash damage, radius, knockback and bounce into their
     * doEmptySmash values; for example, 0.25 turns 12 damage into 3.
     */
    static final float EMPTY_DAMAGE_SCALE = 0.25F;
    static final float EMPTY_RADIUS_SCALE = 0.45F;
    static final float EMPTY_KNOCKBACK_SCALE = 0.35F;
    static final float EMPTY_BOUNCE_SCALE = 0.45F;

    /**
     * Players whose latest left-click on an entity passed canSmashAttack. Weak keys let a player
     * object be collected while still marked, and the backing map is synchronized.
     */
    private static final Set<Player> CHARGED_SMASHERS =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * Built once in the constructor and returned only for the main hand.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public GaleMaceItem() {
        super(GaleItemTier.INSTANCE,
                new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1));

        // The damage modifier uses the tier's m_6631_ value (5.0) and the speed one a flat -3.4,
        // both as ADDITION under the Item base modifier UUIDs.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_,
                new AttributeModifier(f_41374_, "Weapon modifier",
                        GaleItemTier.INSTANCE.m_6631_(), AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_,
                new AttributeModifier(f_41375_, "Weapon modifier",
                        -3.4D, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    /**
     * A smash needs a fall distance strictly above the configured threshold, all six state checks
     * false, a Player (any other entity fails), and attack strength of at least 0.9. With a
     * threshold of 1.5, a fall of 1.5 fails and 1.6 passes.
     */
    public static boolean canSmashAttack(LivingEntity entity) {
        return entity.f_19789_ > Config.GALE_MACE.smashThreshold.get()
                && !entity.m_21255_()
                && !entity.m_6069_()
                && !entity.m_20159_()
                && !entity.m_6147_()
                && !entity.m_20069_()
                && !entity.m_20077_()
                && entity instanceof Player player && player.m_36403_(0.5F) >= 0.9F;
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        // Every left-click on an entity rewrites the mark, so an old mark never survives a later
        // click that does not qualify.
        if (canSmashAttack(player)) {
            CHARGED_SMASHERS.add(player);
        } else {
            CHARGED_SMASHERS.remove(player);
        }
        // Returning false lets the normal attack go on, so the hit callback below can still
        // consume the mark.
        return false;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // A regular hit costs 1 durability.
        stack.m_41622_(1, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND));

        // The fall distance is read before consume runs, and the smash uses that captured value.
        // canSmashAttack is checked in onLeftClickEntity, before the attack resets attack strength.
        if (attacker instanceof Player player && CHARGED_SMASHERS.remove(player)) {
            float fallDist = player.f_19789_;
            GaleMaceEmptySmashHandler.consume(player);
            doSmashAttack(stack, target, player, fallDist);
        }
        return true;
    }

    /**
     * Does nothing off the server level. Enchant levels are read as in doSmashAttack but fed
     * through the reduced empty* formulas, and the area is centred on the player rather than on a
     * struck target.
     */
    public static void doEmptySmash(ItemStack stack, Player player, float fallDist) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        int potencyLvl  = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radiusLvl   = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        float aoeDamage = emptyDamage(fallDist, potencyLvl);
        float aoeRadius = emptyRadius(fallDist, radiusLvl);

        // The box is the player's bounding box grown by aoeRadius on every side, so it is a box,
        // not a sphere, and its corners reach past the radius.
        AABB aoeBox = player.m_20191_().m_82400_(aoeRadius);
        List<LivingEntity> hit = serverLevel.m_45976_(LivingEntity.class, aoeBox);
        float totalKnockback = emptyKnockback(fallDist);
        for (LivingEntity e : hit) {
            // The player is skipped, and so are armor stands whose m_31677_ is true. Everything
            // else in the box, other players included, takes aoeDamage.
            if (e == player) continue;
            if (e instanceof ArmorStand as && as.m_31677_()) continue;
            e.m_6469_(player.m_269291_().m_269075_(player), aoeDamage);
            double dx = e.m_20185_() - player.m_20185_();
            double dz = e.m_20189_() - player.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The offset from player to mob is negated before the knockback call, which takes the
            // direction the push comes from, so mobs are driven outward. Mobs within 0.01 blocks
            // horizontally take damage but no push, which also avoids dividing by nearly zero.
            if (dist > 0.01) {
                e.m_147240_(totalKnockback, -dx / dist, -dz / dist);
            }
        }

        // Bounce player
        float bounceVel = emptyBounce(fallDist, durationLvl);
        // Only the vertical velocity is replaced; horizontal motion is kept.
        player.m_20334_(player.m_20184_().f_82479_, bounceVel, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        // Zeroing f_19789_, the fall distance this smash is measured from, means a later
        // canSmashAttack check starts from zero.
        player.f_19789_ = 0f;

        // Each empty smash costs one durability, with the main-hand break callback if the mace
        // runs out.
        stack.m_41622_(1, player, e -> e.m_21166_(EquipmentSlot.MAINHAND));

        // Uses 10 ring and 4 column particles at 0.45 strength, against 20, 8 and 1.0 for a weapon
        // smash.
        playImpact(serverLevel, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                aoeRadius, fallDist, 10, 4, 0.45F);
    }

    /** Damage per mob from an empty smash: gentler than weapon smash (0.25x full force). */
    static float emptyDamage(float fallDist, int potencyLvl) {
        // Potency adds logScale·ln(level+1), so level 0 adds nothing; with logScale 2, level 1
        // adds about 1.39 and level 3 about 2.77. With a fall of 10, 1.0 damage per block and no
        // potency, the result is 10 × 1.0 × 0.25 = 2.5 damage.
        float potencyBonus = (float) (Config.GALE_MACE.potencyLogScale.get()
                * Math.log(potencyLvl + 1));
        return (fallDist * (Config.GALE_MACE.smashDamagePerBlock.get().floatValue() + potencyBonus))
                * EMPTY_DAMAGE_SCALE;
    }

    /** AoE radius of an empty smash: scaled down for a gentle shockwave (0.45x weapon radius). */
    static float emptyRadius(float fallDist, int radiusLvl) {
        float radiusBonus = radiusLvl * Config.GALE_MACE.radiusBonusPerLevel.get().floatValue();
        // The full radius is base + radius bonus + fall·perBlock, clamped to [base, max]; the 0.45
        // scale comes after the clamp and the result is floored at 1. With base 2, perBlock 0.2,
        // max 6, a fall of 10 and no enchant: 4 becomes 1.8.
        float full = Mth.m_14036_(
                Config.GALE_MACE.aoeRadiusBase.get().floatValue()
                        + radiusBonus
                        + fallDist * Config.GALE_MACE.aoeRadiusPerBlock.get().floatValue(),
                Config.GALE_MACE.aoeRadiusBase.get().floatValue(),
                Config.GALE_MACE.aoeRadiusMax.get().floatValue());
        return Math.max(1.0F, full * EMPTY_RADIUS_SCALE);
    }

    /** Total knockback given to each mob from an empty smash (0.35x weapon knockback). */
    static float emptyKnockback(float fallDist) {
        // No enchantment feeds knockback, unlike the other helpers. With base 1 and 0.1 per block,
        // a 10-block fall gives 2 × 0.35 = 0.7.
        return (Config.GALE_MACE.aoeKnockbackBase.get().floatValue()
                + fallDist * Config.GALE_MACE.aoeKnockbackPerBlock.get().floatValue())
                * EMPTY_KNOCKBACK_SCALE;
    }

    /** Player bounce velocity from an empty smash (0.45x weapon bounce). */
    static float emptyBounce(float fallDist, int durationLvl) {
        // Bounce grows with the square root of the fall: a fall of 8 gives sqrt(16) = 4, which
        // with bounceFactor 0.5 and no Duration is 2, scaled to 0.9. Duration levels add linearly
        // before the scale.
        float full = (float) (Math.sqrt(fallDist * 2.0)
                * Config.GALE_MACE.bounceFactor.get())
                + durationLvl * Config.GALE_MACE.durationBouncePerLevel.get().floatValue();
        return full * EMPTY_BOUNCE_SCALE;
    }

    // ── Core smash logic ─────────────────────────────────────────────────────

    private void doSmashAttack(ItemStack stack, LivingEntity target, Player player, float fallDist) {
        // The formulas below are the unscaled versions of the empty* helpers. Changing one side
        // without the other makes the two smashes drift apart.
        int potencyLvl  = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radiusLvl   = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        float logScale = Config.GALE_MACE.potencyLogScale.get().floatValue();
        float potencyBonus = (float) (logScale * Math.log(potencyLvl + 1));

        // Extra damage: full fall, flat per-block scale
        float dmgPerBlock = Config.GALE_MACE.smashDamagePerBlock.get().floatValue() + potencyBonus;
        // Damage grows linearly with the full fall distance and has no cap.
        float extra = fallDist * dmgPerBlock;
        // Zeroing f_19802_ on the target right after the regular hit lets this second, separate
        // damage call land instead of being swallowed by the hit cooldown.
        target.f_19802_ = 0;
        target.m_6469_(player.m_269291_().m_269075_(player), extra);

        // AoE radius
        float radiusBonus = radiusLvl * Config.GALE_MACE.radiusBonusPerLevel.get().floatValue();
        float aoeRadius = Mth.m_14036_(
                Config.GALE_MACE.aoeRadiusBase.get().floatValue()
                        + radiusBonus
                        + fallDist  * Config.GALE_MACE.aoeRadiusPerBlock.get().floatValue(),
                Config.GALE_MACE.aoeRadiusBase.get().floatValue(),
                Config.GALE_MACE.aoeRadiusMax.get().floatValue());

        // Centred on the struck target's box, not on the player as in doEmptySmash.
        AABB aoeBox = target.m_20191_().m_82400_(aoeRadius);
        List<LivingEntity> nearby = target.m_9236_().m_45976_(LivingEntity.class, aoeBox);
        for (LivingEntity e : nearby) {
            // Neither the attacker nor the struck target is pushed. Nearby mobs take no damage
            // here, only knockback.
            if (e == player || e == target) continue;
            if (e instanceof ArmorStand as && as.m_31677_()) continue;

            // AoE knockback only (no bonus damage to nearby mobs)
            double dx = e.m_20185_() - target.m_20185_();
            double dz = e.m_20189_() - target.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Uses the same outward-push convention and 0.01 guard as the empty smash; the
            // strength is base + fall·perBlock with no reduction.
            if (dist > 0.01) {
                float kbStr = Config.GALE_MACE.aoeKnockbackBase.get().floatValue()
                        + fallDist * Config.GALE_MACE.aoeKnockbackPerBlock.get().floatValue();
                e.m_147240_(kbStr, -dx / dist, -dz / dist);
            }
        }

        // Bounce player
        float bounceVel = (float) (Math.sqrt(fallDist * 2.0)
                * Config.GALE_MACE.bounceFactor.get().floatValue())
                + durationLvl * Config.GALE_MACE.durationBouncePerLevel.get().floatValue();
        // The same bounce handling as the empty smash, at full strength.
        player.m_20334_(player.m_20184_().f_82479_, bounceVel, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        player.f_19789_ = 0f;

        // Only the effects check the level type; the damage, knockback and bounce above are
        // applied without a side check.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            playImpact(serverLevel, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    aoeRadius, fallDist, 20, 8, 1.0F);
        }
    }

    /**
     * Plays a wind blast and a thunder sound at the point, then spawns ringCount particles in a
     * circle and columnCount rising particles. strength scales both volumes and the particle speed
     * argument.
     */
    private static void playImpact(ServerLevel level, double x, double y, double z,
                                   float radius, float fallDist, int ringCount, int columnCount,
                                   float strength) {
        level.m_6263_(null, x, y, z, ModSounds.WIND_BLAST.get(), SoundSource.PLAYERS, 0.7F * strength, 1.1F);
        // Falls of 20 blocks or more switch to the epic thunder sound and raise its base volume
        // from 2.0 to 3.0.
        boolean epicSmash = fallDist >= 20.0F;
        level.m_6263_(null, x, y, z,
                epicSmash ? ModSounds.THUNDER_STRIKE_EPIC.get() : ModSounds.THUNDER_STRIKE_FAST.get(),
                SoundSource.WEATHER, (epicSmash ? 3.0F : 2.0F) * strength,
                0.6F + level.m_213780_().m_188501_() * 0.4F);

        for (int i = 0; i < ringCount; i++) {
            // Particles sit evenly on a circle of half the radius: with ringCount 20 they are 18
            // degrees apart, and a 4-block radius places them 2 blocks out.
            double angle = (i / (double) ringCount) * Math.PI * 2.0;
            double rx = x + Math.cos(angle) * radius * 0.5;
            double rz = z + Math.sin(angle) * radius * 0.5;
            level.m_8767_(new WindBlowParticleOption(
                            ColorUtil.WHITE.red(), ColorUtil.WHITE.green(), ColorUtil.WHITE.blue(),
                            level.m_213780_().m_216332_(1, 3),
                            level.m_213780_().m_188501_() * 0.6F),
                    rx, y + 0.3, rz, 1, 0.0, 0.15, 0.0, strength);
        }

        // Column particles get random horizontal offsets scaled by 0.8 and a random upward speed
        // that starts at 0.3.
        for (int i = 0; i < columnCount; i++) {
            level.m_8767_(new WindBlowParticleOption(
                            ColorUtil.WHITE.red(), ColorUtil.WHITE.green(), ColorUtil.WHITE.blue(),
                            2 + level.m_213780_().m_188503_(3),
                            level.m_213780_().m_188501_() * 0.4F),
                    x + level.m_213780_().m_188583_() * 0.8, y + 0.1,
                    z + level.m_213780_().m_188583_() * 0.8, 1,
                    0.0, 0.3 + level.m_213780_().m_188500_() * 0.4, 0.0, 0.8F * strength);
        }
    }

    /**
     * Only these seven enchantments are offered at the table: the three from ModEnchantments that
     * the smash code reads, plus four vanilla ones. Every other enchantment is refused there.
     */
    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment == ModEnchantments.POTENCY.get()
                || enchantment == ModEnchantments.RADIUS.get()
                || enchantment == ModEnchantments.DURATION.get()
                || enchantment == Enchantments.f_44977_
                || enchantment == Enchantments.f_44982_
                || enchantment == Enchantments.f_44986_
                || enchantment == Enchantments.f_44962_;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line1"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line2"));
    }

    /**
     * Any stack in the iron ingot tag repairs the mace, the same as the tier's repair ingredient.
     */
    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
        return repair.m_204117_(Tags.Items.INGOTS_IRON);
    }

    /**
     * Outside the main hand the mace adds nothing beyond the parent's modifiers.
     */
    @Override
    @SuppressWarnings("removal")
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    /**
     * A single fixed tier. Its m_6631_ value of 5.0 also feeds the damage modifier built in the
     * constructor, and its repair ingredient is the same iron ingot tag.
     */
    private enum GaleItemTier implements Tier {
        INSTANCE;

        @Override public int m_6609_() { return 500; }
        @Override public float m_6624_() { return 1.0F; }
        @Override public float m_6631_() { return 5.0F; }
        @Override public int m_6604_() { return 2; }
        @Override public int m_6601_() { return 18; }
        @Override public Ingredient m_6282_() { return Ingredient.m_204132_(Tags.Items.INGOTS_IRON); }
    }
}
