/*
 * Shields the wielder from Wardens and may summon a Warden when one of the wielder's servants
 * dies. onChangeTarget cancels any Warden retarget onto the wielder or onto a servant whose owner
 * has the same id as the wielder. onServantDeath rolls a chance, checks the summon cap, and spawns
 * a Warden at the dead servant's position inside a NightCubeSummonUtil push/pop pair. It points
 * the Warden at the killer and tags it with a tick count. appendTooltip shows the chance and a
 * despawn time read from Config.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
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

/**
 * Sculk Heart — spellstone content using dispatcher events.
 * Effects:
 * <ul>
 *   <li>Wardens cannot target the wielder or the wielder's servants.</li>
 *   <li>When a servant dies, chance to spawn a Warden at its position that attacks the killer
 *       and is tagged for despawn.</li>
 * </ul>
 */
public class SculkHeartContent implements INightCubeContent {

    public static final SculkHeartContent INSTANCE = new SculkHeartContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "sculk_heart");
    /**
     * Written into each summoned Warden's persistent data under TAG_WARDEN_DESPAWN.
     */
    private static final int WARDEN_DESPAWN_TICKS = 2400;
    private static final String TAG_WARDEN_DESPAWN = "SculkHeartWardenDespawn";

    /**
     * Used both by the death roll and by the tooltip, so the shown percent matches the rolled
     * chance whenever player is non-null.
     */
    private float summonChance(Player player) {
        return player != null ? Config.SCULK_HEART.summonWardenChance.get().floatValue() : 0.05f;
    }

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
        // Retargets by any other kind of mob pass through untouched.
        if (!(event.getEntity() instanceof Warden)) {
            return;
        }
        // A null target means the Warden is dropping its target, which needs no blocking.
        if (event.getNewTarget() == null) {
            return;
        }
        // If they try to target the wielder, nuke aggro/target
        if (event.getNewTarget() == player) {
            // Sets the target to null and also cancels, so the retarget is blocked either way.
            event.setNewTarget(null);
            event.setCanceled(true);
            return;
        }
        // If they try to target ANY of the player's own servants, also cancel.
        if (event.getNewTarget() instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            // Ownership is matched by comparing m_20148_ values, not object identity. Servants
            // with no owning player are left targetable.
            if (owner != null && owner.m_20148_().equals(player.m_20148_())) {
                event.setNewTarget(null);
                event.setCanceled(true);
            }
        }
    }

    // ---------- servant death -> chance to summon warden ----------

    @Override
    public void onServantDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // Deaths whose source NightCubeSummonUtil.canProc rejects never roll.
        if (!NightCubeSummonUtil.canProc(event.getSource())) {
            return;
        }
        if (player.m_9236_().f_46443_) {
            return;
        }
        // The pattern binding supplies the ServerLevel that the spawn and the random roll need.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        float chance = summonChance(player);
        // Rolls at or above the chance return. With chance 0.05, a roll of 0.03 continues and 0.07
        // stops; a chance of 0 never summons.
        if (serverLevel.f_46441_.m_188501_() >= chance) {
            return;
        }

        // Respect the summon caps for spellstone summons
        if (!NightCubeSummonUtil.allowSummon(player, NightCubeSummonUtil.SummonKind.LIVING)) {
            return;
        }

        BlockPos pos = event.getEntity().m_20183_();
        // The push is set before spawning, and pop in finally runs even if spawning throws, so
        // each push is matched.
        NightCubeSummonUtil.push(player, player, "sculk_heart");
        Warden warden;
        try {
            // The spawn can return null, which is checked below.
            warden = EntityType.f_217015_.m_262496_(serverLevel, pos, MobSpawnType.TRIGGERED);
        } finally {
            NightCubeSummonUtil.pop();
        }

        if (warden != null) {
            // Focus the warden on the killer immediately
            if (event.getSource().m_7639_() instanceof LivingEntity killer) {
                warden.m_219459_(killer);
                warden.m_21561_(true);
            }
            warden.m_21530_();
            warden.getPersistentData().m_128405_(TAG_WARDEN_DESPAWN, WARDEN_DESPAWN_TICKS);
        }
    }

    // ---------- tooltip ----------

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Truncated to a whole percent: 0.057 shows 5.
        int chancePct = (int) (summonChance(player) * 100);
        // Integer division by 20 ticks per second: 2400 ticks shows 120.
        int despawnSec = Config.SCULK_HEART.wardenDespawnTicks.get() / 20;
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.sculk_heart.title"),
                Component.m_237115_("nightcube.spellstone.sculk_heart.line1"),
                Component.m_237115_("nightcube.spellstone.sculk_heart.line2"),
                Component.m_237110_("nightcube.spellstone.sculk_heart.line3",
                        Component.m_237113_(chancePct + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.sculk_heart.line4",
                        Component.m_237113_("" + despawnSec).m_130940_(ChatFormatting.GOLD)));
    }
}
