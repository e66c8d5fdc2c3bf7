/*
 * Runs only on the server and reacts to an item found in a player's "spellstone" curio slot; it
 * also holds helpers that find that item and fire a beam attack. Each tick it records whether the
 * item is present, adds or removes a bonus to one attribute that applies only with an empty main
 * hand, and strips two mob effects. When the holder dies it can spawn a warden carrying a
 * countdown, which the same tick handler decrements until the warden is removed. Kills by the
 * holder grant soul energy, and their experience drop is replaced by sculk spreading at the kill
 * position.
 */
package com.renvivel.goeticlegacy.event.spellstone;

import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.SculkHeartItem;
import com.renvivel.goeticlegacy.event.attribute.MagicDamageHandler;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SculkSpreader;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SculkHeartHandler {

    /**
     * Key of a boolean in the player's persistent data, rewritten on every server tick with
     * whether the item is equipped.
     */
    private static final String TAG_MUFFLED = "SculkHeartMuffled";
    /**
     * Fixed id that lets this handler find, compare and remove its own modifier without touching
     * other modifiers on the same attribute.
     */
    private static final UUID UNARMED_DAMAGE_UUID = UUID.fromString("f1a2b3c4-d5e6-7890-abcd-ef1234567890");

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;

        // Only wardens tagged by onPlayerDeath have a positive counter; other wardens read 0 and
        // are left alone. A counter of 200 removes the warden after 200 ticks. Wardens always
        // return here, so they never reach the player logic.
        if ((Object) entity instanceof Warden warden) {
            int despawn = warden.getPersistentData().m_128451_("SculkHeartWardenDespawn");
            if (despawn > 0) {
                despawn--;
                warden.getPersistentData().m_128405_("SculkHeartWardenDespawn", despawn);
                if (despawn <= 0) {
                    warden.m_146870_();
                }
            }
            return;
        }

        if (!(entity instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        boolean hasItem = hasSculkHeart(player);
        // The flag is written before the check below, so removing the item clears it on the next
        // tick.
        player.getPersistentData().m_128379_(TAG_MUFFLED, hasItem);

        if (!hasItem) {
            // Clearing the modifier here keeps the bonus from outliving the item.
            removeUnarmedDamage(player);
            return;
        }

        player.m_21195_(MobEffects.f_216964_);
        player.m_21195_(MobEffects.f_19610_);

        applyUnarmedDamage(player);
    }

    private static void applyUnarmedDamage(Player player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22281_);
        if (attr == null) return;

        // The bonus is read from config on every call, so a changed value takes effect on the next
        // tick.
        double bonus = (double) Config.read(Config.ITEMS.sculkHeart.unarmedDamageBonus);

        // Any item in the main hand strips the modifier, so the bonus only counts while unarmed.
        if (!player.m_21205_().m_41619_()) {
            removeUnarmedDamage(player);
            return;
        }

        AttributeModifier old = attr.m_22111_(UNARMED_DAMAGE_UUID);
        // A modifier that already holds the current amount is kept, which avoids a remove and add
        // every tick. A changed config amount fails this check and is replaced.
        if (old != null && old.m_22218_() == bonus) return;

        // The stale modifier goes first, because the attribute instance rejects a second modifier
        // with the same id.
        attr.m_22120_(UNARMED_DAMAGE_UUID);
        attr.m_22125_(new AttributeModifier(UNARMED_DAMAGE_UUID, "SculkHeart unarmed bonus", bonus, AttributeModifier.Operation.ADDITION));
    }

    private static void removeUnarmedDamage(Player player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22281_);
        if (attr != null) {
            attr.m_22120_(UNARMED_DAMAGE_UUID);
        }
    }

    @SubscribeEvent
    public static void onPlayerKill(LivingDeathEvent event) {
        LivingEntity killed = event.getEntity();
        if (killed.m_9236_().f_46443_) return;

        Player player = null;
        // Only a player named as the source's entity counts, so kills with no player behind them
        // give nothing.
        if (event.getSource().m_7639_() instanceof Player attackingPlayer) {
            player = attackingPlayer;
        }

        if (player == null) return;
        if (!hasSculkHeart(player)) return;

        int maxSoul = GoetySoulEnergyHelper.getMaxSoulEnergy(player);
        if (maxSoul > 0) {
            // The cast covers the whole product. For example, a max of 1000 at 5 percent gives 50,
            // while a max of 10 at 5 percent gives 0.5, truncated to 0, and the floor of 1
            // applies.
            int gain = Math.max(1, (int) (maxSoul * ((double) Config.read(Config.ITEMS.sculkHeart.soulGainPercent)) / 100));
            GoetySoulEnergyHelper.addSoulEnergy(player, gain);
        }
    }

    /**
     * Lowest priority plus the cancel check means the warden only appears once every other
     * listener has let the death stand.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!hasSculkHeart(player)) return;
        if (!((boolean) Config.read(Config.ITEMS.sculkHeart.summonWardenOnDeath))) return;

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            BlockPos pos = player.m_20183_();
            Warden warden = EntityType.f_217015_.m_262496_(serverLevel, pos, MobSpawnType.TRIGGERED);
            if (warden != null) {
                // The warden is set against the killer only when the source names a living entity.
                // Otherwise it spawns with no killer passed to it.
                if (event.getSource().m_7639_() instanceof LivingEntity killer) {
                    warden.m_219459_(killer);
                    warden.m_21561_(true);
                }
                warden.m_21530_();
                // This countdown is the value that onLivingTick decrements once per tick until the
                // warden is removed.
                warden.getPersistentData().m_128405_("SculkHeartWardenDespawn", (int) Config.read(Config.ITEMS.sculkHeart.wardenDespawnTicks));
            }
        }
    }

    @SubscribeEvent
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        Player player = event.getAttackingPlayer();
        if (player == null) return;
        if (!hasSculkHeart(player)) return;

        // Cancelling happens before the zero check, so a holder's kills drop no experience in any
        // case.
        event.setCanceled(true);

        int originalXp = event.getOriginalExperience();
        if (originalXp <= 0) return;

        // For example, 50 xp with a divisor of 10 gives 5 charge, and 3 xp gives 0, raised to 1.
        int spreadAmount = Math.max(1, originalXp / (int) Config.read(Config.ITEMS.sculkHeart.sculkXpDivisor));

        if (event.getEntity().m_9236_() instanceof ServerLevel serverLevel) {
            BlockPos killPos = event.getEntity().m_20183_();

            // Each kill gets a new spreader holding one charge at the kill position, so no spread
            // state carries between kills.
            SculkSpreader spreader = SculkSpreader.m_222254_();
            spreader.m_222266_(killPos, spreadAmount);

            // Run the spreader until its cursors are used up, capped at a fixed number of steps
            for (int safety = 0; !spreader.m_222283_().isEmpty() && safety < 500; safety++) {
                spreader.m_222255_(serverLevel, killPos, serverLevel.f_46441_, true);
            }

            serverLevel.m_5594_(null, killPos, SoundEvents.f_215740_, SoundSource.BLOCKS, 2.0f, 0.6f + serverLevel.f_46441_.m_188501_() * 0.4f);
        }
    }

    @SubscribeEvent
    public static void onSonicBoomAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!hasSculkHeart(player)) return;

        // Only this one damage type is cancelled; every other attack on the holder goes through.
        if (event.getSource().m_276093_(DamageTypes.f_268679_)) {
            event.setCanceled(true);
        }
    }

    public static boolean hasSculkHeart(Player player) {
        return !findSculkHeart(player).m_41619_();
    }

    public static ItemStack findSculkHeart(Player player) {
        // Without that mod loaded the result is always empty, so hasSculkHeart is false and every
        // handler above does nothing.
        if (!ModList.get().isLoaded("enigmaticlegacy")) return ItemStack.f_41583_;
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .map(handler -> {
                    // Only the "spellstone" slot type is searched, and the first matching stack
                    // wins. A missing inventory or slot type yields the empty stack.
                    ICurioStacksHandler equipped = handler.getStacksHandler("spellstone").orElse(null);
                    if (equipped == null) return ItemStack.f_41583_;
                    for (int i = 0; i < equipped.getSlots(); i++) {
                        ItemStack stack = equipped.getStacks().getStackInSlot(i);
                        if (stack.m_41720_() instanceof SculkHeartItem) {
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                })
                .orElse(ItemStack.f_41583_);
    }

    public static float calcSonicBoomDamage(Player player) {
        // Damage is (base + potency × per-level) × the multiplier attribute's value. For example,
        // base 10, potency 2 and 2 per level give 14, and a multiplier of 1.5 gives 21.
        float base = Config.read(Config.ITEMS.sculkHeart.sonicBoomBaseDamage).floatValue();
        float potency = WandUtil.getPotencyLevel(player);
        base += potency * Config.read(Config.ITEMS.sculkHeart.sonicBoomPotencyPerLevel).floatValue();
        AttributeInstance magicAttr = player.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        if (magicAttr != null) {
            base *= (float) magicAttr.m_22135_();
        }
        return base;
    }

    public static void fireSonicBoom(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        if (!(level instanceof ServerLevel serverLevel)) return;

        float damage = calcSonicBoomDamage(player);
        int range = (int) Config.read(Config.ITEMS.sculkHeart.sonicBoomRange);

        // The start point is the position plus a fixed 1.6 upward, not the player's actual eye
        // height.
        Vec3 eyePos = player.m_20182_().m_82520_(0, 1.6F, 0);
        Vec3 lookVec = player.m_20154_();
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(range));

        // With a unit-length look vector the distance equals range, so a range of 15 places
        // particles at i = 1 to 20, six blocks past the end point.
        for (int i = 1; i < Mth.m_14107_(endPos.m_82554_(eyePos)) + 7; i++) {
            Vec3 particlePos = eyePos.m_82549_(lookVec.m_82490_(i));
            serverLevel.m_8767_(ParticleTypes.f_235902_, particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 1, 0, 0, 0, 0);
        }

        Entity rawTarget = MobUtil.getSingleTarget(serverLevel, player, range, 3.0);
        if (rawTarget instanceof LivingEntity target) {
            // The damage goes in pre-scaled because calcSonicBoomDamage has already applied the
            // magic multiplier.
            MagicDamageHandler.hurtPreScaled(target, player.m_269291_().m_269285_(player), damage);

            // Knockback shrinks as the attribute value rises: 0.4 gives 1.5, and 1.0 gives none.
            double knockback = 2.5 * (1.0 - target.m_21133_(Attributes.f_22278_));
            // The push points from the start point toward the target, horizontally scaled, with a
            // fixed upward 0.5.
            Vec3 pushVec = target.m_20182_().m_82546_(eyePos).m_82541_();
            target.m_5997_(pushVec.f_82479_ * knockback, 0.5, pushVec.f_82481_ * knockback);
        } else {
            // With no living target the particles still show, but no sound plays.
            return;
        }

        serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 3.0f, 1.0f);
    }
}
