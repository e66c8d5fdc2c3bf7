/*
 * Changes incoming damage for entities wearing HolyArmorItem pieces in two stages. onLivingHurt
 * lowers the amount: false_justice hits get a capped percentage cut from the armor's false-justice
 * resistance, and other hits lose a per-piece share chosen by damage type tags. For players with
 * the holyDotEnabled flag and nonzero total delay, onLivingDamage then applies only part of the
 * hit to health and cancels the event. It pushes the rest into holyDotPool for HolyArmorDOTHandler
 * to drain over time. Settlement damage from HolyArmorDotDamageSource skips both stages.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;
import com.renvivel.goeticlegacy.common.item.book.PatriarchFireDamage;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class HolyArmorProtectionHandler {
    /**
     * The key is only used after isEnigmaticLoaded reports that mod as present.
     */
    private static final ResourceKey<DamageType> FALSE_JUSTICE = ResourceKey.m_135785_(
            Registries.f_268580_,
            ResourceLocation.parse("enigmaticaddons:false_justice")
    );

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) {
            return;
        }
        if (target instanceof Player player) {
            player.getPersistentData().m_128473_("holyDotCurDelay");
        }
        float damage = event.getAmount();
        if (damage <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        // Settlement damage is the pool being paid out; the original hit already passed through
        // this handler when it first arrived.
        if (HolyArmorDotDamageSource.isSettlement(target, source)) {
            return;
        }
        if (isEnigmaticLoaded() && source.m_276093_(FALSE_JUSTICE)) {
            // Example: resistances summing 70 give 0.7, capped at 0.5, so a 10-point hit becomes
            // 5. Returning here keeps the tag-based reduction below from stacking on top.
            float reduce = getFalseJusticeSum(target) / 100.0F;
            event.setAmount(damage * (1.0F - Math.min(reduce, 0.5F)));
            return;
        }
        float totalReduce = 0.0F;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack stack = target.m_6844_(slot);
                if (stack.m_41720_() instanceof HolyArmorItem armorItem) {
                    // Each piece's share is computed from the unreduced damage, so pieces add
                    // linearly instead of compounding.
                    totalReduce += getGoetyReduction(source, damage, armorItem);
                }
            }
        }
        if (totalReduce > 0.0F) {
            // Clamped so the amount never goes below zero.
            damage -= Math.min(totalReduce, damage);
            event.setAmount(damage);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (player.m_9236_().f_46443_) {
            return;
        }
        if (!player.m_6084_()) {
            return;
        }
        if (!Config.read(Config.COMBAT.holyArmor.dotEnabled)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128473_("holyDotCurDelay");
        if (!data.m_128471_("holyDotEnabled")) {
            return;
        }
        DamageSource source = event.getSource();
        if (HolyArmorDotDamageSource.isSettlement(player, source)) {
            return;
        }
        // Like settlements, dismissed and false-justice hits go straight to health and never enter
        // the pool.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        if (isEnigmaticLoaded() && source.m_276093_(FALSE_JUSTICE)) {
            return;
        }
        int damageDelay = HolyArmorDOTHandler.getTotalDamageDelay(player);
        if (damageDelay <= 0) {
            return;
        }
        // The amount to split comes from PatriarchFireDamage.withHellfireAddition, not straight
        // from event.getAmount.
        float actualDamage = PatriarchFireDamage.withHellfireAddition(event);
        if (actualDamage <= 0.0F) {
            return;
        }
        // Split the hit into an instant part and a part deferred into the pool
        double dotRatio = (double) damageDelay / 100;
        double poolPortion = actualDamage * dotRatio;
        double instantPortion = actualDamage * (1 - dotRatio);
        // If the instant part alone would kill, the event stays uncanceled and the full hit
        // applies normally, so deferral never rescues a lethal blow.
        if (instantPortion >= player.m_21223_()) {
            return;
        }
        double pool = data.m_128459_("holyDotPool");
        // A fuller pool absorbs new damage less efficiently
        double scale = 50 + (damageDelay * 2.0);
        double compressionFactor = 1.0 + (pool / scale);
        double scaledDot = poolPortion / compressionFactor;
        // Health is lowered directly and the event canceled so the full amount is not also
        // applied. The stamped tick resets HolyArmorDOTHandler's idle decay timer.
        player.m_21153_(player.m_21223_() - (float) instantPortion);
        event.setCanceled(true);
        data.m_128347_("holyDotPool", pool + scaledDot);
        data.m_128405_("holyDotLastAddTick", player.f_19797_);
        // Syncing immediately shows the new pool before the next 5-tick packet.
        if (player instanceof ServerPlayer serverPlayer) {
            HolyArmorDOTHandler.syncToClient(serverPlayer);
        }
    }

    private static boolean isEnigmaticLoaded() {
        return ModList.get().isLoaded("enigmaticaddons");
    }

    /**
     * Returns raw percentages; the caller divides by 100 and caps the result at 0.5.
     */
    private static int getFalseJusticeSum(LivingEntity entity) {
        int total = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack stack = entity.m_6844_(slot);
                if (stack.m_41720_() instanceof HolyArmorItem armor) {
                    total += armor.getFalseJusticeResistance();
                }
            }
        }
        return total;
    }

    /**
     * Returns an absolute amount: the piece's m_40404_() divided by 25 for the first tag, or by 10
     * for either of the other two, times the damage. Example: a value of 5 with divisor 10 takes 5
     * off a 10-point hit; damage with none of the tags gets 0.
     */
    private static float getGoetyReduction(DamageSource source, float damage, ArmorItem item) {
        float reduction = 0.0F;
        if (source.m_269533_(DamageTypeTags.f_268731_)) {
            reduction = item.m_40404_() / 25.0F;
        } else if (source.m_269533_(DamageTypeTags.f_268745_) || source.m_269533_(DamageTypeTags.f_268415_)) {
            reduction = item.m_40404_() / 10.0F;
        }
        return damage * reduction;
    }
}
