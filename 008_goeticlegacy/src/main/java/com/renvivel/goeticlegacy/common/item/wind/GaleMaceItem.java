/*
 * Turns a mace hit into a smash when the attacker has been falling: extra damage from fall
 * distance, a radial knockback on nearby living entities and an upward bounce for the player, plus
 * sounds and wind particles. A click on an entity records in a shared weak set whether the smash
 * conditions held, and the later hit callback consumes that mark, so the check runs before the
 * swing changes the player's state. The empty-smash helpers scale the same formulas down for a
 * blast with no target. Enchantment levels and config values feed each formula, and a private tier
 * enum plus a mainhand modifier map set the base weapon stats.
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

/**
 * The Gale Mace — a heavy mace whose hits after a fall become smash attacks.
 *
 * <ul>
 *   <li><b>Smash attack</b> ({@link #canSmashAttack}): extra damage scaling with fall distance,
 *       a wind-blast AOE knockback around the target, and an upward bounce for the attacker.</li>
 *   <li><b>Empty smash</b> ({@link #doEmptySmash}): a scaled-down blast and bounce around the
 *       player without a target.</li>
 *   <li><b>Enchantments</b>:
 *       <ul>
 *         <li>{@link ModEnchantments#POTENCY} — adds damage per block fallen.</li>
 *         <li>{@link ModEnchantments#RADIUS} — larger wind blast AOE on smash.</li>
 *         <li>{@link ModEnchantments#DURATION} — stronger upward bounce.</li>
 *       </ul></li>
 * </ul>
 *
 * <p>Tunables live under {@code Config.ITEMS.galeMace}.
 */
public class GaleMaceItem extends TieredItem implements Vanishable {

    /** Minimum fall distance (blocks) before the ground smash registers. */
    public static final double SMASH_THRESHOLD = 1.5;
    /** Blast radius added per fall block in distance-based mode. */
    public static final double AOE_RADIUS_PER_BLOCK = 1.0;
    /** Knockback velocity added per fall block in distance-based mode. */
    public static final double AOE_KNOCKBACK_PER_BLOCK = 0.08;
    /** Log-scaled potency damage bonus multiplier. */
    public static final double POTENCY_LOG_SCALE = 1.5;
    /**
     * Each RADIUS level adds 0.75 blocks to the blast radius before clamping, so level 2 adds 1.5.
     */
    public static final double RADIUS_BONUS_PER_LEVEL = 0.75;
    /**
     * Each DURATION level adds 0.06 to the upward bounce velocity, so level 3 adds 0.18.
     */
    public static final double DURATION_BOUNCE_PER_LEVEL = 0.06;

    /** Mid-air empty smashes use 25% of the landing-smash damage per block. */
    static final float EMPTY_DAMAGE_SCALE = 0.25F;
    /** Mid-air empty smashes use 45% of the landing-smash blast radius. */
    static final float EMPTY_RADIUS_SCALE = 0.45F;
    /** Mid-air empty smashes use 35% of the landing-smash knockback speed. */
    static final float EMPTY_KNOCKBACK_SCALE = 0.35F;
    /** Mid-air empty smashes use 45% of the landing-smash bounce. */
    static final float EMPTY_BOUNCE_SCALE = 0.45F;

