/*
 * The item is a single-slot curio whose NBT holds an inventory of content stacks and per-recipe
 * sacrifice counters. On each server tick while worn, curioTick reconciles the stored contents and
 * advances the fake-night timer. It then reads night state and strength from the day time,
 * refreshes its own and the contents' attribute modifiers, pushes bonuses into the two damage
 * handlers, and applies moon-phase effects. Shared state lives in the player's persistent data:
 * the fake-night flag and timer, the overworld time-flow target, and a record of content modifier
 * UUIDs. Unequipping or retirement wipes that state, and right-click opens a session GUI.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.init.ModSounds;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.NightCubeItemRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeTimeFlowAccelerator;
import com.renvivel.goeticlegacy.common.nightcube.session.NightCubeSessionService;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.event.attribute.FinalDamageHandler;
import com.renvivel.goeticlegacy.event.attribute.ServantTrueDamageHandler;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class NightCubeItem extends Item implements ICurioItem {

    /**
     * Key of a compound in player persistent data that maps each applied content modifier's UUID
     * string to its attribute registry id. applyCollectedAttributes writes it every tick, and it
     * is read back so stale modifiers can be removed.
     */
    private static final String CONTENT_MODIFIER_RECORD_TAG = "NightCubeContentModifiers";

    private static final Style TOOLTIP_SECTION = color(0xB9A3D6);
    private static final Style TOOLTIP_BODY = color(0xB8B4C7);
    private static final Style TOOLTIP_KEYWORD = color(0xD3C1E8);
    private static final Style TOOLTIP_HINT = color(0xA58AB8);
    private static final Style TOOLTIP_NIGHT = color(0x73C89E);
    private static final Style TOOLTIP_GOLD = color(0xE4B84F);

    /**
     * Fixed UUIDs let the same modifier be found and removed again on later ticks and on unequip.
     * CONTENT_MAGIC_DAMAGE_UUID is only referenced by clearAllModifiers in this class.
     */
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("68fb6aba-996a-4a58-9c44-50a5ec81e14a");
    private static final UUID SERVANT_FINAL_DAMAGE_UUID = UUID.fromString("2a88b119-7338-41c1-ad7c-aa83259882c0");
    private static final UUID CONTENT_MAGIC_DAMAGE_UUID = UUID.fromString("3d58358b-0cac-46cd-a798-4e1148f597f7");

    /**
     * These five keys live in the player's persistent data, while INVENTORY_TAG and
     * SACRIFICE_COUNTS_TAG live in the item stack's own tag.
     */
    private static final String NIGHT_MODE_TAG = "NightCubeNightMode";
    private static final String NIGHT_MODE_TIMER_TAG = "NightModeTimer";
    private static final String OVERWORLD_TIME_FLOW_TAG = "NightCubeOverworldTimeFlow";
    private static final String OVERWORLD_TIME_TARGET_TAG = "NightCubeOverworldTimeTarget";
    private static final String OVERWORLD_TIME_FLOW_START_TAG = "NightCubeOverworldTimeFlowStart";
    private static final String INVENTORY_TAG = "Inventory";
    private static final String SACRIFICE_COUNTS_TAG = "SacrificeCounts";

    /**
     * Built lazily on the first getCustomRenderer call and then shared by every stack. It is typed
     * as Object and cast back when returned.
     */
    private static Object isterRenderer;

    private static Style color(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /**
     * Only one-character key names are upper-cased, so "k" shows as "K". Longer names are returned
     * unchanged.
     */
    private static String displayKeyName(String keyName) {
        return keyName.length() == 1 ? keyName.toUpperCase(Locale.ROOT) : keyName;
    }

    public NightCubeItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        // Supplies the custom item renderer through the client extension hook, so the renderer is
        // only constructed when a client asks for it.
        consumer.accept(new IClientItemExtensions() {
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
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
     * Reads the counter for recipeId from the SacrificeCounts compound in the stack tag. It is the
     * same value that incrementSacrificeCount starts from.
     */
    public static int getSacrificeCount(ItemStack itemStack, String recipeId) {
        CompoundTag tag = itemStack.m_41784_();
        CompoundTag countsTag = tag.m_128469_(SACRIFICE_COUNTS_TAG);
        return countsTag.m_128451_(recipeId);
    }

    /**
     * Reads, adds one, and writes the compound back under SacrificeCounts so the new count is
     * stored even if the compound was not yet in the tag. If the stored count is 2, the method
     * writes and returns 3.
     */
    public static int incrementSacrificeCount(ItemStack itemStack, String recipeId) {
        CompoundTag tag = itemStack.m_41784_();
        CompoundTag countsTag = tag.m_128469_(SACRIFICE_COUNTS_TAG);
        int current = countsTag.m_128451_(recipeId);
        countsTag.m_128405_(recipeId, current + 1);
        tag.m_128365_(SACRIFICE_COUNTS_TAG, countsTag);
        return current + 1;
    }

    /**
     * A limit of zero or less means unlimited. With maxSacrifices 3, stored counts 0, 1 and 2
     * return true and a count of 3 returns false.
     */
    public static boolean canSacrificeMore(ItemStack itemStack, String recipeId, int maxSacrifices) {
        if (maxSacrifices <= 0) return true;
        return getSacrificeCount(itemStack, recipeId) < maxSacrifices;
    }

    /**
     * Two stacks count as the same cube when their Inventory sub-compounds are equal, and all
     * other tag data is ignored. Two untagged stacks match, but a tagged stack never matches an
     * untagged one.
     */
    public static boolean isSameNightCube(ItemStack a, ItemStack b) {
        CompoundTag ta = a.m_41783_();
        CompoundTag tb = b.m_41783_();
        if (ta == null || tb == null) return ta == tb;
        CompoundTag ia = ta.m_128469_(INVENTORY_TAG);
        CompoundTag ib = tb.m_128469_(INVENTORY_TAG);
        return Objects.equals(ia, ib);
    }

    /**
     * The player argument is ignored, and every player gets the configured cooldown.
     */
    public int getCooldown(@Nullable Player player) {
        return Config.read(Config.NIGHT_CUBE.cooldownTicks);
    }

    /**
     * In the overworld the ability aims the time flow at the next midnight and cancels fake night.
     * In any other dimension it starts a fake-night timer and cancels the time flow, so only one
     * of the two is set at a time. The skill flag, sound and cooldown happen even when level is
     * not a ServerLevel.
     */
    public void triggerActiveAbility(Level level, ServerPlayer serverPlayer, ItemStack itemStack) {
        if (level instanceof ServerLevel serverLevel) {
            if (Level.f_46428_.equals(serverLevel.m_46472_())) {
                enableOverworldTimeFlow(serverLevel, serverPlayer);
                clearFakeNight(serverPlayer);
            } else {
                enableFakeNight(serverPlayer, Config.read(Config.NIGHT_CUBE.fakeNightDurationTicks));
                clearOverworldTimeFlow(serverPlayer);
            }
        }
        serverPlayer.getPersistentData().m_128379_("GoeticLegacySkillUsed", true);
        level.m_5594_(null, serverPlayer.m_20183_(), ModSounds.VOID_RIFT_OPEN.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        serverPlayer.m_36335_().m_41524_(itemStack.m_41720_(), this.getCooldown(serverPlayer));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        // An empty map is returned because this item adds and removes its modifiers itself each
        // tick in curioTick.
        return HashMultimap.create();
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Returning false stops use from equipping the item, so right-click is left to open the
        // GUI in m_7203_.
        return false;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // Only players are checked; other entities, and players without a curios inventory, may
        // always equip the item.
        if (context.entity() instanceof Player player) {
            Optional<ICuriosItemHandler> curiosOpt = CuriosApi.getCuriosInventory(player).resolve();
            if (curiosOpt.isPresent()) {
                ICuriosItemHandler handler = curiosOpt.get();
                for (int i = 0; i < handler.getEquippedCurios().getSlots(); i++) {
                    ItemStack equipped = handler.getEquippedCurios().getStackInSlot(i);
                    // The stack is compared by reference, so the stack already in a slot passes
                    // its own check and only a second, different cube is refused.
                    if (equipped.m_41720_() instanceof NightCubeItem && equipped != stack) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void curioTick(SlotContext context, ItemStack stack) {
        // All tick logic runs on the server, and client-side ticks return at once.
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // Contents are reconciled first so that the functioning list and their attributes reflect
        // the current inventory this tick.
        List<NightCubeContentHandler.SlotEntry> functioning = reconcileContentsAndSelect(player, stack);
        // The fake-night timer is advanced before isNightActive is read, so an expiry takes effect
        // on the same tick.
        tickFakeNight(player);
        boolean isNight = isNightActive(player);
        double nightStrength = getNightStrength(player);
        applyBaseAttributes(player);
        applyNightAttributes(player, isNight, nightStrength);
        NightCubeAttributeBundle bundle = new NightCubeAttributeBundle();
        // Every functioning content adds its contributions into one bundle, which is then applied
        // in a single pass that replaces last tick's content modifiers.
        for (NightCubeContentHandler.SlotEntry entry : functioning) {
            entry.content().applyAttributes(player, entry.stack(), bundle);
        }
        applyCollectedAttributes(player, bundle);
        // With finalDamageMultiplier 0.2 and strength 0.5 the night bonus is 0.1, and the bundle's
        // final-damage bonus is added on top. Outside night only the bundle's part remains.
        double nightBonus = isNight ? Config.read(Config.NIGHT_CUBE.finalDamageMultiplier) * nightStrength : 0.0;
        FinalDamageHandler.setNightCubeBonus(player, nightBonus + bundle.getFinalDamageBonus());
        ServantTrueDamageHandler.setFalseJusticeBonus(player, bundle.getServantPiercingBonus());
        // Moon effects only apply during night, real or fake, and they use the phase that the
        // level reports.
        if (isNight) {
            applyMoonPhaseEffect(player, player.m_9236_().m_46941_());
        }
    }

    /**
     * This delegates to reconcileContentsAndSelect and drops the selected list.
     */
    public static void reconcileContents(Player player, ItemStack stack, NightCubeItemHandler handler) {
        reconcileContentsAndSelect(player, stack);
    }

    /**
     * On the client it returns an empty list. On the server it first lets NightCubeRetirement
     * prepare the stack, then loads a fresh handler from the stack's NBT. It then refreshes
     * unlocks to get a snapshot, saves the handler back, and picks the functioning entries from
     * that snapshot.
     */
    private static List<NightCubeContentHandler.SlotEntry> reconcileContentsAndSelect(Player player, ItemStack stack) {
        if (player.m_9236_().f_46443_) return List.of();
        if (player instanceof ServerPlayer serverPlayer) {
            NightCubeRetirement.prepare(serverPlayer, stack);
        }
        NightCubeItemHandler handler = getHandler(stack);
        NightCubeContentHandler.SlotEntry[] snapshot = handler.refreshUnlocksAndSnapshot(player);
        saveHandler(stack, handler);
        return NightCubeContentHandler.selectContentsFrom(handler, snapshot, player, true);
    }

    @Override
    public void onEquip(SlotContext context, ItemStack prevStack, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // Contents are told that they are being removed before the inventory is reconciled and the
        // modifiers are stripped.
        NightCubeContentHandler.dispatchRemoved(player, stack);

        // reconcile stored contents before clearing modifiers
        NightCubeItemHandler handler = getHandler(stack);
        reconcileContents(player, stack, handler);

        // This runs the same cleanup as clearRetiredState: the fixed-UUID modifiers, the recorded
        // content modifiers, both damage-handler bonuses, the time flow and fake night.
        clearAllModifiers(player);
        clearContentModifiersByRecord(player);
        FinalDamageHandler.clearNightCubeBonus(player);
        ServantTrueDamageHandler.clearFalseJusticeBonus(player);
        clearOverworldTimeFlow(player);
        clearFakeNight(player);
    }

    /**
     * A static cleanup that needs no item instance or stack and does not notify or reconcile
     * contents, unlike onUnequip.
     */
    public static void clearRetiredState(Player player) {
        clearAllModifiers(player);
        clearContentModifiersByRecord(player);
        FinalDamageHandler.clearNightCubeBonus(player);
        ServantTrueDamageHandler.clearFalseJusticeBonus(player);
        clearOverworldTimeFlow(player);
        clearFakeNight(player);
    }

    /**
     * Each key of the record should be a UUID string whose value is an attribute id. A key that is
     * not a valid UUID throws IllegalArgumentException and is skipped, as is an id that does not
     * resolve to a registered attribute. The whole record is deleted afterwards, even if some
     * entries were skipped.
     */
    private static void clearContentModifiersByRecord(Player player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag record = data.m_128469_(CONTENT_MODIFIER_RECORD_TAG);
        for (String uuidStr : record.m_128431_()) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                ResourceLocation attrId = ResourceLocation.m_135820_(record.m_128461_(uuidStr));
                Attribute attribute = attrId == null ? null : ForgeRegistries.ATTRIBUTES.getValue(attrId);
                if (attribute != null) {
                    removeModifier(player, attribute, uuid);
                }
            } catch (IllegalArgumentException ignored) {}
        }
        data.m_128473_(CONTENT_MODIFIER_RECORD_TAG);
    }

    /**
     * First every modifier listed in the previous tick's record is removed, skipping values
     * without a colon or with an unknown attribute and swallowing any exception. Then one modifier
     * is added for each operation and attribute pair in the bundle. The record is rebuilt from
     * scratch, so a content removed since last tick has its modifier dropped and not re-added.
     */
    private void applyCollectedAttributes(Player player, NightCubeAttributeBundle bundle) {
        CompoundTag oldRecord = player.getPersistentData().m_128469_(CONTENT_MODIFIER_RECORD_TAG);
        for (String uuidStr : oldRecord.m_128431_()) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String attrIdStr = oldRecord.m_128461_(uuidStr);
                if (!attrIdStr.contains(":")) continue;
                var attrId = net.minecraft.resources.ResourceLocation.parse(attrIdStr);
                var attr = ForgeRegistries.ATTRIBUTES.getValue(attrId);
                if (attr == null) continue;
                net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.m_21051_(attr);
                if (inst != null && inst.m_22111_(uuid) != null) {
                    inst.m_22120_(uuid);
                }
            } catch (Exception ignored) {}
        }

        CompoundTag newRecord = new CompoundTag();
        bundle.forEach((op, attr, amount) -> {
            // A name-based UUID built from the attribute's m_22087_ string and the operation name
            // gives the same UUID on every tick for the same pair, so the next tick's record can
            // remove it.
            UUID uuid = UUID.nameUUIDFromBytes((
                    "nightcube_content_" + attr.m_22087_() + "_" + op.name()
            ).getBytes());
            var inst = player.m_21051_(attr);
            // Attributes the player lacks are skipped, and they are also left out of the new
            // record.
            if (inst == null) return;
            inst.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    uuid, "nightcube_content", amount, op));
            var attrId = ForgeRegistries.ATTRIBUTES.getKey(attr);
            if (attrId != null) {
                newRecord.m_128359_(uuid.toString(), attrId.toString());
            }
        });
        player.getPersistentData().m_128365_(CONTENT_MODIFIER_RECORD_TAG, newRecord);
    }

    private void applyBaseAttributes(Player player) {
    }

    /**
     * Both modifiers scale with night strength and are removed whenever it is not night. The
     * servant bonus reuses finalDamageMultiplier, the same config value as the final-damage bonus
     * in curioTick.
     */
    private void applyNightAttributes(Player player, boolean isNight, double nightStrength) {
        syncOrUpdate(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID, "nightcube_magic_damage_bonus", Config.read(Config.NIGHT_CUBE.magicDamageBonus) * nightStrength, isNight);
        syncOrUpdate(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID, "nightcube_servant_final_damage_bonus", Config.read(Config.NIGHT_CUBE.finalDamageMultiplier) * nightStrength, isNight);
    }

    /**
     * An unwanted modifier is removed. A wanted one is re-added only when it is missing or its
     * amount differs by exact double comparison. Real-night strength changes with the day time, so
     * during real night the modifier is usually replaced each tick, while fake night's constant
     * 1.0 leaves it alone.
     */
    private void syncOrUpdate(Player player, Attribute attribute, UUID uuid, String name, double amount, boolean shouldHave) {
        AttributeInstance inst = player.m_21051_(attribute);
        if (inst == null) return;
        AttributeModifier existing = inst.m_22111_(uuid);
        if (!shouldHave) {
            if (existing != null) inst.m_22120_(uuid);
            return;
        }
        if (existing == null || existing.m_22218_() != amount) {
            if (existing != null) inst.m_22120_(uuid);
            inst.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Sets the flag and the tick count that tickFakeNight counts down.
     */
    private void enableFakeNight(Player player, int durationTicks) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(NIGHT_MODE_TAG, true);
        data.m_128405_(NIGHT_MODE_TIMER_TAG, durationTicks);
    }

    private void enableOverworldTimeFlow(ServerLevel level, Player player) {
        CompoundTag data = player.getPersistentData();
        long currentTime = level.m_46468_();
        // Day time 30000 gives dayTime 6000 and target 24000 + 18000 = 42000. Day time 43000 gives
        // dayTime 19000, which is past midnight, so the target is 42000 + 24000 = 66000. A dayTime
        // of exactly 18000 also moves the target a full day ahead.
        long dayTime = currentTime % 24000L;
        // target the next midnight (tick 18000 of a day)
        long target = currentTime - dayTime + 18000L;
        if (dayTime >= 18000L) {
            target += 24000L;
        }
        data.m_128379_(OVERWORLD_TIME_FLOW_TAG, true);
        data.m_128356_(OVERWORLD_TIME_TARGET_TAG, target);
        // The start stamp comes from m_46467_, a different getter than the m_46468_ value the
        // target is built from.
        data.m_128356_(OVERWORLD_TIME_FLOW_START_TAG, level.m_46467_());
    }

    /**
     * Besides clearing the three keys, this revokes the player's entry in the overworld
     * accelerator. That only happens when the player has a server and the overworld level exists.
     */
    private static void clearOverworldTimeFlow(Player player) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(OVERWORLD_TIME_FLOW_TAG, false);
        data.m_128473_(OVERWORLD_TIME_TARGET_TAG);
        data.m_128473_(OVERWORLD_TIME_FLOW_START_TAG);
        if (player.m_20194_() != null) {
            ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
            if (overworld != null) {
                NightCubeTimeFlowAccelerator.revoke(overworld, player.m_20148_());
            }
        }
    }

    private static void clearFakeNight(Player player) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(NIGHT_MODE_TAG, false);
        data.m_128473_(NIGHT_MODE_TIMER_TAG);
    }

    /**
     * The timer counts down by one per worn tick, and the flag is cleared on the tick that finds
     * it at zero. A duration of 3 goes 3 to 2, 2 to 1, 1 to 0, and is cleared on the fourth tick.
     */
    private void tickFakeNight(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(NIGHT_MODE_TAG)) return;
        int timer = data.m_128451_(NIGHT_MODE_TIMER_TAG);
        if (timer > 0) {
            data.m_128405_(NIGHT_MODE_TIMER_TAG, timer - 1);
        } else {
            clearFakeNight(player);
        }
    }

    public static boolean isFakeNight(Player player) {
        return player.getPersistentData().m_128471_(NIGHT_MODE_TAG);
    }

    /**
     * Real night is day time 13000 up to but not including 23000, taken modulo 24000. Fake night
     * counts as night regardless of the clock.
     */
    public static boolean isNightActive(Player player) {
        long time = player.m_9236_().m_46468_() % 24000L;
        boolean realNight = time >= 13000L
                && time < 23000L;
        return realNight || isFakeNight(player);
    }

    /**
     * Fake night is always full strength. Real night follows a sine arch over the window: 13000
     * gives 0, 15500 gives about 0.707, 18000 gives 1.0, and outside the window it is 0.
     */
    public static double getNightStrength(Player player) {
        if (isFakeNight(player)) return 1.0;

        long time = player.m_9236_().m_46468_() % 24000L;
        long start = 13000L;
        long end = 23000L;
        if (time < start || time >= end) return 0.0;

        double length = end - start;
        if (length <= 0) return 0.0;
        double progress = (time - start) / length;
        return Math.sin(progress * Math.PI);
    }

    /**
     * This window includes both ends, so day times 17500 through 18500 count as midnight.
     */
    public static boolean isMidnight(Player player) {
        long time = player.m_9236_().m_46468_() % 24000L;
        return time >= 17500L && time <= 18500L;
    }

    /**
     * Effects are re-applied only when they are missing or their m_19557_ value has dropped below
     * maxDuration. This keeps a 210-tick effect from being reset on every tick.
     */
    private static boolean needsEffectRefresh(Player player, MobEffect effect, int maxDuration) {
        var inst = player.m_21124_(effect);
        return inst == null || inst.m_19557_() < maxDuration;
    }

    /**
     * Any phase outside 0 to 7 applies nothing. Each effect lasts 210 ticks and is re-applied once
     * fewer than 30 ticks remain. The two false flags are the ambient and visible arguments of
     * MobEffectInstance.
     */
    private void applyMoonPhaseEffect(Player player, int phase) {
        final int MAX = 30;
        switch (phase) {
            case 0 -> { // Full Moon
                if (needsEffectRefresh(player, GoetyEffects.BUFF.get(), MAX))
                    player.m_7292_(new MobEffectInstance(
                            GoetyEffects.BUFF.get(), 210, 2, false, false));
                if (needsEffectRefresh(player, GoetyEffects.SHIELDED.get(), MAX))
                    player.m_7292_(new MobEffectInstance(
                            GoetyEffects.SHIELDED.get(), 210, 2, false, false));
            }
            case 1, 7 -> { // Waning/Waxing Gibbous
                if (needsEffectRefresh(player, GoetyEffects.BUFF.get(), MAX))
                    player.m_7292_(new MobEffectInstance(
                            GoetyEffects.BUFF.get(), 210, 3, false, false));
            }
            case 2, 6 -> { // Third/First Quarter
                if (needsEffectRefresh(player, GoetyEffects.BUFF.get(), MAX))
                    player.m_7292_(new MobEffectInstance(
                            GoetyEffects.BUFF.get(), 210, 1, false, false));
                if (needsEffectRefresh(player, GoetyEffects.SHIELDED.get(), MAX))
                    player.m_7292_(new MobEffectInstance(
                            GoetyEffects.SHIELDED.get(), 210, 1, false, false));
            }
            case 3, 5 -> { // Waning/Waxing Crescent
                if (needsEffectRefresh(player, GoetyEffects.SHIELDED.get(), MAX))
                    player.m_7292_(new MobEffectInstance(
                            GoetyEffects.SHIELDED.get(), 210, 1, false, false));
            }
            // This phase applies only when enableMoonInvisibility is on, and the effect is given
            // at amplifier 0.
            case 4 -> { // New Moon
                if (Config.read(Config.NIGHT_CUBE.enableMoonInvisibility)
                        && needsEffectRefresh(player, MobEffects.f_19609_, MAX))
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19609_, 210, 0, false, false));
            }
        }
    }

    /**
     * Unlike syncOrUpdate, an existing modifier is kept even if its amount differs. It is only
     * added when missing or removed when unwanted.
     */
    private void syncModifier(Player player, Attribute attribute, UUID uuid, String name, double amount, AttributeModifier.Operation operation, boolean shouldHave) {
        AttributeInstance inst = player.m_21051_(attribute);
        if (inst == null) return;
        AttributeModifier existing = inst.m_22111_(uuid);
        if (shouldHave) {
            if (existing == null) {
                inst.m_22118_(new AttributeModifier(uuid, name, amount, operation));
            }
        } else if (existing != null) {
            inst.m_22120_(uuid);
        }
    }

    /**
     * Two of these sit on the same magic-damage attribute but use different UUIDs, so each is
     * removed independently.
     */
    private static void clearAllModifiers(Player player) {
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID);
        removeModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID);
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), CONTENT_MAGIC_DAMAGE_UUID);
    }

    /**
     * Removal happens only when a modifier with this UUID is present on an existing attribute
     * instance.
     */
    private static void removeModifier(Player player, Attribute attribute, UUID uuid) {
        AttributeInstance inst = player.m_21051_(attribute);
        if (inst != null && inst.m_22111_(uuid) != null) {
            inst.m_22120_(uuid);
        }
    }

    // ==== Inventory handler ====

    public static NightCubeItemHandler getDisplayHandler(ItemStack stack) {
        // A stored capacity is trusted only if it is a multiple of 3 between 3 and 60. A capacity
        // of 12 gives 12 slots. A capacity of 10 falls back to maxPages times 3, so 5 pages gives
        // 15.
        CompoundTag tag = stack.m_41784_();
        int cap = tag.m_128469_(INVENTORY_TAG).m_128451_("StoredCapacity");
        int slotCount = (cap >= 3 && cap <= 60 && cap % 3 == 0) ? cap : Config.read(Config.NIGHT_CUBE.maxPages) * 3;
        return getHandler(stack, slotCount);
    }

    public static NightCubeItemHandler getHandler(ItemStack stack) {
        return getHandler(stack, -1);
    }

    /**
     * Every call builds a new handler from the stack's Inventory compound, so changes to it reach
     * the stack only through saveHandler. An override of zero or less uses the handler's default
     * constructor.
     */
    public static NightCubeItemHandler getHandler(ItemStack stack, int capacityOverride) {
        NightCubeItemHandler handler;
        if (capacityOverride > 0) {
            handler = new NightCubeItemHandler(capacityOverride);
        } else {
            handler = new NightCubeItemHandler();
        }
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128441_(INVENTORY_TAG)) {
            handler.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        return handler;
    }

    /**
     * The tag is written only when the serialized inventory differs from what is already stored,
     * so an unchanged inventory leaves the stack tag untouched.
     */
    public static void saveHandler(ItemStack stack, NightCubeItemHandler handler) {
        CompoundTag tag = handler.serializeNBT();
        if (!tag.equals(stack.m_41784_().m_128469_(INVENTORY_TAG))) {
            stack.m_41784_().m_128365_(INVENTORY_TAG, tag);
        }
    }

    // ==== Right-click: open GUI ====

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Opening happens only on the server. The slot id is the selected hotbar index for the
        // main hand and a fixed 40 for the off hand.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            boolean isMainHand = (hand == InteractionHand.MAIN_HAND);
            int slotId = isMainHand
                    ? player.m_150109_().f_35977_
                    : 40;
            NightCubeSessionService.open(serverPlayer, stack, false, slotId);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    // ==== Tooltip ====

    private void collectTooltipFromStack(Player player, ItemStack stack, NightCubeTooltip tt) {
        // Stacks that yield no INightCubeContent add nothing to the tooltip.
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null) content.appendTooltip(player, stack, tt);
    }

    /**
     * Only the first getFunctionalSlotCount slots are read, so stacks in the remaining slots
     * contribute nothing.
     */
    public NightCubeTooltip collectTooltip(Player player, ItemStack stack, NightCubeItemHandler handler) {
        NightCubeTooltip tt = new NightCubeTooltip();
        int functionalSlots = handler.getFunctionalSlotCount();
        for (int i = 0; i < functionalSlots; i++) {
            collectTooltipFromStack(player, handler.getStackInSlot(i), tt);
        }
        return tt;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237119_());

        // The dist check keeps ClientDistUtil calls off a dedicated server.
        boolean showShift = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();

        if (showShift) {
            // Config fractions are scaled to percent and truncated, so 0.25 shows as 25.
            int magicBonus = (int) (Config.read(Config.NIGHT_CUBE.magicDamageBonus) * 100);
            int finalBonus = (int) (Config.read(Config.NIGHT_CUBE.finalDamageMultiplier) * 100);
            // The cast binds before the division, so tick counts become whole seconds by integer
            // division: 610 ticks show as 30.
            int fakeNightDurationSeconds = (int) Config.read(Config.NIGHT_CUBE.fakeNightDurationTicks) / 20;
            int cooldownSeconds = (int) Config.read(Config.NIGHT_CUBE.cooldownTicks) / 20;

            tooltip.add(Component.m_237115_("nightcube.item.night_cube.active_title").m_130948_(TOOLTIP_SECTION));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.active_line1").m_130948_(TOOLTIP_BODY));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.active_line2_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237113_(String.valueOf(fakeNightDurationSeconds)).m_130948_(TOOLTIP_GOLD))
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.second").m_130948_(TOOLTIP_GOLD)));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.cooldown_prefix").m_130948_(TOOLTIP_KEYWORD)
                    .m_7220_(Component.m_237113_(String.valueOf(cooldownSeconds)).m_130948_(TOOLTIP_GOLD))
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.second").m_130948_(TOOLTIP_GOLD)));

            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.night_title").m_130948_(TOOLTIP_SECTION));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.passive_line1_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.passive_line1_keyword").m_130948_(TOOLTIP_KEYWORD))
                    .m_7220_(Component.m_237113_(" +" + magicBonus + "%").m_130948_(TOOLTIP_GOLD)));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.night_line2_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.night_line2_keyword").m_130948_(TOOLTIP_KEYWORD))
                    .m_7220_(Component.m_237113_(" +" + finalBonus + "%").m_130948_(TOOLTIP_GOLD)));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.night_line1").m_130948_(TOOLTIP_NIGHT));

            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.moon_title").m_130948_(TOOLTIP_SECTION));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.moon_line1").m_130948_(TOOLTIP_BODY));

            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.container_title").m_130948_(TOOLTIP_SECTION));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.container_line1").m_130948_(TOOLTIP_BODY));
        } else {
            tooltip.add(Component.m_237110_(
                    "nightcube.item.night_cube.shift_hint",
                    Component.m_237113_("Shift").m_130948_(TOOLTIP_GOLD)
            ).m_130948_(TOOLTIP_HINT));
        }

        boolean showAlt = FMLEnvironment.dist.isClient() && ClientDistUtil.hasAltDown();

        if (showAlt) {
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.lore_1"));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.lore_2"));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.lore_3"));
            tooltip.add(Component.m_237115_("nightcube.item.night_cube.lore_4"));
        } else {
            tooltip.add(Component.m_237110_(
                    "nightcube.item.night_cube.alt_hint",
                    Component.m_237113_("Alt").m_130948_(TOOLTIP_GOLD)
            ).m_130948_(TOOLTIP_HINT));
        }

        tooltip.add(Component.m_237119_());
        // The defaults K and N are shown unless the client can look up the bound key. Any
        // exception during the lookup keeps the default.
        String activeKeyDisplay = "K";
        if (FMLEnvironment.dist.isClient()) {
            try { activeKeyDisplay = ClientDistUtil.getKeyName("key.goeticlegacy.night_cube_active").getString(); } catch (Exception ignored) {}
        }
        String menuKeyDisplay = "N";
        if (FMLEnvironment.dist.isClient()) {
            try { menuKeyDisplay = ClientDistUtil.getKeyName("key.goeticlegacy.night_cube_menu").getString(); } catch (Exception ignored) {}
        }
        activeKeyDisplay = displayKeyName(activeKeyDisplay);
        menuKeyDisplay = displayKeyName(menuKeyDisplay);
        tooltip.add(Component.m_237110_(
                "nightcube.item.night_cube.keybind_active",
                Component.m_237113_(activeKeyDisplay).m_130948_(TOOLTIP_GOLD)
        ).m_130948_(TOOLTIP_HINT));
        tooltip.add(Component.m_237110_(
                "nightcube.item.night_cube.keybind_open",
                Component.m_237113_(menuKeyDisplay).m_130948_(TOOLTIP_GOLD)
        ).m_130948_(TOOLTIP_HINT));
    }
}
