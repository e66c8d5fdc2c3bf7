/*
 * Supplies the Night Cube behaviour for items whose registry id is
 * enigmaticlegacy:fabulous_scroll, through hooks that NightCubeContentHandler calls with the
 * wearing player. A hurt player with a matching damage source gets a cushion spell and has that
 * damage set to zero. A hurt servant may trigger a wind horn, a cyclone aimed at its attacker and
 * a wind blast. Hits by the player or by a servant may cast a razor wind scaled from the hit. Most
 * numbers pass through applyStaffBonus, which raises them by half when either hand holds the wind
 * staff.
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
 * 创造者的恩赐（Fabulous Scroll）NightCube 内容实现
 *
 * 特殊盔甲槽：工艺卷轴
 * 效果：
 * - 坠落时生成缓冲气垫并免疫摔落伤害
 * - 仆从受到致命伤害时引发风爆
 * - 仆从受伤时有概率生成龙卷风或吹飞周围敌人
 * - 玩家/仆从攻击有概率射出风刃
 * - 持有风之法杖时，所有效果提升50%
 */
public class FabulousScrollContent implements INightCubeContent {
    /**
     * Single shared instance; register hands this exact object to the handler, so every wearer
     * uses its hooks and its one random field.
     */
    public static final FabulousScrollContent INSTANCE = new FabulousScrollContent();

