/*
 * On each living damage event, a hit credited to a player whose Peeping book correction is enabled
 * may fire one projectile from the acting entity. The void bomb is tried first, and a successful
 * cast ends the handler; otherwise the void shock gets its own independent roll. Both go through
 * NightCubeSummonUtil for per-channel cooldowns, projectile summon limits and casting under the
 * PEEPING_BOOK profile.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.projectiles.MagicFire;
import com.Polarice3.Goety.common.entities.projectiles.VoidShock;
import com.Polarice3.Goety.common.entities.projectiles.VoidShockBomb;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.void_spells.VoidBombSpell;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeProcCooldowns;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonProducts;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PeepingBookEffects {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "peeping_book");
    /**
     * Passed to hasSecondaryHeadroom for the void bomb only; the shock does not check it.
     */
    private static final int VOID_BOMB_SECONDARY_HEADROOM = 13;

    private PeepingBookEffects() {
    }

    /**
     * True only when the owner holds a Peeping book whose passive is enabled and whose CORRECTION
     * entry is on.
     */
    public static boolean correction(Player owner) {
        return ItemEffectQuery.book(owner, stack -> stack.m_41720_() instanceof PeepingBookItem
                        && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack))
                .filter(book -> book.correctionEnabled(CORRECTION))
                .isPresent();
    }

    private static boolean excluded(Entity entity) {
        // Because && binds tighter than ||, the null check guards only the getClass call;
        // instanceof is already false for null. Damage whose direct or causing entity is one of
        // these, including the VoidShock this handler spawns, never procs.
        return entity instanceof VoidShock
                || entity instanceof VoidShockBomb
                || entity instanceof MagicFire
                || entity != null
                && entity.getClass().getSimpleName().equals("EchoingStrikeEntity");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled()
                || !BookProcAttribution.eligible(event.getEntity(), event.getSource(), event.getAmount())
                || excluded(event.getSource().m_7640_())
                || excluded(event.getSource().m_7639_())) {
            return;
        }
        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        if (attack == null
                || !BookProcAttribution.enemy(attack, event.getEntity())
                || !correction(attack.owner())
                || !(attack.caster().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity caster = attack.caster();
        Player owner = attack.owner();
        // Damage is truncated to an int for potency, so 7.9 becomes 7.
        int potency = (int) event.getAmount();
        // The random roll is last, so no roll is drawn unless the cooldown, summon limit and
        // headroom checks all pass. Example: a chance of 0.25 and a roll of 0.1 casts the bomb.
        if (NightCubeSummonUtil.isProcReady(owner, NightCubeProcCooldowns.Channel.PEEPING_VOID_BOMB)
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)
                && NightCubeSummonUtil.hasSecondaryHeadroom(owner, VOID_BOMB_SECONDARY_HEADROOM)
                && level.f_46441_.m_188501_() < Config.read(Config.BOOKS.peeperVoidBombChance).floatValue()) {
            SpellStat stat = new VoidBombSpell().defaultStats().setPotency(potency).setVelocity(1.0F);
            if (NightCubeSummonUtil.castProjectile(caster, owner, NightCubeSummonProducts.Profile.PEEPING_BOOK,
                    NightCubeProcCooldowns.Channel.PEEPING_VOID_BOMB,
                    () -> new VoidBombSpell().SpellResult(level, caster, ItemStack.f_41583_, stat))) {
                // A successful bomb ends the handler, so one hit fires at most one projectile; a
                // failed cast falls through to the shock roll.
                return;
            }
        }
        if (NightCubeSummonUtil.isProcReady(owner, NightCubeProcCooldowns.Channel.PEEPING_VOID_SHOCK)
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)
                && level.f_46441_.m_188501_() < Config.read(Config.BOOKS.peeperVoidShockChance).floatValue()) {
            NightCubeSummonUtil.castProjectile(caster, owner, NightCubeSummonProducts.Profile.PEEPING_BOOK,
                    NightCubeProcCooldowns.Channel.PEEPING_VOID_SHOCK, () -> {
                // The damaged entity is given to the shock as its target.
                VoidShock shock = new VoidShock(caster, event.getEntity(), level);
                // Spawned one block above the caster's height, with horizontal offsets drawn by
                // m_216339_(-3, 3) on x and z.
                Vec3 pos = caster.m_20182_().m_82520_(level.f_46441_.m_216339_(-3, 3),
                        caster.m_20206_() + 1.0, level.f_46441_.m_216339_(-3, 3));
                shock.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                // Zero initial motion with power 10; extra damage equals the truncated hit damage,
                // and extra radius comes from config.
                shock.setPower(Vec3.f_82478_, 10);
                shock.setExtraDamage(potency);
                shock.setExtraRadius(Config.read(Config.BOOKS.peeperVoidShockExtraRadius).floatValue());
                level.m_7967_(shock);
            });
        }
    }
}
