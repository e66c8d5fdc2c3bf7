/*
 * Handles the night cube entry matched to the registry id enigmaticaddons:illusion_lantern. Every
 * 20 ticks, tick walks the player's servants (undead-only when the config says so) and handles
 * each Summoned in turn. It first migrates older untagged armor, then makes a single paid attempt
 * to fill replaceable armor slots, then pins the drop chance of every tagged piece to 0. The armor
 * set is black iron when the player's curios hold ring_of_the_forge, otherwise cursed knight. Two
 * flags in each servant's persistent data record the one-time steps. onChangeTarget makes weaker
 * hostile mobs of one mob type drop the player as a target.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;
import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Illusion Lantern — Enigmatic Addons
 *
 * 1. 血量上限低于玩家 N% 的不死敌对生物不再以玩家为目标。
 * 2. 仆魔首次被处理时，消耗灵魂能量装备黑铁全套（有戒指）或咒骑全套（无戒指）。
 * 3. 所有灯笼装备锁死 dropChance = 0。
 * 4. 迁移旧版装备（无 tag）→ 标记为灯笼装备。
 */
@SuppressWarnings("null")
public class IllusionLanternContent implements INightCubeContent {

    // ---- 盔甲替换白名单 ----
    // 仅当 slot 为空或持有下列 Vanilla 盔甲时允许覆盖
    private static final Set<Item> REPLACEABLE_ARMORS = new HashSet<>();
    static {
        // Membership is by Item identity. A slot holding any item outside these sixteen entries is
        // never overwritten by either equip path, and hasFullSet counts it as filled.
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
     * Shared by forceEquipArmor, tryEquipFullSet and hasFullSet. Returns true as soon as m_41619_
     * holds for the stack; otherwise the stack's item must be in REPLACEABLE_ARMORS.
     */
    private static boolean shouldReplaceSlot(ItemStack current) {
        if (current.m_41619_()) return true;
        return REPLACEABLE_ARMORS.contains(current.m_41720_());
    }

    // ---- Ring of the Forge 戒指 ID（有戒指装备黑铁，否则为咒骑） ----
    private static final ResourceLocation RING_OF_THE_FORGE_ID =
        ResourceLocation.fromNamespaceAndPath("goety", "ring_of_the_forge");

    // ---- NBT keys ----
    private static final String ARMOR_EQUIPPED_TAG = "goeticlegacy:illusion_lantern_armor_equipped";

    /** blacklist：这些仆魔类型不被赋予盔甲（按简单类名匹配） */
    private static final Set<String> SERVANT_BLACKLIST = new HashSet<>();
    static {
        // Matched against getSimpleName(), so the package is ignored, and a subclass with a
        // different simple name is not excluded.
        SERVANT_BLACKLIST.add("HauntedArmorServant");
    }

    // ---- 单例 ----
    public static final IllusionLanternContent INSTANCE = new IllusionLanternContent();

    /**
     * Returned by getItemId. matches builds an equal location on each call instead of reading this
     * field.
     */
    private static final ResourceLocation ITEM_ID =
        ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "illusion_lantern");

    // ================== 共用：检测 / 装备 ==================

    public static boolean hasLanternArmorTag(ItemStack stack) {
        // The tag must be present before the key is read. An empty stack or one without a tag is
        // never lantern armor.
        return !stack.m_41619_()
            && stack.m_41783_() != null
            && stack.m_41783_().m_128471_(LANTERN_ARMOR_TAG);
    }

    /**
     * A compile-time String constant, so the methods above can use it even though it is declared
     * below them.
     */
    public static final String LANTERN_ARMOR_TAG = "goeticlegacy:illusion_lantern_armor";

    /**
     * Checks the slot again on its own, so a slot that stopped being replaceable between the
     * caller's check and this call is left alone.
     */
    private static void forceEquipArmor(Summoned servant, EquipmentSlot slot, ItemStack newArmor, Player player) {
        ItemStack current = servant.m_6844_(slot);
        if (!shouldReplaceSlot(current)) return;

        // Only the stack returned by m_255036_(1) goes into the slot and gets the tag, so the
        // template built by getStack is not itself placed on the servant.
        ItemStack armor = newArmor.m_255036_(1);
        // 只打标记
        armor.m_41784_().m_128379_(LANTERN_ARMOR_TAG, true);

        servant.m_8061_(slot, armor);
        // Drop chance is set to 0 at the moment of equipping. reinforceDropChance keeps it at 0 on
        // later passes.
        servant.m_21409_(slot, 0f);
    }

