/*
 * Issues Goety armor pieces to a player's Summoned servants while the player wears a
 * NamelessScrollItem with its school item and the issued_armor correction enabled. Every twentieth
 * tick, playerTick walks the player's servants and calls issue. issue first reinforces restricted
 * gear, then stops if the servant is marked complete. Otherwise it goes through head, chest, legs
 * and feet, consuming a configured soul energy cost per piece and building each stack with
 * NamelessIssuedArmor.create. Completion is stored in the servant's persistent data so later
 * passes skip that servant.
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
    /**
     * Passed with NamelessScrollItem.CORRECTION to correctionEnabled; armor is issued only when
     * this feature is on.
     */
    public static final String FEATURE = "issued_armor";
    /**
     * Looked up in the player's curios for each slot, choosing the black_iron_ set over the
     * cursed_knight_ set.
     */
    private static final ResourceLocation RING =
        new ResourceLocation("goety", "ring_of_the_forge");
    /**
     * Fixed issuing order. When soul energy runs out partway, the slots filled are the earlier
     * ones in this order.
     */
    private static final EquipmentSlot[] ORDER = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    };

    private NamelessArmorEffects() {
    }

    /**
     * Requires both the scroll's schoolItemEnabled and the issued_armor correction. issue checks
     * this again, so direct callers are gated too.
     */
    public static boolean authorized(ServerPlayer player) {
        return ItemEffectQuery.curio(player, NamelessScrollItem.SLOT,
            itemStack -> itemStack.m_41720_()
                instanceof NamelessScrollItem item
                && item.schoolItemEnabled(itemStack))
            .filter(context -> context.correctionEnabled(
                NamelessScrollItem.CORRECTION, FEATURE))
            .isPresent();
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs only at the END phase, on a ServerPlayer, and only when f_19797_ is a multiple of
        // 20. Servants that are not Summoned are ignored.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)
            || player.f_19797_ % 20 != 0 || !authorized(player)) {
            return;
        }

        for (LivingEntity entity : GoetyServantHelper.getServants(player)) {
            if (entity instanceof Summoned servant) {
                issue(player, servant);
            }
        }
    }

    /**
     * Returns how many pieces were equipped in this call. It returns 0 when the player is not
     * authorized, the servant fails its m_6084_ or m_213877_ checks, is in another m_9236_(), has
     * a different true owner, or is already complete.
     */
    public static int issue(ServerPlayer player, Summoned servant) {
        if (!authorized(player) || !servant.m_6084_() || servant.m_213877_()
            || servant.m_9236_() != player.m_9236_()
            || servant.getTrueOwner() != player) {
            return 0;
        }

        // This runs before the completion check, so even completed servants get m_21409_ set to
        // zero on restricted gear each pass.
        NamelessIssuedArmor.reinforce(servant);
        if (NamelessIssuedArmor.completed(servant)) {
            return 0;
        }

        int issued = 0;
        // Becomes true once any slot passes suitable, even if that slot is then skipped. It alone
        // decides whether COMPLETE is written.
        boolean suitable = false;
        for (EquipmentSlot slot : ORDER) {
            if (!NamelessIssuedArmor.suitable(servant, slot)) {
                continue;
            }

            suitable = true;
            // An occupied slot holding anything outside replaceable's list is left alone,
            // including armor issued earlier.
            if (!NamelessIssuedArmor.replaceable(servant.m_6844_(slot))) {
                continue;
            }

            int cost = Config.ILLUSION_LANTERN.armorCost.get();
            boolean forge = InventoryQueryUtils.hasItemInCurios(player, RING);
            String prefix = forge ? "black_iron_" : "cursed_knight_";
            String suffix = switch (slot) {
                case HEAD -> "helmet";
                case CHEST -> "chestplate";
                case LEGS -> "leggings";
                case FEET -> "boots";
                default -> throw new IllegalStateException();
            };
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(
                "goety", prefix + suffix));
            // A null registry lookup skips only this slot and does not block completion.
            if (item == null) {
                continue;
            }
            // Stop at the first piece the player cannot pay for
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, cost)) {
                // Returning here skips writing COMPLETE, so the servant is tried again on the next
                // 20-tick pass. Slots filled this time then fail replaceable and are skipped.
                return issued;
            }

            // The stack is built before consumeSoulEnergy, and the piece is equipped only after
            // the cost is consumed.
            ItemStack armor = NamelessIssuedArmor.create(new ItemStack(item),
                player, servant, slot);
            GoetySoulEnergyHelper.consumeSoulEnergy(player, cost);
            servant.m_8061_(slot, armor);
            // This is the same zero value that reinforce applies to restricted gear.
            servant.m_21409_(slot, 0.0F);
            issued++;
        }

        // A servant with no suitable slot is never marked complete, so it is rechecked on every
        // pass.
        if (suitable) {
            servant.getPersistentData().m_128379_(
                NamelessIssuedArmor.COMPLETE, true);
        }
        return issued;
    }
}
