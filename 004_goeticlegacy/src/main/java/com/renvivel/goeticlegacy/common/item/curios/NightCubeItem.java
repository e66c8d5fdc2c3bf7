/*
 * Implements a single-stack curio that holds an inventory of "content" items and turns them into
 * player bonuses while it is worn. On each server tick, curioTick reconciles the stored inventory
 * and advances the fake-night timer. It then applies night-scaled damage modifiers, gathers the
 * contents' attributes into a bundle (optionally multiplied by a cube content), hands damage
 * bonuses to the damage handlers and adds moon-phase effects. The active ability either starts
 * overworld time flow toward midnight or, in other dimensions, starts a timed fake night, using
 * flags kept in the player's persistent data. Inventory state lives in the stack's "Inventory"
 * tag, except while an open menu has bound its own handler in OPEN_HANDLERS, which then becomes
 * the only handler allowed to save.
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
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.event.attribute.FinalDamageHandler;
import com.renvivel.goeticlegacy.event.attribute.ServantTrueDamageHandler;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ResourceLocationException;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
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
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Each stack may be worn in only one curio slot at a time (see canEquip), and right-clicking it
 * opens its container menu rather than equipping it.
 */
public class NightCubeItem extends Item implements ICurioItem {
    /**
     * Persistent-data key for a map of modifier UUID strings to attribute registry ids, so that
     * content modifiers from the previous tick or the last worn state can be found and removed.
     */
    private static final String CONTENT_MODIFIER_RECORD_TAG = "NightCubeContentModifiers";
    private static final Style TOOLTIP_SECTION = color(0xB9A3D6);
    private static final Style TOOLTIP_BODY = color(0xB8B4C7);
    private static final Style TOOLTIP_KEYWORD = color(0xD3C1E8);
    private static final Style TOOLTIP_HINT = color(0xA58AB8);
    private static final Style TOOLTIP_NIGHT = color(0x73C89E);
    private static final Style TOOLTIP_GOLD = color(0xE4B84F);

    /**
     * Fixed UUIDs let the night modifiers be found and replaced each tick instead of stacking new
     * copies.
     */
    private static final UUID MAGIC_DAMAGE_UUID = UUID.fromString("68fb6aba-996a-4a58-9c44-50a5ec81e14a");
    private static final UUID SERVANT_FINAL_DAMAGE_UUID = UUID.fromString("2a88b119-7338-41c1-ad7c-aa83259882c0");
    private static final UUID CONTENT_MAGIC_DAMAGE_UUID = UUID.fromString("3d58358b-0cac-46cd-a798-4e1148f597f7");

    private static final String NIGHT_MODE_TAG = "NightCubeNightMode";
    private static final String NIGHT_MODE_TIMER_TAG = "NightModeTimer";
    private static final String OVERWORLD_TIME_FLOW_TAG = "NightCubeOverworldTimeFlow";
    private static final String OVERWORLD_TIME_TARGET_TAG = "NightCubeOverworldTimeTarget";
    private static final String OVERWORLD_TIME_FLOW_START_TAG = "NightCubeOverworldTimeFlowStart";
    private static final String INVENTORY_TAG = "Inventory";
    private static final String SACRIFICE_COUNTS_TAG = "SacrificeCounts";

    /**
     * Renderer shared by every cube stack, created on first request from the client extension.
     */
    private static Object isterRenderer;
    private static final String SKILL_USED_TAG = "GoeticLegacySkillUsed";

    /**
     * Builds a style from the empty style with only the given RGB text colour set.
     */
    private static Style color(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }
    /**
     * Single-character key names are upper-cased ("k" becomes "K"), while longer names such as
     * "Left Shift" are kept as they are.
     */
    private static String displayKeyName(String name) {
        return name.length() == 1 ? name.toUpperCase(Locale.ROOT) : name;
    }

    /**
     * Limited to one item per stack and shown with epic rarity.
     */
    public NightCubeItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Lazy creation means the renderer is only built when the client first asks for
                // it, and then reused.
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
     * Reads without writing back, so a recipe that has never been sacrificed counts as 0.
     */
    public static int getSacrificeCount(ItemStack stack, String recipeId) {
        CompoundTag countsTag = stack.m_41784_().m_128469_(SACRIFICE_COUNTS_TAG);
        return countsTag.m_128451_(recipeId);
    }

