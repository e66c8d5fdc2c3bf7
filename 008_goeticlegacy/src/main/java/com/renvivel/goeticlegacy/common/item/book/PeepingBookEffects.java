/*
 * Listens for damage at the lowest priority and, when BookProcAttribution ties the hit to an enemy
 * of a player whose enabled Peeping book has the peeping_book correction on, may launch a
 * VoidShock at the victim and may cast a VoidBombSpell from the caster. The two procs roll
 * separately, and each spawn sits between a NightCubeSummonUtil push and a pop in a finally block,
 * so the summon context is restored even if spawning throws. Damage whose direct or causing entity
 * is a VoidShock, a VoidShockBomb or an EchoingStrikeEntity never procs.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.projectiles.VoidShock;
import com.Polarice3.Goety.common.entities.projectiles.VoidShockBomb;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.void_spells.VoidBombSpell;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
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

/** Peeping book correction procs on damage. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PeepingBookEffects {
    /**
     * Correction id that correction() checks. A book must have it enabled before either proc can
     * roll.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "peeping_book");

    private PeepingBookEffects() {}

    /**
     * Finds an active Peeping book with this correction enabled.
     *
     * @param owner player whose books are searched
     * @return true when an enabled Peeping book grants the correction
     */
    public static boolean correction(Player owner) {
        // Searches the owner's books for a PeepingBookItem whose passive is not toggled off, then
        // requires the correction flag on the returned context. No matching book, or a disabled
        // correction, gives false.
        return ItemEffectQuery.book(owner, stack -> stack.m_41720_() instanceof PeepingBookItem
                        && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack))
                .filter(context -> context.correctionEnabled(CORRECTION))
                .isPresent();
    }

    /**
     * The last test compares the simple class name, not a type, so a class named
     * EchoingStrikeEntity matches whatever its package. The null check is needed because
     * getClass() would throw on a source with no entity.
     */
    private static boolean excluded(Entity entity) {
        return entity instanceof VoidShock
                || entity instanceof VoidShockBomb
                || entity != null && entity.getClass().getSimpleName().equals("EchoingStrikeEntity");
    }

    /**
     * LOWEST priority runs this after other handlers, so the amount already carries their changes
     * and a cancellation by any of them is seen here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || !BookProcAttribution.eligible(event.getEntity(),
                event.getSource(), event.getAmount())) return;
        if (excluded(event.getSource().m_7640_()) || excluded(event.getSource().m_7639_())) return;
        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        // Also stops when the attack can't be attributed, when the victim isn't an enemy of the
        // attack, when the owner lacks the correction, or when the caster's level isn't a
        // ServerLevel. The pattern binding supplies level to the rest of the method.
        if (attack == null || !BookProcAttribution.enemy(attack, event.getEntity())
                || !correction(attack.owner()) || !(attack.caster().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity caster = attack.caster();
        Player owner = attack.owner();
        // The cast truncates toward zero: 7.9 damage gives 7 and 0.5 gives 0. The same value is
        // the shock's extra damage and the bomb's potency.
        int potency = (int) event.getAmount();
        // The draw from f_46441_ is compared with peeperVoidShockChance. Because of
        // short-circuiting, allowSummon for PROJECTILE is only asked when the roll succeeds.
        if (level.f_46441_.m_188501_() < Config.read(Config.BOOKS.peeperVoidShockChance).floatValue()
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            // Push comes before the VoidShock is built, so it is created under this owner's summon
            // context. The finally block pops it on every path.
            NightCubeSummonUtil.push(caster, owner, "peeping_book");
            try {
            VoidShock shock = new VoidShock(caster, event.getEntity(), level);
            // The spawn point is the caster's position offset by m_216339_(-3, 3) on the first and
            // third axes, and by the caster's m_20206_ plus 1.0 on the second.
            var pos = caster.m_20182_().m_82520_(level.f_46441_.m_216339_(-3, 3),
                    caster.m_20206_() + 1.0,
                    level.f_46441_.m_216339_(-3, 3));
            shock.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            shock.setPower(Vec3.f_82478_, 10);
            shock.setExtraDamage(potency);
            shock.setExtraRadius(Config.read(Config.BOOKS.peeperVoidShockExtraRadius).floatValue());
            level.m_7967_(shock);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
        // This roll is independent of the first, so one hit can give both procs, either one or
        // neither. allowSummon is asked again here, after any shock was spawned.
        if (level.f_46441_.m_188501_() < Config.read(Config.BOOKS.peeperVoidBombChance).floatValue()
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            // Stats start from the spell's defaults, with potency set to the truncated damage and
            // velocity to 1. A second VoidBombSpell instance then casts with ItemStack.f_41583_ as
            // the stack.
            SpellStat stat = new VoidBombSpell().defaultStats().setPotency(potency).setVelocity(1);
            NightCubeSummonUtil.push(caster, owner, "peeping_book");
            try {
                new VoidBombSpell().SpellResult(level, caster, ItemStack.f_41583_, stat);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
    }
}
