/*
 * Implements a night-cube spellstone effect for the enigmaticaddons illusion_lantern item, which
 * matches() recognises by registry key. tick() does its work only on calls where f_19797_ is a
 * multiple of 20. On those calls it may add one soul energy to the player. It then goes through
 * the player's undead servants and buys armour pieces for any servant whose four armour slots are
 * not all filled. On multiples of 40 it also heals each of those servants. onChangeTarget() clears
 * or cancels target changes by undead enemies whose m_21233_ is below five times the player's, and
 * applyAttributes() and appendTooltip() add a potency bonus and tooltip lines.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.init.ModAttributes;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.InventoryQueryUtils;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class IllusionLanternContent implements INightCubeContent {

    /**
     * Items that count as open slots: a servant wearing one of these gets it overwritten, just
     * like a slot for which m_41619_ holds. The set is filled once in the static block below and
     * only read after that.
     */
    private static final Set<Item> REPLACEABLE_ARMORS = new HashSet<>();
    static {
        REPLACEABLE_ARMORS.add(Items.f_42407_);
        REPLACEABLE_ARMORS.add(Items.f_42408_);
        REPLACEABLE_ARMORS.add(Items.f_42462_);
        REPLACEABLE_ARMORS.add(Items.f_42463_);
        REPLACEABLE_ARMORS.add(Items.f_42476_);
        REPLACEABLE_ARMORS.add(Items.f_42477_);
        REPLACEABLE_ARMORS.add(Items.f_42478_);
        REPLACEABLE_ARMORS.add(Items.f_42479_);
        REPLACEABLE_ARMORS.add(Items.f_42464_);
        REPLACEABLE_ARMORS.add(Items.f_42465_);
        REPLACEABLE_ARMORS.add(Items.f_42466_);
        REPLACEABLE_ARMORS.add(Items.f_42467_);
        REPLACEABLE_ARMORS.add(Items.f_42468_);
        REPLACEABLE_ARMORS.add(Items.f_42469_);
        REPLACEABLE_ARMORS.add(Items.f_42470_);
        REPLACEABLE_ARMORS.add(Items.f_42471_);
    }

    /**
     * Soul energy charged for each armour piece in tryEquipFullSet, so a full four-piece set costs
     * 20.
     */
    private static final int ARMOR_COST = 5;
    private static final ResourceLocation RING_OF_THE_FORGE_ID = ResourceLocation.fromNamespaceAndPath("goety", "ring_of_the_forge");

    /**
     * Both hasFullSet and tryEquipFullSet rely on this check. Adding items to REPLACEABLE_ARMORS
     * therefore makes servants wearing them count as unequipped, and the player is charged to
     * overwrite that gear.
     */
    private static boolean shouldReplaceSlot(ItemStack current) {
        if (current.m_41619_()) return true;
        return REPLACEABLE_ARMORS.contains(current.m_41720_());
    }

    /**
     * The slot is checked again before writing, so calling this directly still cannot overwrite
     * gear outside REPLACEABLE_ARMORS. The piece is copied as a count-one stack with m_255036_(1)
     * before it is placed in the slot.
     */
    private static void forceEquipArmor(Summoned servant, EquipmentSlot slot, ItemStack newArmor, Player player) {
        ItemStack current = servant.m_6844_(slot);
        if (!shouldReplaceSlot(current)) return;
        servant.m_8061_(slot, newArmor.m_255036_(1));
        servant.m_21409_(slot, 0f);
    }

    /**
     * Maps the four armour slots to goety black iron pieces. Any other slot yields
     * ItemStack.f_41583_, the same fallback getStack returns for an unregistered id.
     */
    private static ItemStack getBlackIronArmorForSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> getStack("goety:black_iron_helmet");
            case CHEST -> getStack("goety:black_iron_chestplate");
            case LEGS -> getStack("goety:black_iron_leggings");
            case FEET -> getStack("goety:black_iron_boots");
            default -> ItemStack.f_41583_;
        };
    }

    /**
     * Same mapping as getBlackIronArmorForSlot, but for the cursed knight set, which is used when
     * the player has no forge ring.
     */
    private static ItemStack getCursedKnightArmorForSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> getStack("goety:cursed_knight_helmet");
            case CHEST -> getStack("goety:cursed_knight_chestplate");
            case LEGS -> getStack("goety:cursed_knight_leggings");
            case FEET -> getStack("goety:cursed_knight_boots");
            default -> ItemStack.f_41583_;
        };
    }

    /**
     * Looks the id up in the Forge item registry on every call and wraps the item in a new stack.
     * A null lookup returns ItemStack.f_41583_ instead of a stack of nothing.
     */
    private static ItemStack getStack(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        return item != null ? new ItemStack(item) : ItemStack.f_41583_;
    }

    /**
     * A null player counts as having no ring, which selects the cursed knight set.
     */
    private static boolean playerHasForgeRing(Player player) {
        if (player == null) return false;
        return InventoryQueryUtils.hasItemInCurios(player, RING_OF_THE_FORGE_ID);
    }

    /**
     * The ring is checked once per call, so all four slots get pieces from the same set. Slots are
     * visited head, chest, legs, feet. A slot is skipped if no item resolves for it or if it
     * already holds gear that shouldReplaceSlot rejects. Example: with all four slots open and 12
     * soul energy, head and chest are bought for 5 each; if hasSoulEnergy then reports too little
     * for legs, legs and feet wait for a later pass.
     */
    private void tryEquipFullSet(Summoned servant, Player player) {
        boolean hasRing = playerHasForgeRing(player);
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack armor = hasRing ? getBlackIronArmorForSlot(slot) : getCursedKnightArmorForSlot(slot);
            if (armor.m_41619_()) continue;
            ItemStack current = servant.m_6844_(slot);
            if (!shouldReplaceSlot(current)) continue;
            // This is a break, not a continue: every remaining slot would cost the same
            // ARMOR_COST, so there is no point trying them.
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, ARMOR_COST)) break;
            GoetySoulEnergyHelper.consumeSoulEnergy(player, ARMOR_COST);
            forceEquipArmor(servant, slot, armor, player);
        }
    }

    /**
     * True only when none of the four slots passes shouldReplaceSlot. One open or placeholder slot
     * sends the servant to tryEquipFullSet, which then buys only the open slots.
     */
    private boolean hasFullSet(Summoned servant) {
        return !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.HEAD))
                && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.CHEST))
                && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.LEGS))
                && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.FEET));
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        if (player.f_19797_ % 20 != 0) return;

        // Adds one soul energy per passing call, but only when the player has a soul container and
        // isInRestPeriod reports false.
        if (GoetySoulEnergyHelper.hasSoulContainer(player)
                && !GoetySoulEnergyHelper.isInRestPeriod(player)) {
            GoetySoulEnergyHelper.addSoulEnergy(player, 1);
        }

        for (Summoned servant : GoetyServantHelper.getUndeadServants(player)) {
            if (!hasFullSet(servant)) {
                tryEquipFullSet(servant, player);
            }
            // This sits inside the 20-tick gate, so healing runs on every second passing call,
            // when f_19797_ is a multiple of 40. Each heal asks healServantPercent for 2%.
            if (player.f_19797_ % 40 == 0) {
                GoetyServantHelper.healServantPercent(servant, 0.02f);
            }
        }
    }

    public static final IllusionLanternContent INSTANCE = new IllusionLanternContent();
    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    /**
     * Compares the item's registry key with enigmaticaddons:illusion_lantern. An item with no
     * registry key never matches.
     */
    @Override public boolean matches(ItemStack stack) {
        var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "illusion_lantern"));
    }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SPELLSTONE; }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        if (ModAttributes.SPELL_POTENCY.isPresent()) bundle.add(ModAttributes.NECROMANCY_POTENCY.get(), 2.0, AttributeModifier.Operation.ADDITION);
    }
    @Override public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {}
    /**
     * All three guards below must pass; any other mob keeps its normal targeting. Example: if the
     * player's m_21233_ is 20, an undead Enemy with 99 is pacified, but one with 100 is not,
     * because the check uses >=.
     */
    @Override public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
        var attacker = event.getEntity();

        // 1) 只影响敌对生物
        if (!(attacker instanceof Enemy)) return;
        // 2) 只影响不死生物
        if (attacker.m_6336_() != MobType.f_21641_) return;
        // 3) 血量小于玩家最大血量的五倍
        if (attacker.m_21233_() >= player.m_21233_() * 5.0f) return;

        // MOB_TARGET 类型的目标变更：仅将仇恨目标设为空
        if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
            event.setNewTarget(null);
        } else {
            // 其他类型的目标变更直接取消
            event.setCanceled(true);
        }
    }
    @Override public void onRemoved(Player player, ItemStack stack) {}
    /**
     * Adds the lines under the SPELLSTONE section. Keep the text in step with tick, onChangeTarget
     * and applyAttributes when those change.
     */
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237113_("虚幻冥灯").m_130944_(ChatFormatting.BLUE, ChatFormatting.BOLD),
                Component.m_237113_("• 血量小于你五倍的亡灵生物中立").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 亡灵仆从缓慢回血").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 每秒恢复1点灵魂能量").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("• 为无装备的仆从自动装备盔甲").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("  佩戴「锻造之戒」装备黑铁套")
                        .m_130940_(ChatFormatting.DARK_GREEN),
                Component.m_237113_("  未佩戴则装备诅咒骑士套")
                        .m_130940_(ChatFormatting.DARK_RED),
                Component.m_237113_("• +2亡灵法术强效").m_130940_(ChatFormatting.GRAY)
        );
    }
}
