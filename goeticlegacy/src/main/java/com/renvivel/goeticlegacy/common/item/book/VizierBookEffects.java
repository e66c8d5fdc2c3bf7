/*
 * Replaces a Goety vex spell cast with tormentor servants when the caster holds an active vizier
 * book and the config flag allows it. It also removes book-generated equipment from those
 * servants' drops. context finds the qualifying book, and both correction and replaceVex build on
 * it. replaceVex wraps its summon loop in a NightCubeSummonUtil push/pop pair, so each per-summon
 * allowSummon check runs inside the vizier_book summon context, and tormentorCount decides how
 * many attempts are made.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.VexSpell;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.event.passive.GuideBookPassiveToggleHandler;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VizierBookEffects {
    /**
     * Key that correction passes to the book context's correctionEnabled check.
     */
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "vizier_book");

    private VizierBookEffects() {}

    /**
     * Delegates to ItemEffectQuery.book with a predicate that accepts only VizierBookItem stacks
     * whose passive has not been disabled through GuideBookPassiveToggleHandler; the Optional is
     * empty when no stack qualifies.
     */
    public static Optional<ItemEffectContext> context(Player player) {
        return ItemEffectQuery.book(player, stack -> stack.m_41720_() instanceof VizierBookItem
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    /**
     * True only when a qualifying book exists and its context reports correction enabled for
     * CORRECTION.
     */
    public static boolean correction(Player player) {
        return context(player).filter(book -> book.correctionEnabled(CORRECTION)).isPresent();
    }

    /**
     * Returns false with no side effects when the caster is not a player, has no active book, or
     * the config flag is off, which lets the caller fall back to its own vex behaviour; otherwise
     * it returns true even if no servant was added.
     */
    public static boolean replaceVex(VexSpell self, ServerLevel worldIn, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        if (!(caster instanceof Player player) || context(player).isEmpty() || !(boolean)Config.read(Config.BOOKS.vizierTormentorEnabled)) {
            return false;
        }
        // Runs once per cast, before the loop, whatever the number of successful summons.
        self.commonResult(worldIn, caster);
        int potency = spellStat.getPotency();
        int duration = spellStat.getDuration();
        // An enchanted focus adds its potency level, and adds the duration enchantment level plus
        // one; for example, duration 1 with level 2 becomes 4, which then multiplies the lifespan
        // below.
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }
        int count = tormentorCount(self.rightStaff(staff), worldIn.f_46441_);
        int successful = 0;
        // The finally block always pairs this push with pop, so the summon context is cleared even
        // if spawning throws.
        NightCubeSummonUtil.push(player, player, "vizier_book");
        try {
            for (int i = 0; i < count; i++) {
                // A denied attempt still uses up an iteration, so fewer than count servants may be
                // made.
                if (!NightCubeSummonUtil.allowSummon(player, NightCubeSummonUtil.SummonKind.LIVING)) {
                    continue;
                }
                BlockPos spawnPos = caster.m_20183_().m_7918_(-2 + caster.m_217043_().m_188503_(5), 1, -2 + caster.m_217043_().m_188503_(5));
                TormentorServant servant = new TormentorServant(ModEntities.TORMENTOR_SERVANT.get(), worldIn);
                servant.setTrueOwner(caster);
                servant.setBoundOrigin(spawnPos);
                servant.setHasLifespan(true);
                servant.setLifespan(MobUtil.getSummonLifespan(worldIn) * duration);
                servant.m_20035_(spawnPos, 0.0F, 0.0F);
                servant.m_6518_(worldIn, caster.m_9236_().m_6436_(spawnPos), MobSpawnType.MOB_SUMMONED, null, null);
                servant.installBookEquipment(potency);
                // setTarget below may replace this target, so the later check re-validates
                // whatever target ends up set.
                if (servant.canAttackAsServant(player.m_21214_())) {
                    servant.m_6710_(player.m_21214_());
                }
                self.setTarget(caster, servant);
                if (servant.m_5448_() != null && !servant.canAttackAsServant(servant.m_5448_())) {
                    servant.m_6710_(null);
                }
                // Sap and advancement apply only to servants the level accepted; a rejected
                // servant is discarded with m_146870_.
                if (worldIn.m_7967_(servant)) {
                    successful++;
                    self.SummonSap(caster, servant);
                    self.summonAdvancement(caster, servant);
                } else {
                    servant.m_146870_();
                }
            }
        } finally {
            NightCubeSummonUtil.pop();
        }
        // SummonDown runs once per cast, and only if at least one servant was added.
        if (successful > 0) {
            self.SummonDown(caster);
        }
        return true;
    }

    /**
     * A non-matching staff yields exactly the configured base count; a matching staff adds a
     * random bonus drawn with bound extra + 1.
     */
    static int tormentorCount(boolean matchingStaff, RandomSource random) {
        int base = (int)Config.read(Config.BOOKS.vizierTormentorBaseCount);
        int extra = (int)Config.read(Config.BOOKS.vizierTormentorStaffExtraMax);
        return matchingStaff ? base + random.m_188503_(extra + 1) : base;
    }

    /**
     * Lowest priority with receiveCanceled makes this filter run after other handlers, and also on
     * canceled events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof TormentorServant) {
            // Only drops that TormentorServant flags as book-generated are removed; other loot
            // stays.
            event.getDrops().removeIf(drop -> TormentorServant.isBookGeneratedEquipment(drop.m_32055_()));
        }
    }
}
