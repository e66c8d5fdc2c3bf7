package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.armor.HolyArmorItem;

import net.minecraft.core.registries.Registries;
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

/**
 * Handles damage reduction for wearers of Holy Armor pieces.
 * Regular Holy Armor: 4.0% per armor point vs the first damage tag, 10.0% per point vs the other two.
 * False Justice damage (Enigmatic Addons): reduced by the summed False Justice resistance of all
 * worn pieces, capped at 50%.
 * Also moves part of the incoming damage into a delayed damage-over-time pool.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class HolyArmorProtectionHandler {

    /**
     * Resolved once as a key; matching by key works even when Enigmatic Addons is absent, but the
     * check below still gates on the mod being loaded.
     */
    private static final ResourceKey<DamageType> FALSE_JUSTICE = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.parse("enigmaticaddons:false_justice"));


    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();

        // Server-side only
        if (target.m_9236_().f_46443_) {
            return;
        }

        // Drop any marker left over from an earlier hit so only this hit can set it
        target.getPersistentData().m_128473_("holyDotCurDelay");

        float damage = event.getAmount();
        if (damage <= 0) {
            return;
        }
        DamageSource source = event.getSource();

        // Skip damage dealt by the DOT handler itself
        if (HolyArmorDOTHandler.applyingDot) {
            return;
        }

        // False Justice damage returns early, so it never gets the tag-based reduction below and
        // never sets the DoT delay marker. Example: pieces summing to 30 resistance cut 10 damage
        // to 7; sums of 50 or more all cap at half.
        if (isEnigmaticLoaded() && source.m_276093_(FALSE_JUSTICE)) {
            float reduce = (float) getFalseJusticeSum(target) / 100.0f;
            event.setAmount(damage * (1.0f - Math.min(reduce, 0.5f)));
            return;
        }

        // Calculate total damage reduction from all worn Holy Armor pieces
        float totalReduce = 0f;

        // Iterate through all armor slots
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) {
                continue;
            }

            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41720_() instanceof HolyArmorItem armorItem) {
                // Each piece returns an absolute amount computed from the same pre-reduction
                // damage, so the pieces add linearly rather than compounding.
                totalReduce += getGoetyReduction(source, damage, armorItem);
            }
        }

        // Apply the total damage reduction if any Holy Armor was worn
        if (totalReduce > 0f) {
            // Clamped so the summed reductions can never push the amount below zero; enough armor
            // points zero the hit entirely.
            damage -= Math.min(totalReduce, damage);
            event.setAmount(damage);
        }

        // DoT boost mechanic
        if (target instanceof Player player && player.getPersistentData().m_128471_("holyDotEnabled")) {
            int damageDelay = HolyArmorDOTHandler.getTotalDamageDelay(player);
            if (damageDelay > 0) {
                // Stored as a percentage capped at 100 for onLivingDamage to read later in the
                // same hit. It is only written when the player has DoT enabled and the delay is
                // positive.
                player.getPersistentData().m_128405_("holyDotCurDelay", Math.min(damageDelay, 100));
            }
        }
    }

    /**
     * Runs after armor and other hurt-stage reductions, so it splits the final amount. It depends
     * on onLivingHurt having set holyDotCurDelay for this hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // Only handle server-side
        if (player.m_9236_().f_46443_) return;

        // Check if player is alive
        if (!player.m_6084_()) return;

        // Check config
        if (!Config.HOLY_ARMOR.dotEnabled.get()) return;

        // Check if DOT mechanic is enabled for this player
        var data = player.getPersistentData();
        if (!data.m_128471_("holyDotEnabled")) return;

        int damageDelay = data.m_128451_("holyDotCurDelay");
        if (damageDelay <= 0) return;

        float actualDamage = event.getAmount();
        if (actualDamage <= 0) return;

        // Calculate portions to add to DOT pool instead of immediate damage
        double dotRatio = (double) damageDelay / 100.0;
        double poolPortion = actualDamage * dotRatio;
        double instantPortion = actualDamage * (1.0 - dotRatio);

        // If the instant share alone would kill, the hit passes through untouched, so the pool
        // can't be used to survive lethal damage. Note the marker is not cleared on this path.
        if (instantPortion >= player.m_21223_()) {
            return;
        }

        // Apply diminishing returns to pool addition
        double pool = data.m_128459_("holyDotPool");
        // Diminishing returns: the fuller the pool, the less each hit adds. Example: delay 50
        // gives scale 150; with pool 150 the factor is 2, so a pool share of 10 adds only 5.
        double scale = 50 + damageDelay * 2;
        double compressionFactor = 1.0 + pool / scale;
        double scaledDot = poolPortion / compressionFactor;

        // Reduce damage to only the instant portion
        player.m_21153_(player.m_21223_() - (float) instantPortion);
        event.setCanceled(true);

        // Add scaled damage to pool
        data.m_128347_("holyDotPool", pool + scaledDot);
        data.m_128405_("holyDotLastAddTick", player.f_19797_);

        // Sync to client
        if (player instanceof ServerPlayer sp) {
            HolyArmorDOTHandler.syncToClient(sp);
        }

        // Clear temporary marker
        data.m_128473_("holyDotCurDelay");
    }

    /**
     * Check if Enigmatic Addons is loaded
     */
    private static boolean isEnigmaticLoaded() {
        return ModList.get().isLoaded("enigmaticaddons");
    }

    /**
     * Get total False Justice resistance across all Holy Armor slots
     * @param entity The entity wearing the armor
     * @return Sum of False Justice resistance across all Holy Armor pieces worn
     */
    private static int getFalseJusticeSum(LivingEntity entity) {
        int total = 0;

        // Iterate through all armor slots
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) {
                continue;
            }

            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41720_() instanceof HolyArmorItem armor) {
                total += armor.getFalseJusticeResistance();
            }
        }

        return total;
    }

    /**
     * Get Goety protection of one armor piece as an absolute damage reduction
     * 4.0% of the damage per armor point vs the first tag
     * 10.0% per point vs the other two tags
     */
    private static float getGoetyReduction(DamageSource source, float damage, ArmorItem item) {
        float reduction = 0f;
        if (source.m_269533_(DamageTypeTags.f_268731_)) {
            // Dividing by 25 gives 4% per armor point. With 25 or more points, one piece alone
            // would reduce the hit by its full amount or more.
            reduction = item.m_40404_() / 25.0f;
        } else if (source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268415_)) {
            reduction = item.m_40404_() / 10.0f;
        }
        // The result is a fraction times the damage, an absolute amount, and is not capped here;
        // the caller clamps the total.
        return damage * reduction;
    }
}
