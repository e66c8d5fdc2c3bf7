/*
 * Supplies the Night Cube behaviour for items registered as enigmaticlegacy:heaven_scroll, with
 * the same hook structure as the other scroll content. A hurt player with a matching damage source
 * gets a cushion and keeps a quarter of that damage. A hurt servant may trigger a wind horn, a
 * cyclone at its attacker and a wind blast. Player and servant hits may cast a razor wind, with
 * lower chances and scaling than the servant hooks suggest by name alone. Most numbers pass
 * through applyStaffBonus, which raises them by half when either hand holds the wind staff.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.Polarice3.Goety.common.entities.projectiles.AbstractCyclone;
import com.Polarice3.Goety.common.entities.projectiles.Cyclone;
import com.Polarice3.Goety.common.entities.projectiles.FireTornado;
import com.Polarice3.Goety.common.entities.projectiles.RazorWind;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.wind.CushionSpell;
import com.Polarice3.Goety.common.magic.spells.wind.RazorWindSpell;
import com.Polarice3.Goety.common.magic.spells.wind.WindBlastSpell;
import com.Polarice3.Goety.common.magic.spells.wind.WindHornSpell;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.utils.CuriosHelper;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 天堂之礼（Heaven Scroll）NightCube 内容实现
 *
 * 特殊盔甲槽：工艺卷轴
 * 效果：
 * - 坠落伤害降低 75%
 * - 仆从死亡时引发风爆
 * - 仆从受伤时有概率造成龙卷风
 * - 仆从受伤时概率吹飞周围敌人
 * - 玩家/仆从攻击有概率射出风刃
 * - 持有风之法杖时，所有效果提升50%
 */
public class HeavenScrollContent implements INightCubeContent {
    /**
     * One shared object; its random field serves every wearer, and register passes exactly this
     * instance to the handler.
     */
    public static final HeavenScrollContent INSTANCE = new HeavenScrollContent();

