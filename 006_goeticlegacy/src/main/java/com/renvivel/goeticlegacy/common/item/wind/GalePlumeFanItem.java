/*
 * A worn charm with two abilities on use and one passive effect. On the server, using it while
 * standing on the ground fires a cyclone projectile along the look direction; using it in the air
 * flings the player upward. Either use then starts a cooldown, and further uses fail until it
 * ends. castCyclone builds a FireTornado when CuriosFinder.hasUnholySet is true and a Cyclone
 * otherwise. It scales the cyclone's damage, lifetime, speed and size from config values and the
 * fan's enchantment levels, then spawns it with sound and particles. While worn, curioTick keeps
 * Swirling applied.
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
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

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
 * Gale Plume Fan — curios charm item.
 *
 * ACTIVE (use):
 *    grounded → cast a cyclone (FireTornado with the Unholy Set) in the look direction
 *    airborne → launch upward (60 tick cooldown)
 *
 * PASSIVE — Swirling status while worn
 */
public class GalePlumeFanItem extends Item implements ICurioItem {

    // ── NBT tag key ──────────────────────────────────────────────────────────
    static final String TAG_FALL_PROTECTED = "GoeticLegacyGaleFanFallProtected";

    // ── Swirling status constants ────────────────────────────────────────────
    private static final int SWIRLING_REFRESH_INTERVAL = 40;
    /**
     * Lasts longer than the 40-tick refresh interval, so each reapplication arrives 20 ticks
     * before the previous one expires and the effect never lapses while the fan is worn.
     */
    private static final int SWIRLING_DURATION         = 60;

    // ── Cyclone physics ──────────────────────────────────────────────────────
    private static final float  CYCLONE_SHOOT_SPEED   = 0.8F;
    /**
     * Distance in blocks along the look vector between the spawn point and the player's eyes, so
     * the cyclone appears in front of the player rather than inside them.
     */
    private static final double CYCLONE_SPAWN_OFFSET  = 1.5;

    // ── Enchantment multipliers ──────────────────────────────────────────────
    private static final float POTENCY_MULT_PER_LEVEL  = 2.0F;
    /**
     * Damage and lifetime are multiplicative: base × (1 + mult × level). For example, a base
     * damage of 4 at Potency 2 gives 4 × (1 + 2 × 2) = 20.
     */
    private static final float DURATION_MULT_PER_LEVEL = 1.5F;
    /**
     * Radius and Velocity are additive: each level adds a flat amount on top of the base value.
     */
    private static final float RADIUS_ADD_PER_LEVEL    = 0.5F;
    private static final float VELOCITY_ADD_PER_LEVEL  = 2.5F;

    public GalePlumeFanItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public int m_6473_() {
        return 15;
    }