    /**
     * 检测旧版装备：无 tag 但 dropChance=0 + 是我们的装备类型。
     * 给它们补上 tag，此后由本模块锁死 dropChance。
     */
    public static void migrateLegacyArmor(Summoned servant) {
        // Runs only for servants that tryEquipFullSet has already flagged.
        CompoundTag persistent = servant.getPersistentData();
        if (!persistent.m_128471_(ARMOR_EQUIPPED_TAG)) return;
        // The migrated flag is set at the end whatever was found, so each servant is scanned once
        // in total.
        if (persistent.m_128471_("goeticlegacy:lantern_migrated")) return;

        // Drop chances are read by saving the entity into a fresh tag and taking the list of float
        // entries (NBT type 5).
        CompoundTag saveTag = new CompoundTag();
        servant.m_20240_(saveTag);
        ListTag armorDropChances = saveTag.m_128437_("ArmorDropChances", 5);

        for (EquipmentSlot slot : new EquipmentSlot[]{
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD
        }) {
            ItemStack armor = servant.m_6844_(slot);
            if (hasLanternArmorTag(armor)) continue;
            // Only a stack with a count of exactly 1 can be one the lantern equipped.
            if (armor.m_41613_() != 1) continue;

            // EquipmentSlot 索引与 ArmorDropChances 下标对应：
            // HEAD=3, CHEST=2, LEGS=1, FEET=0 → ArmorDropChances[0..3]
            if (armorDropChances.size() <= slot.m_20749_()) continue;
            float chance = armorDropChances.m_128775_(slot.m_20749_());
            // Only a chance of exactly 0 qualifies; any other value means the piece was not
            // granted with a locked drop.
            if (chance != 0f) continue;

            // 只处理我们允许的装备类型
            boolean isOurKnight = armor.m_150930_(getBlackIronArmorForSlot(slot).m_41720_())
                || armor.m_150930_(getCursedKnightArmorForSlot(slot).m_41720_());
            // Either set is accepted for the slot, whatever ring the player holds now.
            if (!isOurKnight) continue;

            CompoundTag tag = armor.m_41783_();
            if (tag != null) {
                // 如果带有任意非 Damage 的 NBT（附魔/命名等），不标记
                if (tag.m_128431_().stream().anyMatch(k -> !k.equals("Damage"))) continue;
            }

            // Once tagged, the piece falls under reinforceDropChance and is skipped by the tag
            // check above on later scans.
            armor.m_41784_().m_128379_(LANTERN_ARMOR_TAG, true);
        }
        persistent.m_128379_("goeticlegacy:lantern_migrated", true);
    }

