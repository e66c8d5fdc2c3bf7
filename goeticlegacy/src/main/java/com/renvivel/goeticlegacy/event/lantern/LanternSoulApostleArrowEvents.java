/*
 * Once, when a freshly spawned arrow joins a server level, this handler decides whether it should
 * look like an Apostle arrow. Only plain or spectral arrows fired by an online player in the same
 * level qualify. Spell, rain, spell-school and Night Cube arrows are excluded. The flag is written
 * through the arrow's appearance interface, true exactly when one of the owner's active lantern
 * souls is of the Apostle kind.
 */
package com.renvivel.goeticlegacy.event.lantern;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulArrowAppearance;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulKind;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// LanternSoulApostleArrowEvents — player-fired arrows get their Apostle appearance
// decided once, at world entry, from the owner's currently active souls.
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class LanternSoulApostleArrowEvents {
    private LanternSoulApostleArrowEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // Runs at LOWEST so earlier handlers can cancel the spawn first. Arrows reloaded from disk
        // are not re-evaluated here.
        if (event.getLevel().isClientSide || event.loadedFromDisk() || event.isCanceled()) return;
        if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
        // Only plain arrows and spectral arrows; spell, rain, spell-school tagged
        // and Night Cube summoned arrows are skipped.
        if ((arrow.getType() != EntityType.ARROW && arrow.getType() != EntityType.SPECTRAL_ARROW)
                || arrow instanceof ISpellEntity
                || arrow.getTags().contains("rainArrow")
                || arrow.getPersistentData().contains("goeticlegacy:spell_school_v1")
                || NightCubeSummonUtil.isNightCubeSummoned(arrow)) return;
        // The owner must be a ServerPlayer in the arrow's own level, the call must be on the
        // server thread, and the owner must be the same object the player list holds for that
        // UUID. A stale player reference fails that last check and leaves the arrow untouched.
        if (!(arrow.getOwner() instanceof ServerPlayer player)
                || player.level() != arrow.level()
                || !player.getServer().isSameThread()
                || player.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
        // Arrows that do not implement the appearance interface get no flag at all.
        if (arrow instanceof LanternSoulArrowAppearance appearance) {
            // The flag is written either way, false when no active soul is an Apostle, so each new
            // arrow gets an explicit value.
            appearance.goeticlegacy$setApostleArrow(LanternSoulCarrierPolicy.active(player).stream()
                    .anyMatch(soul -> soul.kind() == LanternSoulKind.APOSTLE));
        }
    }
}
