/*
 * When a player with an active Vizier book casts the vex spell, replaceVex takes over and summons
 * tormentor servants in place of vexes if config allows; otherwise it returns false and does
 * nothing. Summons are wrapped in a NightCubeSummonUtil push/pop context, and each servant must
 * pass allowSummon before it is built. A drops listener strips the equipment the book gave those
 * servants when they die. context and correction let other code check whether the book is active
 * and whether its correction is enabled.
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
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonProducts;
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
    public static final ResourceLocation CORRECTION = new ResourceLocation("goeticlegacy", "vizier_book");

    private VizierBookEffects() {
    }

    /**
     * Empty when the player has no Vizier book, or when its passive is toggled off.
     */
    public static Optional<ItemEffectContext> context(Player player) {
        return ItemEffectQuery.book(player, stack -> stack.m_41720_() instanceof VizierBookItem
                && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    public static boolean correction(Player player) {
        // True only when an active book exists and has the CORRECTION entry enabled.
        return context(player).filter(book -> book.correctionEnabled(CORRECTION)).isPresent();
    }

    public static boolean replaceVex(VexSpell self, ServerLevel worldIn, LivingEntity caster, ItemStack staff, SpellStat spellStat) {
        // Returns false before touching anything when the caster is not a player, has no active
        // book, or the tormentor feature is off; past this point it always returns true, even if
        // no servant spawns.
        if (!(caster instanceof Player player)
                || context(player).isEmpty()
                || !Config.read(Config.BOOKS.vizierTormentorEnabled)) {
            return false;
        }
        self.commonResult(worldIn, caster);
        int potency = spellStat.getPotency();
        int duration = spellStat.getDuration();
        // With an enchanted focus, potency gains the potency level and duration gains the duration
        // enchantment level plus one. Example: potency 2, level 1 gives 3; duration 1 with level 2
        // gives 4.
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }
        int count = tormentorCount(self.rightStaff(staff), worldIn.f_46441_);
        int successful = 0;
        // The finally block pops the context even if a spawn throws, so pushes and pops stay
        // paired.
        NightCubeSummonUtil.push(player, player, NightCubeSummonProducts.Profile.VIZIER_BOOK);
        try {
            for (int ignored = 0; ignored < count; ++ignored) {
                // A refused summon skips only that iteration, so fewer servants than count may
                // spawn.
                if (!NightCubeSummonUtil.allowSummon(player, NightCubeSummonUtil.SummonKind.LIVING)) {
                    continue;
                }
                BlockPos blockpos = caster.m_20183_().m_7918_(-2 + caster.m_217043_().m_188503_(5), 1, -2 + caster.m_217043_().m_188503_(5));
                TormentorServant servant = new TormentorServant(ModEntities.TORMENTOR_SERVANT.get(), worldIn);
                servant.setTrueOwner(caster);
                servant.setBoundOrigin(blockpos);
                servant.setHasLifespan(true);
                // Lifespan is the level's summon lifespan multiplied by the possibly boosted
                // duration.
                servant.setLifespan(MobUtil.getSummonLifespan(worldIn) * duration);
                servant.m_20035_(blockpos, 0.0F, 0.0F);
                servant.m_6518_(worldIn, caster.m_9236_().m_6436_(blockpos), MobSpawnType.MOB_SUMMONED, null, null);
                servant.installBookEquipment(potency);
                // The servant first targets the player's m_21214_ entity if allowed, then
                // self.setTarget may replace it, and any resulting target the servant may not
                // attack is cleared.
                if (servant.canAttackAsServant(player.m_21214_())) {
                    servant.m_6710_(player.m_21214_());
                }
                self.setTarget(caster, servant);
                if (servant.m_5448_() != null && !servant.canAttackAsServant(servant.m_5448_())) {
                    servant.m_6710_(null);
                }
                // Sap and advancement run only for servants actually added; a servant that fails
                // to add is discarded with m_146870_.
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
        // SummonDown runs once, and only if at least one servant was added.
        if (successful > 0) {
            self.SummonDown(caster);
        }
        return true;
    }

    /**
     * The base count always applies; a matching staff adds random.m_188503_(extra + 1) on top.
     * Example: base 3 without a matching staff gives 3.
     */
    static int tormentorCount(boolean matchingStaff, RandomSource random) {
        int base = Config.read(Config.BOOKS.vizierTormentorBaseCount);
        int extra = Config.read(Config.BOOKS.vizierTormentorStaffExtraMax);
        return matchingStaff ? base + random.m_188503_(extra + 1) : base;
    }

    /**
     * Lowest priority plus receiveCanceled means this runs after other listeners even on cancelled
     * events; only drops whose stack, from m_32055_, is book-generated equipment are removed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof TormentorServant) {
            event.getDrops().removeIf(drop -> TormentorServant.isBookGeneratedEquipment(drop.m_32055_()));
        }
    }
}