    /**
     * A stack matches only if its item's registry key equals this id.
     */
    private static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "heaven_scroll");

    /**
     * All chance rolls share this generator; nextFloat is in [0,1), so boosted chances of 1 or
     * more never fail.
     */
    private final Random random = new Random();

    /**
     * Nothing here calls this, and the handler does not dispatch to INSTANCE until it runs.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // A null key makes matches return false instead of throwing.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.equals(ID);
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    /**
     * 检查玩家是否手持风之法杖
     */
    private boolean isHoldingWindStaff(Player player) {
        // Either hand holding the staff counts.
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        return mainHand.m_41720_() == ModItems.WIND_STAFF.get() 
            || offHand.m_41720_() == ModItems.WIND_STAFF.get();
    }

    /**
     * 如果持有风之法杖，效果提升50%
     */
    private float applyStaffBonus(Player player, float baseValue) {
        // Example: a chance of 0.30 becomes 0.45 with the staff, and radius 0.8 becomes 1.2.
        return isHoldingWindStaff(player) ? baseValue * 1.5f : baseValue;
    }

    /**
     * 如果持有风之法杖，效果提升50%（整数版本）
     */
    private int applyStaffBonus(Player player, int baseValue) {
        // Rounded half up: 1 becomes 2, 4 becomes 6, 120 becomes 180.
        return isHoldingWindStaff(player) ? Math.round(baseValue * 1.5f) : baseValue;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 高处坠落时生成缓冲气垫并减免75%摔落伤害
        DamageSource source = event.getSource();
        // Only the exact source object returned by m_268989_ qualifies, since the check is by
        // reference.
        if (source == player.m_269291_().m_268989_()) {
            // The cushion and the damage cut happen only in a ServerLevel; elsewhere the event
            // passes unchanged. A 12-damage event becomes 3.
            if (player.m_9236_() instanceof ServerLevel level) {
                // 触发缓冲气垫（1秒 = 20tick）
                SpellStat stat = new CushionSpell().defaultStats()
                    .setRadius(applyStaffBonus(player, 2.5f))
                    .setDuration(applyStaffBonus(player, 20 * 6)); // 6秒 = 120tick
                // The cast runs on a new CushionSpell; the earlier instance only provided default
                // stats.
                new CushionSpell().SpellResult(level, player, player.m_21205_(), stat);

                // 减免75%摔落伤害
                event.setAmount(event.getAmount() * 0.25f);
            }
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        // Client levels return at once, because spells and entities are created only on the
        // server.
        if (!(servant.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // 仆从受到致命伤害时引发风爆
        float damage = event.getAmount();
        float healthThreshold = servant.m_21223_();
        // The amount is compared with the servant's m_21223_ value before this damage is applied,
        // so equal damage also triggers the wind horn.
        if (damage >= healthThreshold) {
            // 使用风号角的效果
            SpellStat stat = new WindHornSpell().defaultStats()
                .setRadius(applyStaffBonus(player, 5f))
                .setDuration(applyStaffBonus(player, 8))
                .setPotency(applyStaffBonus(player, 1));
            // The wind horn is centred on the servant, using the player's m_21205_ stack.
            new WindHornSpell().SpellResult(level, servant, player.m_21205_(), stat);
        }
        
        // 仆从受伤时有概率向攻击者生成龙卷风（基础持续 400 tick）
        float chanceCyclone = applyStaffBonus(player, 0.20f);
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity
            ? (LivingEntity) event.getSource().m_7639_() : null;
        // The 0.20 chance becomes 0.30 with the staff. Damage whose m_7639_ is not living spawns
        // nothing.
        if (attacker != null && random.nextFloat() < chanceCyclone) {
            // 生成龙卷风
            int basePotency = 2;
            int baseDuration = 400;
            float baseRadius = 1.2f;
            // These bases are not boosted here. spawnEmpoweredCyclone's staff step turns them into
            // potency 3 and radius 2.2, while duration stays 400 ticks unless focus enchantments
            // scale it.
            spawnEmpoweredCyclone(level, player, servant, attacker, basePotency, baseDuration, baseRadius);
        }
        
        // 15% 概率吹飞周围敌人
        float chanceWindBlast = applyStaffBonus(player, 0.15f);
        // This roll is separate from the cyclone roll, so both can happen on the same hit.
        if (random.nextFloat() < chanceWindBlast) {
            SpellStat stat = new WindBlastSpell().defaultStats()
                .setRange(applyStaffBonus(player, 4))
                .setPotency(0); // 无伤害，纯推开效果
            // Potency 0 is set; range 4 becomes 6 with the staff.
            new WindBlastSpell().SpellResult(level, servant, player.m_21205_(), stat);
        }
    }

    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // 玩家攻击有概率射出风刃（基于本次攻击伤害的40%）
        LivingEntity target = event.getEntity();
        // Only a ServerLevel can host the blade cast.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (target == null) return;

        // 避免递归
        if (event.getSource().m_7640_() instanceof RazorWind
            || event.getSource().m_7640_() instanceof Cyclone) {
            // If the m_7640_ entity is a RazorWind or Cyclone, the hook stops here, so the blades
            // it fires cannot set off more blades.
            return;
        }

        float chance = applyStaffBonus(player, 0.30f);
        if (random.nextFloat() < chance) {
            // 基于本次攻击伤害的百分比
            int potency = (int) (event.getAmount() * 2.0F / 5.0F);
            // This is two fifths of the hit, truncated, then boosted. A 7-damage hit gives 2, or 3
            // with the staff. Hits under 2.5 give 0.
            potency = applyStaffBonus(player, potency);
            
            SpellStat stat = new RazorWindSpell().defaultStats()
                .setRadius(applyStaffBonus(player, 0.8f))
                .setPotency(potency);
            // The blade originates from the player.
            new RazorWindSpell().SpellResult(level, player, player.m_21205_(), stat);
        }
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        LivingEntity servant = event.getSource().m_7639_() instanceof LivingEntity
            ? (LivingEntity) event.getSource().m_7639_() : null;
        // The servant is the m_7639_ entity, and it must be living and in a ServerLevel.
        if (servant == null || !(servant.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // 避免递归
        if (event.getSource().m_7640_() instanceof RazorWind
            || event.getSource().m_7640_() instanceof Cyclone) {
            return;
        }

        // 50%概率基于本次攻击伤害的百分比打出风刃，伤害为本次攻击的0.75倍
        float chance = applyStaffBonus(player, 0.50f);
        // With the staff the 0.50 chance becomes 0.75.
        if (random.nextFloat() < chance) {
            // 基于本次攻击伤害的百分比
            int potency = (int) (event.getAmount() * 1.5 / 2.0);
            // This works out to three quarters of the hit. A 5-damage hit gives (int)3.75 = 3, and
            // Math.round(4.5f) = 5 with the staff.
            potency = applyStaffBonus(player, potency);
            
            SpellStat stat = new RazorWindSpell().defaultStats()
                .setRadius(applyStaffBonus(player, 0.8f))
                .setPotency(potency);
            // The blade is cast from the servant, not from the player.
            new RazorWindSpell().SpellResult(level, servant, player.m_21205_(), stat);
        }
    }

    /**
     * 生成龙卷风（响应增幅效果）
     */
    private void spawnEmpoweredCyclone(ServerLevel level, Player player, LivingEntity source, 
                                       LivingEntity target, int potency, int duration, float radius) {
        // 计算方向
        Vec3 dirVec = target.m_20182_().m_82546_(source.m_20182_()).m_82541_();
        double xPower = dirVec.f_82479_;
        double yPower = dirVec.f_82480_;
        double zPower = dirVec.f_82481_;

        // 根据是否有邪恶套装或光环生成不同类型的龙卷风
        boolean fakePlayer = CuriosFinder.hasUnholySet(player);
        boolean fakePlayer2 = CuriosHelper.hasHalo(player);
        AbstractCyclone cyclone;
        // A plain Cyclone is built only when both checks are false; either one alone selects a
        // FireTornado.
        if (!fakePlayer && !fakePlayer2) {
            cyclone = new Cyclone(level, player, xPower, yPower, zPower);
        } else {
            cyclone = new FireTornado(level, player, xPower, yPower, zPower);
        }

        // 应用法杖提升
        if (isHoldingWindStaff(player)) {
            // A flat +1 is added after any caller-side boost; from this file's caller, radius goes
            // from 1.2 to 2.2 and potency from 2 to 3.
            radius += 1f;
            potency += 1;
        }

        // 应用增幅效果
        if (WandUtil.enchantedFocus(player)) {
            // Multipliers are level + 1, so level 0 leaves values unchanged. Potency 3 at potency
            // level 1 becomes 6, and 400 ticks at duration level 2 become 1200.
            int potencyLevel = WandUtil.getPotencyLevel(player) + 1;
            int rangeLevel = WandUtil.getLevels(ModEnchantments.DURATION.get(), player) + 1;
            float speedLevel1 = WandUtil.getLevels(ModEnchantments.VELOCITY.get(), player);
            // Each radius level adds 0.1 to the size.
            float radiusLevel = WandUtil.getLevels(ModEnchantments.RADIUS.get(), player) / 10.0F;

            potency = potency * potencyLevel;
            duration = duration * rangeLevel;

            radius = radius + radiusLevel;
            // The velocity level is read as a float, then 1 is added and the result is cast back
            // to int; 2 levels give speed 3.
            int speedLevel = (int) (1.0F + speedLevel1);
            cyclone.setBoltSpeed(speedLevel);
        } else {
            cyclone.setBoltSpeed(1);
        }

        // The configuration is finished before spawning, so the entity enters the level with these
        // values.
        cyclone.setOwner(player);
        cyclone.setTarget(target);
        cyclone.setDamage(potency);
        cyclone.setTotalLife(duration);
        cyclone.setSize(radius);

        // 设置位置
        Vec3 dirVec2 = source.m_20252_(1.0F);
        // The cyclone appears half the m_20252_ vector ahead of the source on x and z, and 0.2
        // below its m_20188_ height.
        double spawnX = source.m_20185_() + dirVec2.f_82479_ / 2.0D;
        double spawnY = source.m_20188_() - 0.2D;
        double spawnZ = source.m_20189_() + dirVec2.f_82481_ / 2.0D;
        cyclone.m_6034_(spawnX, spawnY, spawnZ);

        // It is handed to the level before the sound is played from the cyclone.
        level.m_7967_((Entity) cyclone);
        cyclone.m_5496_(ModSounds.WIND.get(), 1.0F, 1.0F);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The text is fixed, built without reading the player, the stack or the staff state.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237113_("天堂之礼")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
            Component.m_237113_("• 高处落地时自动生成缓冲气垫").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("  减免75%摔落伤害").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 仆从死亡时引发风爆").m_130940_(ChatFormatting.RED),
            Component.m_237113_("• 仆从受伤时20%概率生成龙卷风").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 仆从受伤时15%概率吹飞周围敌人").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 玩家/仆从近战攻击有概率射出风刃").m_130940_(ChatFormatting.GREEN),
            Component.m_237113_("  伤害基于本次攻击").m_130940_(ChatFormatting.DARK_GREEN),
            Component.m_237113_("• 若手持风之法杖，所有效果提升50%").m_130940_(ChatFormatting.LIGHT_PURPLE)
        );
    }
}
