/*
 * Spellstone content that strengthens nether-affinity servants and fires nether spells when the
 * player or its servants deal or take damage. Every 20 player ticks, `tick` reapplies an armor and
 * a toughness modifier to each matching servant through `NightCubeServantModifiers`. The two
 * attack hooks cast a randomly chosen projectile from `PROJECTILE_SPELLS`, and the two hurt hooks
 * cast a fire blast from the hurt entity. All four hooks share one timestamp in the player's
 * persistent data, so a proc from any of them delays all the others. Each cast is bracketed by
 * `NightCubeSummonUtil.push` and `pop`, with the pop in a `finally`.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.projectiles.HellBlast;
import com.Polarice3.Goety.common.entities.projectiles.HellBolt;
import com.Polarice3.Goety.common.magic.Spell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.nether.FireBlastSpell;
import com.Polarice3.Goety.common.magic.spells.nether.FireballSpell;
import com.Polarice3.Goety.common.magic.spells.nether.LavaballSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.CuriosFinder;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeServantModifiers;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;
import com.renvivel.goeticlegacy.utils.goety.ServantAffinity;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class BlazingCoreContent implements INightCubeContent {

    // ==================== Constants ====================

    private static final UUID ARMOR_UUID = UUID.fromString("536ba3b5-4321-4cb7-a2f1-77caae68e6e1");
    /**
     * These fixed UUIDs are the modifier identities handed to `NightCubeServantModifiers.apply` in
     * `tick`. Armor and toughness each have their own UUID, so the two grants stay distinct.
     */
    private static final UUID TOUGHNESS_UUID = UUID.fromString("a933fce3-8747-4bd7-9468-4f01061ae71b");

    public static final BlazingCoreContent INSTANCE = new BlazingCoreContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "enigmaticlegacy", "blazing_core");

    /**
     * Key in the player's persistent `CompoundTag` that holds, as a long, the level's `m_46467_()`
     * value at the last successful proc.
     */
    private static final String TAG_COOLDOWN = "GoeticLegacyBlazingCoreCooldown";

    // Internal cooldown durations (ticks) for each trigger type
    private static final int ATTACK_COOLDOWN = 8;
    /**
     * Attack hooks wait 8 ticks and hurt hooks wait 20, both measured from the same stored stamp.
     * A proc at 1000 lets attack hooks fire again from 1008 and hurt hooks from 1020.
     */
    private static final int HURT_COOLDOWN = 20;

    /**
     * A single generator on the singleton serves every player, both for proc rolls and for
     * choosing a projectile.
     */
    private final Random random = new Random();

    // ==================== Nether Projectile Spells ====================

    @FunctionalInterface
    private interface UnholyProjectileSpawner {
        /**
         * Used in place of the `Spell` path when the owner has the unholy set. It receives the
         * entry's burning level directly and no `SpellStat`.
         */
        void spawn(ServerLevel level, LivingEntity caster, int burning);
    }

    /**
     * `factory` is a `Supplier`, so each call builds a fresh `Spell`. `burning` feeds both the
     * spell stat and the unholy spawner, so the two paths share one burning level.
     */
    private record NetherProjectileEntry(Supplier<Spell> factory, int burning,
                                         UnholyProjectileSpawner unholySpawner) {}

    /**
     * Holds two entries, each picked with equal odds: the fireball with burning 0 paired with
     * `HellBolt`, and the lavaball with burning 1 paired with `HellBlast`.
     */
    private static final List<NetherProjectileEntry> PROJECTILE_SPELLS = List.of(
            new NetherProjectileEntry(FireballSpell::new, 0, BlazingCoreContent::spawnHellBolt),
            new NetherProjectileEntry(LavaballSpell::new, 1, BlazingCoreContent::spawnHellBlast)
    );

    // ==================== Registration ====================

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    // ==================== Cooldown Helper ====================

    private boolean checkCooldown(Player player, int requiredTicks) {
        // With no stored stamp, the cooldown counts as passed. Otherwise it compares elapsed time
        // with the requirement. For example, last 500 with `requiredTicks` 8 is false at 507 and
        // true at 508.
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(TAG_COOLDOWN)) {
            long last = data.m_128454_(TAG_COOLDOWN);
            return player.m_9236_().m_46467_() - last >= requiredTicks;
        }
        return true;
    }

    private void setCooldown(Player player) {
        player.getPersistentData().m_128356_(TAG_COOLDOWN, player.m_9236_().m_46467_());
    }

    // ==================== Passive Tick (Servant Buffs) ====================

    @Override
    public void tick(Player player, ItemStack stack) {
        // Work runs only on calls where `f_19797_ % 20 == 0`; the other calls return at once.
        if (player.f_19797_ % 20 != 0) return;

        // Servants are filtered twice: first by nether affinity inside `getServants`, then by the
        // `IServant` check, which skips any result that doesn't implement it.
        for (LivingEntity entity : GoetyServantHelper.getServants(player, ServantAffinity.NETHER::matches)) {
            if (!(entity instanceof IServant)) continue;

            AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) {
                // Applied as a tracked grant under its fixed UUID, so each refresh keeps one copy,
                // a changed config value takes effect on the next refresh, and the grant comes off
                // when the core stops functioning.
                NightCubeServantModifiers.apply(player, this, entity, armorAttr, new AttributeModifier(ARMOR_UUID,
                        "blazing_armor_bonus",
                        Config.BLAZING_CORE.servantArmorBonus.get(),
                        AttributeModifier.Operation.ADDITION));
            }

            // Same pattern as the armor grant, with its own UUID and config value.
            AttributeInstance toughnessAttr = entity.m_21051_(Attributes.f_22285_);
            if (toughnessAttr != null) {
                NightCubeServantModifiers.apply(player, this, entity, toughnessAttr, new AttributeModifier(TOUGHNESS_UUID,
                        "blazing_toughness_bonus",
                        Config.BLAZING_CORE.servantToughnessBonus.get(),
                        AttributeModifier.Operation.ADDITION));
            }
        }
    }

    // ==================== Damage Hooks ====================

    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // The cooldown is checked before rolling, and it is stamped only after a successful roll,
        // so failed rolls never start a cooldown. A chance of 0.25 procs when `nextFloat()` is
        // below 0.25.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity target = event.getEntity();
        if (target == null) return;
        if (!checkCooldown(player, ATTACK_COOLDOWN)) return;
        if (random.nextFloat() < Config.BLAZING_CORE.spellProcChance.get().floatValue()) {
            // The player is both caster and owner, and the player's `m_21205_()` stack is passed
            // as the staff.
            castProjectileSpell(level, player, player, player.m_21205_());
            setCooldown(player);
        }
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity target = event.getEntity();
        // The caster is the event source's `m_7639_()` when that is a `LivingEntity`; anything
        // else ends the hook.
        LivingEntity servant = event.getSource().m_7639_() instanceof LivingEntity s ? s : null;
        if (servant == null || target == null) return;
        if (!checkCooldown(player, ATTACK_COOLDOWN)) return;
        if (random.nextFloat() < Config.BLAZING_CORE.spellProcChance.get().floatValue()) {
            // The projectile leaves from the servant, while the player is recorded as owner and
            // supplies the staff stack.
            castProjectileSpell(level, servant, player, player.m_21205_());
            setCooldown(player);
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Returns unless the hurt entity is this player, then applies the 20-tick hurt cooldown.
        if (!event.getEntity().equals(player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!checkCooldown(player, HURT_COOLDOWN)) return;
        if (random.nextFloat() < Config.BLAZING_CORE.spellProcChance.get().floatValue()) {
            // The stat comes from one `FireBlastSpell` instance and the cast uses another. Its
            // potency of 1 is above the 0 used for projectile procs.
            SpellStat stat = new FireBlastSpell().defaultStats()
                    .setPotency(1)
                    .setBurning(1);
            // `pop` sits in `finally`, so the push is undone even if `SpellResult` throws, and
            // each push stays matched by one pop.
            NightCubeSummonUtil.push(player, player, "blazing_core");
            try {
                new FireBlastSpell().SpellResult(level, player, player.m_21205_(), stat);
            } finally {
                NightCubeSummonUtil.pop();
            }
            setCooldown(player);
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The hurt servant is the caster and takes its own level, but the cooldown is still read
        // and stamped on the player.
        LivingEntity servant = event.getEntity();
        if (!(servant.m_9236_() instanceof ServerLevel level)) return;
        if (!checkCooldown(player, HURT_COOLDOWN)) return;
        if (random.nextFloat() < Config.BLAZING_CORE.spellProcChance.get().floatValue()) {
            SpellStat stat = new FireBlastSpell().defaultStats()
                    .setPotency(1)
                    .setBurning(1);
            NightCubeSummonUtil.push(servant, player, "blazing_core");
            try {
                new FireBlastSpell().SpellResult(level, servant, player.m_21205_(), stat);
            } finally {
                NightCubeSummonUtil.pop();
            }
            setCooldown(player);
        }
    }

    // ==================== Projectile Spell Casting ====================

    private void castProjectileSpell(ServerLevel level, LivingEntity caster, Player owner, ItemStack staff) {
        // `nextInt(2)` yields 0 for the fireball entry and 1 for the lavaball entry.
        NetherProjectileEntry entry = PROJECTILE_SPELLS.get(random.nextInt(PROJECTILE_SPELLS.size()));
        SpellStat stat = entry.factory().get().defaultStats()
                .setPotency(0)
                .setBurning(entry.burning());

        NightCubeSummonUtil.push(caster, owner, "blazing_core");
        try {
            // With the unholy set, the `Spell`, its stat and the staff are bypassed, and a
            // `HellBolt` or `HellBlast` is spawned directly.
            if (CuriosFinder.hasUnholySet(owner)) {
                entry.unholySpawner().spawn(level, caster, entry.burning());
            } else {
                entry.factory().get().SpellResult(level, caster, staff, stat);
            }
        } finally {
            NightCubeSummonUtil.pop();
        }
    }

    // ==================== Unholy Projectile Spawners ====================

    private static void spawnHellBolt(ServerLevel level, LivingEntity caster, int burning) {
        // The bolt starts half the view vector ahead on x and z, and 0.2 below `m_20188_()`, with
        // the view vector as its motion. A view of (1, 0, 0) puts it 0.5 ahead on x.
        Vec3 view = caster.m_20252_(1.0F);
        HellBolt bolt = new HellBolt(
                caster.m_20185_() + view.f_82479_ / 2,
                caster.m_20188_() - 0.2,
                caster.m_20189_() + view.f_82481_ / 2,
                view.f_82479_, view.f_82480_, view.f_82481_, level
        );
        bolt.m_5602_(caster);
        // Damage is the Goety fireball config value times `WandUtil.damageMultiply()`, read fresh
        // on every spawn.
        bolt.setDamage(SpellConfig.FireballDamage.get().floatValue() *
                WandUtil.damageMultiply());
        bolt.setFiery(burning);
        level.m_7967_(bolt);
    }

    private static void spawnHellBlast(ServerLevel level, LivingEntity caster, int burning) {
        Vec3 view = caster.m_20252_(1.0F);
        HellBlast blast = new HellBlast(
                caster.m_20185_() + view.f_82479_ / 2,
                caster.m_20188_() - 0.2,
                caster.m_20189_() + view.f_82481_ / 2,
                view.f_82479_, view.f_82480_, view.f_82481_, level
        );
        blast.m_5602_(caster);
        // The blast is given no extra damage beyond its own, and takes the entry's burning level
        // as its fiery value.
        blast.setExtraDamage(0);
        blast.setFiery(burning);
        level.m_7967_(blast);
    }

    // ==================== Tooltip ====================

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        double armorBonus = Config.BLAZING_CORE.servantArmorBonus.get();
        double toughnessBonus = Config.BLAZING_CORE.servantToughnessBonus.get();
        // Turns the fraction into a whole percent by truncation: 0.25 gives 25 and 0.125 gives 12.
        int procChance = (int) (Config.BLAZING_CORE.spellProcChance.get() * 100);
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.blazing_core.title"),
                // Nether servants
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.blazing_core.line_nether_title"),
                Component.m_237110_("nightcube.spellstone.blazing_core.line_nether_armor",
                        Component.m_237113_("+" + String.format("%.0f", armorBonus)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.spellstone.blazing_core.line_nether_toughness",
                        Component.m_237113_("+" + String.format("%.0f", toughnessBonus)).m_130940_(ChatFormatting.GOLD)),
                // All servants
                Component.m_237119_(),
                Component.m_237115_("nightcube.spellstone.blazing_core.line_all_title"),
                Component.m_237115_("nightcube.spellstone.blazing_core.line_all_attack"),
                Component.m_237110_("nightcube.spellstone.blazing_core.line_all_attack2",
                        Component.m_237113_(procChance + "%").m_130940_(ChatFormatting.GOLD)),
                Component.m_237115_("nightcube.spellstone.blazing_core.line_all_hurt")
        );
    }
}
