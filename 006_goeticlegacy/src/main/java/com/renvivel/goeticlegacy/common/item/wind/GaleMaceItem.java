package com.renvivel.goeticlegacy.common.item.wind;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Gale Mace — a fall-powered smash weapon.
 *
 * ── Smash damage ─────────────────────────────────────────────────────────────
 *
 *   dmg = effectiveFall × (smashDamagePerBlock + potencyLogScale × ln(potency + 1))
 *
 *   effectiveFall is the fall distance capped at maxEffectiveFall.
 *
 * ── Shockwave radius ─────────────────────────────────────────────────────────
 *   aoeRadiusBase + Radius level bonus + aoeRadiusPerBlock per block fallen,
 *   clamped between aoeRadiusBase and aoeRadiusMax.  Nearby entities are
 *   knocked back away from the target.
 *
 * ── Bounce ───────────────────────────────────────────────────────────────────
 *   Player is launched upward after a smash.  Bounce velocity = √(2 × fallDist)
 *   × bounceFactor, plus a flat bonus per Duration level.
 */
public class GaleMaceItem extends TieredItem implements Vanishable {

    private static final Set<Player> CHARGED_SMASHERS =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * Built once in the constructor and returned for the main hand only, so every call shares this
     * one immutable map.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    /**
     * Stack size 1. The attack modifier takes the tier's 5.0 bonus. The speed modifier is -3.4,
     * applied by ADDITION.
     */
    public GaleMaceItem() {
        super(GaleItemTier.INSTANCE, new Properties().m_41497_(Rarity.RARE).m_41487_(1));
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(
                Attributes.f_22281_,
                new AttributeModifier(f_41374_,
                        "Weapon modifier", GaleItemTier.INSTANCE.m_6631_(),
                        AttributeModifier.Operation.ADDITION));
        builder.put(
                Attributes.f_22283_,
                new AttributeModifier(f_41375_,
                        "Weapon modifier", -3.4D, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    // ── Smash condition ──────────────────────────────────────────────────────

    public static boolean canSmashAttack(LivingEntity livingEntity) {
        // Every check must pass. The fall distance must strictly exceed smashThreshold. Only a
        // Player can qualify, and the value from m_36403_(0.5f) must be at least 0.9.
        return livingEntity.f_19789_ > Config.GALE_MACE.smashThreshold.get()
                && !livingEntity.m_21255_()
                && !livingEntity.m_6069_()
                && !livingEntity.m_20159_()
                && !livingEntity.m_6147_()
                && !livingEntity.m_20069_()
                && !livingEntity.m_20077_()
                && livingEntity instanceof Player player
                && player.m_36403_(0.5f) >= 0.9f;
    }

    // ── Attack handler ───────────────────────────────────────────────────────

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        if (canSmashAttack(player)) {
            CHARGED_SMASHERS.add(player);
        } else {
            CHARGED_SMASHERS.remove(player);
        }
        return false;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity entityTarget, LivingEntity entityAttacker) {
        // Wear the tool
        stack.m_41622_(1, entityAttacker, e -> e.m_21166_(EquipmentSlot.MAINHAND));

        // The smash reads fall distance here, before doSmashAttack zeroes it. canSmashAttack is
        // checked in onLeftClickEntity, before the attack resets attack strength.
        if (entityAttacker instanceof Player player && CHARGED_SMASHERS.remove(player)) {
            float fallDistance = player.f_19789_;
            // Base damage comes from the attribute modifiers; the fall bonus is dealt in doSmashAttack
            doSmashAttack(stack, entityTarget, player, fallDistance);
        }
        // Returns true whether or not a smash happened. The stack loses 1 durability on every hit.
        return true;
    }

    /**
     * Order matters. Damage, knockback and effects all use effectiveFall, but the bounce uses the
     * uncapped fallDistance. The fall distance is reset only after every fall-based value is
     * computed.
     */
    private void doSmashAttack(ItemStack stack, LivingEntity target, Player player, float fallDistance) {
        int potencyLvl  = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radiusLvl   = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(),  stack);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        // ── Damage: fall-based + enchantment scaling ──────────────────────
        float effectiveFall = Math.min(fallDistance, Config.GALE_MACE.maxEffectiveFall.get().floatValue());
        // Diminishing returns — ln(lvl+1) grows slowly with the Potency level
        float potencyBonusPerBlock = (float) (Config.GALE_MACE.potencyLogScale.get().floatValue() * Math.log(potencyLvl + 1));
        // Worked example: smashDamagePerBlock 1.0, potencyLogScale 2.0 and Potency 2 give 1.0 +
        // 2.0 × ln 3 ≈ 3.20 per block. A 10-block effective fall then adds about 32 damage on top
        // of the normal hit.
        float dmgPerBlock = Config.GALE_MACE.smashDamagePerBlock.get().floatValue() + potencyBonusPerBlock;
        float damage = effectiveFall * dmgPerBlock;
        // Clear the hurt-immunity window left by the normal hit so the full smash damage applies.
        target.f_19802_ = 0;
        target.m_6469_(player.m_269291_().m_269075_(player), damage);

        // ── Area-of-effect: shockwave knockback to nearby entities ───────
        float radiusBonus = radiusLvl * Config.GALE_MACE.radiusBonusPerLevel.get().floatValue();
        // The lower bound is aoeRadiusBase, so the radius never shrinks below it. For example,
        // base 2 + Radius bonus 1 + fall 10 × 0.2 = 5, which is then held under aoeRadiusMax.
        float aoeRadius = Mth.m_14036_(
            Config.GALE_MACE.aoeRadiusBase.get().floatValue() + radiusBonus
                    + effectiveFall * Config.GALE_MACE.aoeRadiusPerBlock.get().floatValue(),
            Config.GALE_MACE.aoeRadiusBase.get().floatValue(),
            Config.GALE_MACE.aoeRadiusMax.get().floatValue());

        // The box grows the target's bounding box by aoeRadius on every axis. It is a box, not a
        // sphere, so corner entities slightly beyond aoeRadius still get hit.
        AABB damageZone = target.m_20191_().m_82400_(aoeRadius);
        for (LivingEntity nearby : target.m_9236_().m_45976_(LivingEntity.class, damageZone)) {
            // The attacker and the struck target are excluded, so only bystanders are pushed.
            if (nearby == player || nearby == target) continue;
            // Marker armor stands — skip
            if (nearby instanceof ArmorStand as && as.m_31677_()) continue;

            // The direction runs horizontally from the target to the bystander, so entities are
            // pushed outward from the impact point.
            double dx = nearby.m_20185_() - target.m_20185_();
            double dz = nearby.m_20189_() - target.m_20189_();
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            // Dividing by horizDist below would blow up near zero, so the 0.01 cutoff leaves
            // stacked entities untouched.
            if (horizDist <= 0.01) continue; // skip entities directly above/below to avoid NaN direction

            float knockStrength = Config.GALE_MACE.aoeKnockbackBase.get().floatValue()
                    + effectiveFall * Config.GALE_MACE.aoeKnockbackPerBlock.get().floatValue();

            // Passing a normalised, negated (dx, dz) keeps knockback strength set only by knockStrength,
            // never by distance; knockback pushes opposite to the vector it is given.
            nearby.m_147240_(knockStrength, -dx / horizDist, -dz / horizDist);
        }

        // ── Bounce (Mace's signature "spring" feel) ───────────────────────
        // Formula: bounceVel = √(2 × fallDist) × bounceFactor
        // plus a flat bonus per Duration level
        float velocityFromFall   = (float) (Math.sqrt(2.0 * fallDistance) * Config.GALE_MACE.bounceFactor.get().floatValue());
        // Worked example: a 8-block fall gives √16 = 4 × bounceFactor. With Duration 2, add 2 ×
        // durationBouncePerLevel.
        float bonusVelFromDuration = durationLvl * Config.GALE_MACE.durationBouncePerLevel.get().floatValue();
        float bounceVel = velocityFromFall + bonusVelFromDuration;

        // Horizontal motion is kept and only the vertical component is replaced, so the player
        // keeps drifting in the same direction.
        Vec3 motion = player.m_20184_();
        player.m_20334_(motion.f_82479_, bounceVel, motion.f_82481_);

        // Sync the new velocity and reset the fall distance for the bounce
        player.f_19864_ = true;
        // Zeroing the fall distance starts the bounce arc fresh, so the landing after it does not
        // count the fall that powered the smash.
        player.f_19789_ = 0.0f;

        // Sound + particles on the server side
        if (player.m_9236_() instanceof ServerLevel server) {
            server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.WIND_BLAST.get(), SoundSource.PLAYERS, 0.7f, 1.1f);

            // Thunder layered on top of the wind blast; the epic variant plays
            // when the effective fall is 20 blocks or more.
            {
                // The cutoff uses the capped effectiveFall. If maxEffectiveFall is below 20, the
                // epic sound can never play.
                boolean useEpic = effectiveFall >= 20.0f;
                server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        useEpic ? ModSounds.THUNDER_STRIKE_EPIC.get() : ModSounds.THUNDER_STRIKE_FAST.get(),
                        SoundSource.WEATHER,
                        useEpic ? 3.0f : 2.0f,
                        0.6f + player.m_217043_().m_188501_() * 0.4f);
            }

            // Shockwave ring at target's feet
            int ringPoints = 20;
            // Twenty points are evenly spaced on a circle of half the AOE radius. For example, a
            // radius of 6 gives a 3-block ring.
            for (int i = 0; i < ringPoints; i++) {
                double angle = (double) i / ringPoints * Math.PI * 2;
                double px = target.m_20185_() + Math.cos(angle) * aoeRadius * 0.5;
                double pz = target.m_20189_() + Math.sin(angle) * aoeRadius * 0.5;
                server.m_8767_(
                        GoetyParticleHelper.createWindBlow(
                                ColorUtil.WHITE,
                                server.m_213780_().m_216332_(1, 3),
                                server.m_213780_().m_188501_() * 0.6f
                        ),
                        px, target.m_20186_() + 0.3, pz,
                        1, 0, 0.15, 0, 1.0);
            }

            // Upward impact burst from target feet (simulates ground shockwave)
            for (int i = 0; i < 8; i++) {
                // The Gaussian offsets scatter the burst mostly within about 0.8 blocks of the
                // target's feet.
                double sx = target.m_20185_() + server.m_213780_().m_188583_() * 0.8;
                double sz = target.m_20189_() + server.m_213780_().m_188583_() * 0.8;
                server.m_8767_(
                        GoetyParticleHelper.createWindBlow(
                                ColorUtil.WHITE,
                                2 + server.m_213780_().m_188503_(3),
                                server.m_213780_().m_188501_() * 0.4f
                        ),
                        sx, target.m_20186_() + 0.1, sz,
                        1, 0, 0.3 + server.m_213780_().m_188500_() * 0.4, 0, 0.8f);
            }
        }
    }

    // ── Enchantment table ────────────────────────────────────────────────────

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Only these seven enchantments are accepted at the table. Anything else is refused here.
        return enchantment == ModEnchantments.POTENCY.get()
                || enchantment == ModEnchantments.RADIUS.get()
                || enchantment == ModEnchantments.DURATION.get()
                || enchantment == Enchantments.f_44977_
                || enchantment == Enchantments.f_44982_
                || enchantment == Enchantments.f_44986_
                || enchantment == Enchantments.f_44962_;
    }

    // ── Tooltip ──────────────────────────────────────────────────────────────

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, level, tooltip, flagIn);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line1"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line2"));
        tooltip.add(Component.m_237119_());
    }

    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
        // Repair accepts any item in the Forge iron-ingot tag, matching the tier's repair
        // ingredient.
        return repair.m_204117_(Tags.Items.INGOTS_IRON);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // The attack-damage and speed modifiers apply only in the main hand. Other slots fall back
        // to the parent.
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    // ── Tier definition ──────────────────────────────────────────────────────

    private enum GaleItemTier implements Tier {
        INSTANCE;

        @Override public int m_6609_()                        { return 500; }
        @Override public float m_6624_()                      { return 1.0f; }
        @Override public float m_6631_()                      { return 5.0f; }
        /**
         * Every tier value is fixed here and not read from config.
         */
        @Override public int m_6604_()                        { return 2; }  // iron level
        @Override public int m_6601_()                        { return 18; }
        @Override public Ingredient m_6282_()                 {
            return Ingredient.m_204132_(Tags.Items.INGOTS_IRON);
        }
    }
}
