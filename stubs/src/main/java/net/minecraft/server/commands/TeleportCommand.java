// Stand-in for Minecraft's net.minecraft.server.commands.TeleportCommand (host type; the game's /teleport and /tp).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityTeleportEvent;

public class TeleportCommand {
    /**
     * /teleport and /tp (op level 2): "<location>" moves the source's entity there, "<targets> <location>" each
     * target (the forms to an entity and with a rotation are left out).
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("teleport", "tp")) {
            dispatcher.register(Commands.m_82127_(name).requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("location", Vec3Argument.vec3()).executes(context -> teleport(context.getSource(),
                            List.of(context.getSource().m_81374_()), Vec3Argument.getVec3(context, "location"))))
                    .then(Commands.m_82129_("targets", EntityArgument.entities())
                            .then(Commands.m_82129_("location", Vec3Argument.vec3()).executes(context -> teleport(context.getSource(),
                                    EntityArgument.getEntities(context, "targets"), Vec3Argument.getVec3(context, "location"))))));
        }
    }

    /**
     * Each target, after Forge's EntityTeleportEvent.TeleportCommand (cancelled: it stays), moves to the event's
     * target in the source's level keeping its rotation (a player by its teleportTo; another entity only within its
     * own level), stops falling unless it glides, and a mob stops its path; then the success message.
     */
    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, Vec3 position) {
        ServerLevel level = source.m_81372_();
        for (Entity target : targets) {
            EntityTeleportEvent.TeleportCommand event = ForgeEventFactory.onEntityTeleportCommand(target,
                    position.f_82479_, position.f_82480_, position.f_82481_);
            if (event.isCanceled()) continue;
            if (target instanceof ServerPlayer player) {
                player.m_8999_(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), player.m_146908_(), player.m_146909_());
            } else if (target.m_9236_() == level) {
                target.m_7678_(event.getTargetX(), event.getTargetY(), event.getTargetZ(), target.m_146908_(), target.m_146909_());
                target.m_5616_(target.m_146908_());
            } else {
                continue;
            }
            if (!(target instanceof LivingEntity living) || !living.m_21255_()) {
                target.m_20256_(target.m_20184_().m_82542_(1.0D, 0.0D, 1.0D));
                target.m_6853_(true);
            }
            if (target instanceof PathfinderMob mob) mob.m_21573_().m_26573_();
        }
        String x = String.format(Locale.ROOT, "%f", position.f_82479_);
        String y = String.format(Locale.ROOT, "%f", position.f_82480_);
        String z = String.format(Locale.ROOT, "%f", position.f_82481_);
        source.m_288197_(() -> targets.size() == 1
                ? Component.m_237110_("commands.teleport.success.location.single", targets.iterator().next().m_5446_(), x, y, z)
                : Component.m_237110_("commands.teleport.success.location.multiple", targets.size(), x, y, z), true);
        return targets.size();
    }
}
