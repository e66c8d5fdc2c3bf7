package com.renvivel.goeticlegacy.event.common.nightcube;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.IllusionLanternContent;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps Illusion Lantern armor from ending up in the world as item entities or mob drops.
 * <p>
 * An OP command can mark a mob's equipped armor as lantern armor.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IllusionLanternArmorGuardHandler {

    /**
     * This class holds only static event handlers and has no instances.
     */
    private IllusionLanternArmorGuardHandler() {
    }

    /**
     * Migrate legacy armor on joining Summoned servants and block marked armor item entities from spawning.
     */
    @SubscribeEvent
    public static void onItemSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) return;

        // Migrate legacy armor before checking
        if (event.getEntity() instanceof Summoned summoned) {
            // Migration runs for every joining Summoned entity, before the item check and whatever
            // the entity type.
            IllusionLanternContent.migrateLegacyArmor(summoned);
        }

        // Only handle item entities
        if (!(event.getEntity() instanceof ItemEntity itemEntity)) return;

        ItemStack stack = itemEntity.m_32055_();
        // Cancelling the join means a tagged stack never enters the world as an item entity.
        if (IllusionLanternContent.hasLanternArmorTag(stack)) {
            // Cancel the item entity spawn
            event.setCanceled(true);
        }
    }

    /**
     * Prevent marked armor from dropping when mobs die.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Remove any marked armor from drops
        event.getDrops().removeIf(drop -> IllusionLanternContent.hasLanternArmorTag(drop.m_32055_()));
    }

    /**
     * Strip the lantern armor marker from items tossed by players.
     */
    @SubscribeEvent
    public static void onPlayerToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().m_32055_();

        if (!event.getPlayer().m_9236_().f_46443_ &&
                IllusionLanternContent.hasLanternArmorTag(stack)) {
            // This key matches the one written by the mark command. Once it is removed, the tossed
            // stack is no longer blocked by onItemSpawn when its item entity joins the level.
            stack.m_41749_("goeticlegacy:illusion_lantern_armor");
        }
    }

    /**
     * Migrate legacy armor before any conversion happens.
     */
    @SubscribeEvent
    public static void beforeConversion(LivingConversionEvent.Pre event) {
        // This handler uses the Pre event so legacy armor is migrated before the mob converts.
        if (event.getEntity() instanceof Summoned summoned) {
            IllusionLanternContent.migrateLegacyArmor(summoned);
        }
    }

    /**
     * Command to mark a mob's equipped armor as lantern armor (OP only).
     * Usage: /nightcube_lantern mark <entity> <slot>
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The command requires permission level 2.
        event.getDispatcher().register(
                Commands.m_82127_("nightcube_lantern")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("mark")
                                .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                        .then(Commands.m_82129_("slot", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                                        List.of("head", "chest", "legs", "feet"), builder))
                                                .executes(context -> {
                                                    Entity target = EntityArgument.m_91452_(context, "entity");
                                                    // A target that is not a Mob returns 0 and sends no
                                                    // message.
                                                    if (!(target instanceof Mob mob)) return 0;

                                                    String slotName = StringArgumentType.getString(context, "slot");
                                                    EquipmentSlot slot = switch (slotName) {
                                                        case "head" -> EquipmentSlot.HEAD;
                                                        case "chest" -> EquipmentSlot.CHEST;
                                                        case "legs" -> EquipmentSlot.LEGS;
                                                        case "feet" -> EquipmentSlot.FEET;
                                                        default -> null;
                                                    };
                                                    // The suggestions do not restrict input, because
                                                    // word() accepts any word. An unknown slot name or
                                                    // an empty slot returns 0.
                                                    if (slot == null || mob.m_6844_(slot).m_41619_()) return 0;

                                                    // Mark as non-recoverable
                                                    mob.m_6844_(slot).m_41784_()
                                                            .m_128379_("goeticlegacy:illusion_lantern_armor", true);
                                                    mob.m_21409_(slot, 0.0F);

                                                    context.getSource().m_288197_(
                                                            () -> Component.m_237113_("Marked " + slotName + " as non-recoverable lantern armor."),
                                                            false);
                                                    // Returning 1 reports one successful mark.
                                                    return 1;
                                                })))));
    }
}
