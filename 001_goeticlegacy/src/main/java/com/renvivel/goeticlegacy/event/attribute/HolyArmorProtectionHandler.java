/*
 * Adjusts damage taken by entities wearing HolyArmorItem pieces, in two HIGH-priority Forge
 * handlers. onLivingHurt shrinks the hurt amount: false_justice damage (only when enigmaticaddons
 * is loaded) is cut by the summed resistance percentage, and other damage is cut by per-piece
 * reductions chosen by damage tag. onLivingDamage then, for players with "holyDotEnabled" set,
 * splits the final amount. It applies the instant share to health itself, cancels the event, and
 * adds a compressed delayed share to "holyDotPool" in persistent data. HolyArmorDOTHandler later
 * releases that pool. Both handlers let damage that HolyArmorDotDamageSource.isSettlement reports
 * pass through untouched.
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
     * Damage type key compared only after isEnigmaticLoaded() confirms that mod is present.
     */
    private static final ResourceKey<DamageType> FALSE_JUSTICE =
            ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.parse("enigmaticaddons:false_justice"));

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) {
            return;
        }

        if (target instanceof Player player) {
            // The "holyDotCurDelay" tag is removed on every hurt, before any early return;
            // onLivingDamage and the tick handler remove it too.
            player.getPersistentData().m_128473_("holyDotCurDelay");
        }

        float damage = event.getAmount();
        if (damage <= 0) {
            return;
        }

        DamageSource source = event.getSource();
        // Settlement damage gets no armor reduction here and is not split again in onLivingDamage.
        if (HolyArmorDotDamageSource.isSettlement(target, source)) {
            return;
        }

        if (isEnigmaticLoaded() && source.m_276093_(FALSE_JUSTICE)) {
            // Resistances are integer percentages summed over all pieces and capped at 50%; for
            // example, pieces of 20 and 40 give 0.6, capped to 0.5, so 10 damage becomes 5. The
            // return skips the per-piece reduction below.
            float reduce = getFalseJusticeSum(target) / 100f;
            event.setAmount(damage * (1f - Math.min(reduce, 0.5f)));
            return;
        }

        float totalReduce = 0f;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack stack = target.m_6844_(slot);
                if (stack.m_41720_() instanceof HolyArmorItem armorItem) {
                    totalReduce += getGoetyReduction(source, damage, armorItem);
                }
            }
        }

        if (totalReduce > 0) {
            // The summed reduction can exceed the damage, so it is capped at the damage to keep
            // the result at zero or above; for example, 4 damage with 6 reduction becomes 0.
            damage = damage - Math.min(totalReduce, damage);
            event.setAmount(damage);
        }
    }

    /**
     * Intercepts final player damage. When Holy Armor is equipped and the damage is
     * eligible, the instant portion is subtracted from health directly, the event is
     * cancelled, and the delayed portion is added to the pressure pool.
     *
     * <p>The delayed portion is computed as
     * {@code finalDamage * (damageDelay / 100)}.</p>
     */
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

        if (!Config.HOLY_ARMOR.dotEnabled.get()) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        data.m_128473_("holyDotCurDelay");

        // Without this flag the player takes damage along the normal path, with no split.
        if (!data.m_128471_("holyDotEnabled")) {
            return;
        }

        DamageSource source = event.getSource();
        // These sources are never delayed: settlement damage, DISMISSED, and false_justice when
        // enigmaticaddons is loaded.
        if (HolyArmorDotDamageSource.isSettlement(player, source)
                || source.m_276093_(ModDamageSource.DISMISSED)
                || (isEnigmaticLoaded() && source.m_276093_(FALSE_JUSTICE))) {
            return;
        }

        int damageDelay = HolyArmorDOTHandler.getTotalDamageDelay(player);
        if (damageDelay <= 0) {
            return;
        }

        // The split uses the amount returned by PatriarchFireDamage.withHellfireAddition, not the
        // raw event amount.
        float actualDamage = PatriarchFireDamage.withHellfireAddition(event);
        if (actualDamage <= 0) {
            return;
        }

        // For example, a delay of 40 on 10 damage gives 4 for the pool and 6 applied now.
        double dotRatio = damageDelay / 100.0;
        double poolPortion = actualDamage * dotRatio;
        double instantPortion = actualDamage * (1.0 - dotRatio);

        // If the instant share alone would bring health to zero, the event stays uncancelled and
        // the full damage goes through normally.
        if (instantPortion >= player.m_21223_()) {
            return;
        }

        // Nonlinear compression: divide the DOT portion by (1 + pool / scale).
        // A nearly empty pool (pool/scale ≈ 0) accepts damage almost unchanged;
        // a full pool (pool/scale ≈ 1) halves the intake.
        double pool = data.m_128459_("holyDotPool");
        // For example, a delay of 40 gives a scale of 130; with 65 already pooled the factor is
        // 1.5, so a 4-point share adds about 2.67.
        double scale = 50 + damageDelay * 2; // more delay → larger scale → weaker compression
        double compressionFactor = 1.0 + (pool / scale);
        double scaledDot = poolPortion / compressionFactor;

        // Health is set through m_21153_ to current health minus the instant share. The event is
        // then cancelled so the original amount is not applied on top.
        player.m_21153_(player.m_21223_() - (float) instantPortion);
        event.setCanceled(true);

        data.m_128347_("holyDotPool", pool + scaledDot);
        // processDot counts idle ticks from this tick count, so each new intake restarts the
        // idle-decay grace period.
        data.m_128405_("holyDotLastAddTick", player.f_19797_);

        if (player instanceof ServerPlayer sp) {
            // An immediate sync lets the client see the new pool without waiting for the tick
            // interval.
            HolyArmorDOTHandler.syncToClient(sp);
        }
    }

    private static boolean isEnigmaticLoaded() {
        return ModList.get().isLoaded("enigmaticaddons");
    }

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
        // The sum is not capped here; onLivingHurt caps the resulting ratio at 0.5.
        return total;
    }

    /**
     * Applies Goety-style armor reduction for a single armor piece.
     */
    private static float getGoetyReduction(DamageSource source, float damage, ArmorItem item) {
        // Each piece adds damage times m_40404_()/25 for the first tag, or m_40404_()/10 for
        // either of the other two. For example, a value of 3 on 10 damage under the /10 tags gives
        // 3. Other damage gets 0.
        float reduction = 0f;
        if (source.m_269533_(DamageTypeTags.f_268731_)) {
            reduction = item.m_40404_() / 25f;
        } else if (source.m_269533_(DamageTypeTags.f_268745_) || source.m_269533_(DamageTypeTags.f_268415_)) {
            reduction = item.m_40404_() / 10f;
        }
        return damage * reduction;
    }
}
