/*
 * Shields a player and their Goety servants from Wardens, and gives each servant death a
 * configurable chance to spawn a Warden aimed at the killer, while the sculk heart sits in the
 * night cube. onChangeTarget vetoes a Warden's switch to the player or to a servant whose owner
 * has the player's UUID. onServantDeath rolls summonChance on the server and writes a despawn
 * countdown into each spawned Warden's persistent data. summonChance feeds both the roll and the
 * percentage in appendTooltip.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class SculkHeartContent implements INightCubeContent {

    public static final SculkHeartContent INSTANCE = new SculkHeartContent();

    /**
     * With a null player the chance falls back to 0.05 (5%); otherwise it is read from config on
     * every call.
     */
    private float summonChance(Player player) {
        if (player == null) return 0.05F; // fallback
        return Config.SCULK_HEART.summonWardenChance.get().floatValue();
    }

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sculk_heart");

    private static final int WARDEN_DESPAWN_TICKS = 2400; // 2 minutes

    private static final String TAG_WARDEN_DESPAWN = "SculkHeartWardenDespawn";

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "sculk_heart"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void onChangeTarget(Player player, ItemStack stack, LivingChangeTargetEvent event) {
        // This applies to any Warden, not only ones this stone spawned. A null new target means
        // the Warden is dropping its target, and that is left alone.
        if (!(event.getEntity() instanceof Warden)) return;
        if (event.getNewTarget() == null) return;

        // Prevent targeting the player
        if (event.getNewTarget() == player) {
            event.setNewTarget(null);
            event.setCanceled(true);
            return;
        }

        // Prevent targeting any servant bound to this player
        if (event.getNewTarget() instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            // Owners are compared by UUID. A servant whose owner player cannot be found stays a
            // valid target.
            if (owner != null && owner.m_20148_().equals(player.m_20148_())) {
                event.setNewTarget(null);
                event.setCanceled(true);
            }
        }
    }

    @Override
    public void onServantDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // Summoning happens only on the server; the ServerLevel pattern below also binds the level
        // that spawning needs.
        if (player.m_9236_().f_46443_) return;

        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        float chance = summonChance(player);
        // The random float is in [0, 1), so with a chance of 0.05 only rolls below 0.05 summon,
        // about one death in twenty, and a chance of 0 never summons.
        if (serverLevel.f_46441_.m_188501_() >= chance) return;

        BlockPos pos = event.getEntity().m_20183_();
        // The Warden appears at the dead servant's block position. Spawning can return null, and
        // then nothing further happens.
        Warden warden = EntityType.f_217015_.m_262496_(serverLevel, pos, MobSpawnType.TRIGGERED);
        if (warden != null) {
            // Turn the warden on the killer
            if (event.getSource().m_7639_() instanceof LivingEntity killer) {
                warden.m_219459_(killer);
                warden.m_21561_(true);
            }
            warden.m_21530_();
            // The countdown starts at WARDEN_DESPAWN_TICKS; this class only writes the value and
            // never reads or decrements it.
            warden.getPersistentData().m_128405_(TAG_WARDEN_DESPAWN, WARDEN_DESPAWN_TICKS);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int chancePct = (int) (summonChance(player) * 100);
        // Integer division turns ticks into whole seconds, e.g. 2400 becomes 120 and 2410 also
        // becomes 120.
        int despawnSec = Config.SCULK_HEART.wardenDespawnTicks.get() / 20;

        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.sculk_heart.title"),
                Component.m_237115_("nightcube.spellstone.sculk_heart.line1"),
                Component.m_237115_("nightcube.spellstone.sculk_heart.line2"),
                Component.m_237110_("nightcube.spellstone.sculk_heart.line3",
                        Component.m_237113_(chancePct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.sculk_heart.line4",
                        Component.m_237113_("" + despawnSec).m_130940_(ChatFormatting.GOLD))
        );
    }
}
