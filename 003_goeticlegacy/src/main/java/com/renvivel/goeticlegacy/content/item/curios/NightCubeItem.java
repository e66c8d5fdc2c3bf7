/*
 * Implements a spellstone curio that, while worn, applies fixed and night-scaled attribute
 * modifiers, moon-phase effects and periodic healing on every tick. It also holds three inner
 * stacks whose contents add their own ticks, attributes and tooltip lines. curioTick drives the
 * flow: it strips the fixed-UUID modifiers, ticks each inner stack and advances the fake-night
 * timer. It then rebuilds modifiers from the base values, the night strength and an attribute
 * bundle collected from the inner stacks. State lives in the cube stack's tag (the inner inventory
 * and a separate contained spellstone) and in the player's persistent data (fake-night flag and
 * timer, time-flow flag and target, and a record of content modifier UUIDs); the active ability
 * stores one night mode and clears the other.
 */
package com.renvivel.goeticlegacy.content.item.curios;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.init.ModSounds;
import com.aizistral.enigmaticlegacy.api.items.ISpellstone;
import com.aizistral.enigmaticlegacy.handlers.SuperpositionHandler;
import com.aizistral.enigmaticlegacy.items.generic.ItemSpellstoneCurio;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.content.menus.NightCubeMenu;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeItemHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.ResourceLocationException;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.SlotContext;

public class NightCubeItem extends ItemSpellstoneCurio implements ISpellstone {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key in the player's persistent data for a compound that maps each content modifier UUID
     * string to the registry id of its attribute. It is written by applyCollectedAttributes and
     * read by clearContentModifiersByRecord.
     */
    private static final String CONTENT_MODIFIER_RECORD_TAG = "NightCubeContentModifiers";

    /**
     * Fixed UUIDs let each tick find and remove the modifier it added before, instead of stacking
     * a new one on top.
     */
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("68fb6aba-996a-4a58-9c44-50a5ec81e14a");
    private static final UUID TRUE_DAMAGE_UUID = UUID.fromString("39db9bac-80eb-4638-b208-ffaec0f60cb8");
    private static final UUID TRUE_DAMAGE_FIX_UUID = UUID.fromString("88489f9e-fdf3-4289-98bd-50b7931078af");
    private static final UUID FINAL_DAMAGE_UUID = UUID.fromString("af89e317-f6a1-4bbf-9dd6-ae22c5219605");
    private static final UUID SERVANT_FINAL_DAMAGE_UUID = UUID.fromString("2a88b119-7338-41c1-ad7c-aa83259882c0");
    private static final UUID MAGIC_INVUL_UUID = UUID.fromString("0e582693-88ed-48e7-b32a-00b1425f079f");
    private static final UUID CONTENT_MAGIC_DAMAGE_UUID = UUID.fromString("3d58358b-0cac-46cd-a798-4e1148f597f7");

    /**
     * Flag and countdown for the fake night, kept in the player's persistent data. The timer
     * counts curioTick calls, so it only runs down while the cube is worn.
     */
    private static final String NIGHT_MODE_TAG = "NightCubeNightMode";
    private static final String NIGHT_MODE_TIMER_TAG = "NightModeTimer";
    private static final String INTERNAL_SPELLSTONE_TAG = "NightCubeInternalSpellstone";
    /**
     * 1200 ticks, which at the standard 20 ticks per second is the 60 seconds the tooltip states.
     */
    private static final int FAKE_NIGHT_DURATION_TICKS = 1200;

    /**
     * Set by the ability in the dimension compared against Level.f_46428_. This class only stores
     * the flag and the target time; it never changes the level time itself.
     */
    private static final String OVERWORLD_TIME_FLOW_TAG = "NightCubeOverworldTimeFlow";
    private static final String OVERWORLD_TIME_TARGET_TAG = "NightCubeOverworldTimeTarget";

    /**
     * Key in the cube stack's tag for the serialized three-slot inner inventory.
     */
    private static final String INVENTORY_TAG = "Inventory";

    public NightCubeItem() {
        super(new Item.Properties()
            .m_41487_(1)
            .m_41497_(Rarity.EPIC)
        );
    }

