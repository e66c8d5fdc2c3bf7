/*
 * Resends the server's current state of the geomancy status effects to clients as mob-effect
 * update or remove packets. packet builds an update when the entity has the effect and a removal
 * when it does not, so every send also clears stale client state. publish sends one effect through
 * the entity's server level. startTracking sends every listed effect to a player who begins
 * tracking a living entity. Login or a dimension change sends the player's own effects to that
 * player. The snapshot overloads read the same fields without sending anything.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import com.renvivel.goeticlegacy.registries.ModEffects;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps vanilla mob-effect state visible to clients that enter range after application. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class DeteriorationVisualTracking {
    private DeteriorationVisualTracking() {}

    public static DeteriorationVisualSnapshot snapshot(LivingEntity entity) {
        return snapshot(entity, ModEffects.DETERIORATION.get());
    }

    /**
     * This fixed list is used on tracking, login and dimension change, so adding an effect here
     * includes it in all three syncs.
     */
    public static List<MobEffect> effects() {
        return List.of(ModEffects.DETERIORATION.get(), ModEffects.CRYSTALLIZATION.get(),
                ModEffects.ARCANIZATION.get());
    }

    /**
     * Returns null when the entity lacks the effect, so callers can compare snapshots with follows
     * without a separate presence check.
     */
    public static DeteriorationVisualSnapshot snapshot(LivingEntity entity, MobEffect type) {
        MobEffectInstance effect = entity.m_21124_(type);
        return effect == null ? null : new DeteriorationVisualSnapshot(effect.m_19564_(),
                effect.m_19557_(), effect.m_19571_(), effect.m_19572_(), effect.m_19575_());
    }

    public static void publish(LivingEntity entity) {
        publish(entity, ModEffects.DETERIORATION.get());
    }

    public static void publish(LivingEntity entity, MobEffect type) {
        // Client-side levels are skipped, so calling this on the client sends nothing.
        if (entity.m_9236_() instanceof ServerLevel level) {
            level.m_7726_().m_8445_(entity, packet(entity, type));
        }
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof LivingEntity entity) {
            for (MobEffect type : effects()) {
                observer.f_8906_.m_9829_(packet(entity, type));
            }
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncOwner(player);
        }
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncOwner(player);
        }
    }

    private static void syncOwner(ServerPlayer player) {
        for (MobEffect type : effects()) {
            player.f_8906_.m_9829_(packet(player, type));
        }
    }

    private static Packet<?> packet(LivingEntity entity, MobEffect type) {
        MobEffectInstance effect = entity.m_21124_(type);
        return effect == null
                ? new ClientboundRemoveMobEffectPacket(entity.m_19879_(), type)
                : new ClientboundUpdateMobEffectPacket(entity.m_19879_(), effect);
    }
}
