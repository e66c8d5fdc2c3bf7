/*
 * Implements Night Cube behaviour for the item registered as enigmaticaddons:violence_scroll. When
 * the holder or one of their servants deals damage, a random roll may spawn a VoidShock near the
 * attacker, and its extra damage grows with the hit and with the curses stored on the scroll;
 * damage from a shock never starts another roll. Hurt servants may get one of nine random buffs,
 * and the player's own kills recharge an equipped violence scroll. Each chance, duration, level
 * and reward goes through applyStaffBonus, which scales it by 1.5 while a void staff is held in
 * either hand.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import auviotre.enigmatic.addon.contents.items.ViolenceScroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.projectiles.VoidShock;
import com.Polarice3.Goety.common.items.ModItems;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * One shared INSTANCE is handed to NightCubeContentHandler by register(), so every player's events
 * reach the same object.
 */
public class ViolenceScrollContent implements INightCubeContent {

    private static final Logger LOGGER = LogManager.getLogger("ViolenceScroll");

    public static final ViolenceScrollContent INSTANCE = new ViolenceScrollContent();
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "violence_scroll");
    /**
     * The proc rolls and the choice of buff all draw from this one generator.
     */
    private final Random random = new Random();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key can never match.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ID);
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    private boolean isHoldingVoidStaff(Player player) {
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();

        // Either hand counts, so holding the staff in the off hand alone is enough for the bonus.
        return mainHand.m_41720_() == ModItems.VOID_STAFF.get() ||
                offHand.m_41720_() == ModItems.VOID_STAFF.get();
    }

    private float applyStaffBonus(Player player, float value) {
        // Used for chances, so a 0.35 proc becomes 0.525 with the staff.
        return isHoldingVoidStaff(player) ? value * 1.5F : value;
    }

    private int applyStaffBonus(Player player, int value) {
        // Rounds rather than truncating: 15 becomes 23 and 3 becomes 5, because 4.5 rounds up.
        return isHoldingVoidStaff(player) ? Math.round(value * 1.5F) : value;
    }

    private int getCurseCount(ItemStack stack) {
        // A stack that fails this check counts as zero curses, so every formula falls back to its
        // base value.
        if (!stack.m_41782_()) {
            return 0;
        }

        // The curse count is just the size of the AbsorbedCurses list; 10 is the NBT compound tag
        // type.
        return stack.m_41783_().m_128437_("AbsorbedCurses", 10).size();
    }

    private int getEnergy(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_("Durability") : 0;
    }

    private void addEnergy(ItemStack stack, int amount) {
        CompoundTag tag = stack.m_41784_();
        int current = tag.m_128451_("Durability");
        // Clamped so that a negative amount can lower Durability but never push it below zero.
        tag.m_128405_("Durability", Math.max(0, current + amount));
    }

    @Override
    public void onTargetDamage(Player player, ItemStack scroll, LivingDamageEvent event) {
        // Shocks are only spawned in a ServerLevel, so on any other level the hit is ignored.
        if (!(player.m_9236_() instanceof ServerLevel world)) {
            return;
        }

        LivingEntity target = event.getEntity();
        float amount = event.getAmount();

        // The mark is set before the VoidShock check, so shock hits also tag the target.
        target.getPersistentData().m_128379_("ViolenceSevenCurses", true);

        // Damage dealt by a shock must not spawn further shocks
        if (event.getSource().m_7640_() instanceof VoidShock) {
            return;
        }

        float baseProc = 0.35F;

        baseProc = applyStaffBonus(player, baseProc);

        // 35% chance, or 52.5% with a void staff.
        if (random.nextFloat() < baseProc) {
            int curses = getCurseCount(scroll);

            // Truncated to an int: a 10 damage hit with 3 curses gives 10 * 1.6 = 16 extra, and 24
            // with the staff; a 4.9 hit with no curses gives 4.
            int extra = (int) (amount * (1.0F + curses * 0.2F));

            extra = applyStaffBonus(player, extra);

            VoidShock photon = new VoidShock(player, target, world);
            // The shock starts above the player's head, height plus one block, with random offsets
            // from -3 to 3 on both horizontal axes.
            Vec3 start = player.m_20182_().m_82520_(
                    world.m_213780_().m_216339_(-3, 3),
                    player.m_20206_() + 1.0,
                    world.m_213780_().m_216339_(-3, 3)
            );
            photon.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);

            photon.setPower(Vec3.f_82478_, 10);
            photon.setExtraDamage(extra);
            photon.setExtraRadius(0.5F);

            // Until it is added to the world the shock does nothing.
            world.m_7967_(photon);
        }
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack scroll, LivingDamageEvent event) {
        Entity attacker = event.getSource().m_7639_();
        // Only a living attacker can be given ownership of the shock; anything else ends the
        // handler.
        if (!(attacker instanceof LivingEntity servant)) {
            return;
        }

        if (!(servant.m_9236_() instanceof ServerLevel world)) {
            return;
        }

        LivingEntity target = event.getEntity();
        float amount = event.getAmount();

        // Damage dealt by a shock must not spawn further shocks
        if (event.getSource().m_7640_() instanceof VoidShock) {
            return;
        }

        float baseProc = 0.35F;

        // The bonus is keyed to the player's hands, not the servant's.
        baseProc = applyStaffBonus(player, baseProc);

        if (random.nextFloat() < baseProc) {
            int curses = getCurseCount(scroll);

            int extra = (int) (amount * (1.0F + curses * 0.2F));

            extra = applyStaffBonus(player, extra);

            // The servant, not the player, owns this shock and is its origin for positioning.
            VoidShock photon = new VoidShock(servant, target, world);
            Vec3 start = servant.m_20182_().m_82520_(
                    world.m_213780_().m_216339_(-3, 3),
                    servant.m_20206_() + 1.0,
                    world.m_213780_().m_216339_(-3, 3)
            );
            photon.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);

            photon.setPower(Vec3.f_82478_, 10);
            photon.setExtraDamage(extra);
            photon.setExtraRadius(0.5F);

            world.m_7967_(photon);
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack scroll, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        // The curse count is read before the roll, though it only matters when the roll succeeds.
        int curses = getCurseCount(scroll);

        float baseProc = 0.25F;

        baseProc = applyStaffBonus(player, baseProc);

        // 25% chance, or 37.5% with a void staff.
        if (random.nextFloat() < baseProc) {
            // Durations are in ticks: 5 curses give 60 + 100 = 160, and 240 with the staff.
            int duration = 60 + curses * 20;

            duration = applyStaffBonus(player, duration);

            // Capped at 3 before the staff bonus: 5 curses give min(3, 2) = 2, and 3 with the
            // staff; at the cap the staff gives round(4.5) = 5.
            int amplifier = Math.min(3, curses / 2);
            amplifier = applyStaffBonus(player, amplifier);

            // nextInt(9) yields 0 to 8, so exactly one of these nine effects is applied per
            // successful roll.
            switch (random.nextInt(9)) {
                case 0:
                    servant.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, amplifier));
                    break;
                case 1:
                    // Divided by 3 to keep these effects low: an amplifier of 2 gives 0 and 5
                    // gives 1.
                    servant.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, amplifier / 3));
                    break;
                case 2:
                    servant.m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration, amplifier / 3));
                    break;
                case 3:
                    servant.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, amplifier / 3));
                    break;
                case 4:
                    servant.m_7292_(new MobEffectInstance(GoetyEffects.IRON_HIDE.get(), duration, amplifier));
                    break;
                case 5:
                    servant.m_7292_(new MobEffectInstance(GoetyEffects.RALLIED.get(), duration, amplifier));
                    break;
                case 6:
                    servant.m_7292_(new MobEffectInstance(GoetyEffects.RALLYING.get(), duration, amplifier));
                    break;
                case 7:
                    servant.m_7292_(new MobEffectInstance(GoetyEffects.SHIELDING.get(), duration, amplifier));
                    break;
                case 8:
                    // Tripled instead, so an amplifier of 3 becomes 9.
                    servant.m_7292_(new MobEffectInstance(GoetyEffects.BUFF.get(), duration, amplifier * 3));
                    break;
            }
        }
    }

    @Override
    public void onKill(Player player, ItemStack curio, LivingDeathEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof Player killer)) {
            return;
        }

        // Only kills whose attacker is this same player recharge the scroll; kills by servants or
        // others are ignored.
        if (killer != player) {
            return;
        }

        // The equipped scroll is looked up again from Curios instead of using the stack passed in,
        // and with none equipped nothing is added.
        ItemStack violenceScroll = getViolenceScroll(player);
        if (violenceScroll.m_41619_()) {
            return;
        }

        // 15 charge per kill, or 23 with a void staff.
        int energyReward = applyStaffBonus(player, 15);

        ViolenceScroll.Helper.addDurability(violenceScroll, energyReward);
    }


    private ItemStack getViolenceScroll(Player player) {
        // Returns the first equipped curio whose key matches the violence scroll, or the empty
        // stack if none matches or the player has no Curios inventory.
        return CuriosApi.getCuriosInventory(player).map(handler -> {
            for (int i = 0; i < handler.getEquippedCurios().getSlots(); i++) {
                ItemStack stack = handler.getEquippedCurios().getStackInSlot(i);
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (id != null && id.equals(ID)) {
                    return stack;
                }
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The tooltip shows the live curse count of the stack it describes.
        int curses = getCurseCount(stack);
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("暴戾之咒").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237113_("• 攻击附加 七重暴虐 标记").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 玩家/仆从攻击概率触发虚空震击").m_130940_(ChatFormatting.DARK_PURPLE),
                Component.m_237113_("  伤害随攻击与诅咒成长").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("• 仆从受伤时随机获得强力增益").m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("  等级与持续时间受诅咒数影响").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("• 若装备暴戾之咒：击杀恢复充能").m_130940_(ChatFormatting.LIGHT_PURPLE),
                Component.m_237113_("诅咒层数: " + curses).m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("• 若手持虚空法杖，所有效果提升50%").m_130940_(ChatFormatting.LIGHT_PURPLE)
        );
    }
}