    @Override
    public int getCooldown(@Nullable Player player) {
        // 3600 ticks, or 180 seconds at 20 ticks per second. triggerActiveAbility uses it for both
        // the spellstone cooldown and the item cooldown.
        return 3600;
    }

    @Override
    public void triggerActiveAbility(Level world, ServerPlayer player, ItemStack stack) {
        // Returns before any state, sound or cooldown change while the shared spellstone cooldown
        // is running.
        if (SuperpositionHandler.hasSpellstoneCooldown(player)) return;

        if (world instanceof ServerLevel serverLevel) {
            // Each branch stores one mode and clears the other, so after a use only one of the two
            // modes is stored.
            if (Level.f_46428_.equals(serverLevel.m_46472_())) {
                enableOverworldTimeFlow(serverLevel, player);
                clearFakeNight(player);
            } else {
                enableFakeNight(player, FAKE_NIGHT_DURATION_TICKS);
                clearOverworldTimeFlow(player);
            }
        }

        // The sound and both cooldowns are applied even when world is not a ServerLevel and no
        // mode was set.
        world.m_5594_(null, player.m_20183_(),
            ModSounds.VOID_RIFT_OPEN.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        // Sets the cooldown tracked by SuperpositionHandler, then the item cooldown on the player,
        // both taken from getCooldown.
        SuperpositionHandler.setSpellstoneCooldown(player, getCooldown(player));
        player.m_36335_().m_41524_(stack.m_41720_(), getCooldown(player));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        // Returns no slot modifiers. Every attribute change is made in curioTick, under fixed or
        // name-derived UUIDs.
        return HashMultimap.create();
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Keeps a right-click from equipping the cube, so that m_7203_ can open the inner menu
        // instead.
        return false;
    }

    @Override
    public void curioTick(SlotContext context, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // Strips every fixed-UUID modifier first. The syncModifier and syncOrUpdate calls below
        // therefore find no existing modifier and re-add each one with its current value.
        clearAllModifiers(player);

        // getHandler builds a fresh handler from the stack's tag. The three slots are read once,
        // and the same stacks are passed to both tick and collect.
        NightCubeItemHandler handler = getHandler(stack);
        ItemStack spellstone = handler.getStackInSlot(0);
        ItemStack scroll = handler.getStackInSlot(1);
        ItemStack book = handler.getStackInSlot(2);

        // Content ticks run in slot order 0, 1, 2, before the fake-night timer moves and before
        // any attributes are rebuilt.
        tickContent(player, spellstone);
        tickContent(player, scroll);
        tickContent(player, book);

        // Advanced before isNightActive is read. On the tick when the timer is found at zero and
        // cleared, night already counts as over.
        tickFakeNight(player);

        boolean isNight = isNightActive(player);
        double strength = getNightStrength(player);

        // Moon-phase effects apply only while night is active, whether real or fake.
        if (isNight) {
            int moonPhase = player.m_9236_().m_46941_();
            applyMoonPhaseEffect(player, moonPhase);
        }

        applyBaseAttributes(player);
        applyNightAttributes(player, isNight, strength);

        // A new bundle each tick gathers contributions from all three inner stacks.
        // applyCollectedAttributes then reconciles the player's content modifiers against it.
        NightCubeAttributeBundle bundle = new NightCubeAttributeBundle();
        collectAttributes(player, spellstone, bundle);
        collectAttributes(player, scroll, bundle);
        collectAttributes(player, book, bundle);
        applyCollectedAttributes(player, bundle);

        // Re-applied every tick with a duration of 210 ticks, so it never lapses while worn and
        // lasts up to 210 more ticks after unequip.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 210, 0, false, true));

        // Every 100 ticks of f_19797_ during night, passes 5% of m_21233_() to m_5634_; a value of
        // 40.0 gives 2.0. This matches the tooltip's every-5-seconds line.
        if (isNight && player.f_19797_ % 100 == 0) {
            float healAmount = player.m_21233_() * 0.05f;
            player.m_5634_(healAmount);
        }
    }

    @Override
    public void onEquip(SlotContext context, ItemStack prevStack, ItemStack stack) {
        // Only the guards run here. Nothing is set up on equip, because curioTick rebuilds all
        // state on its first tick.
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        if (!(context.entity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        // Notifies the inner content first. It then removes the fixed modifiers and, through the
        // persistent record, every content modifier added on earlier ticks.
        NightCubeContentHandler.dispatchRemoved(player, stack);
        clearAllModifiers(player);
        clearContentModifiersByRecord(player);
    }

    /**
     * A stack for which getContent returns null adds nothing to the bundle.
     */
    private void collectAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null) {
            content.applyAttributes(player, stack, bundle);
        }
    }

    /**
     * For each record entry, removes the modifier with that UUID from the named attribute. Ids
     * that do not resolve, and attributes the player lacks, are skipped; the record is deleted
     * afterwards. If an id fails to parse, the loop stops at that entry and the record tag stays
     * in place.
     */
    private void clearContentModifiersByRecord(Player player) {
        try {
            net.minecraft.nbt.CompoundTag data = player.getPersistentData();
            if (!data.m_128441_(CONTENT_MODIFIER_RECORD_TAG)) return;

            net.minecraft.nbt.CompoundTag record = data.m_128469_(CONTENT_MODIFIER_RECORD_TAG);

            for (String uuidStr : record.m_128431_()) {
                String attributeId = record.m_128461_(uuidStr);
                UUID uuid = UUID.fromString(uuidStr);

                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(attributeId));
                if (attribute == null) continue;

                AttributeInstance instance = player.m_21051_(attribute);
                if (instance == null) continue;

                AttributeModifier existing = instance.m_22111_(uuid);
                if (existing != null) {
                    instance.m_22120_(uuid);
                }
            }
            data.m_128473_(CONTENT_MODIFIER_RECORD_TAG);
        } catch (net.minecraft.ResourceLocationException e) {
            // The record holds an attribute id that is not a valid resource location
        }
    }

