/*
 * Turns a fall into a mace smash. The smash deals extra damage that grows with how far the wielder
 * fell, pushes nearby living entities away, and bounces the wielder upward. onLeftClickEntity
 * records whether the player qualifies before the hit. m_7579_ later consumes that flag and runs
 * doSmashAttack with the fall value captured at that moment. doEmptySmash is a weaker, separately
 * invoked variant. It uses the same config values, shrinks them with the EMPTY_* factors through
 * the package-visible empty* helpers, and caps the rebound. Both paths zero the fall value and end
 * in playImpact for sound and particles.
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
import net.minecraftforge.common.Tags;

public class GaleMaceItem extends TieredItem implements Vanishable {

    /**
     * The fall value in f_19789_ must strictly exceed this for canSmashAttack to pass, so a fall
     * of exactly 1.5 does not qualify.
     */
    public static final double SMASH_THRESHOLD = 1.5;
    public static final double AOE_RADIUS_PER_BLOCK = 1.0;
    public static final double AOE_KNOCKBACK_PER_BLOCK = 0.08;
    public static final double POTENCY_LOG_SCALE = 1.5;
    public static final double RADIUS_BONUS_PER_LEVEL = 0.75;
    public static final double DURATION_BOUNCE_PER_LEVEL = 0.06;
    static final float EMPTY_DAMAGE_SCALE = 0.5F;
    static final float EMPTY_RADIUS_SCALE = 0.45F;
    static final float EMPTY_KNOCKBACK_SCALE = 0.35F;
    /**
     * Works out to 0.45 × √0.5 ≈ 0.318, so the empty-smash bounce scales with the square root of
     * the damage factor.
     */
    static final float EMPTY_BOUNCE_SCALE = (float) (0.45 * Math.sqrt(EMPTY_DAMAGE_SCALE));
    private static final double AIR_GRAVITY = 0.08;
    /**
     * Used with AIR_GRAVITY in emptyBounce so the rebound launch speed, by v² = 2gh, reaches at
     * most half the height fallen, ignoring drag.
     */
    private static final double MAX_EMPTY_REBOUND_HEIGHT_RATIO = 0.5;

    /**
     * Tracks players whose last click met canSmashAttack. The weak keys mean the set holds no
     * strong reference to a player. The map is synchronized so add and remove from different call
     * sites do not corrupt it.
     */
    private static final Set<Player> CHARGED_SMASHERS =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    /**
     * Builds the main-hand modifier map once: the tier's 5.0 as the first addition and -3.4 as the
     * second. m_7167_ returns this same immutable map on every call.
     */
    public GaleMaceItem() {
        super(GaleItemTier.INSTANCE, new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1));

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(
                Attributes.f_22281_,
                new AttributeModifier(
                        f_41374_,
                        "Weapon modifier",
                        GaleItemTier.INSTANCE.m_6631_(),
                        AttributeModifier.Operation.ADDITION));
        builder.put(
                Attributes.f_22283_,
                new AttributeModifier(
                        f_41375_,
                        "Weapon modifier",
                        -3.4,
                        AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    /**
     * Every check must pass: a fall above SMASH_THRESHOLD, six negated entity state checks, the
     * entity being a Player, and m_36403_(0.5F) of at least 0.9. Any non-player therefore always
     * gets false.
     */
    public static boolean canSmashAttack(LivingEntity entity) {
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
        // Removing on a failed check clears a flag left by an earlier qualifying click whose hit
        // never reached m_7579_, so it cannot leak into a later hit.
        if (canSmashAttack(player)) {
            CHARGED_SMASHERS.add(player);
        } else {
            CHARGED_SMASHERS.remove(player);
        }
        // Returning false leaves Forge's normal attack handling in place, so the hit still
        // proceeds to m_7579_.
        return false;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Durability drops by one on every hit, whether or not it becomes a smash.
        stack.m_41622_(1, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND));
        // canSmashAttack is checked in onLeftClickEntity, before the attack resets attack strength.
        if (!(attacker instanceof Player player) || !CHARGED_SMASHERS.remove(player)) {
            return true;
        }
        // Captured before doSmashAttack sets f_19789_ to zero, which would otherwise leave the
        // damage and radius computed from 0.
        float fallDist = player.f_19789_;
        GaleMaceEmptySmashHandler.consume(player);
        this.doSmashAttack(stack, target, player, fallDist);
        return true;
    }

    public static void doEmptySmash(ItemStack stack, Player player, float fallDist) {
        // Client-side calls return with no effect, so damage, bounce and durability loss happen
        // only on the server.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        int potencyLvl = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radiusLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        float damage = emptyDamage(fallDist, potencyLvl);
        float radius = emptyRadius(fallDist, radiusLvl);
        float knockback = emptyKnockback(fallDist);

        for (LivingEntity nearby : serverLevel.m_45976_(
                LivingEntity.class, player.m_20191_().m_82400_(radius))) {
            // The wielder and armor stands for which m_31677_ is true are neither damaged nor
            // pushed.
            if (nearby == player || nearby instanceof ArmorStand armorStand && armorStand.m_31677_()) {
                continue;
            }
            nearby.m_6469_(player.m_269291_().m_269075_(player), damage);

            double dx = nearby.m_20185_() - player.m_20185_();
            double dz = nearby.m_20189_() - player.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // An entity directly above or below the wielder gets damage but no push, since a
            // direction cannot be formed from a zero distance. The vector passed is the unit
            // vector from the entity toward the wielder.
            if (dist > 0.01) {
                nearby.m_147240_(knockback, -dx / dist, -dz / dist);
            }
        }

        float bounce = emptyBounce(fallDist, durationLvl);
        // Only the vertical speed is replaced; horizontal motion is kept.
        player.m_20334_(player.m_20184_().f_82479_, bounce, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        // Resetting the fall value means the bounce's own landing is measured from scratch.
        player.f_19789_ = 0;
        stack.m_41622_(1, player, e -> e.m_21166_(EquipmentSlot.MAINHAND));

        // A smaller burst than a hit smash: 10 ring and 4 column particles at 0.45 strength.
        playImpact(serverLevel, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                radius, fallDist, 10, 4, 0.45F);
    }

    /**
     * Potency adds 1.5 × ln(level + 1) per block: 0 at level 0, about 1.04 at level 1, about 2.08
     * at level 3. For example, with a configured 1.0 per block, a 10-block fall at level 0 gives
     * 10 × 1.0 × 0.5 = 5.
     */
    static float emptyDamage(float fallDist, int potencyLvl) {
        float bonus = (float) (POTENCY_LOG_SCALE * Math.log(potencyLvl + 1));
        return fallDist * (Config.read(Config.ITEMS.galeMace.smashDamagePerBlock).floatValue() + bonus) * EMPTY_DAMAGE_SCALE;
    }

    /**
     * The full radius is clamped into [base, max] and then scaled by 0.45, with a floor of 1. With
     * base 2 and max 8, a 10-block fall gives 12, clamped to 8, then 3.6.
     */
    static float emptyRadius(float fallDist, int radiusLvl) {
        float full = Mth.m_14036_(
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue()
                        + radiusLvl * (float) RADIUS_BONUS_PER_LEVEL
                        + fallDist * (float) AOE_RADIUS_PER_BLOCK,
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue(),
                Config.read(Config.ITEMS.galeMace.aoeRadiusMax).floatValue());
        return Math.max(1.0F, full * EMPTY_RADIUS_SCALE);
    }

    /**
     * Knockback grows by 0.08 per block before the 0.35 factor. With base 0.5, a 10-block fall
     * gives (0.5 + 0.8) × 0.35 = 0.455.
     */
    static float emptyKnockback(float fallDist) {
        return (Config.read(Config.ITEMS.galeMace.aoeKnockbackBase).floatValue()
                + fallDist * (float) AOE_KNOCKBACK_PER_BLOCK) * EMPTY_KNOCKBACK_SCALE;
    }

    /**
     * Delegates with the configured bounce factor, so the three-argument form can be called with
     * any factor.
     */
    static float emptyBounce(float fallDist, int durationLvl) {
        return emptyBounce(fallDist, durationLvl,
                Config.read(Config.ITEMS.galeMace.bounceFactor).doubleValue());
    }

    /**
     * Example: a 10-block fall, factor 0.5, duration 0 gives √20 × 0.5 ≈ 2.236, scaled to about
     * 0.711. The cap is √(0.8) ≈ 0.894, so 0.711 is used. Higher duration levels only help until
     * the cap is hit.
     */
    static float emptyBounce(float fallDist, int durationLvl, double bounceFactor) {
        double full = Math.sqrt(2.0 * fallDist) * bounceFactor
                + durationLvl * DURATION_BOUNCE_PER_LEVEL;
        double speedCap = Math.sqrt(2.0 * AIR_GRAVITY * fallDist * MAX_EMPTY_REBOUND_HEIGHT_RATIO);
        return (float) Math.min(full * EMPTY_BOUNCE_SCALE, speedCap);
    }

    private void doSmashAttack(ItemStack stack, LivingEntity target, Player player, float fallDist) {
        int potencyLvl = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radiusLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        // Potency -> extra damage per fallen block
        float potencyBase = 1.5F;
        // Same logarithmic potency curve as emptyDamage, but without the 0.5 factor, so a hit
        // smash deals twice the empty smash's damage for the same inputs.
        float bonus = (float) (potencyBase * Math.log(potencyLvl + 1));
        float dmgPerBlock = Config.read(Config.ITEMS.galeMace.smashDamagePerBlock).floatValue() + bonus;
        float extraDmg = fallDist * dmgPerBlock;
        target.f_19802_ = 0;
        // This damage is dealt in addition to the hit's normal damage.
        target.m_6469_(player.m_269291_().m_269075_(player), extraDmg);

        // Radius -> area effect range
        float radiusBonus = radiusLvl * (float) RADIUS_BONUS_PER_LEVEL;
        // Same clamp as emptyRadius, without the 0.45 factor or the floor of 1, and centered on
        // the target rather than the wielder.
        float radius = Mth.m_14036_(
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue()
                        + radiusBonus
                        + fallDist * (float) AOE_RADIUS_PER_BLOCK,
                Config.read(Config.ITEMS.galeMace.aoeRadiusBase).floatValue(),
                Config.read(Config.ITEMS.galeMace.aoeRadiusMax).floatValue());

        for (LivingEntity nearby : target.m_9236_().m_45976_(
                LivingEntity.class, target.m_20191_().m_82400_(radius))) {
            // The target was already damaged above. Nearby entities here are only pushed, not
            // damaged, unlike in doEmptySmash.
            if (nearby == player || nearby == target) continue;
            if (nearby instanceof ArmorStand armorStand && armorStand.m_31677_()) continue;

            double dx = nearby.m_20185_() - target.m_20185_();
            double dz = nearby.m_20189_() - target.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.01) {
                // Identical for every entity in the area; it depends only on the fall and the
                // config.
                float kbStr = Config.read(Config.ITEMS.galeMace.aoeKnockbackBase).floatValue() + fallDist * (float) AOE_KNOCKBACK_PER_BLOCK;
                nearby.m_147240_(kbStr, -dx / dist, -dz / dist);
            }
        }

        // Duration -> upward Y velocity
        float bounceVel = (float) (Math.sqrt(2.0 * fallDist)
                * Config.read(Config.ITEMS.galeMace.bounceFactor).floatValue())
                + durationLvl * (float) DURATION_BOUNCE_PER_LEVEL;
        player.m_20334_(player.m_20184_().f_82479_, bounceVel, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        player.f_19789_ = 0;

        // The velocity change above also runs on the client, but sound and particles are sent only
        // from a ServerLevel.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            playImpact(serverLevel, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    radius, fallDist, 20, 8, 1.0F);
        }
    }

    /**
     * Plays one wind sound and one thunder sound, both scaled by strength. It then spawns
     * ringCount particles at equal angles on a circle of half the radius, so 20 particles sit 18
     * degrees apart. Finally it spawns columnCount particles at scattered offsets with an upward
     * push.
     */
    private static void playImpact(
            ServerLevel level, double x, double y, double z,
            float radius, float fallDist, int ringCount, int columnCount, float strength) {
        level.m_6263_(null, x, y, z,
                ModSounds.WIND_BLAST.get(), SoundSource.PLAYERS, 0.7F * strength, 1.1F);

        // Falls of 20 or more switch to the epic thunder sound at a base volume of 3 instead of 2.
        boolean epic = fallDist >= 20;
        level.m_6263_(null, x, y, z,
                epic ? ModSounds.THUNDER_STRIKE_EPIC.get() : ModSounds.THUNDER_STRIKE_FAST.get(),
                SoundSource.WEATHER,
                (epic ? 3.0F : 2.0F) * strength, 0.6F + level.m_213780_().m_188501_() * 0.4F);

        for (int i = 0; i < ringCount; i++) {
            double angle = (double) i / ringCount * Math.PI * 2;
            level.m_8767_(new WindBlowParticleOption(
                            ColorUtil.WHITE.red(), ColorUtil.WHITE.green(), ColorUtil.WHITE.blue(),
                            level.m_213780_().m_216332_(1, 3),
                            level.m_213780_().m_188501_() * 0.6F),
                    x + Math.cos(angle) * radius * 0.5, y + 0.3, z + Math.sin(angle) * radius * 0.5,
                    1, 0.0, 0.15, 0.0, strength);
        }

        for (int i = 0; i < columnCount; i++) {
            level.m_8767_(new WindBlowParticleOption(
                            ColorUtil.WHITE.red(), ColorUtil.WHITE.green(), ColorUtil.WHITE.blue(),
                            2 + level.m_213780_().m_188503_(3),
                            level.m_213780_().m_188501_() * 0.4F),
                    x + level.m_213780_().m_188583_() * 0.8, y + 0.1,
                    z + level.m_213780_().m_188583_() * 0.8,
                    1, 0.0, 0.3 + level.m_213780_().m_188500_() * 0.4, 0.0, 0.8F * strength);
        }
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Only the three mod enchantments and these four vanilla ones are accepted; all others are
        // refused.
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
        // The two smash lines come after whatever lines the superclass adds.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line1"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line2"));
    }

    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
        // Any item in the iron ingot tag repairs the mace, matching the tier's ingredient.
        return repair.m_204117_(Tags.Items.INGOTS_IRON);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Only the main hand gets the constructor's damage and speed modifiers; every other slot
        // falls back to the superclass.
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    /**
     * Single-constant tier holding fixed numbers. The 5.0 from m_6631_ is also read by the
     * constructor as the first modifier's amount, so changing it changes both.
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
            return Ingredient.m_204132_(Tags.Items.INGOTS_IRON);
        }
    }
}
