/*
 * Turns damage dealt to a target into a chain of follow-up hits that jump between nearby hostile
 * mobs. Both target-damage hooks feed handleChain, which scales damage, hop count and radius from
 * config, the level state and a held storm staff, then seeds a hit set with the original target.
 * chainLightning recurses one hop per call: it picks the nearest unhit candidate from
 * getValidTargets, damages it, draws the bolt and applies effects, and stops when hops run out or
 * no candidate remains. appendTooltip shows the same config values as percentages.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.network.ModNetwork;
import com.Polarice3.Goety.common.network.server.SLightningPacket;
import com.Polarice3.Goety.utils.ColorUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class ThunderScrollContent implements INightCubeContent {

    /**
     * Single shared instance; register() hands this object to NightCubeContentHandler, so all
     * matching and damage callbacks run on it.
     */
    public static final ThunderScrollContent INSTANCE = new ThunderScrollContent();
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "thunder_scroll");
    /**
     * Damage type that handleChain checks to decide whether an incoming hit should start a chain.
     */
    private static final ResourceKey<DamageType> THUNDER_CHAIN_KEY =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "thunder_chain")
            );

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // An item with no registry key yields null here and never matches.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireCursed() {
        return true;
    }

    /**
     * Servant hits and direct hits take the same chain path; the stack argument is not consulted
     * by either.
     */
    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        handleChain(player, event);
    }

    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        handleChain(player, event);
    }

    private void handleChain(Player owner, LivingDamageEvent event) {
        // Hits whose source type is thunder_chain do not start a new chain, so if the chain's own
        // hits carry that type, they cannot re-enter this method through the damage event.
        if (event.getSource().m_269150_().m_203565_(THUNDER_CHAIN_KEY)) {
            return;
        }

        LivingEntity target = event.getEntity();
        float damage = event.getAmount();

        // On a non-server level the method returns before any config is read, so no chain runs.
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        int jumps = Config.THUNDER_SCROLL_CONTENT.baseJumps.get();
        double radius = Config.THUNDER_SCROLL_CONTENT.baseRadius.get();
        float damageMultiplier = Config.THUNDER_SCROLL_CONTENT.baseDamageMultiplier.get().floatValue();

        // Under this condition the thunder damage multiplier replaces the base one rather than
        // multiplying it. For example, base 0.5 and thunder 0.8 give 0.8, while 3 jumps times 1.5
        // give Math.round(4.5) = 5 jumps.
        if (level.m_46470_()) {
            radius += Config.THUNDER_SCROLL_CONTENT.thunderRadiusBonus.get();
            jumps = (int) Math.round(jumps * Config.THUNDER_SCROLL_CONTENT.thunderJumpsMultiplier.get());
            damageMultiplier = Config.THUNDER_SCROLL_CONTENT.thunderDamageMultiplier.get().floatValue();
        }

        // Staff bonuses stack on top of whatever the previous step produced. For example, 5 jumps
        // times a staff multiplier of 2 give 10, and a radius of 4 times 1.5 gives 6.
        if (isHoldingStormStaff(owner)) {
            jumps = (int) Math.round(jumps * Config.THUNDER_SCROLL_CONTENT.staffJumpsMultiplier.get());
            radius *= Config.THUNDER_SCROLL_CONTENT.staffRadiusMultiplier.get();
            damageMultiplier *= Config.THUNDER_SCROLL_CONTENT.staffDamageMultiplier.get().floatValue();
        }

        // This scaled value is not dealt directly; each hop multiplies it by a decay first, so the
        // first chained target already takes less.
        damage *= damageMultiplier;

        // The original target starts in the set so the first hop cannot bounce straight back to
        // it.
        Set<LivingEntity> hitSet = new HashSet<>();
        hitSet.add(target);

        chainLightning(level, target, damage, jumps, radius, hitSet, owner);
    }

    private boolean isHoldingStormStaff(Player player) {
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        return (mainHand.m_41720_() == ModItems.STORM_STAFF.get()) ||
                (offHand.m_41720_() == ModItems.STORM_STAFF.get());
    }

    private void chainLightning(ServerLevel level, LivingEntity current, float damage,
                                int jumps, double radius, Set<LivingEntity> hitSet, Player owner) {
        // Recursion ends here; jumps counts the hops still allowed, so zero or a negative config
        // value yields no chain at all.
        if (jumps <= 0) return;

        List<LivingEntity> candidates = getValidTargets(level, current, owner, hitSet, radius);
        if (candidates.isEmpty()) return;

        // The candidate with the smallest m_20280_ value measured from the current entity is
        // chosen; a tie keeps whichever the stream meets first.
        LivingEntity next = candidates.stream()
                .min((a, b) -> Double.compare(a.m_20280_(current), b.m_20280_(current)))
                .orElse(null);

        if (next == null) return;

        // Marking the entity before recursing keeps every later hop from selecting it again, so no
        // entity is struck twice in one chain.
        hitSet.add(next);

        float decay = Config.THUNDER_SCROLL_CONTENT.chainDecay.get().floatValue();
        // If either end of the hop satisfies m_20069_, the water decay replaces the normal chain
        // decay for this hop only.
        if (next.m_20069_() || current.m_20069_()) {
            decay = Config.THUNDER_SCROLL_CONTENT.waterDecay.get().floatValue();
            spawnWaterSplash(level, next.m_20182_());
        }
        // Worked trace: an event amount of 10 with multiplier 0.5 gives 5; with decay 0.8 the
        // first hop deals 4, the second 3.2 and the third 2.56.
        float newDamage = damage * decay;

        DamageSource chainSource = ChainDamageSource.Chain(level.m_9598_());
        next.m_6469_(chainSource, newDamage);

        renderLightning(level, current, next);
        applyShockEffects(next, newDamage);

        // Each hop starts from the entity just hit and carries the decayed damage forward, so the
        // recursion depth equals the number of hops actually made.
        chainLightning(level, next, newDamage, jumps - 1, radius, hitSet, owner);
    }

    private void renderLightning(ServerLevel level, LivingEntity from, LivingEntity to) {
        // Both endpoints are raised by half of each entity's m_20206_ value, so the bolt runs
        // between the two entities' midpoints rather than their feet.
        Vec3 start = from.m_20182_().m_82520_(0, from.m_20206_() * 0.5, 0);
        Vec3 end = to.m_20182_().m_82520_(0, to.m_20206_() * 0.5, 0);

        ColorUtil mainColor = new ColorUtil(0xA7FC3E);
        ColorUtil subColor = new ColorUtil(0xB1ABF1);

        // One main bolt of width 8 is sent to all clients, followed by two thinner bolts of width
        // 6 in the second color.
        ModNetwork.sendToALL(new SLightningPacket(start, end, mainColor, 8));

        for (int i = 0; i < 2; i++) {
            // Each offset component is (r - 0.5) * 0.4 for a fresh random draw r; draws in [0, 1)
            // keep the sub-bolts within 0.2 of the main line on each axis.
            Vec3 offset = new Vec3(
                    (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    (level.f_46441_.m_188500_() - 0.5) * 0.4,
                    (level.f_46441_.m_188500_() - 0.5) * 0.4
            );
            ModNetwork.sendToALL(new SLightningPacket(start.m_82549_(offset), end.m_82549_(offset), subColor, 6));
        }

        Vec3 dir = end.m_82546_(start);
        int steps = 12;
        // The loop includes both ends, so 13 particles sit at fractions 0/12 through 12/12 of the
        // segment.
        for (int i = 0; i <= steps; i++) {
            Vec3 pos = start.m_82549_(dir.m_82490_((double) i / steps));
            level.m_8767_((SimpleParticleType) ModParticleTypes.BIG_ELECTRIC.get(),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    private void spawnWaterSplash(ServerLevel level, Vec3 pos) {

    }

    private void applyShockEffects(LivingEntity target, float damage) {
        // Spasms is reapplied on every hop for 200 ticks at level 0.
        target.m_7292_(new MobEffectInstance(GoetyEffects.SPASMS.get(), 200, 0));
        MobEffectInstance charged = target.m_21124_(GoetyEffects.CHARGED.get());
        // Charged escalates with each repeated hit: absent gives amplifier 0, then 1 at 200 ticks,
        // then 2 at 100 ticks. A target already at amplifier 2 or higher gets no new Charged
        // instance.
        if (charged == null) {
            target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 200, 0));
        } else {
            int amp = charged.m_19564_();
            if (amp == 0) {
                target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 200, 1));
            } else if (amp == 1) {
                target.m_7292_(new MobEffectInstance(GoetyEffects.CHARGED.get(), 100, 2));
            }
        }
    }

    private List<LivingEntity> getValidTargets(ServerLevel level, LivingEntity current, Player owner,
                                               Set<LivingEntity> hitSet, double radius) {
        // Searches the current entity's bounding box grown by radius in every direction, keeping
        // entities that pass m_6084_, are not yet hit, are neither the owner nor the owner's tamed
        // animal, and count as hostile.
        return level.m_6443_(LivingEntity.class,
                current.m_20191_().m_82400_(radius),
                e -> e.m_6084_()
                        && !hitSet.contains(e)
                        && !isOwnerOrOwnedBy(owner, e)
                        && isHostileTo(owner, e));
    }

    private boolean isOwnerOrOwnedBy(Player owner, LivingEntity entity) {
        if (entity == owner) return true;
        // A tamable animal is excluded only when its m_269323_ value is exactly this owner.
        if (entity instanceof TamableAnimal tamable && tamable.m_269323_() == owner) return true;
        return false;
    }

    private boolean isHostileTo(Player owner, LivingEntity target) {
        // Players are rejected before the Enemy check, so only non-player Enemy instances are
        // chained; neutral and passive mobs are skipped.
        if (target instanceof Player) return false;
        if (target instanceof Enemy) return true;
        return false;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int baseJumps = Config.THUNDER_SCROLL_CONTENT.baseJumps.get();
        // The displayed value is the share lost per hop, truncated: a chain decay of 0.75 shows as
        // 25%.
        int decayPct = (int) ((1.0 - Config.THUNDER_SCROLL_CONTENT.chainDecay.get()) * 100);
        int baseDmgPct = (int) (Config.THUNDER_SCROLL_CONTENT.baseDamageMultiplier.get() * 100);

        // Multipliers are shown as the gain over 1: a thunder jumps multiplier of 1.5 shows as
        // +50%.
        int thunderJumpsPct = (int) ((Config.THUNDER_SCROLL_CONTENT.thunderJumpsMultiplier.get() - 1) * 100);
        int thunderDmgPct = (int) (Config.THUNDER_SCROLL_CONTENT.thunderDamageMultiplier.get() * 100);

        int staffRadiusPct = (int) ((Config.THUNDER_SCROLL_CONTENT.staffRadiusMultiplier.get() - 1) * 100);
        int staffDmgPct = (int) ((Config.THUNDER_SCROLL_CONTENT.staffDamageMultiplier.get() - 1) * 100);

        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.thunder.title"),
                Component.m_237119_(),
                Component.m_237115_("nightcube.scroll.thunder.section_chain"),
                Component.m_237115_("nightcube.scroll.thunder.line_base1"),
                Component.m_237110_("nightcube.scroll.thunder.line_base2",
                        Component.m_237113_("" + baseJumps).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_(decayPct + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("nightcube.scroll.thunder.line_base3",
                        Component.m_237113_(baseDmgPct + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237119_(),
                Component.m_237115_("nightcube.scroll.thunder.section_boost"),
                Component.m_237110_("nightcube.scroll.thunder.line_thunder1",
                        Component.m_237113_("+" + thunderJumpsPct + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("nightcube.scroll.thunder.line_thunder2",
                        Component.m_237113_(thunderDmgPct + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("nightcube.scroll.thunder.line_staff1",
                        Component.m_237113_("+" + staffRadiusPct + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("nightcube.scroll.thunder.line_staff2",
                        Component.m_237113_("+" + staffDmgPct + "%").m_130940_(ChatFormatting.GOLD)
                )
        );
    }

}
