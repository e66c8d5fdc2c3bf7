/*
 * Implements a wearable curio that keeps other items in its own NBT inventory and, while worn,
 * turns those items and the time of night into attribute modifiers and effects for the player. On
 * each server-side curioTick it loads a fresh NightCubeItemHandler from the stack and grants or
 * revokes lich bonus slots. It then advances the fake-night timer, applies night-scaled damage
 * modifiers, sums the contents' attributes into one bundle and applies it, and at night adds
 * moon-phase effects. State lives in two places: the stack's tag holds the inventory and sacrifice
 * counts, and the player's persistent data holds the night-mode flags, the time-flow target and
 * the record of content modifier UUIDs. Using the item opens NightCubeMenu, while the active
 * ability, unequipping and the tooltip read the same config values and tags.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.init.ModSounds;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.NightCubeItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.TheCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeTimeFlowAccelerator;
import com.renvivel.goeticlegacy.common.nightcube.menu.NightCubeMenu;
import com.renvivel.goeticlegacy.common.nightcube.util.LichHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ResourceLocationException;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Stacks to one and is worn in a curio slot. Its effects come only from curioTick and are removed
 * in onUnequip, because getAttributeModifiers supplies nothing.
 */
public class NightCubeItem extends Item implements ICurioItem {

    /**
     * Key in the player's persistent data under which applyCollectedAttributes records each
     * content modifier UUID with its attribute id. Later ticks and onUnequip use it to find and
     * remove those modifiers.
     */
    private static final String CONTENT_MODIFIER_RECORD_TAG = "NightCubeContentModifiers";
    /**
     * Tooltip styles built from fixed RGB values. Each one colours a different kind of line in the
     * tooltip method at the end of the class.
     */
    private static final Style TOOLTIP_SECTION = color(0xB9A3D6);
    private static final Style TOOLTIP_BODY = color(0xB8B4C7);
    private static final Style TOOLTIP_KEYWORD = color(0xD3C1E8);
    private static final Style TOOLTIP_HINT = color(0xA58AB8);
    private static final Style TOOLTIP_NIGHT = color(0x73C89E);
    private static final Style TOOLTIP_GOLD = color(0xE4B84F);

    /**
     * Fixed UUIDs let syncOrUpdate and removeModifier find the same night modifiers on every tick
     * instead of adding new ones beside them.
     */
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("68fb6aba-996a-4a58-9c44-50a5ec81e14a");
    private static final UUID FINAL_DAMAGE_UUID = UUID.fromString("af89e317-f6a1-4bbf-9dd6-ae22c5219605");
    private static final UUID SERVANT_FINAL_DAMAGE_UUID = UUID.fromString("2a88b119-7338-41c1-ad7c-aa83259882c0");
    private static final UUID CONTENT_MAGIC_DAMAGE_UUID = UUID.fromString("3d58358b-0cac-46cd-a798-4e1148f597f7");
    /**
     * Keys in the player's persistent data: the fake-night flag and its countdown, and the
     * overworld time-flow flag, target day time and start time.
     */
    private static final String NIGHT_MODE_TAG = "NightCubeNightMode";
    private static final String NIGHT_MODE_TIMER_TAG = "NightModeTimer";
    private static final String OVERWORLD_TIME_FLOW_TAG = "NightCubeOverworldTimeFlow";
    private static final String OVERWORLD_TIME_TARGET_TAG = "NightCubeOverworldTimeTarget";
    private static final String OVERWORLD_TIME_FLOW_START_TAG = "NightCubeOverworldTimeFlowStart";
    /**
     * Keys on the cube stack's own tag: the serialized inventory and the per-recipe sacrifice
     * counts.
     */
    private static final String INVENTORY_TAG = "Inventory";
    private static final String SACRIFICE_COUNTS_TAG = "SacrificeCounts";

    /**
     * Shared by every NightCubeItem and created on the first render request in initializeClient,
     * so one renderer is reused afterwards.
     */
    private static Object isterRenderer;
    /**
     * Persistent-data flag that triggerActiveAbility sets to true; nothing in this class clears
     * it.
     */
    private static final String SKILL_USED_TAG = "GoeticLegacySkillUsed";