    /**
     * Each operation and attribute pair in the bundle gets one modifier, under a UUID derived from
     * its name. An unchanged amount is kept and a changed one is replaced. Pairs missing from the
     * bundle are removed through the old record.
     */
    private void applyCollectedAttributes(Player player, NightCubeAttributeBundle bundle) {
        net.minecraft.nbt.CompoundTag record = new net.minecraft.nbt.CompoundTag();

        // Drop the stored record if any entry is not a namespaced attribute id
        net.minecraft.nbt.CompoundTag existingRecord = player.getPersistentData().m_128469_(CONTENT_MODIFIER_RECORD_TAG);
        if (!existingRecord.m_128456_()) {
            boolean hasInvalidKey = existingRecord.m_128431_().stream()
                .anyMatch(uuidStr -> {
                    String attrId = existingRecord.m_128461_(uuidStr);
                    return !attrId.contains(":");
                });
            if (hasInvalidKey) {
                player.getPersistentData().m_128473_(CONTENT_MODIFIER_RECORD_TAG);
            }
        }

        bundle.forEach((op, attribute, amount) -> {
            // The UUID is name-based, built from m_22087_() and the operation name, so the same
            // pair yields the same UUID on every tick and after reloads.
            UUID uuid = UUID.nameUUIDFromBytes(("nightcube_content_" + attribute.m_22087_() + "_" + op.name()).getBytes());
            AttributeInstance instance = player.m_21051_(attribute);

            if (instance == null) return;

            AttributeModifier existing = instance.m_22111_(uuid);
            if (existing != null) {
                // Uses an exact double comparison. When the amounts are equal, the existing
                // modifier is kept and only recorded.
                if (existing.m_22218_() == amount.doubleValue()) {
                    ResourceLocation key = ForgeRegistries.ATTRIBUTES.getKey(attribute);
                    if (key != null) {
                        record.m_128359_(uuid.toString(), key.toString());
                    }
                    return;
                }
                // An old modifier must be removed first, because an attribute instance rejects a
                // second modifier with the same UUID.
                instance.m_22120_(uuid);
            }

            instance.m_22118_(new AttributeModifier(uuid, "nightcube_content", amount, op));

            ResourceLocation key = ForgeRegistries.ATTRIBUTES.getKey(attribute);
            if (key != null) {
                record.m_128359_(uuid.toString(), key.toString());
            }
        });

        // Pairs the bundle no longer has are removed from the player first, then the record is
        // replaced with the ids touched on this tick only.
        net.minecraft.nbt.CompoundTag stale = player.getPersistentData().m_128469_(CONTENT_MODIFIER_RECORD_TAG).m_6426_();
        for (String uuidStr : record.m_128431_()) {
            stale.m_128473_(uuidStr);
        }
        // stale goes under the record key because clearContentModifiersByRecord reads only that
        // key. That method also deletes the key, so the fresh record must be written after it.
        player.getPersistentData().m_128365_(CONTENT_MODIFIER_RECORD_TAG, stale);
        clearContentModifiersByRecord(player);
        player.getPersistentData().m_128365_(CONTENT_MODIFIER_RECORD_TAG, record);
    }

