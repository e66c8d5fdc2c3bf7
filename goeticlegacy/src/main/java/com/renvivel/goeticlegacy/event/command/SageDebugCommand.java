/*
 * Registers the debug command goeticlegacy sage status, gated by source.m_6761_(2). It prints a
 * one-line report on the nearest SageEntity: its m_20148_() value, phase, m_21223_()/m_21233_()
 * values, current action and spell, and SageCombatDirector.describeBehavior. findSage picks the
 * candidate, and status rejects it when it is too far away.
 */
package com.renvivel.goeticlegacy.event.command;

import com.mojang.brigadier.context.CommandContext;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatDirector;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SageDebugCommand {
    private SageDebugCommand() {
    }
 
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("goeticlegacy")
                .then(Commands.m_82127_("sage")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("status")
                                .executes(SageDebugCommand::status))));
    }
 
    private static int status(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        SageEntity sage = findSage(source);
        // Compares m_20238_ with 64.0 * 64.0 = 4096, the same measure findSage sorts by. A missing
        // sage and a sage that is too far both send the failure message and return 0; a successful
        // report returns 1.
        if (sage == null || sage.m_20238_(source.m_81371_()) > 64.0 * 64.0) {
            source.m_81352_(Component.m_237113_("No Sage found within 64 blocks."));
            return 0;
        }
 
        source.m_288197_(() -> Component.m_237113_("Sage "
                + sage.m_20148_()
                + " phase="
                + sage.currentPhase()
                + " HP="
                + sage.m_21223_()
                + "/"
                + sage.m_21233_()
                + " action="
                + sage.currentAction()
                + " spell="
                + sage.currentSpell()
                + " | "
                + SageCombatDirector.describeBehavior(sage)), false);
        return 1;
    }
 
    private static SageEntity findSage(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        // Collects SageEntity instances that pass Entity::m_6084_ inside an AABB at the source
        // position widened by m_82400_(64.0). It keeps the one with the smallest m_20238_ to that
        // position, or returns null when none are found.
        return level.m_6443_(
                        SageEntity.class,
                        new AABB(source.m_81371_(), source.m_81371_()).m_82400_(64.0),
                        Entity::m_6084_)
                .stream()
                .min(java.util.Comparator.comparingDouble(entity -> entity.m_20238_(source.m_81371_())))
                .orElse(null);
    }
}