    /**
     * getCompound returns a detached empty tag when the key is absent, so the counts tag has to be
     * put back into the stack tag for the first increment to persist. Returns the new count, e.g.
     * 2 after one earlier sacrifice.
     */
    public static int incrementSacrificeCount(ItemStack stack, String recipeId) {
        CompoundTag tag = stack.m_41784_();
        CompoundTag countsTag = tag.m_128469_(SACRIFICE_COUNTS_TAG);
        int current = countsTag.m_128451_(recipeId);
        countsTag.m_128405_(recipeId, current + 1);
        tag.m_128365_(SACRIFICE_COUNTS_TAG, countsTag);
        return current + 1;
    }

    /**
     * A limit of zero or below means unlimited, e.g. maxTimes 3 allows counts 0, 1 and 2 to
     * continue.
     */
    public static boolean canSacrificeMore(ItemStack stack, String recipeId, int maxTimes) {
        if (maxTimes <= 0) return true;
        return getSacrificeCount(stack, recipeId) < maxTimes;
    }

    /**
     * Two stacks count as the same cube when their stored inventories are equal. Two stacks with
     * no tag match, one with a tag and one without do not, and two tags both lacking "Inventory"
     * compare as two empty compounds and so match.
     */
    public static boolean isSameNightCube(ItemStack first, ItemStack second) {
        CompoundTag firstTag = first.m_41783_();
        CompoundTag secondTag = second.m_41783_();
        if (firstTag == null || secondTag == null) {
            return firstTag == secondTag;
        }
        CompoundTag firstInv = firstTag.m_128469_(INVENTORY_TAG);
        CompoundTag secondInv = secondTag.m_128469_(INVENTORY_TAG);
        return Objects.equals(firstInv, secondInv);
    }

    /**
     * The player argument is not consulted; the cooldown comes from config alone.
     */
    public int getCooldown(@Nullable Player player) {
        return Config.NIGHT_CUBE.cooldownTicks.get();
    }

    /**
     * In the overworld the ability sets up time flow toward the next midnight; anywhere else it
     * starts fake night. Each branch clears the other mode, so at most one is active. The skill
     * flag, sound and item cooldown are applied even when the level is not a ServerLevel.
     */
    public void triggerActiveAbility(Level world, ServerPlayer player, ItemStack stack) {
        if (world instanceof ServerLevel serverLevel) {
            if (Level.f_46428_.equals(serverLevel.m_46472_())) {
                enableOverworldTimeFlow(serverLevel, player);
                clearFakeNight(player);
            } else {
                enableFakeNight(player, Config.NIGHT_CUBE.fakeNightDurationTicks.get());
                clearOverworldTimeFlow(player);
            }
        }

        player.getPersistentData().m_128379_(SKILL_USED_TAG, true);
        // A null player argument plays the sound at the player's position for everyone nearby, the
        // user included.
        world.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.VOID_RIFT_OPEN.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        player.m_36335_().m_41524_(stack.m_41720_(), getCooldown(player));
    }

