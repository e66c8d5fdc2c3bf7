// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector (host/library type; which entities a command argument names).
// Understands a player name, an entity UUID, @s (the source's entity), @p (the nearest player) and @a (all players).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String text;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean playersOnly) {
        this.text = text;
        this.playersOnly = playersOnly;
    }

    /** The selector as typed (a name, a UUID or @s / @p / @a). */
    public String getText() {
        return text;
    }

    private static CommandSyntaxException notFound(String what) {
        return new CommandSyntaxException(new LiteralMessage("No " + what + " was found"));
    }

    /**
     * Any @ selector works for any source here; Minecraft refuses them to a source below
     * permission level 2 with 'Selector not allowed'.
     */
    public List<Entity> findEntities(CommandSourceStack source) {
        List<Entity> result = new ArrayList<>();
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        switch (text) {
            case "@s" -> {
                Entity self = source.m_81373_();
                if (self != null && (!playersOnly || self instanceof ServerPlayer)) result.add(self);
            }
            case "@a" -> result.addAll(players);
            case "@p" -> players.stream().min(Comparator.comparingDouble(p -> p.m_20238_(source.m_81371_()))).ifPresent(result::add);
            default -> {
                Entity named = source.m_81377_().m_6846_().m_11255_(text);
                if (named == null) {
                    UUID id;
                    try {
                        id = UUID.fromString(text);
                    } catch (IllegalArgumentException notUuid) {
                        id = null;
                    }
                    // A UUID names any entity of any level (a player only, for player arguments).
                    for (ServerLevel level : id == null ? List.<ServerLevel>of() : source.m_81377_().m_129785_()) {
                        Entity entity = level.m_8791_(id);
                        if (entity != null && (!playersOnly || entity instanceof ServerPlayer)) {
                            named = entity;
                            break;
                        }
                    }
                }
                if (named != null) result.add(named);
            }
        }
        return result;
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        if (found.isEmpty()) throw notFound("entity");
        if (found.size() > 1) throw new CommandSyntaxException(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
        return found.get(0);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }
}
