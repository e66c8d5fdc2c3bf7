/*
 * Replaces Goety's vex summon with Tormentor servants for players who carry the Vizier book in a
 * Night Cube while the config switch is on. The injected handler cancels VexSpell.SpellResult,
 * runs the spell's shared result, and then spawns a batch of TormentorServant entities. Each
 * servant is owned by the caster, given a lifespan and a target, and passed through the spell's
 * own summon hooks. findVizierEquipment supplies the equipment each servant receives; it searches
 * the main inventory before any Night Cube, so the equipping book can differ from the one that
 * triggered the swap.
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
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mixin(VexSpell.class)
public class VexSpellMixin {

    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false)
    private void goeticlegacy$replaceVexWithTormentor(ServerLevel worldIn, LivingEntity caster,
            ItemStack staff, SpellStat spellStat, CallbackInfo ci) {
        // Non-player casters, players without the book and a disabled config all keep the original
        // vex behaviour, since these returns come before the cancel.
        if (!(caster instanceof Player player)) return;
        boolean hasVizier = InventoryQueryUtils.hasItemInNightCube(player,
                BuiltInRegistries.f_257033_.m_7981_(ModItems.VIZIER_BOOK.get()));
        if (!hasVizier) return;
        if (!Config.VIZIER_BOOK_CONTENT.tormentorEnabled.get()) return;

        // Cancel the original VexSpell behavior and run replacement
        ci.cancel();

        VexSpell self = (VexSpell) (Object) this;

        // The shared spell result still runs even though the vex summon itself is replaced.
        self.commonResult(worldIn, caster);

        // Find VizierEquipmentHandler from Vizier Book in inventory or Night Cube
        VizierEquipmentHandler equipHandler = findVizierEquipment(player);

        // Compute effective potency and duration
        int potency = spellStat.getPotency();
        int duration = spellStat.getDuration();
        // An enchanted focus raises both stats: potency 1 with potency level 2 gives 3, and
        // duration 1 with duration level 2 gives 1 + 2 + 1 = 4.
        if (WandUtil.enchantedFocus(caster)) {
            potency += WandUtil.getPotencyLevel(caster);
            duration += WandUtil.getLevels(ModEnchantments.DURATION.get(), caster) + 1;
        }

        int count = 3;
        // Three servants by default; the right staff adds a random bonus drawn with bound 3.
        if (self.rightStaff(staff)) {
            count = 3 + worldIn.f_46441_.m_188503_(3);
        }

        for (int i = 0; i < count; ++i) {
            // Each servant spawns one block above the caster, offset in x and z by -2 plus a
            // random value drawn with bound 5.
            BlockPos blockpos = caster.m_20183_().m_7918_(
                    -2 + caster.m_217043_().m_188503_(5), 1,
                    -2 + caster.m_217043_().m_188503_(5));
            TormentorServant servant = new TormentorServant(ModEntities.TORMENTOR_SERVANT.get(), worldIn);
            servant.setTrueOwner(caster);
            servant.setBoundOrigin(blockpos);
            servant.setHasLifespan(true);
            // Lifespan scales with the duration computed above, so the enchanted focus bonus also
            // lengthens how long servants live.
            servant.setLifespan(MobUtil.getSummonLifespan(worldIn) * duration);
            servant.m_20035_(blockpos, 0.0F, 0.0F);
            servant.m_6518_(worldIn, caster.m_9236_().m_6436_(blockpos), MobSpawnType.MOB_SUMMONED, null, null);

            // Apply equipment from the Vizier Book
            if (equipHandler != null) {
                // Equipment goes on before the potency enchant, so the enchant lands on the weapon
                // the book supplied.
                equipHandler.applyTo(servant);
            }

            // Apply sharpness if potency > 0
            if (potency > 0) {
                Map<Enchantment, Integer> map = EnchantmentHelper.m_44831_(servant.m_21205_());
                // putIfAbsent keeps any level the weapon already has for this enchantment, so
                // potency never overrides or stacks onto it.
                map.putIfAbsent(Enchantments.f_44977_, potency);
                EnchantmentHelper.m_44865_(map, servant.m_21205_());
                // The enchanted stack is written back into the main hand slot.
                servant.m_8061_(EquipmentSlot.MAINHAND, servant.m_21205_());
            }

            // Set initial target to the mob the player last hurt so servant
            // immediately knows which enemy to fight.
            if (player.m_21214_() != null && player.m_21214_().m_6084_()) {
                servant.m_6710_(player.m_21214_());
            }
            // Sap, target and world add run in this order for every servant, and the advancement
            // hook runs only after the servant is in the world.
            self.SummonSap(caster, servant);
            self.setTarget(caster, servant);
            worldIn.m_7967_(servant);
            self.summonAdvancement(caster, servant);
        }
        // Called once after the whole batch rather than per servant.
        self.SummonDown(caster);
    }

    /**
     * Returns the first VizierEquipmentHandler found, checking main inventory slots in order and
     * then each Curios Night Cube's inner slots; books whose handler is null are skipped, and null
     * comes back when none yields one.
     */
    @Nullable
    private static VizierEquipmentHandler findVizierEquipment(Player player) {
        // 1. Check player's main inventory for VIZIER_BOOK
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(ModItems.VIZIER_BOOK.get())) {
                VizierEquipmentHandler h = VizierEquipmentHandler.get(stack);
                if (h != null) return h;
            }
        }
        // 2. Check Curios slots for Night Cube, look inside for VIZIER_BOOK
        Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
        // A player without a Curios inventory skips the Night Cube search and gets null.
        if (curios.isPresent()) {
            for (Map.Entry<String, ICurioStacksHandler> entry : curios.get().getCurios().entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int j = 0; j < stacks.getSlots(); j++) {
                    ItemStack cubeStack = stacks.getStackInSlot(j);
                    if (!cubeStack.m_41619_() && cubeStack.m_41720_() instanceof NightCubeItem) {
                        NightCubeItemHandler handler = NightCubeItem.getHandler(cubeStack);
                        if (handler != null) {
                            for (int k = 0; k < handler.getSlots(); k++) {
                                ItemStack inner = handler.getStackInSlot(k);
                                if (!inner.m_41619_() && inner.m_150930_(ModItems.VIZIER_BOOK.get())) {
                                    VizierEquipmentHandler eh = VizierEquipmentHandler.get(inner);
                                    if (eh != null) return eh;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