    /**
     * Returns a fresh empty map: all attribute effects are added directly to the player's
     * attribute instances in curioTick rather than through the curio slot.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        return HashMultimap.create();
    }

    /**
     * Disables equipping by use, so that use opens the container menu instead.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    /**
     * Rejects equipping if any other cube stack, compared by identity, is already in an equipped
     * curio slot. This also applies when that other stack has identical contents.
     */
    public boolean canEquip(SlotContext context, ItemStack stack) {
        if (context.entity() instanceof Player player) {
            Optional<ICuriosItemHandler> curios = CuriosApi.getCuriosInventory(player).resolve();
            if (curios.isPresent()) {
                ICuriosItemHandler inv = curios.get();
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
        // Everything below runs on the server only; client ticks return at once.
        if (context.entity() instanceof Player player) {
            if (player.m_9236_().f_46443_) return;

            NightCubeItemHandler handler = getHandler(stack);

            // An open menu for this cube owns the handler, so let it reconcile
            if (player.f_36096_ instanceof NightCubeMenu && ((NightCubeMenu) player.f_36096_).getCubeStack() == stack) {
                NightCubeMenu menu = (NightCubeMenu) player.f_36096_;
                
                menu.reconcileContents();
            } else {
                // With no menu open for this stack, the static reconcile saves the handler back
                // into the stack tag and returns any ejected items to the player.
                reconcileContents(player, stack, handler);
            }

            int functionalSlots = handler.getFunctionalSlotCount();
            
            // The fake-night timer must advance before isNightActive is read, so an expired fake
            // night stops counting as night on this same tick.
            tickFakeNight(player);
            boolean isNight = isNightActive(player);
            double strength = getNightStrength(player);
            applyBaseAttributes(player);
            // The two night modifiers are replaced only when the strength-scaled amount changes,
            // and they are removed outside the night.
            applyNightAttributes(player, isNight, strength);

            NightCubeAttributeBundle bundle = new NightCubeAttributeBundle();
            double cubeBoost = 1.0;

            // The first active cube content boosts all other contents instead of adding its own attributes
            for (int i = 0; i < functionalSlots; i++) {
                if (handler.isSlotUnlocked(i)) {
                    ItemStack contentStack = handler.getStackInSlot(i);
                    // Only the first active cube content sets the boost. Once cubeBoost differs
                    // from 1.0, later cube contents are collected like any other content. Locked
                    // slots are skipped entirely.
                    if (cubeBoost == 1.0 && isTheCubeActive(player, contentStack)) {
                        cubeBoost = Config.THE_CUBE.contentBoostMultiplier.get();
                    } else {
                        collectAttributes(player, contentStack, bundle);
                    }
                }
            }
            // Example: with a multiplier of 1.5, a bundle holding +0.2 magic damage becomes +0.3.
            // A multiplier of 1.0 or less is never applied.
            if (cubeBoost > 1.0) {
                bundle.multiplyAll(cubeBoost);
            }

            applyCollectedAttributes(player, bundle);

            // The night part follows the sine strength, e.g. a multiplier of 0.5 at strength 0.707
            // gives about 0.354. It is set on every tick, so it falls to the bundle's bonus alone
            // during the day.
            double nightBonus = isNight ? Config.NIGHT_CUBE.finalDamageMultiplier.get() * strength : 0.0;
            FinalDamageHandler.setNightCubeBonus(player, nightBonus + bundle.getFinalDamageBonus());
            ServantTrueDamageHandler.setFalseJusticeBonus(player, bundle.getServantPiercingBonus());

            if (isNight) {
                applyMoonPhaseEffect(player, player.m_9236_().m_46941_());
            }
        }
    }

    /**
     * Does nothing on the client. The handler is saved before the ejected stacks are handed out,
     * so the stack tag no longer lists them while the removal callbacks and inventory insertion
     * run.
     */
    public static void reconcileContents(Player player, ItemStack stack, NightCubeItemHandler handler) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        List<ItemStack> returned = handler.reconcile(player);
        saveHandler(stack, handler);
        for (ItemStack item : returned) {
            NightCubeContentHandler.dispatchRemovedStack(player, item);
            // Stacks that do not fit in the inventory are dropped in the world instead.
            if (!player.m_36356_(item)) {
                player.m_36176_(item, false);
            }
        }
    }

    /**
     * Equipping needs no setup here, because curioTick applies everything on the next server tick.
     */
    @Override
    public void onEquip(SlotContext context, ItemStack prevStack, ItemStack stack) {
        if (context.entity() instanceof Player player) {
            if (player.m_9236_().f_46443_) return;
        }
    }

    @Override
    public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
        if (context.entity() instanceof Player player) {
            if (player.m_9236_().f_46443_) return;

            // Removal callbacks run first, while the stack still holds its contents. After that
            // the player-side modifiers, damage bonuses, time flow and fake night are all cleared,
            // so nothing stays active after unequipping.
            NightCubeContentHandler.dispatchRemoved(player, stack);
            reconcileContents(player, stack, getHandler(stack));

            clearAllModifiers(player);
            clearContentModifiersByRecord(player);
            FinalDamageHandler.clearNightCubeBonus(player);
            ServantTrueDamageHandler.clearFalseJusticeBonus(player);
            clearOverworldTimeFlow(player);
            clearFakeNight(player);
        }
    }

