/*
 * Equips armor on a player's summoned servants and pays for it with soul energy, when the player
 * wears an enabled nameless scroll whose carrier has the issued_armor feature of CORRECTION on.
 * Every 20 ticks the player tick handler checks that authorization and calls issue() for each
 * Summoned servant. issue() first reinforces through NamelessIssuedArmor, then walks the armor
 * slots from head to feet and equips a Goety piece in each slot that is suitable and replaceable.
 * Wearing ring_of_the_forge switches the pieces from cursed knight to black iron.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NamelessArmorEffects {
    public static final String FEATURE = "issued_armor";
    private static final ResourceLocation RING = new ResourceLocation("goety", "ring_of_the_forge");
    /**
     * The order is fixed from head to feet, so if soul energy runs out partway, the upper slots
     * are the ones that got armor.
     */
    private static final EquipmentSlot[] ORDER =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private NamelessArmorEffects() {}

    public static boolean authorized(ServerPlayer player) {
        return ItemEffectQuery.curio(player, NamelessScrollItem.SLOT,
                        stack -> stack.m_41720_() instanceof NamelessScrollItem scroll
                                && scroll.schoolItemEnabled(stack))
                .filter(carrier -> carrier.correctionEnabled(NamelessScrollItem.CORRECTION, FEATURE))
                .isPresent();
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0 || !authorized(player)) return;
        for (LivingEntity entity : GoetyServantHelper.getServants(player)) {
            if (entity instanceof Summoned servant) {
                issue(player, servant);
            }
        }
    }

    /**
     * Returns how many pieces were equipped in this call. It returns 0 when the player is not
     * authorized, when the servant fails its checks or is in another level, when its true owner is
     * a different player, or when NamelessIssuedArmor reports it completed.
     */
    public static int issue(ServerPlayer player, Summoned servant) {
        if (!authorized(player) || !servant.m_6084_() || servant.m_213877_()
                || servant.m_9236_() != player.m_9236_() || servant.getTrueOwner() != player) {
            return 0;
        }
        NamelessIssuedArmor.reinforce(servant);
        if (NamelessIssuedArmor.completed(servant)) return 0;
        int issued = 0;
        boolean suitable = false;
        for (EquipmentSlot slot : ORDER) {
            if (!NamelessIssuedArmor.suitable(servant, slot)) continue;
            suitable = true;
            // A suitable slot whose current item is not replaceable still counts toward the
            // completed flag, even though no armor is given.
            if (!NamelessIssuedArmor.replaceable(servant.m_6844_(slot))) continue;
            int cost = Config.read(Config.SCROLLS.namelessArmorCost);
            boolean forge = InventoryQueryUtils.hasItemInCurios(player, RING);
            String prefix = forge ? "black_iron_" : "cursed_knight_";
            String suffix = switch (slot) {
                case HEAD -> "helmet";
                case CHEST -> "chestplate";
                case LEGS -> "leggings";
                case FEET -> "boots";
                default -> throw new IllegalStateException();
            };
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("goety", prefix + suffix));
            // A missing registry entry skips the slot without charging any energy.
            if (item == null) continue;
            // Energy is checked before the piece is created and consumed only after. When it runs
            // short the call returns early, the completed flag is not written, and a later pass
            // can retry.
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, cost)) return issued;
            ItemStack armor = NamelessIssuedArmor.create(new ItemStack(item), player, servant, slot);
            GoetySoulEnergyHelper.consumeSoulEnergy(player, cost);
            servant.m_8061_(slot, armor);
            servant.m_21409_(slot, 0F);
            issued++;
        }
        // The completed flag is stored once any slot was suitable, even if nothing was issued
        // because every suitable slot held non-replaceable items.
        if (suitable) {
            servant.getPersistentData().m_128379_("goeticlegacy:nameless_armor_completed", true);
        }
        return issued;
    }
}