    /**
     * These two amounts do not depend on night. syncModifier adds each one only when no modifier
     * with its UUID exists.
     */
    private void applyBaseAttributes(Player player) {
        syncModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID,
                "nightcube_magic_damage_bonus", 0.08, AttributeModifier.Operation.ADDITION, true);
        syncModifier(player, ModAttributes.MAGIC_INVUL_REDUCTION.get(), MAGIC_INVUL_UUID,
                "nightcube_magic_invul_bonus", 1, AttributeModifier.Operation.ADDITION, true);
    }

    /**
     * Scaled by strength: at 1.0 the bonuses are 0.05, 0.15 and 0.15, and at 0.707 the true damage
     * bonus is about 0.035. When isNight is false, each modifier is removed instead.
     */
    private void applyNightAttributes(Player player, boolean isNight, double strength) {
        syncOrUpdate(player, ModAttributes.TRUE_DAMAGE_RATIO.get(), TRUE_DAMAGE_UUID,
                "nightcube_true_damage_ratio_bonus", 0.05 * strength, isNight);
        syncOrUpdate(player, ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(), FINAL_DAMAGE_UUID,
                "nightcube_final_damage_bonus", 0.15 * strength, isNight);
        syncOrUpdate(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID,
                "nightcube_servant_final_damage_bonus", 0.15 * strength, isNight);
    }

    /**
     * Unlike syncModifier, this replaces an existing modifier whose amount differs. It always uses
     * ADDITION.
     */
    private void syncOrUpdate(Player player, Attribute attribute, UUID uuid, String name,
                              double amount, boolean shouldHave) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.m_22111_(uuid);

        if (!shouldHave) {
            if (existing != null) {
                instance.m_22120_(uuid);
            }
            return;
        }

        if (existing == null || existing.m_22218_() != amount) {
            if (existing != null) {
                instance.m_22120_(uuid);
            }
            instance.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Overwrites any fake night already running with a fresh timer.
     */
    private void enableFakeNight(Player player, int durationTicks) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        data.m_128379_(NIGHT_MODE_TAG, true);
        data.m_128405_(NIGHT_MODE_TIMER_TAG, durationTicks);
    }

    /**
     * Stores the next time strictly after currentTime whose value modulo 24000 is 18000. The
     * target falls in the same day when the day offset is below 18000, and otherwise in the next
     * day.
     */
    private void enableOverworldTimeFlow(ServerLevel level, Player player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        long currentTime = level.m_46468_();
        long timeOfDay = currentTime % 24000L;
        long midnight = 18000L;

        long targetTime;
        if (timeOfDay < midnight) {
            // Example: currentTime 30000 gives timeOfDay 6000, so the target is 30000 - 6000 +
            // 18000 = 42000.
            targetTime = currentTime - timeOfDay + midnight;
        } else {
            // Example: currentTime 44000 gives timeOfDay 20000, so the target is 44000 - 20000 +
            // 24000 + 18000 = 66000. A timeOfDay of exactly 18000 also moves to the next day.
            targetTime = currentTime - timeOfDay + 24000L + midnight;
        }

        data.m_128379_(OVERWORLD_TIME_FLOW_TAG, true);
        data.m_128356_(OVERWORLD_TIME_TARGET_TAG, targetTime);
    }

    /**
     * Sets the flag to false rather than removing it, and drops the target.
     */
    private void clearOverworldTimeFlow(Player player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        data.m_128379_(OVERWORLD_TIME_FLOW_TAG, false);
        data.m_128473_(OVERWORLD_TIME_TARGET_TAG);
    }

    private void clearFakeNight(Player player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        data.m_128379_(NIGHT_MODE_TAG, false);
        data.m_128473_(NIGHT_MODE_TIMER_TAG);
    }

    /**
     * Counts the timer down by one per call, and the call that finds 0 clears the mode. A timer of
     * 1200 therefore keeps the flag set through 1200 calls, and it is cleared on the 1201st.
     */
    private void tickFakeNight(Player player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(NIGHT_MODE_TAG)) return;

        int timer = data.m_128451_(NIGHT_MODE_TIMER_TAG);
        if (timer > 0) {
            data.m_128405_(NIGHT_MODE_TIMER_TAG, timer - 1);
        } else {
            clearFakeNight(player);
        }
    }

    /**
     * Reads only the flag. A fake night counts as active until tickFakeNight clears it, whatever
     * the timer holds.
     */
    public static boolean isFakeNight(Player player) {
        return player.getPersistentData().m_128471_(NIGHT_MODE_TAG);
    }

    /**
     * Night is the window from 13000 inclusive to 23000 exclusive of m_46468_() modulo 24000, or
     * any fake night.
     */
    public static boolean isNightActive(Player player) {
        long time = player.m_9236_().m_46468_() % 24000L;
        boolean real = time >= 13000 && time < 23000;
        return real || isFakeNight(player);
    }

    /**
     * Follows half a sine wave over the night window: 13000 gives 0, 15500 gives sin(π/4) ≈ 0.707,
     * and 18000 gives 1.0. It falls back toward 0 near 23000. A fake night returns 1.0 at any
     * time.
     */
    public static double getNightStrength(Player player) {
        if (isFakeNight(player)) return 1.0;
        long time = player.m_9236_().m_46468_() % 24000L;
        if (time >= 13000 && time < 23000) {
            double t = (time - 13000.0) / 10000.0;
            return Math.sin(t * Math.PI);
        }
        return 0.0;
    }

    /**
     * An inclusive window from 17500 to 18500 of the same value modulo 24000.
     */
    public static boolean isMidnight(Player player) {
        long time = player.m_9236_().m_46468_() % 24000L;
        return time >= 17500 && time <= 18500;
    }

    /**
     * Phases pair symmetrically, 1 with 7, 2 with 6 and 3 with 5, and a value outside 0 to 7
     * applies nothing. Amplifiers are zero-based, so 2 means level III. Each effect lasts 210
     * ticks and is renewed on every tick of night.
     */
    private void applyMoonPhaseEffect(Player player, int moonPhase) {
        switch (moonPhase) {
            case 0:
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.BUFF.get(), 210, 2, false, true));
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.SHIELDED.get(), 210, 3, false, true));
                break;
            case 1:
            case 7:
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.BUFF.get(), 210, 5, false, true));
                break;
            case 2:
            case 6:
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.BUFF.get(), 210, 2, false, true));
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.SHIELDED.get(), 210, 1, false, true));
                break;
            case 3:
            case 5:
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.SHIELDED.get(), 210, 1, false, true));
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.IRON_HIDE.get(), 210, 1, false, true));
                break;
            case 4:
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19609_, 210, 0, false, true));
                player.m_7292_(new MobEffectInstance(
                        GoetyEffects.INSIGHT.get(), 210, 2, false, true));
                break;
        }
    }

    /**
     * Adds a modifier only when none exists and never compares the amount, so an existing modifier
     * is kept as it is.
     */
    private void syncModifier(Player player, Attribute attribute, UUID uuid, String name,
                              double amount, AttributeModifier.Operation operation, boolean shouldHave) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.m_22111_(uuid);
        if (shouldHave) {
            if (existing == null) {
                instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
            }
        } else {
            if (existing != null) {
                instance.m_22120_(uuid);
            }
        }
    }

    /**
     * Removes each fixed-UUID modifier, including two on MAGIC_DAMAGE_MULTIPLIER under different
     * UUIDs.
     */
    private void clearAllModifiers(Player player) {
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID);
        removeModifier(player, ModAttributes.TRUE_DAMAGE_RATIO.get(), TRUE_DAMAGE_UUID);
        removeModifier(player, ModAttributes.FINAL_DAMAGE_MULTIPLIER.get(), FINAL_DAMAGE_UUID);
        removeModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID);
        removeModifier(player, ModAttributes.TRUE_DAMAGE_FIX.get(), TRUE_DAMAGE_FIX_UUID);
        removeModifier(player, ModAttributes.MAGIC_INVUL_REDUCTION.get(), MAGIC_INVUL_UUID);
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), CONTENT_MAGIC_DAMAGE_UUID);
    }

    private void removeModifier(Player player, Attribute attribute, UUID uuid) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null && instance.m_22111_(uuid) != null) {
            instance.m_22120_(uuid);
        }
    }

    /**
     * Reads the separate internal spellstone compound, not the Inventory slots. It returns the
     * empty stack when the tag is absent, is not a compound, or holds an invalid stack.
     */
    public static ItemStack getContainedSpellstone(ItemStack nightCubeStack) {
        CompoundTag tag = nightCubeStack.m_41783_();
        if (tag != null && tag.m_128425_(INTERNAL_SPELLSTONE_TAG, Tag.TAG_COMPOUND)) {
            ItemStack contained = ItemStack.m_41712_(tag.m_128469_(INTERNAL_SPELLSTONE_TAG));
            return isValidContainedSpellstone(contained) ? contained : ItemStack.f_41583_;
        }
        return ItemStack.f_41583_;
    }

    public static boolean isValidContainedSpellstone(ItemStack stack) {
        // NightCubeItem is itself an ItemSpellstoneCurio, so it is rejected first to keep a cube
        // from being held inside a cube.
        if (stack.m_41720_() instanceof NightCubeItem) {
            return false;
        }
        return !stack.m_41619_() && stack.m_41720_() instanceof ItemSpellstoneCurio;
    }

    /**
     * Returns a new handler on each call, and changes to it reach the stack only after saveHandler
     * writes it back. A stack without Inventory yields the handler's default contents.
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
        stack.m_41784_().m_128365_(INVENTORY_TAG, handler.serializeNBT());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Opens the menu only on the server and hands it the held stack itself, so the menu works
        // on that stack.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237113_("Night Cube");
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
                    return new NightCubeMenu(id, inv, stack);
                }
            });
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    private void tickContent(Player player, ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null) {
            content.tick(player, stack);
        }
    }

    private void collectTooltipFromStack(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content != null) {
            content.appendTooltip(player, stack, tooltip);
        }
    }

    /**
     * Gathers lines from slots 0, 1 and 2, in that order, into one tooltip. The caller supplies
     * the handler, for example one from getHandler.
     */
    public NightCubeTooltip collectTooltip(Player player, ItemStack stack, NightCubeItemHandler handler) {
        NightCubeTooltip tooltip = new NightCubeTooltip();
        collectTooltipFromStack(player, handler.getStackInSlot(0), tooltip);
        collectTooltipFromStack(player, handler.getStackInSlot(1), tooltip);
        collectTooltipFromStack(player, handler.getStackInSlot(2), tooltip);
        return tooltip;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        // The Shift text is fixed and does not read live values. Its percentages, durations and
        // cooldown must be kept in step with applyBaseAttributes, applyNightAttributes,
        // FAKE_NIGHT_DURATION_TICKS and getCooldown.
        list.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));

        if (Screen.m_96638_()) {
            list.add(Component.m_237113_("主动技能").m_130940_(ChatFormatting.LIGHT_PURPLE));
            list.add(Component.m_237113_("- 在主世界将时间调整至接近午夜")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            list.add(Component.m_237113_("- 在其他维度进入")
                    .m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("假夜晚").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_("状态，持续").m_130940_(ChatFormatting.DARK_PURPLE))
                    .m_7220_(Component.m_237113_("60秒").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            list.add(Component.m_237113_("冷却：").m_130940_(ChatFormatting.LIGHT_PURPLE)
                    .m_7220_(Component.m_237113_("180秒").m_130940_(ChatFormatting.GOLD)));

            list.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));

            list.add(Component.m_237113_("被动效果").m_130940_(ChatFormatting.LIGHT_PURPLE));
            list.add(Component.m_237113_("- 提供").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("魔法伤害乘区").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_(" +").m_130940_(ChatFormatting.DARK_PURPLE))
                    .m_7220_(Component.m_237113_("8%").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            list.add(Component.m_237113_("- 提供").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("魔法攻击无敌帧削减").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_(" +").m_130940_(ChatFormatting.DARK_PURPLE))
                    .m_7220_(Component.m_237113_("1").m_130940_(ChatFormatting.LIGHT_PURPLE))
                    .m_7220_(Component.m_237113_("tick").m_130940_(ChatFormatting.DARK_PURPLE)));
            list.add(Component.m_237113_("- 常驻").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("夜视").m_130940_(ChatFormatting.GOLD)));

            list.add(Component.m_237113_("夜色增益").m_130940_(ChatFormatting.LIGHT_PURPLE));
            list.add(Component.m_237113_("- 夜晚时根据夜色强度提升")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            list.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("最终伤害乘区").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_("，最高 +").m_130940_(ChatFormatting.DARK_PURPLE))
                    .m_7220_(Component.m_237113_("15%").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            list.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("仆从最终伤害乘区").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_("，最高 +").m_130940_(ChatFormatting.DARK_PURPLE))
                    .m_7220_(Component.m_237113_("15%").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            list.add(Component.m_237113_("- ").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("百分比真实伤害").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_("，最高 +").m_130940_(ChatFormatting.DARK_PURPLE))
                    .m_7220_(Component.m_237113_("5%").m_130940_(ChatFormatting.LIGHT_PURPLE)));
            list.add(Component.m_237113_("- 夜晚时每").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("5秒").m_130940_(ChatFormatting.LIGHT_PURPLE))
                    .m_7220_(Component.m_237113_("恢复").m_130940_(ChatFormatting.DARK_PURPLE))
                    .m_7220_(Component.m_237113_("5%").m_130940_(ChatFormatting.LIGHT_PURPLE))
                    .m_7220_(Component.m_237113_("最大生命值").m_130940_(ChatFormatting.GOLD)));

            list.add(Component.m_237113_("月相系统").m_130940_(ChatFormatting.LIGHT_PURPLE));
            list.add(Component.m_237113_("- 夜晚时根据").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("月相").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_("获得额外增益").m_130940_(ChatFormatting.DARK_PURPLE)));

            list.add(Component.m_237113_("容器系统").m_130940_(ChatFormatting.LIGHT_PURPLE));
            list.add(Component.m_237113_("- 手持右键").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("打开内部容器").m_130940_(ChatFormatting.GOLD)));
            list.add(Component.m_237113_("  可放入").m_130940_(ChatFormatting.DARK_PURPLE)
                    .m_7220_(Component.m_237113_("术石，卷轴，典籍")
                            .m_130940_(ChatFormatting.GOLD)));
        } else {
            list.add(Component.m_237115_("tooltip.enigmaticlegacy.holdShift"));
        }

        // Shown whenever the internal spellstone tag holds a valid spellstone, whether or not
        // Shift is held.
        ItemStack contained = getContainedSpellstone(stack);
        if (!contained.m_41619_()) {
            list.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
            list.add(Component.m_237113_("内容物").m_130940_(ChatFormatting.GOLD));
            list.add(Component.m_237113_("- ").m_7220_(contained.m_41611_()).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }

        // Any exception from the key lookup is swallowed so the tooltip still renders. The blank
        // line added first stays even then.
        try {
            list.add(Component.m_237115_("tooltip.enigmaticlegacy.void"));
            list.add(Component.m_237110_("tooltip.enigmaticlegacy.currentKeybind",
                new Object[]{KeyMapping.m_90842_("key.spellstoneAbility").get().getString().toUpperCase()})
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } catch (Exception ignored) {}
    }
}
