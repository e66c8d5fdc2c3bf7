/*
 * Tracks, per player, the tick a void domain effect started and the tick it began closing, in a
 * compound stored under TAG in the player's persistent data. receive applies server packets for
 * the current dimension: it starts the domain sound on a fresh start and triggers the close sound
 * once on a stop. strength and effectSeconds derive intensity and age from those stored ticks. The
 * client tick handler emits motes within a shared budget and deletes each record once it expires.
 * Logout and unloading a level for which m_5776_ holds clear all void sounds.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

import com.renvivel.goeticlegacy.common.item.armor.domain.VoidDomainRules;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidDomain;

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
public final class VoidDomainVisuals {
    private static final String TAG = "goeticlegacy_void_domain_visual";

    private VoidDomainVisuals() {
    }

    /**
     * Ignored unless the packet's dimension matches the client level and its entity id resolves to
     * a Player carrying the packet's UUID.
     */
    public static void receive(PacketVoidDomain packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(packet.entityId());
        if (!(entity instanceof Player player) || !player.m_20148_().equals(packet.entityUuid())) {
            return;
        }
        long tick = minecraft.f_91073_.m_46467_();
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        // A stop with no recorded start is ignored. The first stop snapshots the current strength
        // as closingScale, so the fade continues from the present intensity instead of jumping.
        // Later stops keep that snapshot, and closedSound keeps the close sound from repeating.
        if (packet.stopped()) {
            if (!data.m_128441_("start")) {
                return;
            }
            if (!data.m_128441_("closing")) {
                data.m_128350_("closingScale", strength(player, 0.0F));
                data.m_128356_("closing", tick);
            }
            closeSound(player, data);
        } else {
            // A start is new when nothing is recorded or the record is at least 80 ticks old;
            // otherwise the packet just refreshes start. The sound plays only for packets aged 10
            // or less. start is back-dated by age, so tick 500 with age 6 stores 494. Removing
            // closing reopens a fading domain.
            boolean begin = !data.m_128441_("start") || tick - data.m_128454_("start") >= 80;
            if (begin && packet.age() <= 10) {
                VoidDomainSounds.domain(player, true);
            }
            if (begin) {
                data = new CompoundTag();
            }
            data.m_128356_("start", tick - packet.age());
            data.m_128473_("closing");
        }
        // Written back every time because begin may have replaced data with a new compound.
        player.getPersistentData().m_128365_(TAG, data);
    }

    /**
     * Returns zero with no record. While closing, closingScale is scaled by a smoothstep over 15
     * ticks; for example, 7.5 ticks in gives fade 0.5 and half the snapshot. Otherwise
     * VoidDomainRules.envelope maps the ticks since start.
     */
    public static float strength(Player player, float partialTick) {
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        if (!data.m_128441_("start")) {
            return 0.0F;
        }
        double time = player.m_9236_().m_46467_() + partialTick;
        if (data.m_128441_("closing")) {
            float fade = (float) Math.max(0.0D, 1.0D - (time - data.m_128454_("closing")) / 15.0D);
            return data.m_128457_("closingScale") * fade * fade * (3.0F - 2.0F * fade);
        }
        return VoidDomainRules.envelope(time - data.m_128454_("start"));
    }

    /** Effect age in seconds; while closing it continues from 65 ticks after the close began. */
    public static float effectSeconds(Player player, float partialTick) {
        CompoundTag data = player.getPersistentData().m_128469_(TAG);
        if (!data.m_128441_("start")) {
            return 0.0F;
        }
        double time = player.m_9236_().m_46467_() + partialTick;
        if (data.m_128441_("closing")) {
            // For example, 10 ticks after closing began gives (65 + 10) / 20 = 3.75 seconds.
            return (float) ((65.0D + time - data.m_128454_("closing")) / 20.0D);
        }
        return (float) ((time - data.m_128454_("start")) / 20.0D);
    }

    private static void closeSound(LivingEntity player, CompoundTag data) {
        if (!data.m_128471_("closedSound")) {
            VoidDomainSounds.domain(player, false);
            data.m_128379_("closedSound", true);
        }
    }

    /**
     * Runs at the END phase only, with a level present and m_91104_ false. remaining is a budget
     * of 24 motes per tick shared by all players, with at most 3 per player. Motes go only to
     * players whose strength exceeds 0.15 and whose squared distance to the position from f_91063_
     * is under 2304, that is, 48 blocks.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91073_ == null || minecraft.m_91104_()) {
            return;
        }
        long tick = minecraft.f_91073_.m_46467_();
        int remaining = 24;
        for (Player player : minecraft.f_91073_.m_6907_()) {
            CompoundTag data = player.getPersistentData().m_128469_(TAG);
            if (!data.m_128441_("start")) {
                continue;
            }
            if (remaining > 0 && strength(player, 0.0F) > 0.15F
                    && player.m_20238_(minecraft.f_91063_.m_109153_().m_90583_()) < 2304.0D) {
                remaining -= VoidDomainMote.emit(player, Math.min(3, remaining));
            }
            // A record is removed 95 ticks after start or 15 ticks after closing began, matching
            // the lengths used by strength and DomainVoice.
            boolean expired = tick - data.m_128454_("start") >= 95L
                    || (data.m_128441_("closing") && tick - data.m_128454_("closing") >= 15L);
            if (expired) {
                player.getPersistentData().m_128473_(TAG);
            } else {
                player.getPersistentData().m_128365_(TAG, data);
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        VoidDomainSounds.clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            VoidDomainSounds.clear();
        }
    }
}
