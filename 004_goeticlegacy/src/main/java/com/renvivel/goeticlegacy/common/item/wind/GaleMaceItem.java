/*
 * Implements a mace whose hits become an area smash when the wielder passes canSmashAttack.
 * onLeftClickEntity runs that check before the swing lands and records the player in
 * CHARGED_SMASHERS. m_7579_ then removes the entry and, only if it was present, runs doSmashAttack
 * with the player's current f_19789_ value. doSmashAttack damages the target by fall distance,
 * pushes others around it, launches the player upward and zeroes f_19789_. doEmptySmash is the
 * public, scaled-down variant centred on the player and built from the empty* helpers, and both
 * end in playImpact for sound and particles.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.event.wind.GaleMaceEmptySmashHandler;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
    // Scales applied only to *empty* smashes.
    static final float EMPTY_DAMAGE_SCALE    = 0.25f;
    static final float EMPTY_RADIUS_SCALE    = 0.45f;
    static final float EMPTY_KNOCKBACK_SCALE = 0.35f;
    static final float EMPTY_BOUNCE_SCALE    = 0.45f;

    /**
     * Weak-keyed synchronized set of players whose check passed at the moment of the left click;
     * weak keys mean the set does not hold players alive, and the synchronized map serialises add
     * and remove calls.
     */
    private static final Set<Player> CHARGED_SMASHERS =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * Built once in the constructor and handed out by m_7167_ for MAINHAND only.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public GaleMaceItem() {
        super(GaleItemTier.INSTANCE, new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1));

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // The attack bonus reads the tier's m_6631_, so it is 5.0 from GaleItemTier; both
        // modifiers use ADDITION and reuse the inherited UUID fields f_41374_ and f_41375_.
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", (double)GaleItemTier.INSTANCE.m_6631_(), AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", -3.4, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    /**
     * True only when f_19789_ strictly exceeds the configured smashThreshold, all six state checks
     * return false, the entity is a Player and m_36403_(0.5f) is at least 0.9; any non-player
     * fails, and a value equal to the threshold does not qualify.
     */
    public static boolean canSmashAttack(LivingEntity livingEntity) {
        return (double)livingEntity.f_19789_ > Config.GALE_MACE.smashThreshold.get() && !livingEntity.m_21255_() && !livingEntity.m_6069_() && !livingEntity.m_20159_() && !livingEntity.m_6147_() && !livingEntity.m_20069_() && !livingEntity.m_20077_() && livingEntity instanceof Player player && player.m_36403_(0.5f) >= 0.9f;
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        // A failing check removes any entry left from an earlier click, so a stale charge cannot
        // carry over to a later hit.
        if (canSmashAttack(player)) {
            CHARGED_SMASHERS.add(player);
        } else {
            CHARGED_SMASHERS.remove(player);
        }
        // Returning false lets the normal attack go ahead, so m_7579_ still runs afterwards.
        return false;
    }

    // Called when hitting an entity while holding the mace
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Every hit costs one durability point whether or not a smash follows.
        stack.m_41622_(1, attacker, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));
        // canSmashAttack is checked in onLeftClickEntity, before the attack resets attack strength.
        if (attacker instanceof Player player && CHARGED_SMASHERS.remove(player)) {
            // Read before consume and doSmashAttack run; doSmashAttack works from this copy
            // throughout and zeroes the field only at its end.
            float fallDistance = player.f_19789_;
            GaleMaceEmptySmashHandler.consume(player);
            doSmashAttack(stack, target, player, fallDistance);
        }
        return true;
    }

    /**
     * Empty groundslam: AoE + upward pop, scaled down relative to a full smash.
     */
    public static void doEmptySmash(ItemStack stack, Player player, float fallDistance) {
        // Everything, including the velocity change and the f_19789_ reset, happens only on a
        // ServerLevel; on any other level the call does nothing.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        int potLvl = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        float emptyFall = fallDistance;
        float dmg       = GaleMaceItem.emptyDamage(emptyFall, potLvl);
        float radius    = GaleMaceItem.emptyRadius(emptyFall, radLvl);
        float kb        = GaleMaceItem.emptyKnockback(emptyFall);

        // The query box is the player's bounding box grown by radius on every side, so the area is
        // a box, not a sphere.
        List<LivingEntity> targets = level.m_45976_(LivingEntity.class, player.m_20191_().m_82400_((double)radius));
        for (LivingEntity nearby : targets) {
            if (nearby == player) continue;
            if (nearby instanceof ArmorStand armorStand && armorStand.m_31677_()) continue;
            // Unlike the full smash, each neighbour here takes damage as well as knockback, and
            // the damage lands even when it is too close to be pushed.
            nearby.m_6469_(player.m_269291_().m_269075_(player), dmg);
            double dx = nearby.m_20185_() - player.m_20185_();
            double dz = nearby.m_20189_() - player.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Entities within 0.01 horizontally get no knockback, which keeps the direction from
            // dividing by a near-zero distance.
            if (dist > 0.01) {
                nearby.m_147240_(kb, -dx / dist, -dz / dist);
            }
        }

        float bounceSpeed = GaleMaceItem.emptyBounce(emptyFall, durLvl);
        // Horizontal motion is kept and only the vertical speed is replaced; clearing f_19789_
        // right after makes canSmashAttack fail until the threshold is exceeded again.
        player.m_20334_(player.m_20184_().f_82479_, (double)bounceSpeed, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        player.f_19789_ = 0.0f;

        stack.m_41622_(1, player, entity -> entity.m_21166_(EquipmentSlot.MAINHAND));

        // Reduced effects centred on the player: 10 ring and 4 column particles at strength 0.45.
        playImpact(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), radius, emptyFall, 10, 4, 0.45f);
    }

    // ── Empty smash helpers ───────────────────────────────────────────────────

    static float emptyDamage(float fallDistance, int potLvl) {
        // Potency adds potencyLogScale × ln(potLvl + 1), which is 0 at level 0. With a per-block
        // value of 2.0, no Potency and an 8-block fall, 8 × 2.0 × 0.25 gives 4.0.
        float potScale = (float)((Double) Config.GALE_MACE.potencyLogScale.get() * Math.log(potLvl + 1));
        return fallDistance * (((Double) Config.GALE_MACE.smashDamagePerBlock.get()).floatValue() + potScale) * EMPTY_DAMAGE_SCALE;
    }

    static float emptyRadius(float fallDistance, int radLvl) {
        // The full-smash radius is clamped to [aoeRadiusBase, aoeRadiusMax], then scaled by 0.45
        // and floored at 1.0: a full radius of 4.0 gives 1.8, and one of 2.0 gives 0.9, which
        // becomes 1.0.
        float full = Mth.m_14036_(((Double) Config.GALE_MACE.aoeRadiusBase.get()).floatValue() + (float)radLvl * ((Double) Config.GALE_MACE.radiusBonusPerLevel.get()).floatValue() + fallDistance * ((Double) Config.GALE_MACE.aoeRadiusPerBlock.get()).floatValue(), ((Double) Config.GALE_MACE.aoeRadiusBase.get()).floatValue(), ((Double) Config.GALE_MACE.aoeRadiusMax.get()).floatValue());
        return Math.max(1.0f, full * EMPTY_RADIUS_SCALE);
    }

    static float emptyKnockback(float fallDistance) {
        // No enchantment term: the base plus per-block growth, times 0.35.
        return (((Double) Config.GALE_MACE.aoeKnockbackBase.get()).floatValue() + fallDistance * ((Double) Config.GALE_MACE.aoeKnockbackPerBlock.get()).floatValue()) * EMPTY_KNOCKBACK_SCALE;
    }

    static float emptyBounce(float fallDistance, int durLvl) {
        // The bounce grows with the square root of twice the fall. An 8-block fall gives sqrt(16)
        // = 4 times bounceFactor, plus durationBouncePerLevel per Duration level, and the total is
        // scaled by 0.45.
        float full = (float)(Math.sqrt((double)fallDistance * 2.0) * ((Double) Config.GALE_MACE.bounceFactor.get())) + (float)durLvl * ((Double) Config.GALE_MACE.durationBouncePerLevel.get()).floatValue();
        return full * EMPTY_BOUNCE_SCALE;
    }
    // ── End empty smash helpers ───────────────────────────────────────────────

    private void doSmashAttack(ItemStack stack, LivingEntity target, Player player, float fallDistance) {
        int potLvl = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int radLvl = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int durLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);

        // Same per-block formula as emptyDamage without the 0.25 scale; Potency 2 adds
        // potencyLogScale × ln 3, about 1.1 × potencyLogScale per block.
        float potScale = (float)(((Double) Config.GALE_MACE.potencyLogScale.get()).floatValue() * Math.log(potLvl + 1));
        float dmgPerBlock = ((Double) Config.GALE_MACE.smashDamagePerBlock.get()).floatValue() + potScale;
        float fallDamage = fallDistance * dmgPerBlock;
        // Set to 0 immediately before m_6469_, and only on the struck target.
        target.f_19802_ = 0;
        target.m_6469_(player.m_269291_().m_269075_(player), fallDamage);

        float baseRadius = ((Double) Config.GALE_MACE.aoeRadiusBase.get()).floatValue() + radLvl * ((Double) Config.GALE_MACE.radiusBonusPerLevel.get()).floatValue();
        // The radius grows with fall distance but stays within [aoeRadiusBase, aoeRadiusMax], and
        // the query box is centred on the target rather than the player.
        float aoeRadius = Mth.m_14036_(baseRadius + fallDistance * ((Double) Config.GALE_MACE.aoeRadiusPerBlock.get()).floatValue(), ((Double) Config.GALE_MACE.aoeRadiusBase.get()).floatValue(), ((Double) Config.GALE_MACE.aoeRadiusMax.get()).floatValue());
        for (LivingEntity nearby : target.m_9236_().m_45976_(LivingEntity.class, target.m_20191_().m_82400_((double)aoeRadius))) {
            // Neighbours only receive knockback here, never damage.
            if (nearby == player || nearby == target) continue;
            if (nearby instanceof ArmorStand armorStand && armorStand.m_31677_()) continue;
            double dx = nearby.m_20185_() - target.m_20185_();
            double dz = nearby.m_20189_() - target.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.01) {
                // The strength is the same for every neighbour and does not fall off with
                // distance.
                float kbStr = ((Double) Config.GALE_MACE.aoeKnockbackBase.get()).floatValue() + fallDistance * ((Double) Config.GALE_MACE.aoeKnockbackPerBlock.get()).floatValue();
                nearby.m_147240_(kbStr, -dx / dist, -dz / dist);
            }
        }

        // The unscaled form of emptyBounce.
        float bounceSpeed = (float)(Math.sqrt((double)fallDistance * 2.0) * ((Double) Config.GALE_MACE.bounceFactor.get()).floatValue()) + (float)durLvl * ((Double) Config.GALE_MACE.durationBouncePerLevel.get()).floatValue();
        player.m_20334_(player.m_20184_().f_82479_, (double)bounceSpeed, player.m_20184_().f_82481_);
        player.f_19864_ = true;
        player.f_19789_ = 0.0f;

        // The physics above runs on either side; sound and particles play only on a ServerLevel,
        // at strength 1.0 with 20 ring and 8 column particles centred on the target.
        if (player.m_9236_() instanceof ServerLevel level) {
            playImpact(level, target.m_20185_(), target.m_20186_(), target.m_20189_(), aoeRadius, fallDistance, 20, 8, 1.0f);
        }
    }

    /**
     * strength multiplies every volume and particle speed; callers pass 1.0 for a full smash and
     * 0.45 for an empty one.
     */
    private static void playImpact(ServerLevel level, double x, double y, double z, float radius, float fallDistance, int ringParticles, int columnParticles, float strength) {
        level.m_6263_(null, x, y, z, (SoundEvent)ModSounds.WIND_BLAST.get(), SoundSource.PLAYERS, 0.7f * strength, 1.1f);
        // A fall of 20 or more switches to THUNDER_STRIKE_EPIC at base volume 3.0 instead of 2.0,
        // and the pitch is 0.6 plus 0.4 times a random float.
        boolean epic = (double)fallDistance >= 20.0;
        level.m_6263_(null, x, y, z, epic ? (SoundEvent)ModSounds.THUNDER_STRIKE_EPIC.get() : (SoundEvent)ModSounds.THUNDER_STRIKE_FAST.get(), SoundSource.WEATHER, (epic ? 3.0f : 2.0f) * strength, 0.6f + level.m_213780_().m_188501_() * 0.4f);
        for (int i = 0; i < ringParticles; i++) {
            // Ring particles are evenly spaced on a circle of half the radius: with 20 of them
            // each sits 18 degrees apart, and a radius of 6 puts them 3 blocks out.
            double angle = (double)i / (double)ringParticles * 3.141592653589793 * 2.0;
            level.m_8767_(GoetyParticleHelper.createWindBlow(ColorUtil.WHITE, level.m_213780_().m_216332_(1, 3), level.m_213780_().m_188501_() * 0.6f), x + Math.cos(angle) * (double)radius * 0.5, y + 0.3, z + Math.sin(angle) * (double)radius * 0.5, 1, 0.0, 0.15, 0.0, (double)strength);
        }
        for (int i = 0; i < columnParticles; i++) {
            // Column particles scatter around the centre by random offsets scaled by 0.8, each
            // rising with a vertical speed of 0.3 plus up to 0.4 more.
            level.m_8767_(GoetyParticleHelper.createWindBlow(ColorUtil.WHITE, 2 + level.m_213780_().m_188503_(3), level.m_213780_().m_188501_() * 0.4f), x + level.m_213780_().m_188583_() * 0.8, y + 0.1, z + level.m_213780_().m_188583_() * 0.8, 1, 0.0, 0.3 + level.m_213780_().m_188500_() * 0.4, 0.0, 0.8f * strength);
        }
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // A whitelist: the three mod enchantments that feed the smash formulas plus four vanilla
        // ones; any other enchantment is refused at the table.
        return enchantment == ModEnchantments.POTENCY.get() || enchantment == ModEnchantments.RADIUS.get() || enchantment == ModEnchantments.DURATION.get() || enchantment == Enchantments.f_44977_ || enchantment == Enchantments.f_44982_ || enchantment == Enchantments.f_44986_ || enchantment == Enchantments.f_44962_;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line1"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_mace.smash_line2"));
        // A blank line closes the mace's entries after the inherited tooltip.
        tooltip.add(Component.m_237119_());
    }

    public boolean m_6832_(ItemStack toRepair, ItemStack repairMaterial) {
        // The stack being repaired is ignored; any stack in the iron ingot tag qualifies.
        return repairMaterial.m_204117_(Tags.Items.INGOTS_IRON);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot pEquipmentSlot) {
        // Only the main hand gets the damage and speed modifiers; other slots fall back to the
        // parent.
        return pEquipmentSlot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(pEquipmentSlot);
    }

    /**
     * Single-constant tier with fixed numbers; m_6631_'s 5.0 also feeds the constructor's attack
     * modifier, and repairs use the iron ingot tag, the same tag m_6832_ checks.
     */
    private static enum GaleItemTier implements Tier {
        INSTANCE;

        public int m_6609_() {
            return 500;
        }

        public float m_6624_() {
            return 1.0f;
        }

        public float m_6631_() {
            return 5.0f;
        }

        public int m_6604_() {
            return 2;
        }

        public int m_6601_() {
            return 18;
        }

        public Ingredient m_6282_() {
            return Ingredient.m_204132_(Tags.Items.INGOTS_IRON);
        }
    }
}
