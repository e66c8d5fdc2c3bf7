/*
 * Reacts at LOWEST priority to damage on an enemy when BookProcAttribution traces the attack to an
 * owner whose Peeping book has its correction enabled. Two independent rolls against configured
 * chances may then spawn a VoidShock near the caster and cast a VoidBomb from it. Both use a
 * potency equal to the whole part of the damage. Each spawn must also pass allowSummon for a
 * projectile, and runs between NightCubeSummonUtil push and pop.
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

/** Peeping correction: damage to an enemy may spawn a VoidShock and cast a VoidBomb, each by configured chance. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PeepingBookEffects {
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "peeping_book");
    private PeepingBookEffects() {}

    public static boolean correction(Player owner) {
        return ItemEffectQuery.book(owner, stack -> stack.m_41720_() instanceof PeepingBookItem
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack))
                .filter(book -> book.correctionEnabled(CORRECTION)).isPresent();
    }

    /**
     * Damage from these sources never procs, so a VoidShock spawned here cannot set off further
     * rolls.
     */
    private static boolean excluded(Entity entity) {
        return entity instanceof VoidShock || entity instanceof VoidShockBomb
                || entity != null && entity.getClass().getSimpleName().equals("EchoingStrikeEntity");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || !BookProcAttribution.eligible(
                event.getEntity(), event.getSource(), event.getAmount())) return;
        if (excluded(event.getSource().m_7640_()) || excluded(event.getSource().m_7639_())) return;
        BookProcAttribution.Attack attack = BookProcAttribution.attack(event.getSource());
        if (attack == null || !BookProcAttribution.enemy(attack, event.getEntity())
                || !correction(attack.owner()) || !(attack.caster().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity caster = attack.caster();
        Player owner = attack.owner();
        // Truncated: 7.9 damage gives potency 7, and anything under 1 gives 0.
        int potency = (int) event.getAmount();
        // Each roll draws a fresh random value from the level and compares it with its own
        // configured chance, so both, one or neither effect may fire.
        if (level.f_46441_.m_188501_() < Config.VIOLENCE_SCROLL.voidShockChance.get().floatValue()
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            NightCubeSummonUtil.push(caster, owner, "peeping_book");
            // The finally pop keeps push and pop paired even if creating or adding the shock
            // throws.
            try {
                VoidShock shock = new VoidShock(caster, event.getEntity(), level);
                // The shock starts at a random horizontal offset in the range -3 to 3 on each
                // axis, one block above the caster's height.
                Vec3 pos = caster.m_20182_().m_82520_(level.f_46441_.m_216339_(-3, 3), caster.m_20206_() + 1.0D,
                        level.f_46441_.m_216339_(-3, 3));
                shock.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                shock.setPower(Vec3.f_82478_, 10);
                shock.setExtraDamage(potency);
                shock.setExtraRadius(Config.VIOLENCE_SCROLL.voidShockExtraRadius.get().floatValue());
                level.m_7967_(shock);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
        if (level.f_46441_.m_188501_() < Config.VIOLENCE_SCROLL.voidBombChance.get().floatValue()
                && NightCubeSummonUtil.allowSummon(owner, NightCubeSummonUtil.SummonKind.PROJECTILE)) {
            // A fresh spell supplies its default stats, with potency set to the truncated damage
            // and velocity to 1.
            SpellStat stat = new VoidBombSpell().defaultStats().setPotency(potency).setVelocity(1.0F);
            NightCubeSummonUtil.push(caster, owner, "peeping_book");
            try {
                new VoidBombSpell().SpellResult(level, caster, ItemStack.f_41583_, stat);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
    }
}
