/*
 * Server-side effects for the enigmaticaddons revival_leaf item worn as the Night Cube spellstone,
 * reached through the shared INSTANCE. Each tick removes three effects, clears burning, heals a
 * little every 40 ticks, may advance nearby crops and stems, and grants flight while a tagged
 * plant is within reach. Flight lasts a few ticks after the player leaves plants, counted in
 * flyMap. The last plant found is cached in the player's persistent data under
 * RevivalFlightLazyPos, so the next check can skip the scan. onRemoved turns flight off and clears
 * both stores, and every 20 ticks WILD servants, and BlackBeast servants in particular, are
 * buffed.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.ally.BlackBeast;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.init.ModAttributes;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.ServantAffinity;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class RevivalLeafContent implements INightCubeContent {

    public static final RevivalLeafContent INSTANCE = new RevivalLeafContent();

    /**
     * Per-player countdown of the ticks flight survives without a plant: set to 5 on contact and
     * counting down to 0. Weak keys let a player object be collected without an explicit remove.
     */
    private final WeakHashMap<Player, Integer> flyMap = new WeakHashMap<>();

    /**
     * A block counts as a plant if its state is in any of these three tags; the same list serves
     * both the cached check and the full scan.
     */
    private static final List<TagKey<Block>> PLANT_TAGS = List.of(
        BlockTags.f_13041_,
        BlockTags.f_13104_,
        BlockTags.f_278411_
    );

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "revival_leaf"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Returns early when the level reports m_5776_, so all the effect, health, block and
        // ability changes below happen on one side only.
        if (player.m_9236_().m_5776_()) return;

        if (!player.m_21220_().isEmpty()) {
            // Iterates over a copy because m_21195_ removes entries from the collection being
            // read.
            for (MobEffectInstance effect : new ArrayList<>(player.m_21220_())) {
                MobEffect mob = effect.m_19544_();
                if (mob == MobEffects.f_19614_ || mob == MobEffects.f_19615_ || mob == MobEffects.f_19612_) {
                    player.m_21195_(mob);
                }
            }
        }
        if (player.m_6060_()) {
            player.m_20095_();
        }
        // Every 40 ticks below full health, heals 1% of max health but at least 0.5; max 20 gives
        // 0.2, so 0.5 is used, while max 100 gives 1.0.
        if (player.f_19797_ % 40 == 0 && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(Math.max(0.5f, player.m_21233_() * 0.01f));
        }

        tickCropGrowth(player);
        handleFlight(player);
    }

    private void handleFlight(Player player) {
        // Players for whom m_7500_ or m_5833_ is true are skipped entirely, including the servant
        // buffs at the end of this method.
        if (player.m_7500_() || player.m_5833_()) return;

        // 更新飞行状态
        if (hasPlantNearby(player)) {
            // The flag is set and m_6885_ is called only when the value actually changes, not on
            // every tick near a plant.
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.m_6885_();
            }
            flyMap.put(player, 5); // 离开植物后飞行能力会维持数刻
        } else {
            // 飞行结束逻辑
            int remaining = flyMap.getOrDefault(player, 0);
            // With 5 stored, later plant-less ticks store 4, 3, 2 and 1; the fifth plant-less tick
            // finds 1 and turns flight off.
            if (remaining > 1) {
                flyMap.put(player, remaining - 1);
            } else {
                if (player.m_150110_().f_35936_){
                    player.m_150110_().f_35936_ = false;
                    // Both ability flags are cleared together, and m_6885_ is called only if
                    // flight had been on.
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
                // Dropping the cached position makes the next hasPlantNearby call begin with a
                // full scan.
                player.getPersistentData().m_128473_("RevivalFlightLazyPos");
                flyMap.put(player, 0);
            }
        }

        // Servant buffs share this method and run every 20 ticks, whether or not the player is
        // near a plant.
        if (player.f_19797_ % 20 == 0) {
            for (Summoned servant : GoetyServantHelper.getServants(player, ServantAffinity.WILD)){
                // Amplifier 3 is level four; the 40-tick duration spans two 20-tick passes, so the
                // effect stays on between refreshes.
                servant.m_7292_(new MobEffectInstance(GoetyEffects.PHOTOSYNTHESIS.get(), 40, 3, true, false));
                    if (servant instanceof BlackBeast){
                        BlackBeast blackBeast = (BlackBeast) servant;

                        MobEffectInstance res = blackBeast.m_21124_(MobEffects.f_19606_);
                        int newResLevel = 0;
                        if (res != null){
                            // Each 20-tick pass raises the level by one above the current one.
                            // Resistance, strength and regeneration are each capped at
                            // amplifier 3 while the effect carries over.
                            newResLevel = Math.min(res.m_19564_() + 1, 3);
                        }
                        // The 40-tick duration outlasts the 20-tick gap, so the effect is still
                        // present at the next pass and the level keeps climbing: 0, 1, 2, then 3
                        // from then on. If the effect lapses, the level starts again from 0.
                        blackBeast.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40,newResLevel, true, false));

                        MobEffectInstance str = blackBeast.m_21124_(MobEffects.f_19600_);
                        int newStrLevel = 0;
                        if (str != null){
                            newStrLevel = Math.min(str.m_19564_() + 1, 3);
                        }
                        blackBeast.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, newStrLevel, true, false));

                        MobEffectInstance regen = blackBeast.m_21124_(MobEffects.f_19605_);
                        int newRegenLevel = 0;
                        if (regen != null){
                            newRegenLevel = Math.min(regen.m_19564_() + 1, 3);
                        }
                        blackBeast.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, newRegenLevel, true, false));
                    }
            }
        }
    }

    private boolean hasPlantNearby(Player player) {
        BlockPos playerPos = player.m_20183_();
        // Squared reach is compared with squared distances; for example, a reach of 4.5 gives (4.5
        // + 1)² = 30.25.
        double reachSq = Math.pow(player.getEntityReach() + 1, 2);

        // 懒加载优化
        if (player.getPersistentData().m_128441_("RevivalFlightLazyPos")) {
            // The cached long is turned back into a position. It is used only if that block is
            // still a plant and within reach; otherwise the scan below runs.
            BlockPos lazyPos = BlockPos.m_122022_(player.getPersistentData().m_128454_("RevivalFlightLazyPos"));
            BlockState state = player.m_9236_().m_8055_(lazyPos);
            if (PLANT_TAGS.stream().anyMatch(state::m_204336_) &&
                    lazyPos.m_203193_(player.m_20182_()) < reachSq) {
                return true;
            }
        }

        // 五格半径扫描
        for (BlockPos pos : BlockPos.m_121940_(
                playerPos.m_7918_(-5, -5, -5),
                playerPos.m_7918_(5, 5, 5))) {

            // Covers offsets -5 to 5 on each axis, 11 × 11 × 11 = 1331 blocks, in the order
            // m_121940_ yields them. The first plant that is also within reach wins and its packed
            // position is cached; plants inside the cube but beyond reach are ignored.
            BlockState state = player.m_9236_().m_8055_(pos);
            if (PLANT_TAGS.stream().anyMatch(state::m_204336_) &&
                    pos.m_203193_(player.m_20182_()) < reachSq) {
                player.getPersistentData().m_128356_("RevivalFlightLazyPos", pos.m_121878_());
                return true;
            }
        }
        // Returning false leaves any old cache in place; handleFlight removes it when flight ends.
        return false;
    }

    private void tickCropGrowth(Player player) {
        // The growth calls need a ServerLevel, so any other level makes this a no-op.
        if (!(player.m_9236_() instanceof ServerLevel world)) return;

        BlockPos pos = player.m_20183_();
        for (BlockPos blockPos : BlockPos.m_121940_(
                pos.m_7918_(-3, -1, -3),
                pos.m_7918_(3, 1, 3))) {

            // The area is 7 × 3 × 7 = 147 blocks around the player, one layer above and one below.
            BlockState state = world.m_8055_(blockPos);
            if (state.m_60734_() instanceof CropBlock cropBlock) {
                // A crop below its m_7419_ value gets a 1-in-16 chance per block per tick, since
                // m_188503_(16) returns 0 to 15. Stem blocks get the call every tick, with no
                // chance or age check.
                if (cropBlock.m_7419_() > cropBlock.m_52305_(state) &&
                        player.m_217043_().m_188503_(16) == 0) {
                    cropBlock.m_213898_(state, world, blockPos, player.m_217043_());
                }
            } else if (state.m_60734_() instanceof StemBlock stemBlock) {
                stemBlock.m_213898_(state, world, blockPos, player.m_217043_());
            }
        }
    }

    @Override
    public void onRemoved(Player player, ItemStack stack) {
        // Runs on the same side as tick, so it clears the same flyMap and persistent data that
        // tick wrote.
        if (player.m_9236_().m_5776_()) return;

        // 关闭飞行能力
        if (!player.m_7500_() && !player.m_5833_()) {
            // Only players that handleFlight would manage lose the flags; others keep what their
            // game mode gives them.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }

        // 清理持久化数据
        player.getPersistentData().m_128473_("RevivalFlightLazyPos");
        flyMap.remove(player); // 清理飞行状态记录

    }

    /**
     * Left empty, so damage dealt by the wearer is unchanged.
     */
    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Any of the three damage types adds 50%: for example, 4 damage becomes 6.
        if (event.getSource().m_276093_(DamageTypes.f_268631_) || event.getSource().m_276093_(DamageTypes.f_268468_) || event.getSource().m_276093_(DamageTypes.f_268546_)) {
            event.setAmount(event.getAmount() * 1.5f);
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        bundle.add(ModAttributes.WILD_POTENCY.get(), 2.0, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void onBreakSpeed(Player player, ItemStack stack, PlayerEvent.BreakSpeed event) {
        // Mining is five times faster only while f_35935_ is set, the flag handleFlight and
        // onRemoved clear; for example, a speed of 2 becomes 10.
        if (player.m_150110_().f_35935_){
            event.setNewSpeed(event.getOriginalSpeed() * 5f);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
            Component.m_237113_("复苏之叶").m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD),
            Component.m_237113_("• 附近有植物时可飞行").m_130940_(ChatFormatting.GREEN),
            Component.m_237113_("• 清除中毒/凋零/饥饿/燃烧").m_130940_(ChatFormatting.GREEN),
            Component.m_237113_("• 每2秒回复1%最大生命值").m_130940_(ChatFormatting.GREEN),
            Component.m_237113_("• 促进附近作物生长").m_130940_(ChatFormatting.GREEN),
            Component.m_237113_("• 受到火焰伤害时伤害提升50%").m_130940_(ChatFormatting.RED),
            Component.m_237113_("• +2荒野法术强效等级").m_130940_(ChatFormatting.BLUE),
            Component.m_237113_("• 荒野仆从获得光合作用4级").m_130940_(ChatFormatting.BLUE),
            Component.m_237113_("• 对暗兽仆从：").m_130940_(ChatFormatting.BLUE),
            Component.m_237113_("• 力量，再生，抗性提升等级+1").m_130940_(ChatFormatting.BLUE)
        );
    }
}
