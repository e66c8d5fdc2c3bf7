/*
 * Replaces the Vex spell with tormentor servants for a player who has an enabled vizier book, and
 * removes book-made equipment from their drops. context finds a VizierBookItem stack whose passive
 * is not disabled, and correction narrows that to books with the vizier_book correction on.
 * replaceVex returns false when it does not apply and true once it has handled the cast, even when
 * no servant spawned. The summon loop runs between NightCubeSummonUtil.push and pop, and a finally
 * block keeps that pair balanced.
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
    public static final ResourceLocation CORRECTION =
        new ResourceLocation("goeticlegacy", "vizier_book");

    private VizierBookEffects() {}

    public static Optional<ItemEffectContext> context(Player player) {
        return ItemEffectQuery.book(player, stack -> stack.m_41720_() instanceof VizierBookItem
            && !GuideBookPassiveToggleHandler.isPassiveDisabled(stack));
    }

    public static boolean correction(Player player) {
        return context(player).filter(book -> book.correctionEnabled(CORRECTION)).isPresent();
    }

    public static boolean replaceVex(VexSpell self, ServerLevel worldIn, LivingEntity caster, ItemStack staff,
                                     SpellStat spellStat) {
        // Casters that are not players, players without a matching book, and a disabled tormentor
        // config all return false before commonResult runs.
        if (!(caster instanceof Player player) || context(player).isEmpty()
            || !Config.VIZIER_BOOK_CONTENT.tormentorEnabled.get()) {
            return false;
        }

        self.commonResult(worldIn, caster);
        int potencyLevel = spellStat.getPotency();
        int duration = spellStat.getDuration();
        // An enchanted focus adds its potency level, and adds its duration enchantment level plus
        // one; for example duration 2 with level 1 becomes 4.
        if (WandUtil.enchantedFocus(caster)) {
            potencyLevel += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }

        // The base is three servants, and more are added when rightStaff accepts the staff.
        int count = 3;
        if (self.rightStaff(staff)) {
            count += worldIn.f_46441_.m_188503_(3);
        }

        int successfulSummons = 0;
        NightCubeSummonUtil.push(player, player, "vizier_book");
        try {
            for (int i = 0; i < count; i++) {
                // A refused summon skips only this servant, and the loop still tries the rest of
                // count.
                if (!NightCubeSummonUtil.allowSummon(player, NightCubeSummonUtil.SummonKind.LIVING)) {
                    continue;
                }

                // The spawn spot is offset from the caster on x and z by -2 plus a random amount,
                // and 1 upward. The same spot is stored as the bound origin.
                BlockPos blockpos = caster.m_20183_().m_7918_(
                    -2 + caster.m_217043_().m_188503_(5),
                    1,
                    -2 + caster.m_217043_().m_188503_(5)
                );
                TormentorServant servant = new TormentorServant(ModEntities.TORMENTOR_SERVANT.get(), worldIn);
                servant.setTrueOwner(caster);
                servant.setBoundOrigin(blockpos);
                servant.setHasLifespan(true);
                // The lifespan is the level's summon lifespan multiplied by the duration, which
                // the focus may have raised.
                servant.setLifespan(MobUtil.getSummonLifespan(worldIn) * duration);
                servant.m_20035_(blockpos, 0.0F, 0.0F);
                servant.m_6518_(worldIn, caster.m_9236_().m_6436_(blockpos), MobSpawnType.MOB_SUMMONED, null, null);
                servant.installBookEquipment(potencyLevel);

                // The player's m_21214_ entity becomes the first target only if canAttackAsServant
                // accepts it. setTarget may then replace that target, so the result is checked
                // again and cleared if the servant may not attack it.
                if (servant.canAttackAsServant(player.m_21214_())) {
                    servant.m_6710_(player.m_21214_());
                }
                self.setTarget(caster, servant);
                if (servant.m_5448_() != null && !servant.canAttackAsServant(servant.m_5448_())) {
                    servant.m_6710_(null);
                }

                // If m_7967_ rejects the entity, it is dropped through m_146870_. Only accepted
                // servants count toward successfulSummons and receive the sap and advancement
                // calls.
                if (worldIn.m_7967_(servant)) {
                    successfulSummons++;
                    self.SummonSap(caster, servant);
                    self.summonAdvancement(caster, servant);
                } else {
                    servant.m_146870_();
                }
            }
        } finally {
            // Pops even when a summon throws, so the push never stays open.
            NightCubeSummonUtil.pop();
        }
        // SummonDown runs once per cast, and only when at least one servant was added.
        if (successfulSummons > 0) {
            self.SummonDown(caster);
        }
        return true;
    }

    /**
     * Lowest priority together with receiveCanceled makes this run after other handlers and on
     * canceled events too. It removes every drop that isBookGeneratedEquipment flags, so gear
     * installed by the book is not dropped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof TormentorServant) {
            event.getDrops().removeIf(drop -> TormentorServant.isBookGeneratedEquipment(drop.m_32055_()));
        }
    }
}