    /**
     * The matches method accepts a stack only when the stack's item is registered under this id.
     */
    private static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "fabulous_scroll");

    /**
     * Every chance roll below draws from this one generator; nextFloat returns a value in [0,1),
     * so a chance of 1 or more always succeeds.
     */
    private final Random random = new Random();

    /**
     * The handler only learns about INSTANCE through this call; this class never makes it itself.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // The lookup can give null, and the null check turns that into false instead of throwing.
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
        // Both hands are checked, so the bonus applies whichever hand holds the staff.
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        return mainHand.m_41720_() == ModItems.WIND_STAFF.get() 
            || offHand.m_41720_() == ModItems.WIND_STAFF.get();
    }

    /**
     * 如果持有风之法杖，效果提升50%
     */
    private float applyStaffBonus(Player player, float baseValue) {
        // Example: radius 2.5 becomes 3.75 with the staff, and a chance of 0.50 becomes 0.75.
        return isHoldingWindStaff(player) ? baseValue * 1.5f : baseValue;
    }

    /**
     * 如果持有风之法杖，效果提升50%（整数版本）
     */
    private int applyStaffBonus(Player player, int baseValue) {
        // Math.round rounds half up, so base 1 gives 2, base 8 gives 12, base 120 ticks gives 180,
        // and 0 stays 0.
        return isHoldingWindStaff(player) ? Math.round(baseValue * 1.5f) : baseValue;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // 创造者的恩赐：坠落时不摔死
        DamageSource source = event.getSource();
        // This is a reference comparison with the source returned by m_268989_; any other damage
        // passes through untouched.
        if (source == player.m_269291_().m_268989_()) {
            // The spell needs a ServerLevel, so on a client level neither the cushion nor the
            // damage change happens.
            if (player.m_9236_() instanceof ServerLevel level) {
                // 触发缓冲气垫（1秒 = 20tick）
                SpellStat stat = new CushionSpell().defaultStats()
                    .setRadius(applyStaffBonus(player, 2.5f))
                    .setDuration(applyStaffBonus(player, 20 * 6)); // 6秒 = 120tick
                // A second CushionSpell instance performs the cast; the first one only supplied
                // the default stats.
                new CushionSpell().SpellResult(level, player, player.m_21205_(), stat);

                // 完全抵消坠落伤害
                event.setAmount(event.getAmount() * 0f);
            }
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        // All effects here cast spells or spawn entities, so client levels return at once.
        if (!(servant.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // 仆从受到致命伤害时引发风爆
        if (event.getAmount() >= servant.m_21223_()) {
            // 使用风号角的效果
            SpellStat stat = new WindHornSpell().defaultStats()
                .setRadius(applyStaffBonus(player, 5f))
                .setDuration(applyStaffBonus(player, 8))
                .setPotency(applyStaffBonus(player, 1));
            // The lethal test compares the incoming amount with the servant's m_21223_ value
            // before this damage lands. The servant is the origin of the cast.
            new WindHornSpell().SpellResult(level, servant, player.m_21205_(), stat);
        }

        // 仆从受伤时有概率向攻击者生成龙卷风
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity
            ? (LivingEntity) event.getSource().m_7639_() : null;
        // If the m_7639_ entity is not living, no cyclone spawns. With the staff the 0.40 chance
        // becomes 0.60.
        if (attacker != null && random.nextFloat() < applyStaffBonus(player, 0.40f)) {
            // 生成龙卷风
            int duration = applyStaffBonus(player, 20 * 30); // 30秒
            float radius = applyStaffBonus(player, 1.5f);
            // Potency and radius arrive already boosted (4 becomes 6, 1.5 becomes 2.25).
            // spawnEmpoweredCyclone then adds its own +1, giving 7 and 3.25.
            spawnEmpoweredCyclone(level, player, servant, attacker, 
                applyStaffBonus(player, 4), duration, radius);
        }

        // 15% 概率吹飞周围敌人
        if (random.nextFloat() < applyStaffBonus(player, 0.15f)) {
            // This roll is independent of the cyclone roll, so one hit may cause both, either or
            // neither. Range 4 becomes 6 with the staff.
            SpellStat stat = new WindBlastSpell().defaultStats()
                .setRange(applyStaffBonus(player, 4))
                .setPotency(0); // 无伤害，纯推开效果
            new WindBlastSpell().SpellResult(level, servant, player.m_21205_(), stat);
        }
    }

    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // 玩家攻击有概率射出风刃（50%概率）
        LivingEntity target = event.getEntity();
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (target == null) return;

        // 避免递归
        if (event.getSource().m_7640_() instanceof RazorWind
            || event.getSource().m_7640_() instanceof Cyclone) {
            // Hits whose m_7640_ is a RazorWind or Cyclone stop here, so blades cast by this hook
            // cannot cast more blades when they land.
            return;
        }

        float chance = applyStaffBonus(player, 0.50f);
        if (random.nextFloat() < chance) {
            // 基于本次攻击伤害的百分比
            int potency = (int) (event.getAmount() * 0.6);
            // The value is truncated before boosting. A 7-damage hit gives (int)4.2 = 4, which
            // becomes 6 with the staff. Hits below about 1.67 give potency 0.
            potency = applyStaffBonus(player, potency);
            
            SpellStat stat = new RazorWindSpell().defaultStats()
                .setRadius(applyStaffBonus(player, 0.8f))
                .setPotency(potency);
            // The blade is cast from the player, not from the target.
            new RazorWindSpell().SpellResult(level, player, player.m_21205_(), stat);
        }
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        LivingEntity servant = event.getSource().m_7639_() instanceof LivingEntity
            ? (LivingEntity) event.getSource().m_7639_() : null;
        // The servant is taken as the m_7639_ entity of the damage; without a living one there is
        // nothing to cast from.
        if (servant == null || !(servant.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // 避免递归
        if (event.getSource().m_7640_() instanceof RazorWind
            || event.getSource().m_7640_() instanceof Cyclone) {
            return;
        }

        // 75%概率基于本次攻击伤害的百分比打出风刃，并且仆从基础效率1.25倍
        float chance = applyStaffBonus(player, 0.75f);
        // With the staff the 0.75 chance becomes 1.125, so every qualifying hit fires.
        if (random.nextFloat() < chance) {
            // 基于本次攻击伤害的百分比
            int potency = (int) (event.getAmount() * 1.25);
            // A 5-damage hit gives (int)6.25 = 6, which becomes 9 with the staff.
            potency = applyStaffBonus(player, potency);
            
            SpellStat stat = new RazorWindSpell().defaultStats()
                .setRadius(applyStaffBonus(player, 0.8f))
                .setPotency(potency);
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
        boolean fakePlayer = CuriosFinder.hasUnholySet(player) || CuriosHelper.hasHalo(player);
        AbstractCyclone cyclone;
        if (fakePlayer) {
            cyclone = new FireTornado(level, player, xPower, yPower, zPower);
        } else {
            cyclone = new Cyclone(level, player, xPower, yPower, zPower);
        }

        // 应用法杖提升
        if (isHoldingWindStaff(player)) {
            // A flat +1 is added to radius and potency on top of any boost the caller already
            // applied.
            radius += 1f;
            potency += 1;
        }

        // 应用增幅效果
        if (WandUtil.enchantedFocus(player)) {
            // Each multiplier is the level plus 1, so level 0 changes nothing. Potency 7 at
            // potency level 2 becomes 21, and 600 ticks at duration level 1 become 1200.
            int potencyLevel = WandUtil.getPotencyLevel(player) + 1;
            int rangeLevel = WandUtil.getLevels(ModEnchantments.DURATION.get(), player) + 1;
            // Each radius level adds a tenth: 3 levels add 0.3.
            float radiusLevel = WandUtil.getLevels(ModEnchantments.RADIUS.get(), player) / 10.0F;

            potency = potency * potencyLevel;
            duration = duration * rangeLevel;

            radius = radius + radiusLevel;
            // Speed is 1 plus the velocity levels; without an enchanted focus it stays at 1.
            int speedLevel = 1 + WandUtil.getLevels(ModEnchantments.VELOCITY.get(), player);
            cyclone.setBoltSpeed(speedLevel);
        } else {
            cyclone.setBoltSpeed(1);
        }

        // All stats are set before the entity goes to the level, so it starts fully configured.
        cyclone.setOwner(player);
        cyclone.setTarget(target);
        cyclone.setDamage(potency);
        cyclone.setTotalLife(duration);
        cyclone.setSize(radius);

        // 设置位置
        Vec3 dirVec2 = source.m_20252_(1.0F);
        // The spawn point sits half the source's m_20252_ vector ahead horizontally, and 0.2 below
        // its m_20188_ height.
        double spawnX = source.m_20185_() + dirVec2.f_82479_ / 2.0D;
        double spawnY = source.m_20188_() - 0.2D;
        double spawnZ = source.m_20189_() + dirVec2.f_82481_ / 2.0D;
        cyclone.m_6034_(spawnX, spawnY, spawnZ);

        level.m_7967_((Entity) cyclone);
        cyclone.m_5496_(ModSounds.WIND.get(), 1.0F, 1.0F);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The lines are fixed text, built without reading the player, the stack or the staff
        // state.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237113_("创造者的恩赐")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
            Component.m_237113_("• 高处落地时自动生成缓冲气垫").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("  免疫摔落伤害").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 仆从死亡时引发风爆").m_130940_(ChatFormatting.RED),
            Component.m_237113_("• 仆从受伤时20%概率生成龙卷风").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 仆从受伤时15%概率吹飞周围敌人").m_130940_(ChatFormatting.AQUA),
            Component.m_237113_("• 玩家/仆从近战攻击有概率射出风刃").m_130940_(ChatFormatting.GREEN),
            Component.m_237113_("  伤害基于本次攻击").m_130940_(ChatFormatting.DARK_GREEN),
            Component.m_237113_("• 若手持风之法杖，所有效果提升50%").m_130940_(ChatFormatting.LIGHT_PURPLE)
        );
    }
}
