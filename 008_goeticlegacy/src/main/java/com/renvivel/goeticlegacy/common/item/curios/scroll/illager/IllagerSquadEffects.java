/*
 * Gives squad bonuses to raider servants that follow the same leader and owner. A server tick
 * handler rebuilds the GRANTS table once per second from each level's entities. damageBonus and
 * resistance read that table through members, which checks each grant against the live entities
 * before it returns the squad size. Leave, logout and server-stop events prune or clear the table
 * between rebuilds.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll.illager;

import com.Polarice3.Goety.common.entities.ally.illager.raider.RaiderServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class IllagerSquadEffects {
    public static final double RADIUS = 32.0D;

    /**
     * Snapshot from one rebuild: the owner and leader UUIDs, the level game time after which it
     * lapses, and the squad size.
     */
    private record Grant(UUID owner, UUID leader, long expires, int members) {
    }

    /**
     * Weak keys let a servant that is no longer referenced elsewhere drop out of the map; every
     * member of a squad maps to one shared Grant.
     */
    private static final Map<RaiderServant, Grant> GRANTS = new WeakHashMap<>();
    private IllagerSquadEffects() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Squads are recomputed once per second.
        if (server == null || server.m_129921_() % 20 != 0) return;
        // Rebuilding from scratch drops squads that broke up since the last pass.
        GRANTS.clear();
        for (ServerLevel level : server.m_129785_()) {
            HashMap<RaiderServant, ArrayList<RaiderServant>> groups = new HashMap<>();
            for (Entity entity : level.m_8583_()) {
                // Only living servants whose owner passes the corrected check join a squad, and a
                // leader is its own leader.
                if (!(entity instanceof RaiderServant member) || !member.m_6084_()) continue;
                ServantAttackAttribution attribution = ServantAttackAttribution.of(member);
                if (attribution == null || !IllagerTrainingEffects.corrected(attribution.owner())) continue;
                RaiderServant leader = member.isLeader() ? member : member.getLeader();
                // The leader must be alive, still a leader, in this level and within the
                // configured radius, compared as squared distance against the radius squared.
                if (leader == null || !leader.m_6084_() || !leader.isLeader()
                        || leader.m_9236_() != level || leader.m_20280_(member)
                        > Math.pow(Config.read(Config.SCROLLS.illagerSquadRadius), 2)) continue;
                ServantAttackAttribution captain = ServantAttackAttribution.of(leader);
                // The leader must share the member's owner, compared by UUID.
                if (captain == null || !captain.owner().m_20148_().equals(attribution.owner().m_20148_())) continue;
                groups.computeIfAbsent(leader, ignored -> new ArrayList<>()).add(member);
            }
            groups.forEach((leader, members) -> {
                // A squad needs at least 3 members including its leader; the leader is in the list
                // only if it passed the member checks itself.
                if (members.size() < 3 || !members.contains(leader)) return;
                ServantAttackAttribution attribution = ServantAttackAttribution.of(leader);
                if (attribution == null) return;
                // Expiry is 25 game-time ticks ahead, just past the 20-tick rebuild interval, so a
                // grant stays live until the next pass replaces it.
                Grant grant = new Grant(attribution.owner().m_20148_(), leader.m_20148_(),
                        level.m_46467_() + 25L, members.size());
                for (RaiderServant member : members) GRANTS.put(member, grant);
            });
        }
    }

    /**
     * Returns the squad size only while the grant is unexpired and the current leader, distance,
     * owners and corrected check still match it; any mismatch gives 0.
     */
    private static int members(LivingEntity entity) {
        if (!(entity instanceof RaiderServant member) || !member.m_6084_()) return 0;
        Grant grant = GRANTS.get(member);
        if (grant == null || member.m_9236_().m_46467_() > grant.expires) return 0;
        RaiderServant leader = member.isLeader() ? member : member.getLeader();
        if (leader == null || !leader.m_6084_() || !leader.isLeader()
                || leader.m_9236_() != member.m_9236_()
                || !leader.m_20148_().equals(grant.leader)
                || leader.m_20280_(member) > Math.pow(Config.read(Config.SCROLLS.illagerSquadRadius), 2)) {
            return 0;
        }
        ServantAttackAttribution attribution = ServantAttackAttribution.of(member);
        ServantAttackAttribution captain = ServantAttackAttribution.of(leader);
        return attribution != null && captain != null
                && grant.owner.equals(attribution.owner().m_20148_())
                && grant.owner.equals(captain.owner().m_20148_())
                && IllagerTrainingEffects.corrected(attribution.owner()) ? grant.members : 0;
    }

    /**
     * A non-raider or a servant without a squad gets 0 members and so 0 bonus.
     */
    public static double damageBonus(LivingEntity entity) {
        return IllagerTrainingMath.squadDamage(members(entity));
    }

    public static double resistance(LivingEntity entity) {
        return IllagerTrainingMath.squadResistance(members(entity));
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof RaiderServant member) GRANTS.remove(member);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID owner = event.getEntity().m_20148_();
        // Drops every grant owned by the player who logged out, so the whole squad loses its bonus
        // until a later rebuild grants it again.
        GRANTS.values().removeIf(grant -> grant.owner.equals(owner));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        GRANTS.clear();
    }
}