    /**
     * Builds a style from the base style with only the text colour changed.
     */
    private static Style color(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /**
     * Upper-cases single-character key names, so a key bound as "k" shows as "K"; longer names
     * such as "Left Shift" are kept as given.
     */
    private static String displayKeyName(String keyName) {
        return keyName.length() == 1 ? keyName.toUpperCase(Locale.ROOT) : keyName;
    }

    public NightCubeItem() {
        // Stack size of one and epic rarity.
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built lazily on the client, because the dispatcher and model set are only
                // fetched when rendering is first requested.
                if (isterRenderer == null) {
                    isterRenderer = new NightCubeItemRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }

    /**
     * 获取 NightCube 内某个合成表配方的已祭坛次数。
     */
    public static int getSacrificeCount(ItemStack cube, String recipeIdString) {
        // Reads the counts compound under SacrificeCounts. A missing compound or recipe key reads
        // as 0, so a recipe never sacrificed counts as zero.
        CompoundTag root = cube.m_41784_();
        CompoundTag counts = root.m_128469_(SACRIFICE_COUNTS_TAG);
        return counts.m_128451_(recipeIdString);
    }

    /**
     * 对 NightCube 内某个合成表配方的祭坛次数 +1。
     */
    public static int incrementSacrificeCount(ItemStack cube, String recipeIdString) {
        CompoundTag root = cube.m_41784_();
        CompoundTag counts = root.m_128469_(SACRIFICE_COUNTS_TAG);
        int current = counts.m_128451_(recipeIdString);
        counts.m_128405_(recipeIdString, current + 1);
        // Written back because a counts compound that did not exist yet was created apart from the
        // root; without this the first increment would be lost. Example: a stored count of 2
        // becomes 3, and 3 is returned.
        root.m_128365_(SACRIFICE_COUNTS_TAG, counts);
        return current + 1;
    }

    /**
     * 判断 NightCube 内某个合成表配方还可否继续祭坛。
     * maxTimes 为上限，<=0 表示无限。
     */
    public static boolean canSacrificeMore(ItemStack cube, String recipeIdString, int maxTimes) {
        // A zero or negative limit means unlimited. Otherwise, with maxTimes 3, counts of 0, 1 and
        // 2 allow one more and a count of 3 does not.
        if (maxTimes <= 0) {
            return true;
        }
        return getSacrificeCount(cube, recipeIdString) < maxTimes;
    }

    /**
     * 判断两个 NightCube ItemStack 是否为同一物品实例（基于内部存储内容）。
     */
    public static boolean isSameNightCube(ItemStack a, ItemStack b) {
        CompoundTag tagA = a.m_41783_();
        CompoundTag tagB = b.m_41783_();
        // If either stack has no tag, they match only when neither has one.
        if (tagA == null || tagB == null) {
            return tagA == tagB;
        }
        // Only the stored inventories are compared. Two cubes holding identical contents are
        // treated as the same cube, and other keys such as the sacrifice counts play no part.
        CompoundTag invA = tagA.m_128469_(INVENTORY_TAG);
        CompoundTag invB = tagB.m_128469_(INVENTORY_TAG);
        return Objects.equals(invA, invB);
    }

    /**
     * Cooldown in ticks from config. The player argument is not read, so every player gets the
     * same value.
     */
    public int getCooldown(@Nullable Player player) {
        return Config.NIGHT_CUBE.cooldownTicks.get();
    }

    /**
     * Server-side active ability. In the overworld it starts time flow toward the next night and
     * drops any fake night; in other dimensions it starts a fake night for the configured ticks
     * and drops any time flow, so at most one of the two modes is set. The used flag, sound and
     * cooldown are applied in every case, also when level is not a ServerLevel.
     */
    public void triggerActiveAbility(Level level, ServerPlayer player, ItemStack stack) {
        if (level instanceof ServerLevel serverLevel) {
            if (Level.f_46428_.equals(serverLevel.m_46472_())) {
                enableOverworldTimeFlow(serverLevel, player);
                clearFakeNight(player);
            } else {
                enableFakeNight(player, Config.NIGHT_CUBE.fakeNightDurationTicks.get());
                clearOverworldTimeFlow(player);
            }
        }
        player.getPersistentData().m_128379_(SKILL_USED_TAG, true);
        level.m_5594_(null, player.m_20183_(), ModSounds.VOID_RIFT_OPEN.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        // The cooldown is placed on the item type, so every NightCube the player holds shares it.
        player.m_36335_().m_41524_(stack.m_41720_(), getCooldown(player));
    }

    // 不提供固定 Attribute，属性由 curioTick 动态施加
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        return HashMultimap.create();
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Right-click use opens the cube's menu instead of equipping it.
        return false;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Refuses the equip when an equipped curio slot already holds a different NightCube stack.
        // The stack being equipped is compared by identity, so it does not block itself.
        // Non-players, and players without a curios inventory, may always equip it.
        if (context.entity() instanceof Player player) {
            Optional<ICuriosItemHandler> handler = CuriosApi.getCuriosInventory(player).resolve();
            if (handler.isPresent()) {
                ICuriosItemHandler inv = handler.get();
                for (int i = 0; i < inv.getEquippedCurios().getSlots(); i++) {
                    ItemStack s = inv.getEquippedCurios().getStackInSlot(i);
                    if (s.m_41720_() instanceof NightCubeItem && s != stack) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void curioTick(SlotContext context, ItemStack stack) {
        // Runs only for players and only on the server; modifiers and persistent data are changed
        // here and are not mirrored on the client.
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // A new handler is decoded from the stack's tag each tick; changes to it last only if
        // saveHandler writes them back.
        NightCubeItemHandler cubeHandler = getHandler(stack);
        updateLichBonusSlots(player, cubeHandler, stack);

        // 只有功能槽位参与内容物属性计算
        final int functionalSlots = Math.min(NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT, cubeHandler.getSlots());

        // The fake-night countdown advances before night is checked, so a fake night that expires
        // on this tick no longer counts for this tick's bonuses.
        tickFakeNight(player);

        boolean isNight = isNightActive(player);
        double nightStrength = getNightStrength(player);

        // Night modifiers are applied or removed on every tick, and because they scale with
        // nightStrength their amounts follow the night's progress.
        applyBaseAttributes(player);
        applyNightAttributes(player, isNight, nightStrength);

        NightCubeAttributeBundle contentBundle = new NightCubeAttributeBundle();
        double cubeContentBoost = 1.0;
        // 首个生效的 TheCube 不贡献属性，而是放大其余内容物的属性
        for (int slotIdx = 0; slotIdx < functionalSlots; slotIdx++) {
            ItemStack contentStack = cubeHandler.getStackInSlot(slotIdx);
            // A boost still at 1.0 means no TheCube has taken effect yet. Later TheCubes fall
            // through to collectAttributes like ordinary contents, except that if the configured
            // multiplier is 1.0 the next active TheCube is again taken as the booster.
            if (cubeContentBoost == 1.0 && isTheCubeActive(player, contentStack)) {
                cubeContentBoost = Config.THE_CUBE.contentBoostMultiplier.get();
            } else {
                collectAttributes(player, contentStack, contentBundle);
            }
        }
        // Scaling happens only for a multiplier above 1.0, which skips the pass when no booster
        // was found and ignores multipliers below 1. Example: with a multiplier of 1.5 and
        // contents adding 4 to one attribute, the bundle holds 6.
        if (cubeContentBoost > 1.0) {
            contentBundle.multiplyAll(cubeContentBoost);
        }
        // Applied every tick even when the bundle is empty, so contents taken out of the cube lose
        // their modifiers on the next tick.
        applyCollectedAttributes(player, contentBundle);

        // Moon-phase effects apply during real or fake night; in a fake night the phase is still
        // the one the level reports.
        if (isNight) {
            applyMoonPhaseEffect(player, player.m_9236_().m_46941_());
        }
    }

    /**
     * 动态授予/回收 Lich 的临时 Bonus 槽位。
     * 玩家为 Lich 且 Config 开启时，计算并设置 lich 槽位 mask；
     * 条件失效时，回收槽位并把物品弹出。
     */
    private void updateLichBonusSlots(Player player, NightCubeItemHandler cubeHandler, ItemStack stack) {
        // 每秒检查一次即可，避免每帧扫描
        if (player.f_19797_ % 20 != 0) return;

        // 功能开关关闭时，强制清理 lich 槽位
        if (!Config.NIGHT_CUBE.enableLichBonusSlots.get()) {
            // With the feature switched off, lich slots are revoked at the next check even for a
            // lich. Their items go back to the player, the handler is saved to the stack, and a
            // menu open on this cube refreshes its mask.
            int lichMask = cubeHandler.getLichBonusMask();
            if (lichMask != 0) {
                cubeHandler.clearLichBonusMask();
                ejectItemsFromMask(player, cubeHandler, lichMask);
                saveHandler(stack, cubeHandler);
                syncMaskToMenu(player, stack);
            }
            return;
        }

        boolean isLich = LichHelper.isLich(player);

        if (isLich) {
            int lichMask = cubeHandler.getLichBonusMask();
            // The mask is computed only when none is set, so granted lich slots stay fixed while
            // the player remains a lich, even if permanent or bonus slots change later. A zero
            // result, meaning there is no free slot or the limit is zero, writes nothing.
            if (lichMask == 0) {
                int calc = calculateLichBonusMask(cubeHandler);
                if (calc != 0) {
                    cubeHandler.setLichBonusMask(calc);
                    saveHandler(stack, cubeHandler);
                    syncMaskToMenu(player, stack);
                }
            }
        } else {
            // Losing lich status revokes the slots in the same way as the disabled switch.
            int lichMask = cubeHandler.getLichBonusMask();
            if (lichMask != 0) {
                cubeHandler.clearLichBonusMask();
                ejectItemsFromMask(player, cubeHandler, lichMask);
                saveHandler(stack, cubeHandler);
                syncMaskToMenu(player, stack);
            }
        }
    }

    /**
     * 计算本次可授予的 lich 槽位 mask：
     * 跳过永久槽与 bonus 槽，
     * 从左到右取前 {@code Config.NIGHT_CUBE.lichBonusSlotCount} 个空闲槽位标记为 lich。
     */
    private int calculateLichBonusMask(NightCubeItemHandler cubeHandler) {
        // Example with at least five functional slots and a limit of 2: permanent 0b0011 and bonus
        // 0b0100 give used 0b0111, so bits 3 and 4 are chosen and the result is 0b11000, or 24.
        // Fewer free slots than the limit give fewer bits.
        int perm = cubeHandler.getPermanentMask();
        int bonus = cubeHandler.getBonusMask();
        int used = perm | bonus;
        int chosen = 0;
        int count = 0;
        int limit = Config.NIGHT_CUBE.lichBonusSlotCount.get();
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT && count < limit; i++) {
            if ((used & (1 << i)) == 0) {
                chosen |= (1 << i);
                count++;
            }
        }
        return chosen;
    }

    /** 把指定 mask 对应槽位的物品交还玩家（放不下则掉落）并清空该槽。 */
    private void ejectItemsFromMask(Player player, NightCubeItemHandler cubeHandler, int mask) {
        // Each set bit below FUNCTIONAL_SLOT_COUNT selects a slot; higher bits are ignored. The
        // content is told of its removal before it leaves the cube.
        for (int i = 0; i < NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT; i++) {
            if ((mask & (1 << i)) != 0) {
                ItemStack old = cubeHandler.getStackInSlot(i);
                if (!old.m_41619_()) {
                    NightCubeContentHandler.dispatchRemovedStack(player, old);
                    // A copy is offered to the inventory and, if that is refused, a copy is
                    // dropped by the player; the slot is emptied afterwards in either case.
                    if (!player.m_36356_(old.m_41777_())) {
                        player.m_36176_(old.m_41777_(), false);
                    }
                    cubeHandler.setStackInSlot(i, ItemStack.f_41583_);
                }
            }
        }
    }

    /**
     * 若当前玩家打开的就是同一个 NightCube（按实例或物品与 NBT 比较），立即同步 mask 到 menu。
     */
    private void syncMaskToMenu(Player player, ItemStack stack) {
        // Acts only when the player's open container is a NightCubeMenu.
        if (!(player.f_36096_ instanceof NightCubeMenu menu)) return;
        ItemStack menuCube = menu.getCubeStack();
        // Matches the exact stack object, or any NightCube stack with the same item and tag.
        if (menuCube == stack || (menuCube.m_41720_() instanceof NightCubeItem && ItemStack.m_41656_(menuCube, stack))) {
            menu.syncMask();
        }
    }

    @Override
    public void onEquip(SlotContext context, ItemStack prevStack, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        // Order matters here. Contents are told of their removal first, and lich slots are emptied
        // and saved so their items return to the player. Then the night modifiers, the recorded
        // content modifiers, time flow and fake night are all cleared.
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        NightCubeContentHandler.dispatchRemoved(player, stack);
        NightCubeItemHandler cubeHandler = getHandler(stack);
        int lichMask = cubeHandler.getLichBonusMask();
        if (lichMask != 0) {
            cubeHandler.clearLichBonusMask();
            ejectItemsFromMask(player, cubeHandler, lichMask);
            saveHandler(stack, cubeHandler);
        }

        clearAllModifiers(player);
        clearContentModifiersByRecord(player);
        clearOverworldTimeFlow(player);
        clearFakeNight(player);
    }

    private void collectAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // Stacks without an INightCubeContent, contents failing the curse check, and stacks whose
        // features are all disabled add nothing.
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null && canContentFunction(player, content)) {
            if (NightCubeFeatureHelper.isAllDisabled(stack)) return;
            content.applyAttributes(player, stack, bundle);
        }
    }

    /**
     * True only for a TheCubeContent that passes the same curse check as the other contents.
     */
    private boolean isTheCubeActive(Player player, ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        return content instanceof TheCubeContent && canContentFunction(player, content);
    }

    /**
     * Removes every modifier listed in the record and then deletes the record. Entries whose
     * attribute is not registered, or that the player lacks, are passed over.
     */
    private void clearContentModifiersByRecord(Player player) {
        try {
            CompoundTag persist = player.getPersistentData();
            if (!persist.m_128441_(CONTENT_MODIFIER_RECORD_TAG)) return;

            CompoundTag record = persist.m_128469_(CONTENT_MODIFIER_RECORD_TAG);
            for (String uuidStr : record.m_128431_()) {
                String attrIdStr = record.m_128461_(uuidStr);
                UUID uuid = UUID.fromString(uuidStr);
                Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse(attrIdStr));
                if (attr == null) continue;
                AttributeInstance instance = player.m_21051_(attr);
                if (instance == null) continue;
                AttributeModifier existing = instance.m_22111_(uuid);
                if (existing != null) instance.m_22120_(uuid);
            }
            persist.m_128473_(CONTENT_MODIFIER_RECORD_TAG);
        } catch (ResourceLocationException ignored) {
        }
    }

    private void applyCollectedAttributes(Player player, NightCubeAttributeBundle bundle) {
        // First removes every modifier recorded on the previous tick; a missing record reads as an
        // empty compound, so the first tick removes nothing. Each entry has its own try, so one
        // bad UUID or id skips only that entry.
        CompoundTag oldRecord = player.getPersistentData().m_128469_(CONTENT_MODIFIER_RECORD_TAG);
        for (String uuidStr : oldRecord.m_128431_()) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String attrId = oldRecord.m_128461_(uuidStr);
                if (!attrId.contains(":")) continue;
                Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse(attrId));
                if (attr == null) continue;
                AttributeInstance instance = player.m_21051_(attr);
                if (instance != null && instance.m_22111_(uuid) != null) {
                    instance.m_22120_(uuid);
                }
            } catch (Exception ignored) {}
        }

