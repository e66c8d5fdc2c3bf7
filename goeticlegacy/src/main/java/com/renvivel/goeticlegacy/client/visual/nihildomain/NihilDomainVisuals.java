/*
 * Holds each player's domain visual state on the client, as a compound stored under TAG in that
 * player's persistent data. receive applies server packets: an open packet writes duration,
 * radius, half height and a start tick moved back by the packet's age, and a stop packet records a
 * closing tick plus the strength at that moment. strength and effectSeconds read this state with a
 * partial tick for smooth rendering. tick emits motes from a budget shared by all players and
 * drops the state once the run or its 15-tick fade has ended. Sounds are cleared on logout and on
 * level unload.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import com.renvivel.goeticlegacy.common.item.armor.domain.NihilDomainRules;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilDomain;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NihilDomainVisuals {
    private static final String TAG = "goeticlegacy_nihil_domain_visual";

    private NihilDomainVisuals() {
    }

    public static void receive(PacketNihilDomain packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets for another dimension, or arriving with no level loaded, are ignored.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) return;
        Entity entity = mc.f_91073_.m_6815_(packet.entityId());
        // The UUID check keeps a packet from applying to a different player that now holds the
        // same entity id.
        if (!(entity instanceof Player player) || !player.m_20148_().equals(packet.entityUuid())) return;
        long now = mc.f_91073_.m_46467_();
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        if (packet.stopped()) {
            if (!data.m_128441_("start")) return;
            if (!data.m_128441_("closing")) {
                // The fade starts from the strength at the moment of stopping, so a domain stopped
                // at strength 0.6 fades from 0.6 rather than jumping to full. A repeated stop
                // keeps the first closing tick.
                data.m_128350_("closingScale", strength(player, 0.0F));
                data.m_128356_("closing", now);
            }
            closeSound(player, data);
        } else {
            // A fresh compound is used when nothing has started, a close is in progress, or the
            // previous run has outlived its duration. A refresh of a live run reuses the compound,
            // so its openedSound flag survives and the opening sound is not played again.
            boolean first = !data.m_128441_("start") || data.m_128441_("closing")
                    || now - data.m_128454_("start") >= duration(player);
            if (first) data = new CompoundTag();
            data.m_128405_("duration", packet.duration());
            data.m_128347_("radius", packet.radius());
            data.m_128347_("halfHeight", packet.halfHeight());
            // The start is moved back by the packet's age: at tick 1000 with age 5, start becomes
            // 995, so the envelope is already 5 ticks in.
            data.m_128356_("start", now - packet.age());
            data.m_128473_("closing");
        }
        player.getPersistentData().m_128365_(TAG, data);
        // The opening sound plays at most once per run, and only for packets no more than 10 ticks
        // old, so a run that is learned about late does not replay its opening.
        if (!packet.stopped() && packet.age() <= 10 && data.m_128454_("start") == now - packet.age()
                && !data.m_128471_("openedSound")) {
            data.m_128379_("openedSound", true);
            NihilDomainSounds.domain(player, true, packet.duration());
        }
    }

    public static int duration(Player player) {
        CompoundTag d = player.getPersistentData().m_128469_(TAG);
        // Falls back to 80 ticks when no duration has been stored.
        return d.m_128441_("duration") ? d.m_128451_("duration") : 80;
    }

    public static double radius(Player player) {
        return player.getPersistentData().m_128469_(TAG).m_128459_("radius");
    }

    public static double halfHeight(Player player) {
        return player.getPersistentData().m_128469_(TAG).m_128459_("halfHeight");
    }

    /**
     * When closing, the fade uses remaining = 1 - elapsed/15, clamped at 0, then the curve r²(3 -
     * 2r) scaled by closingScale. At 7.5 ticks in, r = 0.5 gives 0.25 × 2 = 0.5, so half of
     * closingScale. Otherwise the shared rules envelope is evaluated at the time since start.
     */
    public static float strength(Player player, float partial) {
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        if (!data.m_128441_("start")) return 0.0F;
        double now = player.m_9236_().m_46467_() + (double) partial;
        if (data.m_128441_("closing")) {
            float remaining = (float) Math.max(0.0, 1.0 - (now - data.m_128454_("closing")) / 15.0);
            return data.m_128457_("closingScale") * remaining * remaining * (3.0F - 2.0F * remaining);
        }
        return new NihilDomainRules.Parameters(duration(player), radius(player), halfHeight(player), 1.0)
                .envelope(now - data.m_128454_("start"));
    }

    /**
     * Ticks are turned into seconds by dividing by 20. While closing, the count resumes from
     * duration - 15: with a duration of 80 and 5 ticks into closing, the result is (80 - 15 + 5) /
     * 20 = 3.5 seconds.
     */
    public static float effectSeconds(Player player, float partial) {
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        if (!data.m_128441_("start")) return 0.0F;
        double now = player.m_9236_().m_46467_() + (double) partial;
        if (data.m_128441_("closing")) {
            return (float) ((duration(player) - 15 + now - data.m_128454_("closing")) / 20.0);
        }
        return (float) ((now - data.m_128454_("start")) / 20.0);
    }

    /**
     * The closedSound flag stops repeated stop packets from replaying the closing sound.
     */
    private static void closeSound(LivingEntity player, CompoundTag data) {
        if (!data.m_128471_("closedSound")) {
            NihilDomainSounds.domain(player, false);
            data.m_128379_("closedSound", true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.m_91104_()) return;
        long now = mc.f_91073_.m_46467_();
        // One budget of 24 motes covers all players each tick, and each player may take at most 3.
        // Players later in the list get none once it runs out.
        int moteBudget = 24;
        for (Player player : mc.f_91073_.m_6907_()) {
            CompoundTag data = player.getPersistentData().m_128469_(TAG);
            if (!data.m_128441_("start")) continue;
            if (moteBudget > 0 && strength(player, 0.0F) > 0.15F
                    && player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 2304.0) {
                // The budget is reduced by whatever count emit returns.
                moteBudget -= NihilDomainMote.emit(player, Math.min(3, moteBudget));
            }
            // The state is removed 15 ticks after the duration ends, or 15 ticks after a close
            // began, whichever applies first.
            if (now - data.m_128454_("start") >= duration(player) + 15
                    || (data.m_128441_("closing") && now - data.m_128454_("closing") >= 15)) {
                player.getPersistentData().m_128473_(TAG);
            } else {
                player.getPersistentData().m_128365_(TAG, data);
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        NihilDomainSounds.clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) NihilDomainSounds.clear();
    }
}