    /**
     * Content adds nothing when it is not recognised, when the curse check fails, or when all of
     * its features are turned off.
     */
    private void collectAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content == null) return;
        if (!canContentFunction(player, content)) return;
        if (NightCubeFeatureHelper.isAllDisabled(stack)) return;
        content.applyAttributes(player, stack, bundle);
    }

    private boolean isTheCubeActive(Player player, ItemStack stack) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        return content instanceof TheCubeContent && canContentFunction(player, content);
    }

    /**
     * Used on unequip. It removes every recorded content modifier and then deletes the record.
     * Entries whose attribute is no longer registered, or which the player does not have, are
     * skipped.
     */
    private void clearContentModifiersByRecord(Player player) {
        try {
            CompoundTag data = player.getPersistentData();
            if (!data.m_128441_(CONTENT_MODIFIER_RECORD_TAG)) return;
            CompoundTag record = data.m_128469_(CONTENT_MODIFIER_RECORD_TAG);
            for (String uuidStr : record.m_128431_()) {
                String attributeId = record.m_128461_(uuidStr);
                UUID uuid = UUID.fromString(uuidStr);
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse(attributeId));
                if (attribute == null) continue;
                AttributeInstance instance = player.m_21051_(attribute);
                if (instance == null) continue;
                AttributeModifier existing = instance.m_22111_(uuid);
                if (existing != null) {
                    instance.m_22120_(uuid);
                }
            }
            data.m_128473_(CONTENT_MODIFIER_RECORD_TAG);
        } catch (ResourceLocationException ignored) {
        }
    }

    /**
     * Runs every tick. It removes the previous set, applies the whole new bundle and records it,
     * so contents that were taken out lose their modifiers on the next tick.
     */
    private void applyCollectedAttributes(Player player, NightCubeAttributeBundle bundle) {
        // Remove the modifiers recorded on the previous tick before applying the new set
        CompoundTag oldRecord = player.getPersistentData().m_128469_(CONTENT_MODIFIER_RECORD_TAG);
        for (String uuidStr : oldRecord.m_128431_()) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                String attrId = oldRecord.m_128461_(uuidStr);
                // Record entries without a namespace separator are ignored, and any parse failure
                // only skips that one entry.
                if (!attrId.contains(":")) continue;
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse(attrId));
                if (attribute == null) continue;
                AttributeInstance instance = player.m_21051_(attribute);
                if (instance != null && instance.m_22111_(uuid) != null) {
                    instance.m_22120_(uuid);
                }
            } catch (Exception ignored) {
            }
        }

        CompoundTag newRecord = new CompoundTag();
        bundle.forEach((op, attribute, amount) -> {
            // A name-based UUID built from the attribute's description id and the operation gives
            // one stable modifier per attribute-and-operation pair. The same pair therefore gets
            // the same UUID on every tick.
            UUID uuid = UUID.nameUUIDFromBytes(("nightcube_content_" + attribute.m_22087_() + "_" + op.name()).getBytes());
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance == null) return;
            instance.m_22118_(new AttributeModifier(uuid, "nightcube_content", amount, op));
            // A modifier whose attribute has no registry key is applied but not recorded, so it is
            // not removed by the cleanup passes.
            ResourceLocation key = ForgeRegistries.ATTRIBUTES.getKey(attribute);
            if (key != null) {
                newRecord.m_128359_(uuid.toString(), key.toString());
            }
        });
        player.getPersistentData().m_128365_(CONTENT_MODIFIER_RECORD_TAG, newRecord);
    }

    private void applyBaseAttributes(Player player) {
    }

    /**
     * Both amounts scale with night strength, e.g. a bonus of 0.3 at strength 1.0 adds 0.3 at peak
     * and about 0.15 at strength 0.5.
     */
    private void applyNightAttributes(Player player, boolean isNight, double strength) {
        syncOrUpdate(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID, "nightcube_magic_damage_bonus", Config.NIGHT_CUBE.magicDamageBonus.get() * strength, isNight);
        syncOrUpdate(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID, "nightcube_servant_final_damage_bonus", Config.NIGHT_CUBE.finalDamageMultiplier.get() * strength, isNight);
    }

    /**
     * Unlike syncModifier, this compares the existing amount exactly and swaps the modifier when
     * it differs. That keeps the value in step with night strength while avoiding a remove and
     * re-add when nothing changed.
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
     * Starts a fake night that tickFakeNight counts down once per server curio tick.
     */
    private void enableFakeNight(Player player, int durationTicks) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(NIGHT_MODE_TAG, true);
        data.m_128405_(NIGHT_MODE_TIMER_TAG, durationTicks);
    }

    /**
     * Example: a day time of 30000 gives a time of day of 6000 and a target of 30000 - 6000 +
     * 18000 = 42000. A day time of 44000 (time of day 20000) first gives 42000, which is already
     * past, so 24000 is added to give 66000.
     */
    private void enableOverworldTimeFlow(ServerLevel level, Player player) {
        CompoundTag data = player.getPersistentData();
        long currentTime = level.m_46468_();
        long timeOfDay = currentTime % 24000;
        // Target the next midnight (time of day 18000)
        long targetTime = currentTime - timeOfDay + 18000;
        if (timeOfDay >= 18000) {
            targetTime += 24000;
        }
        data.m_128379_(OVERWORLD_TIME_FLOW_TAG, true);
        data.m_128356_(OVERWORLD_TIME_TARGET_TAG, targetTime);
        // The start is taken from the game-time clock, while the target is on the day-time clock.
        data.m_128356_(OVERWORLD_TIME_FLOW_START_TAG, level.m_46467_());
    }

    private void clearOverworldTimeFlow(Player player) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(OVERWORLD_TIME_FLOW_TAG, false);
        data.m_128473_(OVERWORLD_TIME_TARGET_TAG);
        data.m_128473_(OVERWORLD_TIME_FLOW_START_TAG);
        // Besides clearing the flags, this asks the overworld's accelerator to drop this player's
        // request by UUID, when a server is available.
        if (player.m_20194_() != null) {
            ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
            if (overworld != null) {
                NightCubeTimeFlowAccelerator.revoke(overworld, player.m_20148_());
            }
        }
    }

    private void clearFakeNight(Player player) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(NIGHT_MODE_TAG, false);
        data.m_128473_(NIGHT_MODE_TIMER_TAG);
    }

    /**
     * A duration of N keeps fake night active for N ticks: the timer counts N down to 0, and the
     * tick that finds it at 0 clears the flag.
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
     * Real night is the half-open range [nightStart, nightEnd) of the 24000-tick day, or any time
     * while fake night is on. A start greater than the end matches no time of day.
     */
    public static boolean isNightActive(Player player) {
        long time = player.m_9236_().m_46468_() % 24000;
        boolean real = time >= Config.NIGHT_CUBE.nightStart.get() && time < Config.NIGHT_CUBE.nightEnd.get();
        return real || isFakeNight(player);
    }

    /**
     * Fake night always gives full strength. Otherwise strength follows a half sine across the
     * night window. Example: with start 13000 and end 23000, time 18000 gives t = 0.5 and strength
     * 1.0, and time 15500 gives sin(π/4) ≈ 0.707.
     */
    public static double getNightStrength(Player player) {
        if (isFakeNight(player)) return 1.0;
        long time = player.m_9236_().m_46468_() % 24000;
        long start = Config.NIGHT_CUBE.nightStart.get();
        long end = Config.NIGHT_CUBE.nightEnd.get();
        if (time < start || time >= end) return 0.0;
        double span = end - start;
        if (span <= 0) return 0.0;
        // Peaks in the middle of the night
        double t = (double) (time - start) / span;
        return Math.sin(t * Math.PI);
    }

    /**
     * Unlike isNightActive, both ends of this range are inclusive.
     */
    public static boolean isMidnight(Player player) {
        long time = player.m_9236_().m_46468_() % 24000;
        return time >= Config.NIGHT_CUBE.midnightStart.get() && time <= Config.NIGHT_CUBE.midnightEnd.get();
    }

    /**
     * Example: with a threshold of 30, an effect with 25 ticks left is renewed and one with 100
     * left is not. Renewing at 210 ticks means the effect is reapplied about every 180 ticks.
     */
    private static boolean needsEffectRefresh(Player player, MobEffect effect, int minDuration) {
        MobEffectInstance inst = player.m_21124_(effect);
        return inst == null || inst.m_19557_() < minDuration;
    }

    /**
     * Phases 0 to 7 are paired symmetrically (1 with 7, 2 with 6, 3 with 5). Amplifiers are
     * zero-based, so 2 means level III. The effects are hidden-particle and non-ambient.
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
            // The phase 4 effect is added only when the config option allows it.
            case 4 -> {
                if (Config.NIGHT_CUBE.enableMoonInvisibility.get()
                        && needsEffectRefresh(player, MobEffects.f_19609_, refreshThreshold)) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 210, 0, false, false));
                }
            }
        }
    }

    /**
     * Adds the modifier only when it is missing and never updates the amount of an existing one.
     * Use syncOrUpdate where the amount varies.
     */
    private void syncModifier(Player player, Attribute attribute, UUID uuid, String name, double amount, AttributeModifier.Operation operation, boolean shouldHave) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(uuid);
        if (shouldHave) {
            if (existing == null) {
                instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
            }
        } else if (existing != null) {
            instance.m_22120_(uuid);
        }
    }

    /**
     * Removes both night modifiers and the fixed content magic-damage modifier. Content modifiers
     * tracked in the record are cleared separately, by clearContentModifiersByRecord.
     */
    private void clearAllModifiers(Player player) {
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), MAGIC_DAMAGE_UUID);
        removeModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), SERVANT_FINAL_DAMAGE_UUID);
        removeModifier(player, ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), CONTENT_MAGIC_DAMAGE_UUID);
    }

    private void removeModifier(Player player, Attribute attribute, UUID uuid) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null && instance.m_22111_(uuid) != null) {
            instance.m_22120_(uuid);
        }
    }

    // Handlers currently held by open menus, keyed by stack identity
    private static final Map<ItemStack, NightCubeItemHandler> OPEN_HANDLERS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * OPEN_HANDLERS is keyed by identity, so two stacks with equal contents still get separate
     * entries. Binding makes getHandler return this handler and makes saveHandler refuse any other
     * writer for the stack.
     */
    public static void bindMenuHandler(ItemStack stack, NightCubeItemHandler handler) {
        OPEN_HANDLERS.put(stack, handler);
    }

    /**
     * The two-argument remove only unbinds if the stack is still mapped to this same handler, so a
     * late unbind cannot drop a newer menu's binding.
     */
    public static void unbindMenuHandler(ItemStack stack, NightCubeItemHandler handler) {
        OPEN_HANDLERS.remove(stack, handler);
    }

    /**
     * A stored capacity is accepted only if it is a multiple of 3 from 3 to 60. Example: 45 is
     * kept, while 0 (absent) or 10 falls back to maxPages × 3.
     */
    public static NightCubeItemHandler getDisplayHandler(ItemStack stack) {
        int capacity = stack.m_41784_().m_128469_(INVENTORY_TAG)
                .m_128451_("StoredCapacity");
        if (capacity < 3 || capacity > 60 || (capacity % 3) != 0) {
            capacity = Config.NIGHT_CUBE.maxPages.get() * 3;
        }
        return getHandler(stack, capacity);
    }

    public static NightCubeItemHandler getHandler(ItemStack stack) {
        return getHandler(stack, -1);
    }

    /**
     * A negative override returns the menu-bound handler when there is one. A positive override
     * always builds a fresh handler from the stack tag, even while a menu is open, so changes to
     * it are not seen by the menu.
     */
    public static NightCubeItemHandler getHandler(ItemStack stack, int capacityOverride) {
        NightCubeItemHandler shared = OPEN_HANDLERS.get(stack);
        if (shared != null && capacityOverride < 0) return shared;

        NightCubeItemHandler handler = capacityOverride > 0
                ? new NightCubeItemHandler(capacityOverride)
                : new NightCubeItemHandler();
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128441_(INVENTORY_TAG)) {
            if (capacityOverride > 0) {
                handler.deserializeNBT(tag.m_128469_(INVENTORY_TAG), capacityOverride);
            } else {
                handler.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
            }
        }
        return handler;
    }

    /**
     * Throws if a menu has bound a different handler to this stack, so a stale copy cannot
     * overwrite the menu's contents. The tag is written only when the encoding differs from what
     * is stored.
     */
    public static void saveHandler(ItemStack stack, NightCubeItemHandler handler) {
        NightCubeItemHandler shared = OPEN_HANDLERS.get(stack);
        if (shared != null && shared != handler) {
            throw new IllegalStateException("Stale NightCube writer");
        }
        CompoundTag encoded = handler.serializeNBT();
        if (!encoded.equals(stack.m_41784_().m_128469_(INVENTORY_TAG))) {
            stack.m_41784_().m_128365_(INVENTORY_TAG, encoded);
        }
    }

    /**
     * Refreshes unlocks for this player first, then writes the slot, the functional slot count,
     * the unlocked-slot array and the fully-unlocked flag; a reader must consume them in this
     * order.
     */
    public static void writeMenuOpenData(FriendlyByteBuf buf, ItemStack cubeStack, int slot, Player player) {
        NightCubeItemHandler handler = getHandler(cubeStack);
        handler.refreshUnlocks(player);
        buf.writeInt(slot);
        buf.writeInt(handler.getFunctionalSlotCount());
        buf.m_130089_(handler.getUnlockedSlotsArray());
        buf.writeBoolean(handler.isFullyUnlocked());
    }

    /**
     * Opens the menu only on the server and returns a side-dependent success result for the held
     * stack.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // Slot 40 is the offhand slot
            int slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
            NetworkHooks.openScreen(serverPlayer, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    // The menu title is the translated container name with bold style.
                    return Component.m_237115_("container.night_cube").m_130938_(s -> s.m_131136_(true));
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                    // The menu is built from the inventory slot number, and the extra open data is
                    // written through writeMenuOpenData using the captured stack.
                    return new NightCubeMenu(id, inv, slot, false);
                }
            }, buf -> writeMenuOpenData(buf, stack, slot, serverPlayer));
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /**
     * Content always works when the check is disabled or Enigmatic Legacy is not loaded. Eldritch
     * content is tested first, so content that requires both only needs worthiness or blessing.
     */
    private boolean canContentFunction(Player player, INightCubeContent content) {
        if (!Config.NIGHT_CUBE.requireCurseCheck.get()) return true;
        if (!EnigmaticLegacyHelper.isLoaded()) return true;
        if (content.requireEldritch()) {
            if (EnigmaticLegacyHelper.isWorthy(player)) return true;
            if (EnigmaticAddonsHelper.isTheBlessedOne(player)) return true;
            return false;
        }
        if (content.requireCursed()) {
            if (EnigmaticLegacyHelper.isCursed(player)) return true;
            if (EnigmaticAddonsHelper.isTheBlessedOne(player)) return true;
            return false;
        }
        return true;
    }

    private void collectTooltipFromStack(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        INightCubeContent content = NightCubeContentHandler.getContent(stack);
        if (content == null) return;
        content.appendTooltip(player, stack, tooltip);
    }

    /**
     * Unlike curioTick, this walks every functional slot without checking whether the slot is
     * unlocked.
     */
    public NightCubeTooltip collectTooltip(Player player, ItemStack stack, NightCubeItemHandler handler) {
        NightCubeTooltip tooltip = new NightCubeTooltip();
        int functionalSlots = handler.getFunctionalSlotCount();
        for (int i = 0; i < functionalSlots; i++) {
            collectTooltipFromStack(player, handler.getStackInSlot(i), tooltip);
        }

        return tooltip;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        // Appends a blank line and then either the detailed sections or a hint, toggled by Shift
        // and by Alt, followed by the two keybind hints.
        list.add(Component.m_237119_());

        // Key state is queried only on the client distribution, so a server never reaches the
        // client-only helpers.
        boolean shiftDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasShiftDown();
        if (shiftDown) {
            // Percentages are truncated, e.g. 0.155 × 100 becomes 15. Seconds use integer
            // division, e.g. 300 ticks gives 15 and 30 ticks gives 1.
            int magicDmgPct = (int) (Config.NIGHT_CUBE.magicDamageBonus.get() * 100);
            int finalDmgPct = (int) (Config.NIGHT_CUBE.finalDamageMultiplier.get() * 100);
            int fakeNightSec = Config.NIGHT_CUBE.fakeNightDurationTicks.get() / 20;
            int cooldownSec = Config.NIGHT_CUBE.cooldownTicks.get() / 20;

            list.add(Component.m_237115_("nightcube.item.night_cube.active_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.active_line1").m_130948_(TOOLTIP_BODY));
            list.add(Component.m_237115_("nightcube.item.night_cube.active_line2_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237113_(String.valueOf(fakeNightSec)).m_130948_(TOOLTIP_GOLD))
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.second").m_130948_(TOOLTIP_GOLD)));
            list.add(Component.m_237115_("nightcube.item.night_cube.cooldown_prefix").m_130948_(TOOLTIP_KEYWORD)
                    .m_7220_(Component.m_237113_(String.valueOf(cooldownSec)).m_130948_(TOOLTIP_GOLD))
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.second").m_130948_(TOOLTIP_GOLD)));
            list.add(Component.m_237119_());

            list.add(Component.m_237115_("nightcube.item.night_cube.night_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.passive_line1_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.passive_line1_keyword").m_130948_(TOOLTIP_KEYWORD))
                    .m_7220_(Component.m_237113_(" +" + magicDmgPct + "%").m_130948_(TOOLTIP_GOLD)));
            list.add(Component.m_237115_("nightcube.item.night_cube.night_line2_prefix").m_130948_(TOOLTIP_BODY)
                    .m_7220_(Component.m_237115_("nightcube.item.night_cube.night_line2_keyword").m_130948_(TOOLTIP_KEYWORD))
                    .m_7220_(Component.m_237113_(" +" + finalDmgPct + "%").m_130948_(TOOLTIP_GOLD)));
            list.add(Component.m_237115_("nightcube.item.night_cube.night_line1").m_130948_(TOOLTIP_NIGHT));
            list.add(Component.m_237119_());

            list.add(Component.m_237115_("nightcube.item.night_cube.moon_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.moon_line1").m_130948_(TOOLTIP_BODY));
            list.add(Component.m_237119_());

            list.add(Component.m_237115_("nightcube.item.night_cube.container_title").m_130948_(TOOLTIP_SECTION));
            list.add(Component.m_237115_("nightcube.item.night_cube.container_line1").m_130948_(TOOLTIP_BODY));
        } else {
            list.add(Component.m_237110_("nightcube.item.night_cube.shift_hint",
                    new Object[]{ Component.m_237113_("Shift").m_130948_(TOOLTIP_GOLD) }).m_130948_(TOOLTIP_HINT));
        }

        boolean altDown = FMLEnvironment.dist.isClient() && ClientDistUtil.hasAltDown();
        if (altDown) {
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_1"));
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_2"));
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_3"));
            list.add(Component.m_237115_("nightcube.item.night_cube.lore_4"));
        } else {
            list.add(Component.m_237110_("nightcube.item.night_cube.alt_hint",
                    new Object[]{ Component.m_237113_("Alt").m_130948_(TOOLTIP_GOLD) }).m_130948_(TOOLTIP_HINT));
        }

        list.add(Component.m_237119_());

        // "K" and "N" are fallbacks used when not on the client or when the key lookup throws.
        String activeKeyName = "K";
        if (FMLEnvironment.dist.isClient()) {
            try { activeKeyName = ClientDistUtil.getKeyName("key.goeticlegacy.night_cube_active").getString(); } catch (Exception ignored) {}
        }
        String openKeyName = "N";
        if (FMLEnvironment.dist.isClient()) {
            try { openKeyName = ClientDistUtil.getKeyName("key.goeticlegacy.night_cube_menu").getString(); } catch (Exception ignored) {}
        }

        activeKeyName = displayKeyName(activeKeyName);
        openKeyName = displayKeyName(openKeyName);

        list.add(Component.m_237110_("nightcube.item.night_cube.keybind_active",
                new Object[]{ Component.m_237113_(activeKeyName).m_130948_(TOOLTIP_GOLD) }).m_130948_(TOOLTIP_HINT));
        list.add(Component.m_237110_("nightcube.item.night_cube.keybind_open",
                new Object[]{ Component.m_237113_(openKeyName).m_130948_(TOOLTIP_GOLD) }).m_130948_(TOOLTIP_HINT));
    }
}