        CompoundTag newRecord = new CompoundTag();
        bundle.forEach((op, attr, amount) -> {
            // The UUID is derived from the attribute's description id and the operation name. The
            // same attribute and operation therefore get the same UUID on every tick and for every
            // player, and the bundle's amounts map one to one onto modifiers.
            UUID uuid = UUID.nameUUIDFromBytes(("nightcube_content_" + attr.m_22087_() + "_" + op.name()).getBytes());
            AttributeInstance instance = player.m_21051_(attr);
            if (instance == null) return;
            // Added after the old modifiers were removed above, so the same UUID is never present
            // twice on one instance.
            instance.m_22118_(new AttributeModifier(uuid, "nightcube_content", amount, op));
            ResourceLocation key = ForgeRegistries.ATTRIBUTES.getKey(attr);
            if (key != null) {
                // The record maps each UUID string to an attribute id. It is read back by the
                // removal step on the next tick and by clearContentModifiersByRecord.
                newRecord.m_128359_(uuid.toString(), key.toString());
            }
        });
        // Replaces the whole record, so it lists only this tick's modifiers.
        player.getPersistentData().m_128365_(CONTENT_MODIFIER_RECORD_TAG, newRecord);
    }

    private void applyBaseAttributes(Player player) {
    }

    private void applyNightAttributes(Player player, boolean isNight, double nightStrength) {
        // Each bonus is its configured value scaled by nightStrength, and the servant modifier
        // reuses the final damage value. Example: a magic bonus of 0.3 at strength 0.5 gives an
        // ADDITION of 0.15.
        syncOrUpdate(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID, "nightcube_magic_damage_bonus",
                Config.NIGHT_CUBE.magicDamageBonus.get() * nightStrength, isNight);
        syncOrUpdate(player, ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(), FINAL_DAMAGE_UUID, "nightcube_final_damage_bonus",
                Config.NIGHT_CUBE.finalDamageMultiplier.get() * nightStrength, isNight);
        syncOrUpdate(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID,
                "nightcube_servant_final_damage_bonus", Config.NIGHT_CUBE.finalDamageMultiplier.get() * nightStrength, isNight);
    }

    /**
     * Keeps at most one modifier per UUID. It is removed when shouldHave is false. When present
     * with a different amount it is removed and added again, because an instance does not take a
     * second modifier with the same UUID. An equal amount leaves it untouched.
     */
    private void syncOrUpdate(Player player, Attribute attribute, UUID uuid, String name, double amount, boolean shouldHave) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(uuid);
        if (!shouldHave) {
            if (existing != null) instance.m_22120_(uuid);
            return;
        }
        if (existing == null || existing.m_22218_() != amount) {
            if (existing != null) instance.m_22120_(uuid);
            instance.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Arms fake night by setting the flag and a countdown in ticks, which tickFakeNight counts
     * down.
     */
    private void enableFakeNight(Player player, int durationTicks) {
        CompoundTag persist = player.getPersistentData();
        persist.m_128379_(NIGHT_MODE_TAG, true);
        persist.m_128405_(NIGHT_MODE_TIMER_TAG, durationTicks);
    }

    private void enableOverworldTimeFlow(ServerLevel level, Player player) {
        CompoundTag persist = player.getPersistentData();
        long currentTime = level.m_46468_();
        long dayTickInCycle = currentTime % 24000L;
        // Example: at day time 30000 the cycle tick is 6000 and the target is 30000 - 6000 + 18000
        // = 42000, tick 18000 of the same day. At 43000 the cycle tick is 19000, at or past 18000,
        // so the target moves one day on to 66000.
        long targetTime = currentTime - dayTickInCycle + 18000L;
        if (dayTickInCycle >= 18000L) {
            targetTime += 24000L;
        }
        persist.m_128379_(OVERWORLD_TIME_FLOW_TAG, true);
        persist.m_128356_(OVERWORLD_TIME_TARGET_TAG, targetTime);
        // The start is taken from the level's other clock, not the day time used for the target.
        persist.m_128356_(OVERWORLD_TIME_FLOW_START_TAG, level.m_46467_());
    }

    /**
     * Clears the persistent-data keys. When the player has a server, it also revokes this player's
     * entry, by UUID, from the accelerator in the overworld, the only dimension where time flow is
     * started.
     */
    private void clearOverworldTimeFlow(Player player) {
        CompoundTag persist = player.getPersistentData();
        persist.m_128379_(OVERWORLD_TIME_FLOW_TAG, false);
        persist.m_128473_(OVERWORLD_TIME_TARGET_TAG);
        persist.m_128473_(OVERWORLD_TIME_FLOW_START_TAG);
        if (player.m_20194_() != null) {
            ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
            if (overworld != null) {
                NightCubeTimeFlowAccelerator.revoke(overworld, player.m_20148_());
            }
        }
    }

    private void clearFakeNight(Player player) {
        CompoundTag persist = player.getPersistentData();
        persist.m_128379_(NIGHT_MODE_TAG, false);
        persist.m_128473_(NIGHT_MODE_TIMER_TAG);
    }

    /**
     * Counts down one per tick and clears on the tick that finds 0. Example: a timer of 3 reads 3,
     * 2 and 1 and reaches 0, and the fourth tick clears the flag; it advances only while the cube
     * is worn.
     */
    private void tickFakeNight(Player player) {
        CompoundTag persist = player.getPersistentData();
        if (!persist.m_128471_(NIGHT_MODE_TAG)) return;
        int timer = persist.m_128451_(NIGHT_MODE_TIMER_TAG);
        if (timer > 0) {
            persist.m_128405_(NIGHT_MODE_TIMER_TAG, timer - 1);
        } else {
            clearFakeNight(player);
        }
    }

    public static boolean isFakeNight(Player player) {
        return player.getPersistentData().m_128471_(NIGHT_MODE_TAG);
    }

    /**
     * Real night is the half-open range from nightStart up to nightEnd within the 24000-tick
     * cycle, so nightStart must be below nightEnd for it ever to match. Fake night counts whatever
     * the dimension or time.
     */
    public static boolean isNightActive(Player player) {
        long time = player.m_9236_().m_46468_() % 24000;
        boolean isRealNight = time >= Config.NIGHT_CUBE.nightStart.get() && time < Config.NIGHT_CUBE.nightEnd.get();
        return isRealNight || isFakeNight(player);
    }

    public static double getNightStrength(Player player) {
        // Fake night always gives full strength.
        if (isFakeNight(player)) return 1.0;
        long time = player.m_9236_().m_46468_() % 24000;
        long start = Config.NIGHT_CUBE.nightStart.get();
        long end = Config.NIGHT_CUBE.nightEnd.get();
        // Strength follows a sine, rising from 0 at nightStart to 1 halfway and falling back
        // toward 0 at nightEnd. Example with start 13000 and end 23000: time 18000 gives progress
        // 0.5 and strength 1.0, and time 15500 gives 0.25 and about 0.71.
        if (time >= start && time < end) {
            double duration = end - start;
            if (duration <= 0) return 0.0;
            double progress = (double) (time - start) / duration;
            return Math.sin(progress * Math.PI);
        }
        return 0.0;
    }

    public static boolean isMidnight(Player player) {
        long time = player.m_9236_().m_46468_() % 24000;
        // Inclusive at both ends, unlike the night range in isNightActive.
        return time >= Config.NIGHT_CUBE.midnightStart.get() && time <= Config.NIGHT_CUBE.midnightEnd.get();
    }

    /**
     * True when the effect is absent or has fewer than minDurationTicks left, so effects are
     * topped up shortly before they expire rather than on every tick.
     */
    private static boolean needsEffectRefresh(Player player, MobEffect effect, int minDurationTicks) {
        MobEffectInstance inst = player.m_21124_(effect);
        return inst == null || inst.m_19557_() < minDurationTicks;
    }

    /**
     * Each refresh grants 210 ticks and refreshing starts below 30, so an effect held all night
     * stays between about 30 and 210 ticks. The two false flags make the effects non-ambient and
     * hide their particles. Phases 1 and 7, 2 and 6, and 3 and 5 are paired, so waxing and waning
     * moons of the same size give the same effects.
     */
    private void applyMoonPhaseEffect(Player player, int moonPhase) {
        final int refreshThreshold = 30;
        switch (moonPhase) {
            case 0 -> {
                if (needsEffectRefresh(player, GoetyEffects.BUFF.get(), refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 2, false, false));
                }
                if (needsEffectRefresh(player, GoetyEffects.SHIELDED.get(), refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 2, false, false));
                }
            }
            case 1, 7 -> {
                if (needsEffectRefresh(player, GoetyEffects.BUFF.get(), refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 3, false, false));
                }
            }
            case 2, 6 -> {
                if (needsEffectRefresh(player, GoetyEffects.BUFF.get(), refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), 210, 1, false, false));
                }
                if (needsEffectRefresh(player, GoetyEffects.SHIELDED.get(), refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 1, false, false));
                }
            }
            case 3, 5 -> {
                if (needsEffectRefresh(player, GoetyEffects.SHIELDED.get(), refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDED.get(), 210, 1, false, false));
                }
            }
            case 4 -> {
                // Phase 4 grants its effect only when the moon invisibility option is on; phase
                // numbers outside 0 to 7 add nothing.
                if (Config.NIGHT_CUBE.enableMoonInvisibility.get() && needsEffectRefresh(player, MobEffects.f_19609_, refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 210, 0, false, false));
                }
            }
        }
    }

    /**
     * Adds a modifier once while active and removes it while inactive; unlike syncOrUpdate, it
     * never changes the amount of a modifier already present.
     */
    private void syncModifier(Player player, Attribute attr, UUID uuid, String name, double base, AttributeModifier.Operation op, boolean active) {
        AttributeInstance inst = player.m_21051_(attr);
        if (inst == null) return;

        AttributeModifier existing = inst.m_22111_(uuid);
        if (active) {
            if (existing == null) {
                inst.m_22118_(new AttributeModifier(uuid, name, base, op));
            }
        } else {
            if (existing != null) {
                inst.m_22120_(uuid);
            }
        }
    }

    /**
     * Removes the three night modifiers and any magic damage modifier under
     * CONTENT_MAGIC_DAMAGE_UUID. Recorded content modifiers are cleared separately.
     */
    private void clearAllModifiers(Player player) {
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID);
        removeModifier(player, ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(), FINAL_DAMAGE_UUID);
        removeModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID);
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), CONTENT_MAGIC_DAMAGE_UUID);
    }

    /**
     * Does nothing when the player lacks the attribute or the modifier.
     */
    private void removeModifier(Player player, Attribute attr, UUID uuid) {
        AttributeInstance inst = player.m_21051_(attr);
        if (inst != null && inst.m_22111_(uuid) != null) {
            inst.m_22120_(uuid);
        }
    }

    /**
     * Each call returns a new handler. A stack without an Inventory key yields an empty handler,
     * and a stack with no tag is given one.
     */
    public static NightCubeItemHandler getHandler(ItemStack stack) {
        NightCubeItemHandler handler = new NightCubeItemHandler();
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128441_(INVENTORY_TAG)) {
            handler.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        return handler;
    }

    public static void saveHandler(ItemStack stack, NightCubeItemHandler handler) {
        CompoundTag tag = stack.m_41784_();
        // Overwrites the whole Inventory compound, so a change is kept only if the handler is
        // saved after it.
        tag.m_128365_(INVENTORY_TAG, handler.serializeNBT());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Opened only on the server. The slot is also written to the opening buffer so that the
        // client's menu is built for the same slot.
        if (!world.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // 记录 NightCube 所在的物品栏槽位（副手为 40）
            int cubeSlot = (hand == InteractionHand.MAIN_HAND) ? player.m_150109_().f_35977_ : 40;
            NetworkHooks.openScreen(serverPlayer, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237115_("container.night_cube").m_130938_(s -> s.m_131136_(true));
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                    return new NightCubeMenu(id, inv, cubeSlot, false);
                }
            }, buf -> buf.writeInt(cubeSlot));
        }
        // The result depends on whether the level is client side, so each side reports the use as
        // handled.
        return InteractionResultHolder.m_19092_(stack, world.m_5776_());
    }

    /**
     * Passes without checks when the curse check is off or Enigmatic Legacy is not loaded.
     * Eldritch contents need a worthy player and cursed contents a cursed one, and in both cases
     * the blessed-one check from the addons helper also passes; contents needing neither always
     * work. Eldritch is tested first, so a content requiring both never reaches the cursed test.
     */
    private boolean canContentFunction(Player player, INightCubeContent content) {
        if (!Config.NIGHT_CUBE.requireCurseCheck.get()) return true;
        if (!EnigmaticLegacyHelper.isLoaded()) return true;
        if (content.requireEldritch()) {
            if (EnigmaticLegacyHelper.isWorthy(player)) return true;
            return EnigmaticAddonsHelper.isTheBlessedOne(player);
        }
        if (content.requireCursed()) {
            if (EnigmaticLegacyHelper.isCursed(player)) return true;
            if (EnigmaticAddonsHelper.isTheBlessedOne(player)) return true;
            return false;
        }
        return true;
    }

    private void collectTooltipFromStack(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Stacks without an INightCubeContent add no lines.
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null) {
            content.appendTooltip(player, stack, tooltip);
        }
    }

    /**
     * 遍历 cube 的功能槽位内容物，把每个内容物的 tooltip 按顺序追加到 tooltip 接收器里。
     * 本方法对 stack / handler 不做写入。
     */
    public NightCubeTooltip collectTooltip(Player player, ItemStack cubeStack, NightCubeItemHandler handler) {
        NightCubeTooltip tooltip = new NightCubeTooltip();
        // Capped by the handler's slot count, so a handler with fewer slots is not read past its
        // end.
        int functionalSlots = Math.min(NightCubeItemHandler.FUNCTIONAL_SLOT_COUNT, handler.getSlots());
        for (int slotIdx = 0; slotIdx < functionalSlots; slotIdx++) {
            collectTooltipFromStack(player, handler.getStackInSlot(slotIdx), tooltip);
        }
        return tooltip;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        // Starts with a blank line, followed by the shift section or its hint, the alt lore or its
        // hint, and then the two key lines.
        list.add(Component.m_237119_());

        // Modifier keys are queried only on the physical client; elsewhere both sections fall back
        // to their hints.
        boolean shiftDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
        if (shiftDown) {
            // Config fractions become whole percents by truncation, and ticks become whole seconds
            // by integer division. Example: 0.255 shows as 25 and 610 ticks show as 30.
            int magicDmgPct = (int)((Config.NIGHT_CUBE.magicDamageBonus.get()) * 100);
            int finalDmgPct = (int)((Config.NIGHT_CUBE.finalDamageMultiplier.get()) * 100);
            int fakeNightSec = Config.NIGHT_CUBE.fakeNightDurationTicks.get() / 20;
            int cooldownSec = Config.NIGHT_CUBE.cooldownTicks.get() / 20;

            list.add(Component.m_237115_("nightcube.item.night_cube.active_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.active_line1").m_130948_(TOOLTIP_BODY));
            list.add(Component.m_237115_("nightcube.item.night_cube.active_line2_prefix")
                    .m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237113_(String.valueOf(fakeNightSec))
                            .m_130948_(TOOLTIP_GOLD))
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.second")
                            .m_130948_(TOOLTIP_GOLD)));
            list.add(Component.m_237115_("nightcube.item.night_cube.cooldown_prefix")
                    .m_130948_(TOOLTIP_KEYWORD)
                    .m_7220_(Component.m_237113_(String.valueOf(cooldownSec))
                            .m_130948_(TOOLTIP_GOLD))
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.second")
                            .m_130948_(TOOLTIP_GOLD)));

            list.add(Component.m_237119_());
            list.add(Component.m_237115_("nightcube.item.night_cube.night_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.passive_line1_prefix")
                    .m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.passive_line1_keyword")
                            .m_130948_(TOOLTIP_KEYWORD))
                    .m_7220_(Component.m_237113_(" +" + magicDmgPct + "%").m_130948_(TOOLTIP_GOLD)));
            list.add(Component.m_237115_("nightcube.item.night_cube.night_line2_prefix")
                    .m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.night_line2_keyword")
                            .m_130948_(TOOLTIP_KEYWORD))
                    .m_7220_(Component.m_237113_(" +" + finalDmgPct + "%").m_130948_(TOOLTIP_GOLD)));
            list.add(Component.m_237115_("nightcube.item.night_cube.night_line1").m_130948_(TOOLTIP_NIGHT));

            list.add(Component.m_237119_());
            list.add(Component.m_237115_("nightcube.item.night_cube.moon_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.moon_line1").m_130948_(TOOLTIP_BODY));

            list.add(Component.m_237119_());
            list.add(Component.m_237115_("nightcube.item.night_cube.container_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.container_line1").m_130948_(TOOLTIP_BODY));
        } else {
            list.add(Component.m_237110_(
                            "nightcube.item.night_cube.shift_hint",
                            Component.m_237113_("Shift").m_130948_(TOOLTIP_GOLD))
                    .m_130948_(TOOLTIP_HINT));
        }

        boolean altDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasAltDown();
        if (altDown) {
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_1"));
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_2"));
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_3"));
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_4"));
        } else {
            list.add(Component.m_237110_(
                            "nightcube.item.night_cube.alt_hint",
                            Component.m_237113_("Alt").m_130948_(TOOLTIP_GOLD))
                    .m_130948_(TOOLTIP_HINT));
        }

        list.add(Component.m_237119_());
        // Defaults are kept when not on the client or when the key lookup throws.
        String activeKeyName = "K";
        if (FMLEnvironment.dist.isClient()) {
            try {
                activeKeyName = ClientDistUtil.getKeyName("key.goeticlegacy.night_cube_active").getString();
            } catch (Exception e) {
                // 获取失败时保留默认按键名
            }
        }
        String openKeyName = "N";
        if (FMLEnvironment.dist.isClient()) {
            try {
                openKeyName = ClientDistUtil.getKeyName("key.goeticlegacy.night_cube_menu").getString();
            } catch (Exception e) {
                // 获取失败时保留默认按键名
            }
        }
        activeKeyName = displayKeyName(activeKeyName);
        openKeyName = displayKeyName(openKeyName);

        // Each key line puts the key name in gold inside the hint style.
        list.add(Component.m_237110_(
                        "nightcube.item.night_cube.keybind_active",
                        Component.m_237113_(activeKeyName).m_130948_(TOOLTIP_GOLD))
                .m_130948_(TOOLTIP_HINT));
        list.add(Component.m_237110_(
                        "nightcube.item.night_cube.keybind_open",
                        Component.m_237113_(openKeyName).m_130948_(TOOLTIP_GOLD))
                .m_130948_(TOOLTIP_HINT));
    }
}