    /**
     * Players whose last entity click met canSmashAttack. Weak keys mean an entry does not by
     * itself keep a Player object alive. The map is wrapped in Collections.synchronizedMap. Marks
     * are written in onLeftClickEntity and read and cleared in m_7579_.
     */
    private static final Set<Player> CHARGED_SMASHERS =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * Built once in the constructor and returned only for the main hand.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public GaleMaceItem() {
        // Stats: 500 durability, +5 attack damage, -3.4 attack speed.
        super(GaleItemTier.INSTANCE, new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1));
        // The damage amount is read from GaleItemTier.m_6631_, so changing that tier value changes
        // both the tier and this modifier.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(
                f_41374_,
                "Weapon modifier",
                GaleItemTier.INSTANCE.m_6631_(),
                AttributeModifier.Operation.ADDITION));
        // The speed modifier is a literal -3.4 and does not depend on the tier.
        builder.put(Attributes.f_22283_, new AttributeModifier(
                f_41375_,
                "Weapon modifier",
                -3.4,
                AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    /**
     * True when the player should be treated as falling into a vertical smash:
     * fallen more than {@link #SMASH_THRESHOLD}, not fall-flying / swimming / riding /
     * climbing / in water or lava, and at least 90% through the melee charge.
     */
    public static boolean canSmashAttack(LivingEntity entity) {
        // Conditions are checked left to right. The instanceof test comes late, so any
        // LivingEntity passes through the early checks, but only a Player can make this return
        // true. The player's m_36403_(0.5F) must be at least 0.9.
        return entity.f_19789_ > SMASH_THRESHOLD
                && !entity.m_21255_()
                && !entity.m_6069_()
                && !entity.m_20159_()
                && !entity.m_6147_()
                && !entity.m_20069_()
                && !entity.m_20077_()
                && entity instanceof Player player
                && player.m_36403_(0.5F) >= 0.9F;
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        // Each entity click records the outcome and removes any stale mark when the conditions
        // fail, so a mark can only come from the click that came just before this hit.
        if (canSmashAttack(player)) {
            CHARGED_SMASHERS.add(player);
        } else {
            CHARGED_SMASHERS.remove(player);
        }
        // Returning false lets the normal attack go ahead.
        return false;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The 1-point durability cost applies to every hit, whether or not it smashes.
        stack.m_41622_(1, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND));

        // canSmashAttack is checked in onLeftClickEntity, before the attack resets attack strength.
        if (attacker instanceof Player player && CHARGED_SMASHERS.remove(player)) {
            // Set.remove returns true only when a mark existed, so one charged click allows at
            // most one smash. Fall distance is read here, before doSmashAttack sets it to 0.
            float fallDist = player.f_19789_;
            // Runs for the same player before the smash itself is applied.
            GaleMaceEmptySmashHandler.consume(player);
            doSmashAttack(stack, target, player, fallDist);
        }
        return true;
    }

    /** Smash without a target: a scaled-down blast, damage and bounce centred on the player. */
    public static void doEmptySmash(ItemStack stack, Player player, float fallDist) {
        // Runs only on a ServerLevel. On any other level the method returns before any damage,
        // knockback, bounce or durability change.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        int potencyLvl = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radiusLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        // Damage, radius and knockback come from the shared helpers below, which apply the EMPTY_*
        // scale factors.
        float damage = emptyDamage(fallDist, potencyLvl);
        float radius = emptyRadius(fallDist, radiusLvl);
        float knockback = emptyKnockback(fallDist);

        // The search area is the player's bounding box inflated by radius on every axis, so it is
        // a box and not a sphere.
        for (LivingEntity nearby : serverLevel.m_45976_(
                LivingEntity.class, player.m_20191_().m_82400_(radius))) {
            if (nearby == player) continue;
            if (nearby instanceof ArmorStand armorStand && armorStand.m_31677_()) continue;
            // Every other living entity in the box takes the scaled damage, attributed to the
            // player.
            nearby.m_6469_(player.m_269291_().m_269075_(player), damage);
            double dx = nearby.m_20185_() - player.m_20185_();
            double dz = nearby.m_20189_() - player.m_20189_();
            // Horizontal distance only; height difference is ignored.
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Below 0.01 blocks the direction cannot be normalised, so an entity straight above or
            // below the player is damaged but not knocked back. Otherwise dx and dz are divided by
            // the distance and negated.
            if (distance > 0.01) {
                nearby.m_147240_(knockback, -dx / distance, -dz / distance);
            }
        }

        float bounce = emptyBounce(fallDist, durationLvl);
        // Horizontal velocity is kept and vertical velocity is replaced by the bounce. The bounce
        // was computed from the fallDist argument, so resetting f_19789_ afterwards does not
        // change it.
        player.m_20334_(player.m_20184_().f_82479_, bounce, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        player.f_19789_ = 0;
        // An empty smash also costs 1 durability.
        stack.m_41622_(1, player, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));

        // Effects are centred on the player, with 10 ring particles, 4 column particles and
        // intensity 0.45.
        playImpact(serverLevel, player.m_20185_(), player.m_20186_(), player.m_20189_(), radius, fallDist, 10, 4, EMPTY_RADIUS_SCALE);
    }

    /**
     * Example: fallDist 8 with POTENCY 2 and per-block config D gives 8 × (D + 1.5·ln 3 ≈ 1.648) ×
     * 0.25 = 2 × (D + 1.648). At level 0, ln 1 = 0, so there is no bonus.
     */
    static float emptyDamage(float fallDist, int potencyLvl) {
        float bonus = (float) (POTENCY_LOG_SCALE * Math.log(potencyLvl + 1));
        return fallDist * (Config.read(Config.ITEMS.galeMace.smashDamagePerBlock).floatValue() + bonus)
                * EMPTY_DAMAGE_SCALE;
    }

    /**
     * Computes the full smash radius as doSmashAttack does, clamped between aoeRadiusBase and
     * aoeRadiusMax, then multiplies it by 0.45 with a floor of 1. Example: a clamped full radius
     * of 10 gives 4.5, while a full radius of 2 gives 0.9, which is raised to 1.
     */
    static float emptyRadius(float fallDist, int radiusLvl) {
        float full = Mth.m_14036_(
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue()
                        + (float) (RADIUS_BONUS_PER_LEVEL * radiusLvl)
                        + fallDist * (float) AOE_RADIUS_PER_BLOCK,
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue(),
                Config.read(Config.ITEMS.galeMace.aoeRadiusMax).floatValue());
        return Math.max(1.0F, full * EMPTY_RADIUS_SCALE);
    }

    /**
     * No enchantment term applies here. Example: fallDist 10 adds 0.8 to aoeKnockbackBase, and the
     * sum is then multiplied by 0.35.
     */
    static float emptyKnockback(float fallDist) {
        return (Config.read(Config.ITEMS.galeMace.aoeKnockbackBase).floatValue()
                + fallDist * (float) AOE_KNOCKBACK_PER_BLOCK)
                * EMPTY_KNOCKBACK_SCALE;
    }

    /**
     * Example: fallDist 8 gives sqrt(16) = 4 × bounceFactor, plus 0.06 per DURATION level, all
     * multiplied by 0.45.
     */
    static float emptyBounce(float fallDist, int durationLvl) {
        float full = (float) (Math.sqrt(fallDist * 2.0) * Config.read(Config.ITEMS.galeMace.bounceFactor).doubleValue())
                + durationLvl * (float) DURATION_BOUNCE_PER_LEVEL;
        return full * EMPTY_BOUNCE_SCALE;
    }

    /**
     * Applies the unscaled versions of the empty-smash formulas, centred on the target instead of
     * the player. fallDist is the value captured in m_7579_.
     */
    private void doSmashAttack(ItemStack stack, LivingEntity target, Player player, float fallDist) {
        int potencyLvl = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radiusLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        // 1. Melee damage: fall distance × (global per-block + log-scaled potency bonus).
        float dmgPerBlock = Config.read(Config.ITEMS.galeMace.smashDamagePerBlock).floatValue()
                + (float) (POTENCY_LOG_SCALE * Math.log(potencyLvl + 1));
        // Example: fallDist 6 with POTENCY 1 gives 6 × (D + 1.5·ln 2 ≈ 1.04).
        float extraDmg = fallDist * dmgPerBlock;
        target.f_19802_ = 0;
        target.m_6469_(player.m_269291_().m_269075_(player), extraDmg);

        // 2. Wind blast AOE around the original target.
        float radiusBonus = radiusLvl * (float) RADIUS_BONUS_PER_LEVEL;
        // Example: base B with RADIUS 2 and fallDist 4 gives B + 1.5 + 4, then capped at
        // aoeRadiusMax.
        float radius = Mth.m_14036_(
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue() + radiusBonus + fallDist * (float) AOE_RADIUS_PER_BLOCK,
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue(),
                Config.read(Config.ITEMS.galeMace.aoeRadiusMax).floatValue());

        for (LivingEntity nearby : target.m_9236_().m_45976_(
                LivingEntity.class, target.m_20191_().m_82400_(radius))) {
            // The attacker and the struck target are excluded, so only bystanders are pushed.
            // Unlike in the empty smash, bystanders take no damage here.
            if (nearby == player || nearby == target) continue;
            if (nearby instanceof ArmorStand armorStand && armorStand.m_31677_()) continue;
            double dx = nearby.m_20185_() - target.m_20185_();
            double dz = nearby.m_20189_() - target.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.01) {
                // Knockback strength is the same for every entity in range, however far it is from
                // the target.
                float kbStr = Config.read(Config.ITEMS.galeMace.aoeKnockbackBase).floatValue() + fallDist * (float) AOE_KNOCKBACK_PER_BLOCK;
                nearby.m_147240_(kbStr, -dx / dist, -dz / dist);
            }
        }

        // 3. Player re-bounce — scales with fall distance, boosted by Duration.
        float bounceVel = (float) (Math.sqrt(fallDist * 2.0) * Config.read(Config.ITEMS.galeMace.bounceFactor).floatValue())
                + durationLvl * (float) DURATION_BOUNCE_PER_LEVEL;
        // The bounce replaces vertical velocity and keeps horizontal velocity. The formula matches
        // emptyBounce without the 0.45 factor.
        player.m_20334_(player.m_20184_().f_82479_, bounceVel, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        // fallDist was captured before this reset, so the effects below still use the original
        // value.
        player.f_19789_ = 0;

        // Sounds and particles need a ServerLevel, while the damage, knockback and bounce above
        // run on any level.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Full-size impact at the target, with 20 ring particles, 8 column particles and
            // intensity 1.0.
            playImpact(serverLevel,
                    target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    radius, fallDist, 20, 8, 1.0F);
        }
    }

    /**
     * Plays the smash impact: a wind blast sound, a thunder strike (the epic variant for falls of
     * 20+ blocks, randomly pitched), a horizontal ring of wind particles and rising wind columns,
     * all scaled by {@code particleIntensity}.
     */
    private static void playImpact(ServerLevel level, double x, double y, double z,
                                   float radius, float fallDist,
                                   int ringCount, int columnCount, float particleIntensity) {
        // Wind blast volume scales with intensity: 0.7 for a landing smash and 0.315 for an empty
        // one.
        level.m_6263_(null, x, y, z, ModSounds.WIND_BLAST.get(),
                SoundSource.PLAYERS, 0.7F * particleIntensity, 1.1F);

        // The threshold is inclusive. A 20.0-block fall picks the epic thunder at base volume 3; a
        // 19.9-block fall picks the fast one at base volume 2; both are multiplied by intensity.
        boolean epic = fallDist >= 20.0F;
        level.m_6263_(null, x, y, z,
                epic ? ModSounds.THUNDER_STRIKE_EPIC.get() : ModSounds.THUNDER_STRIKE_FAST.get(),
                SoundSource.WEATHER,
                (epic ? 3.0F : 2.0F) * particleIntensity,
                0.6F + level.m_213780_().m_188501_() * 0.4F);

        // Ring points are evenly spaced at angle i/ringCount × 2π, so 20 points sit 18° apart.
        // They lie at half the blast radius from the centre and 0.3 above it.
        for (int i = 0; i < ringCount; i++) {
            double angle = (double) i / ringCount * Math.PI * 2.0;
            level.m_8767_(
                    new WindBlowParticleOption(
                            ColorUtil.WHITE.red(), ColorUtil.WHITE.green(), ColorUtil.WHITE.blue(),
                            level.m_213780_().m_216332_(1, 3),
                            level.m_213780_().m_188501_() * 0.6F),
                    x + Math.cos(angle) * radius * 0.5, y + 0.3, z + Math.sin(angle) * radius * 0.5,
                    1, 0.0, 0.15, 0.0, particleIntensity);
        }
        // Column particles are jittered around the centre by a random value times 0.8 on x and z.
        // Each gets an upward offset of 0.3 plus a random value times 0.4.
        for (int i = 0; i < columnCount; i++) {
            level.m_8767_(
                    new WindBlowParticleOption(
                            ColorUtil.WHITE.red(), ColorUtil.WHITE.green(), ColorUtil.WHITE.blue(),
                            2 + level.m_213780_().m_188503_(3),
                            level.m_213780_().m_188501_() * 0.4F),
                    x + level.m_213780_().m_188583_() * 0.8, y + 0.1,
                    z + level.m_213780_().m_188583_() * 0.8,
                    1, 0.0, 0.3 + level.m_213780_().m_188500_() * 0.4, 0.0, 0.8F * particleIntensity);
        }
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Accepts the three Goety enchantments used by the smash formulas plus four vanilla
        // Enchantments fields; every other enchantment is refused at the table.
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

    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
        // Repair material matches the Forge iron ingot tag, the same tag the tier's m_6282_
        // ingredient uses.
        return repair.m_204117_(net.minecraftforge.common.Tags.Items.INGOTS_IRON);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Only the main hand receives the custom damage and speed modifiers.
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    /**
     * Single-value enum supplying fixed tier numbers. Its m_6631_ value of 5.0 also feeds the
     * mainhand damage modifier.
     */
    private enum GaleItemTier implements Tier {
        INSTANCE;

        @Override
        public int m_6609_() {
            return 500;
        }

        @Override
        public float m_6624_() {
            return 1.0F;
        }

        @Override
        public float m_6631_() {
            return 5.0F;
        }

        @Override
        public int m_6604_() {
            return 2;
        }

        @Override
        public int m_6601_() {
            return 18;
        }

        @Override
        public Ingredient m_6282_() {
            return Ingredient.m_204132_(net.minecraftforge.common.Tags.Items.INGOTS_IRON);
        }
    }
}
