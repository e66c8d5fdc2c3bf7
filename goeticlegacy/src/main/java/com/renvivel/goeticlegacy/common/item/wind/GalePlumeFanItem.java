/*
 * A curio fan whose use action branches on m_20096_. When that is true on the server, it spawns a
 * cyclone projectile scaled by enchantment levels and config, then applies the configured
 * cooldown. Otherwise it sets a persistent-data tag, launches the player upward and applies a
 * 60-tick cooldown. While the fan is worn, curioTick re-applies SWIRLING to a player at a fixed
 * tick interval. castCyclone chooses FireTornado or Cyclone through CuriosFinder.hasUnholySet,
 * sets its stats, places it ahead of the player and adds a particle burst.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.AbstractCyclone;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.particle.WindBlowParticleOption;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curio fan that keeps {@link com.Polarice3.Goety.common.effects.GoetyEffects#SWIRLING} on the wearer
 * while worn in a Curios slot.
 * <p>
 * <b>Active — Cyclone Cast (use on ground):</b>
 * casts a {@link Cyclone}, or a {@link FireTornado} when the player wears the unholy set
 * (see {@link CuriosFinder}).
 * <p><b>Active — Updraft (use in mid-air):</b> launches the player upward at the configured
 * rise velocity and marks them with {@link #TAG_FALL_PROTECTED}.
 */
public class GalePlumeFanItem extends Item implements ICurioItem {

    public static final double CYCLONE_VELOCITY = 2.5;
    public static final double CYCLONE_RADIUS = 0.8;
    /**
     * Key in the player's persistent data written by launchUpward. This class only ever sets it to
     * true and never clears it.
     */
    static final String TAG_FALL_PROTECTED = "GoeticLegacyGaleFanFallProtected";

    /** Re-apply {@link GoetyEffects#SWIRLING} every two seconds so it never visibly drops while equipped. */
    private static final int SWIRLING_REFRESH_INTERVAL = 2 * 20;
    /** Effect duration longer than the refresh interval so it stays up between refreshes. */
    private static final int SWIRLING_DURATION = 3 * 20;

    /** Cyclone launch speed used by {@link #castCyclone}. */
    private static final float CYCLONE_SHOOT_SPEED = 0.8F;
    /** Spawns the projectile this many blocks in front of the player so it doesn't clip them. */
    private static final double CYCLONE_SPAWN_OFFSET = 1.5;

    /**
     * Each POTENCY level adds twice the base damage, so level 2 gives base × 5.
     */
    private static final float POTENCY_MULT_PER_LEVEL = 2.0F;
    /**
     * Each DURATION level adds 1.5 times the base life, so level 1 gives base × 2.5.
     */
    private static final float DURATION_MULT_PER_LEVEL = 1.5F;
    /** Each {@link ModEnchantments#RADIUS} level widens the cyclone by this much (1.8 base). */
    private static final float RADIUS_ADD_PER_LEVEL = 0.5F;
    /** Each {@link ModEnchantments#VELOCITY} level speeds the cyclone by this much. */
    private static final float VELOCITY_ADD_PER_LEVEL = 2.5F;

    public GalePlumeFanItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public int m_6473_() {
        return 15;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment == ModEnchantments.POTENCY.get()
                || enchantment == ModEnchantments.RADIUS.get()
                || enchantment == ModEnchantments.DURATION.get()
                || enchantment == ModEnchantments.VELOCITY.get();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Cooldown is checked before the side check, so both sides return early in the same way
        // while it runs.
        ItemStack fan = player.m_21120_(hand);
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(fan);
        }

