/*
 * Intercepts Goety's Vex spell result for players whose Night Cube holds a Vizier Book while the
 * Tormentor option is on, cancelling the upstream summon and spawning Tormentor servants instead.
 * The spell's shared steps (commonResult, targeting, SummonSap, advancement, SummonDown) are kept
 * by calling them on the spell instance. Potency and duration come from the spell stats plus the
 * focus enchantments. Each summon is gated by NightCubeSummonUtil inside a push/pop scope tied to
 * the vizier_book slot. findVizierEquipment looks for the book's stored equipment, first in the
 * main inventory and then inside Night Cubes in Curios slots, so each servant can be outfitted.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.VexSpell;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.TormentorServant;
import com.renvivel.goeticlegacy.common.item.book.equipment.VizierEquipmentHandler;
import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Replaces the upstream Vex spell with a Tormentor summon when the player's Night Cube holds a
 * Vizier Book and the Tormentor option is enabled.
 */
@Mixin(VexSpell.class)
public class VexSpellMixin {

    /**
     * Non-players, players without the book in a Night Cube, and a disabled option all leave the
     * upstream spell untouched; the inventory check runs before the config check.
     */
    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false)
    private void goeticlegacy$replaceVexWithTormentor(
            ServerLevel worldIn, LivingEntity caster, ItemStack staff, SpellStat spellStat, CallbackInfo ci) {
        if (!(caster instanceof Player player)) return;

        boolean hasVizier = InventoryQueryUtils.hasItemInNightCube(
                player, BuiltInRegistries.f_257033_.m_7981_(ModItems.VIZIER_BOOK.get()));
        if (!hasVizier) return;
        if (!Config.VIZIER_BOOK_CONTENT.tormentorEnabled.get()) return;

        // Cancelling at HEAD skips the whole upstream body, so every upstream step still wanted is
        // called explicitly below.
        ci.cancel();

        VexSpell self = (VexSpell) (Object) this;

        self.commonResult(worldIn, caster);

        // Look up the collected Vizier equipment to apply to the servant
        VizierEquipmentHandler equipHandler = findVizierEquipment(player);

        int potency  = spellStat.getPotency();
        int duration = spellStat.getDuration();

        // With an enchanted focus, potency gains the focus potency level and duration gains the
        // duration enchantment level plus one; for example, stat duration 1 with level 2 becomes
        // 4.
        if (WandUtil.enchantedFocus(caster)) {
            potency  += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }

        // Three servants by default; a matching staff adds a random roll bounded by 3 to the base
        // of 3.
        int summonCount = 3;
        if (self.rightStaff(staff)) {
            summonCount = 3 + worldIn.f_46441_.m_188503_(3);
        }

        // Summon checks below are made in the context of the vizier_book slot
        NightCubeSummonUtil.push(player, player, "vizier_book");
        // The finally block pairs pop with the push above even if spawning throws, so the
        // vizier_book context never leaks into later checks.
        try {
            for (int i = 0; i < summonCount; ++i) {
                // Checked per servant, so once the limit is reached the remaining iterations spawn
                // nothing.
                if (NightCubeSummonUtil.allowSummon(player, NightCubeSummonUtil.SummonKind.LIVING)) {
                    // The spawn position is one block above the caster, offset by a random amount
                    // on both horizontal axes.
                    BlockPos blockpos = caster.m_20183_()
                            .m_7918_(-2 + caster.m_217043_().m_188503_(5), 1, -2 + caster.m_217043_().m_188503_(5));

                    TormentorServant servant = new TormentorServant(
                            ModEntities.TORMENTOR_SERVANT.get(), worldIn);
                    servant.setTrueOwner(caster);
                    servant.setBoundOrigin(blockpos);
                    servant.setHasLifespan(true);
                    // The lifespan scales with the boosted duration: the level's summon lifespan
                    // times duration.
                    servant.setLifespan(MobUtil.getSummonLifespan(worldIn) * duration);
                    servant.m_20035_(blockpos, 0.0F, 0.0F);
                    servant.m_6518_(worldIn, caster.m_9236_().m_6436_(blockpos),
                            MobSpawnType.MOB_SUMMONED, null, null);

                    // Servants still spawn when no equipment handler was found, just without the
                    // book's equipment.
                    if (equipHandler != null) {
                        equipHandler.applyTo(servant);
                    }

                    // Potency is added as an enchantment level on the main-hand item only when
                    // that enchantment is absent, so an existing level is kept; the item is then
                    // set back into the main hand.
                    if (potency > 0) {
                        Map<Enchantment, Integer> map = EnchantmentHelper.m_44831_(servant.m_21205_());
                        map.putIfAbsent(Enchantments.f_44977_, potency);
                        EnchantmentHelper.m_44865_(map, servant.m_21205_());
                        servant.m_8061_(EquipmentSlot.MAINHAND, servant.m_21205_());
                    }

                    // If the player's tracked entity exists and is alive, the servant targets it
                    // before setTarget runs.
                    if (player.m_21214_() != null && player.m_21214_().m_6084_()) {
                        servant.m_6710_(player.m_21214_());
                    }

                    self.setTarget(caster, servant);

                    // Sap and the advancement are applied only when the level accepts the entity.
                    if (worldIn.m_7967_(servant)) {
                        self.SummonSap(caster, servant);
                        self.summonAdvancement(caster, servant);
                    }
                }
            }
        } finally {
            NightCubeSummonUtil.pop();
        }

        // Runs once after the loop, however many servants spawned.
        self.SummonDown(caster);
    }

    /**
     * Walks the player's main inventory and the Night Cubes in Curios slots to find a Vizier Book's
     * equipment handler.
     */
    @Nullable
    private static VizierEquipmentHandler findVizierEquipment(Player player) {
        // 1. Check main inventory
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(ModItems.VIZIER_BOOK.get())) {
                // The first book with a non-null handler wins; a book without one is skipped and
                // the search goes on.
                VizierEquipmentHandler h = VizierEquipmentHandler.get(stack);
                if (h != null) return h;
            }
        }

        // 2. Check Curios
        Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isPresent()) {
            for (var entry : curios.get().getCurios().entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack cubeStack = stacks.getStackInSlot(i);
                    if (cubeStack.m_41619_()) continue;
                    if (!(cubeStack.m_41720_() instanceof NightCubeItem)) continue;
                    NightCubeItemHandler handler = NightCubeItem.getHandler(cubeStack);
                    if (handler == null) continue;
                    // Unlocks are refreshed against the player first, so only slots unlocked now
                    // are searched, up to the functional slot count.
                    handler.refreshUnlocks(player);
                    for (int slot = 0; slot < handler.getFunctionalSlotCount(); slot++) {
                        if (!handler.isSlotUnlocked(slot)) continue;
                        ItemStack inner = handler.getStackInSlot(slot);
                        if (!inner.m_41619_() && inner.m_150930_(ModItems.VIZIER_BOOK.get())) {
                            VizierEquipmentHandler eh = VizierEquipmentHandler.get(inner);
                            if (eh != null) return eh;
                        }
                    }
                }
            }
        }

        // Returned when neither the inventory nor any cube holds a book with equipment.
        return null;
    }
}
