// Stand-in for the Goety mod's com.Polarice3.Goety.utils.SEHelper (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.api.items.magic.ITotem;
import com.Polarice3.Goety.common.capabilities.soulenergy.FocusCooldown;
import com.Polarice3.Goety.common.events.spell.ChangeSoulEnergyEvent;
import com.Polarice3.Goety.config.MainConfig;
import com.Polarice3.Goety.init.ModAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/** Soul energy of players: kept in each player's persistent data, or in the totem they carry. */
public class SEHelper {
    private static final String TAG = "goety_soul_energy";
    private static final Map<Player, FocusCooldown> COOLDOWNS = new WeakHashMap<>();

    private static CompoundTag data(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128441_(TAG)) {
            persistent.m_128365_(TAG, new CompoundTag());
        }
        return persistent.m_128469_(TAG);
    }

    private static int getInt(Player player, String key) {
        return data(player).m_128451_(key);
    }

    private static void setInt(Player player, String key, int value) {
        data(player).m_128405_(key, value);
    }

    // Soul energy held by the player (arca).

    public static boolean getSEActive(Player player) {
        return data(player).m_128471_("Active");
    }

    public static void setSEActive(Player player, boolean active) {
        data(player).m_128379_("Active", active);
    }

    public static int getSESouls(Player player) {
        return getInt(player, "Souls");
    }

    public static void setSESouls(Player player, int souls) {
        setInt(player, "Souls", Math.max(0, Math.min(souls, MainConfig.MaxArcaSouls.get())));
    }

    public static boolean decreaseSESouls(Player player, int souls) {
        if (getSESouls(player) < souls) {
            return false;
        }
        setSESouls(player, getSESouls(player) - souls);
        return true;
    }

    // Souls wherever they are kept: the arca when active, else the carried totem.

    public static boolean getSoulsContainer(Player player) {
        return getSEActive(player) || !TotemFinder.FindTotem(player).m_41619_();
    }

    public static int getSoulAmountInt(Player player) {
        if (getSEActive(player)) {
            return getSESouls(player);
        }
        ItemStack totem = TotemFinder.FindTotem(player);
        return totem.m_41619_() ? 0 : ITotem.currentSouls(totem);
    }

    public static boolean getSoulsAmount(Player player, int souls) {
        return player.m_150110_().f_35937_ || getSoulAmountInt(player) >= souls;
    }

    public static void setSoulsAmount(Player player, int souls) {
        if (getSEActive(player)) {
            setSESouls(player, souls);
        } else {
            ItemStack totem = TotemFinder.FindTotem(player);
            if (!totem.m_41619_()) {
                ITotem.setSoulsAmount(totem, souls);
            }
        }
    }

    public static void increaseSouls(Player player, int souls) {
        ChangeSoulEnergyEvent.Gain event = new ChangeSoulEnergyEvent.Gain(player, souls);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            setSoulsAmount(player, getSoulAmountInt(player) + event.getSoulChange());
        }
    }

    public static void decreaseSouls(Player player, int souls) {
        ChangeSoulEnergyEvent.Loss event = new ChangeSoulEnergyEvent.Loss(player, souls);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            setSoulsAmount(player, getSoulAmountInt(player) - event.getSoulChange());
        }
    }

    /** The share of a soul cost the player still pays, lowered by the soul discount attribute. */
    public static float soulDiscount(Player player) {
        AttributeInstance discount = player.m_21051_(ModAttributes.SOUL_DISCOUNT.get());
        return discount == null ? 1.0F : (float) Math.max(0.0D, 1.0D - discount.m_22135_());
    }

    // Client sync is not needed: the stand-in keeps one copy of the data.
    public static void sendSEUpdatePacket(Player player) {
    }

    // Recoil, rest period and warding.

    public static int getRecoil(Player player) {
        return getInt(player, "Recoil");
    }

    public static void increaseRecoil(Player player, int amount) {
        setInt(player, "Recoil", getRecoil(player) + amount);
    }

    public static int getRestPeriod(Player player) {
        return getInt(player, "RestPeriod");
    }

    public static int getMaxWarding(Player player) {
        return getInt(player, "MaxWarding");
    }

    public static void setMaxWarding(Player player, int amount) {
        setInt(player, "MaxWarding", Math.max(0, amount));
    }

    public static int getWardingLeft(Player player) {
        return getInt(player, "Warding");
    }

    public static void setCurrentWarding(Player player, int amount) {
        setInt(player, "Warding", Math.max(0, Math.min(amount, getMaxWarding(player))));
    }

    public static void increaseWarding(Player player, int amount) {
        setCurrentWarding(player, getWardingLeft(player) + amount);
    }

    public static void damageWarding(Player player, int amount) {
        setCurrentWarding(player, getWardingLeft(player) - amount);
    }

    // Allies, grudges and grounded summons, kept as entity ids.

    private static List<UUID> ids(Player player, String key) {
        List<UUID> ids = new ArrayList<>();
        ListTag list = data(player).m_128437_(key, 10);
        for (int i = 0; i < list.size(); ++i) {
            ids.add(list.m_128728_(i).m_128342_("UUID"));
        }
        return ids;
    }

    private static void addId(Player player, String key, UUID id) {
        if (ids(player, key).contains(id)) {
            return;
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("UUID", id);
        ListTag list = data(player).m_128437_(key, 10);
        list.add(entry);
        data(player).m_128365_(key, list);
    }

    public static void addAllyEntity(Player player, LivingEntity entity) {
        addId(player, "Allies", entity.m_20148_());
    }

    public static boolean isAlly(Player player, LivingEntity entity) {
        return ids(player, "Allies").contains(entity.m_20148_());
    }

    public static void addGrudgeEntity(Player player, LivingEntity entity) {
        addId(player, "Grudges", entity.m_20148_());
    }

    public static boolean isGrudged(Player player, LivingEntity entity) {
        return ids(player, "Grudges").contains(entity.m_20148_());
    }

    public static void addGroundedEntity(Player player, LivingEntity entity) {
        addId(player, "Grounded", entity.m_20148_());
    }

    public static boolean isGrounded(Player player, LivingEntity entity) {
        return ids(player, "Grounded").contains(entity.m_20148_());
    }

    public static List<LivingEntity> getGroundedEntities(Player player) {
        List<LivingEntity> entities = new ArrayList<>();
        if (player.m_9236_() instanceof ServerLevel level) {
            for (UUID id : ids(player, "Grounded")) {
                Entity entity = level.m_8791_(id);
                if (entity instanceof LivingEntity living) {
                    entities.add(living);
                }
            }
        }
        return entities;
    }

    public static List<EntityType<?>> getGroundedEntityTypes(Player player) {
        List<EntityType<?>> types = new ArrayList<>();
        for (LivingEntity entity : getGroundedEntities(player)) {
            if (!types.contains(entity.m_6095_())) {
                types.add(entity.m_6095_());
            }
        }
        return types;
    }

    // Focus cooldowns.

    public static FocusCooldown getFocusCoolDown(Player player) {
        FocusCooldown cooldown = COOLDOWNS.computeIfAbsent(player, key -> new FocusCooldown());
        cooldown.advanceTo(player.m_9236_().m_46467_());
        return cooldown;
    }

    public static void addCooldown(Player player, Item item, int duration) {
        getFocusCoolDown(player).addCooldown(player, item, duration);
    }

    public static boolean isOnCooldown(Player player, ItemStack stack) {
        return getFocusCoolDown(player).isOnCooldown(stack);
    }

    public static float getCooldownPercent(Player player, ItemStack stack) {
        return getFocusCoolDown(player).getCooldownPercent(stack);
    }
}