        // Only the server branch casts or launches. Other sides fall through to the m_19096_
        // result with no effect.
        if (!level.f_46443_ && level instanceof ServerLevel serverLevel) {
            if (player.m_20096_()) {
                castCyclone(serverLevel, player, fan);
                // The cooldown length is read from config on each cast.
                player.m_36335_().m_41524_(this, Config.read(Config.ITEMS.galeFan.cooldownTicks));
            } else {
                launchUpward(player);
                // The mid-air branch uses a fixed 60-tick cooldown instead of the config value.
                player.m_36335_().m_41524_(this, 3 * 20);
            }
        }
        return InteractionResultHolder.m_19096_(fan);
    }

    private void castCyclone(ServerLevel serverLevel, Player player, ItemStack stack) {
        Vec3 lookVec = player.m_20252_(1.0F);
        // Both projectile types receive the look vector in their constructor and go through the
        // same stat setup below.
        AbstractCyclone projectile = CuriosFinder.hasUnholySet(player)
                ? new FireTornado(serverLevel, player, lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_)
                : new Cyclone(serverLevel, player, lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_);
        projectile.setOwner(player);

        int p = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(), stack);
        int d = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), stack);
        int r = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(), stack);
        int v = EnchantmentHelper.m_44843_(ModEnchantments.VELOCITY.get(), stack);
        float baseDmg = Config.read(Config.ITEMS.galeFan.cyclonePotency);
        // Lifetime is 600 ticks plus the configured extra.
        int baseLife = 600 + Config.read(Config.ITEMS.galeFan.cycloneDuration);
        float baseRad = 1.8F;
        float baseVel = (float) CYCLONE_VELOCITY;
        // Each stat is scaled and then cast to int. Example: base damage 4 with POTENCY 2 gives 4
        // × 5 = 20. With VELOCITY 0 the speed is (int) 2.5 = 2; VELOCITY 1 gives 5.
        projectile.setDamage((int) (baseDmg * (1 + p * POTENCY_MULT_PER_LEVEL)));
        projectile.setTotalLife((int) (baseLife * (1 + d * DURATION_MULT_PER_LEVEL)));
        projectile.setBoltSpeed((int) (baseVel + v * VELOCITY_ADD_PER_LEVEL));
        // Size is the only stat kept as a float: RADIUS 2 gives 1.8 + 1.0 = 2.8.
        projectile.setSize(baseRad + r * RADIUS_ADD_PER_LEVEL);
        // Placed 1.5 blocks along the look direction from the player; the vertical start is the
        // m_20188_ value minus 0.2.
        projectile.m_6034_(
                player.m_20185_() + lookVec.f_82479_ * CYCLONE_SPAWN_OFFSET,
                player.m_20188_() - 0.2 + lookVec.f_82480_ * CYCLONE_SPAWN_OFFSET,
                player.m_20189_() + lookVec.f_82481_ * CYCLONE_SPAWN_OFFSET);
        projectile.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_,
                CYCLONE_SHOOT_SPEED, 0.0F);
        // Stats and position are all set before the entity is added to the level.
        serverLevel.m_7967_(projectile);
        serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.WIND.get(), SoundSource.PLAYERS, 0.8F, 1.0F);

        // Compact WindBlow-style burst in front of the player, directed along their look vector.
        spawnWindBlowParticles(serverLevel, player, lookVec);
    }

    private void spawnWindBlowParticles(ServerLevel serverLevel, Player player, Vec3 lookVec) {
        ColorUtil white = ColorUtil.WHITE;
        // The burst centre is 0.9 blocks along the look vector from the player, starting at the
        // m_20188_ height.
        double px = player.m_20185_() + lookVec.f_82479_ * 0.9;
        double py = player.m_20188_() + lookVec.f_82480_ * 0.9;
        double pz = player.m_20189_() + lookVec.f_82481_ * 0.9;
        for (int i = 0; i < 24; i++) {
            // Slow, compact burst: 0.3–0.6 speed along the look vector.
            double vel = 0.3 + serverLevel.m_213780_().m_188500_() * 0.3;
            // The same speed is applied on each axis, so the motion stays parallel to the look
            // vector.
            Vec3 v = lookVec.m_82542_(vel, vel, vel);
            // Each particle is moved off the centre on every axis by half of a random value.
            Vec3 pos = new Vec3(px, py, pz).m_82520_(
                    serverLevel.m_213780_().m_188583_() / 2.0,
                    serverLevel.m_213780_().m_188583_() / 2.0,
                    serverLevel.m_213780_().m_188583_() / 2.0);
            serverLevel.m_8767_(new WindBlowParticleOption(
                            white.red(), white.green(), white.blue(),
                            serverLevel.m_213780_().m_216332_(1, 4),
                            serverLevel.m_213780_().m_188501_() * 0.5F),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    0, v.f_82479_, v.f_82480_, v.f_82481_, 1.0);
        }
    }

    private void launchUpward(Player player) {
        // The tag is written before the velocity change.
        player.getPersistentData().m_128379_(TAG_FALL_PROTECTED, true);
        // Horizontal velocity is cut to 30%, so 0.5 becomes 0.15, and vertical velocity is
        // replaced by the configured riseVelocity.
        player.m_20334_(player.m_20184_().f_82479_ * 0.3,
                Config.read(Config.ITEMS.galeFan.riseVelocity),
                player.m_20184_().f_82481_ * 0.3);
        // f_19864_ is set true after the velocity change, as the mace does after its bounce.
        player.f_19864_ = true;
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.WIND_BLAST.get(), SoundSource.PLAYERS, 0.6F, 1.2F);
        }
    }

    @Override
    public void curioTick(SlotContext ctx, ItemStack stack) {
        // Only players get the effect; any other curio wearer is ignored.
        if (!(ctx.entity() instanceof Player player)) {
            return;
        }

        // The interval is tested against a level-wide counter, so refreshes line up with that
        // counter rather than with the moment the fan was equipped.
        if (player.m_9236_().m_46467_() % SWIRLING_REFRESH_INTERVAL == 0L) {
            player.m_7292_(new MobEffectInstance(
                    GoetyEffects.SWIRLING.get(), SWIRLING_DURATION, 0, true, false));
        }
    }

    @Override
    public void onUnequip(SlotContext ctx, ItemStack newStack, ItemStack stack) {}

    @Override
    public boolean canEquipFromUse(SlotContext ctx, ItemStack stack) {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.passive_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.passive"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.active_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.active_air"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.active_ground"));
        tooltip.add(Component.m_237119_());
    }
}