    /**
     * Run on every pass, so any change to the drop chance of a tagged piece is overwritten within
     * 20 ticks. Untagged pieces are never touched.
     */
    private static void reinforceDropChance(Summoned servant) {
        for (EquipmentSlot slot : new EquipmentSlot[]{
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            if (hasLanternArmorTag(servant.m_6844_(slot))) {
                servant.m_21409_(slot, 0f);
            }
        }
    }

    /**
     * The default branch only covers non-armor slots; callers here pass only the four armor slots.
     * An empty result makes tryEquipFullSet skip the slot.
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
     * Builds a new stack on each call. A null lookup yields the empty stack, so a missing item
     * makes its slot be skipped.
     */
    private static ItemStack getStack(String id) {
        var item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id));
        return item != null ? new ItemStack(item) : ItemStack.f_41583_;
    }

    /**
     * 检测玩家的 Curios 栏中是否有 Ring of the Forge。
     */
    private static boolean playerHasForgeRing(Player player) {
        // With no player, the cursed knight set is chosen.
        if (player == null) return false;
        return InventoryQueryUtils.hasItemInCurios(player, RING_OF_THE_FORGE_ID);
    }

    /** 检查 servant 是否在 blacklist 中（跳过自动装备）。 */
    private static boolean isBlacklisted(Summoned servant) {
        String cls = servant.getClass().getSimpleName();
        return SERVANT_BLACKLIST.contains(cls);
    }

    // ================== 核心：尝试装备 ==================

    /**
     * 尝试给 servant 装备完整套装（仅首次，每个插槽消耗灵魂能量）。
     * 逐个检查替换白名单，不在白名单内的装备不会被覆写。
     */
    private void tryEquipFullSet(Summoned servant, Player player) {
        // Skipping here also leaves ARMOR_EQUIPPED_TAG unset, so migrateLegacyArmor never runs for
        // blacklisted servants either.
        if (isBlacklisted(servant)) return;

        CompoundTag persistent = servant.getPersistentData();
        // 已装备过 → 不再补装
        if (persistent.m_128471_(ARMOR_EQUIPPED_TAG)) return;

        // The cost applies per slot. For example, with a cost of 100 a full four-slot set drains
        // 400.
        int cost = Config.ILLUSION_LANTERN.armorCost.get();

        // Checked once per call, so every slot filled in one call comes from the same set.
        boolean hasRing = playerHasForgeRing(player);

        // 逐个插槽检查 — 仅对白名单内的 slot 赋值
        for (EquipmentSlot slot : new EquipmentSlot[]{
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            ItemStack target = hasRing ? getBlackIronArmorForSlot(slot) : getCursedKnightArmorForSlot(slot);
            if (target.m_41619_()) continue;

            ItemStack current = servant.m_6844_(slot);
            // A slot holding non-whitelisted gear is skipped and not charged.
            if (!shouldReplaceSlot(current)) continue;

            // 灵魂能量检查（首次召唤也要付费）
            if (!GoetySoulEnergyHelper.hasSoulEnergy(player, cost)) {
                // Because the flag is left unset, the next 20-tick pass tries again. For example,
                // with a cost of 100 and 250 energy, HEAD and CHEST are paid (200), LEGS fails,
                // and LEGS and FEET are retried later.
                return; // 能量不足，停止（部分装备保留）
            }
            // Energy is consumed before the piece is equipped, one slot at a time.
            GoetySoulEnergyHelper.consumeSoulEnergy(player, cost);

            forceEquipArmor(servant, slot, target, player);
        }

        // Set once the loop finishes, even if every slot was skipped. After that the servant is
        // never re-equipped, even if its armor is later removed.
        persistent.m_128379_(ARMOR_EQUIPPED_TAG, true);
    }

    /**
     * 检测 servant 的 4 个 slot 是否都持有不可替换的装备。
     */
    private boolean hasFullSet(Summoned servant) {
        // True only when no slot is replaceable. Lantern pieces count as filled unless their item
        // happens to be in the whitelist.
        return !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.HEAD))
            && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.CHEST))
            && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.LEGS))
            && !shouldReplaceSlot(servant.m_6844_(EquipmentSlot.FEET));
    }

    // ================== INightCubeContent 实现 ==================

    @Override
    public void tick(Player player, ItemStack stack) {
        // Runs only when f_19797_ is a multiple of 20, which spaces the energy charges and
        // rescans.
        if (player.f_19797_ % 20 != 0) return;

        boolean undeadOnly = Config.ILLUSION_LANTERN.onlyUndead.get();
        List<LivingEntity> servants = undeadOnly
            ? GoetyServantHelper.getUndeadServants(player)
            : GoetyServantHelper.getServants(player);

        for (LivingEntity entity : servants) {
            // Entities that are not Summoned are skipped entirely: no migration, equipping or
            // drop-chance work.
            if (entity instanceof Summoned s) {
                // 旧版装备迁移（无 tag → 打标记）+ 锁死 dropChance
                migrateLegacyArmor(s);

                // 装备模块：4 个插槽非满套则尝试装备
                if (!hasFullSet(s)) {
                    // hasFullSet is a quick check before tryEquipFullSet, which then consults its
                    // own once-only flag.
                    tryEquipFullSet(s, player);
                }

                // Placed after the equip step so that pieces just migrated in this pass are also
                // pinned.
                reinforceDropChance(s);
            }
        }
    }

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // A null registry key yields false.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "illusion_lantern"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    // 中立效果由 onChangeTarget 实现，此处不基于伤害处理
    @Override
    @SuppressWarnings("this-escape")
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
        // 血量上限低于玩家阈值的不死敌对生物放弃目标
        LivingEntity attacker = event.getEntity();
        // All three checks must pass; a mob failing any of them keeps its target.
        if (!(attacker instanceof Enemy)) return;
        if (attacker.m_6336_() != MobType.f_21641_) return;
        // The attacker's m_21233_ must be strictly below the player's value times the config
        // factor. For example, 20 × 0.5 = 10, so an attacker at 8 gives up its target, while one
        // at exactly 10 keeps it.
        if (attacker.m_21233_() >= player.m_21233_() * Config.ILLUSION_LANTERN.neutralHealthThreshold.get().floatValue()) return;

        // Mob targeting is cleared by setting a null target; every other target type has its event
        // cancelled.
        if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
            event.setNewTarget(null);
        } else {
            event.setCanceled(true);
        }
    }

    /**
     * Nothing is undone here. Granted armor, its tags and both persistent flags stay on the
     * servants.
     */
    @Override
    public void onRemoved(Player player, ItemStack stack) {
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The raw config factor is shown with one decimal, and the armor cost as a plain integer.
        // The values are read on each tooltip build, so they match what tick and onChangeTarget
        // use.
        double thresholdPercent = Config.ILLUSION_LANTERN.neutralHealthThreshold.get();
        int armorCost = Config.ILLUSION_LANTERN.armorCost.get();

        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
            Component.m_237115_("nightcube.spellstone.illusion_lantern.title"),
            Component.m_237119_(),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.section_undead"),
            Component.m_237110_("nightcube.spellstone.illusion_lantern.line_undead1",
                Component.m_237113_(String.format("%.1f", thresholdPercent)).m_130940_(ChatFormatting.GOLD)),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_undead2"),
            Component.m_237119_(),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.section_armor"),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor1"),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor2"),
            Component.m_237110_("nightcube.spellstone.illusion_lantern.line_armor3",
                Component.m_237113_("" + armorCost).m_130940_(ChatFormatting.GOLD)),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor4"),
            Component.m_237115_("nightcube.spellstone.illusion_lantern.line_armor5")
        );
    }
}