    // ── Enchantment compatibility ────────────────────────────────────────────

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment == ModEnchantments.POTENCY.get()
                || enchantment == ModEnchantments.RADIUS.get()
                || enchantment == ModEnchantments.DURATION.get()
                || enchantment == ModEnchantments.VELOCITY.get();
    }

    // ── Use item — active cyclone / upward launch ────────────────────────────

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack fan = player.m_21120_(hand);
        // While the fan is on cooldown, the use fails and nothing else happens.
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(fan);
        }

        // Only the server spawns the cyclone or changes velocity. The client returns the same
        // success result without acting.
        if (!level.f_46443_ && level instanceof ServerLevel server) {
            if (player.m_20096_()) {
                // Ground active: cast a cyclone in the look direction
                castCyclone(server, player, fan);
                // The ground cooldown comes from config, while the air launch always uses a fixed
                // 60 ticks.
                player.m_36335_().m_41524_(this, Config.GALE_FAN.cooldownTicks.get());
            } else {
                // Air active: launch upward
                launchUpward(player);
                player.m_36335_().m_41524_(this, 60);
            }
        }
        return InteractionResultHolder.m_19096_(fan);
    }

    // ── Cyclone helpers ──────────────────────────────────────────────────────

    private void castCyclone(ServerLevel server, Player player, ItemStack fan) {
        Vec3 look = player.m_20252_(1.0F);
        AbstractCyclone cyclone = CuriosFinder.hasUnholySet(player)
                ? new FireTornado(server, player, look.f_82479_, look.f_82480_, look.f_82481_)
                : new Cyclone(server, player, look.f_82479_, look.f_82480_, look.f_82481_);
        // Sets the player as the cyclone's owner in addition to passing them to the constructor.
        cyclone.setOwner(player);

        // ── Read item enchantment levels ──────────────────────────────────
        int potencyLvl  = EnchantmentHelper.m_44843_(ModEnchantments.POTENCY.get(),  fan);
        int durationLvl = EnchantmentHelper.m_44843_(ModEnchantments.DURATION.get(), fan);
        int radiusLvl   = EnchantmentHelper.m_44843_(ModEnchantments.RADIUS.get(),   fan);
        int velocityLvl = EnchantmentHelper.m_44843_(ModEnchantments.VELOCITY.get(), fan);

        // Apply base config values + enchantment multipliers
        float baseDmg  = Config.GALE_FAN.cyclonePotency.get();
        // Lifetime starts at 600 ticks, and the config value is added on top before the Duration
        // multiplier applies.
        int   baseLife = 600 + Config.GALE_FAN.cycloneDuration.get();
        float baseRad  = 1.0F + Config.GALE_FAN.cycloneRadius.get().floatValue();
        float baseVel  = Config.GALE_FAN.cycloneVelocity.get().floatValue();

        // Each int cast truncates the result. For example, a base speed of 1.5 with Velocity 0
        // gives a bolt speed of 1, and a base damage of 3 at Potency 1 gives 3 × 3 = 9.
        cyclone.setDamage((int) (baseDmg * (1.0F + POTENCY_MULT_PER_LEVEL  * potencyLvl)));
        cyclone.setTotalLife((int) (baseLife * (1.0F + DURATION_MULT_PER_LEVEL * durationLvl)));
        cyclone.setBoltSpeed((int) (baseVel + VELOCITY_ADD_PER_LEVEL * velocityLvl));
        cyclone.setSize(baseRad + RADIUS_ADD_PER_LEVEL * radiusLvl);

        // The spawn point is 0.2 below eye height, pushed 1.5 blocks along the look vector.
        cyclone.m_6034_(
                player.m_20185_()   + look.f_82479_ * CYCLONE_SPAWN_OFFSET,
                player.m_20188_() - 0.2  + look.f_82480_ * CYCLONE_SPAWN_OFFSET,
                player.m_20189_()   + look.f_82481_ * CYCLONE_SPAWN_OFFSET
        );
        // Shoots at speed 0.8 with zero inaccuracy, so the cyclone follows the look direction
        // exactly.
        cyclone.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, CYCLONE_SHOOT_SPEED, 0.0F);
        server.m_7967_(cyclone);

        server.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.WIND.get(), SoundSource.PLAYERS, 0.8F, 1.0F);

        // WindBlow particles forward-directed burst for active cyclone feedback
        spawnWindBlowParticles(server, player, look);
    }

    private void spawnWindBlowParticles(ServerLevel server, Player player, Vec3 look) {
        // Forward burst of wind-blow particles in the cast direction
        ColorUtil staffColor = ColorUtil.WHITE;
        // The burst is centred 0.9 blocks ahead of the eyes, slightly closer than the cyclone's
        // spawn point.
        double centerX = player.m_20185_() + look.f_82479_ * 0.9;
        double centerY = player.m_20188_() + look.f_82480_ * 0.9;
        double centerZ = player.m_20189_() + look.f_82481_ * 0.9;
        for (int i = 0; i < 24; i++) {
            // Each particle's speed is a random value from 0.3 up to 0.6, scaled along the look
            // vector.
            double speed = 0.3 + server.m_213780_().m_188500_() * 0.3;
            Vec3 velocity = look.m_82542_(speed, speed, speed);
            // Gaussian jitter is halved to keep the burst tight around its centre.
            Vec3 worldPos = new Vec3(centerX, centerY, centerZ)
                    .m_82520_(server.m_213780_().m_188583_() / 2, server.m_213780_().m_188583_() / 2, server.m_213780_().m_188583_() / 2);
            // A count of 0 makes the server treat the three offset values as the particle's motion
            // vector, with 1.0 as its scale. This is why the burst flies forward instead of
            // scattering.
            server.m_8767_(GoetyParticleHelper.createWindBlow(
                            staffColor,
                            server.m_213780_().m_216332_(1, 4),
                            server.m_213780_().m_188501_() * 0.5f),
                    worldPos.f_82479_, worldPos.f_82480_, worldPos.f_82481_,
                    0,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
        }
    }

    /**
     * Sets the fall-protection flag in persistent data before changing velocity. The flag is
     * stored on the player and is never cleared in this class.
     */
    private void launchUpward(Player player) {
        // Mark the player as protected from the following fall
        player.getPersistentData().m_128379_(TAG_FALL_PROTECTED, true);
        // Keeps only 30% of horizontal momentum and replaces vertical speed with the configured
        // rise velocity, so the launch height does not depend on how fast the player was falling.
        player.m_20334_(
                player.m_20184_().f_82479_ * 0.3,
                Config.GALE_FAN.riseVelocity.get(),
                player.m_20184_().f_82481_ * 0.3
        );
        // Marks the player's velocity as changed so the new motion is sent to the client.
        player.f_19864_ = true;

        if (player.m_9236_() instanceof ServerLevel server) {
            server.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.WIND_BLAST.get(), SoundSource.PLAYERS, 0.6F, 1.2F);
        }
    }

    // ── ICurioItem — passive effects ─────────────────────────────────────────

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // Only players receive the passive effect; other entities wearing the charm are ignored.
        if (!(slotContext.entity() instanceof Player player)) return;

        // Continuously apply Swirling status (every SWIRLING_REFRESH_INTERVAL ticks)
        if (player.m_9236_().m_46467_() % SWIRLING_REFRESH_INTERVAL == 0) {
            // Runs on the game ticks divisible by 40 and applies level 0 Swirling for 60 ticks,
            // flagged ambient and with particles hidden.
            player.m_7292_(new MobEffectInstance(
                    GoetyEffects.SWIRLING.get(),
                    SWIRLING_DURATION,
                    0, true, false));
        }
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Using the item triggers its abilities, so it can only be equipped through the curio
        // slots.
        return false; // not equipped by right-clicking
    }

    // ── Tooltip ──────────────────────────────────────────────────────────────

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flagIn) {
        // Adds the passive section, then the active section with its air and ground lines, each
        // followed by a blank line as a separator.
        super.m_7373_(stack, level, tooltip, flagIn);
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.passive_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.passive"));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.active_title"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.active_air"));
        tooltip.add(Component.m_237115_("info.goeticlegacy.gale_plume_fan.active_ground"));
        tooltip.add(Component.m_237119_());
    }

}
