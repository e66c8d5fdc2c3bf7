/*
 * Hooks a violence scroll into the night cube content system so that it reacts to damage dealt by
 * the wielder or a servant, and to hits on servants. Each damage hook rolls two independent
 * chances: one launches a Void Shock and the other casts a Void Bomb. Both scale their potency by
 * how many absorbed curse entries the stack's NBT holds. Hits a servant lands may also curse the
 * target, and a servant that is hurt may receive one random buff. One shared instance and one
 * shared Random serve every call, and each spawn or cast runs inside a NightCubeSummonUtil
 * push/pop pair.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.projectiles.VoidShock;
import com.Polarice3.Goety.common.entities.projectiles.VoidShockBomb;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.void_spells.VoidBombSpell;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Violence Scroll — a damage-and-debuff-aggressor scroll for {@code enigmaticaddons:violence_scroll}.
 *
 * <h3>Effects when the wielder or a servant damages a target</h3>
 * <ul>
 *   <li>Configurable chance to cast a <b>Void Shock</b> projectile at the target.
 *       Damage = hit damage × (1 + curseDamageFactor × absorbed_curses), making curse
 *       stacks directly strengthen the scroll.</li>
 *   <li>Configurable chance to cast a <b>Void Bomb</b> spell (VoidBombSpell), also
 *       scaled by accumulated curses.</li>
 *   <li>Hits from Void Shocks, Void Shock Bombs and Echoing Strikes do not trigger these.</li>
 * </ul>
 *
 * <h3>Effects when a servant hurts a target</h3>
 * <ul>
 *   <li>Configurable chance to apply a random curse effect to the target
 *       (SAPPED, WANE, DOOM, VOID_TOUCHED, ARROWMANTIC, CURSED, TANGLED).</li>
 * </ul>
 *
 * <h3>Effects when a servant is hurt</h3>
 * <ul>
 *   <li>Configurable chance to apply one random buff to the servant (strength, speed,
 *       regeneration, resistance, IRON_HIDE, RALLIED, RALLYING, SHIELDING, BUFF).</li>
 *   <li>Buff amplifier and duration scale with absorbed curse count.</li>
 * </ul>
 */
public class ViolenceScrollContent implements INightCubeContent {

    /**
     * Single instance passed to the handler by register(); all hooks run on it, so the random
     * field below is shared by every event.
     */
    public static final ViolenceScrollContent INSTANCE = new ViolenceScrollContent();

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "violence_scroll");

    /**
     * One generator drives every chance roll and effect pick in this class, instead of creating a
     * new Random for each event.
     */
    private final Random random = new Random();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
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
    public boolean requireEldritch() {
        return true;
    }

    /**
     * Counts the entries of the AbsorbedCurses list, which holds compound tags (NBT type 10); a
     * stack without a tag, or without that list, counts as 0.
     */
    private int getCurseCount(ItemStack stack) {
        if (!stack.hasTag()) return 0;
        CompoundTag tag = stack.getTag();
        return tag.getList("AbsorbedCurses", 10).size();
    }

    private int getEnergy(ItemStack stack) {
        if (!stack.hasTag()) return 0;
        return stack.getTag().getInt("Durability");
    }

    // Matched by simple class name
    private static boolean isEchoingStrike(Entity entity) {
        // Any class whose simple name is EchoingStrikeEntity matches, whatever its package, and a
        // null direct entity never matches.
        return entity != null && entity.getClass().getSimpleName().equals("EchoingStrikeEntity");
    }

    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // Projectiles and spells are spawned only on the server side; on the client this hook does
        // nothing.
        if (!(player.level() instanceof ServerLevel level)) return;

        LivingEntity target = event.getEntity();
        // Hits whose direct entity is one of the scroll's own projectiles, or an Echoing Strike,
        // are ignored, so a Void Shock's damage cannot roll another Void Shock and chain without
        // end.
        if (event.getSource().getDirectEntity() instanceof VoidShock) return;
        if (event.getSource().getDirectEntity() instanceof VoidShockBomb) return;
        if (isEchoingStrike(event.getSource().getDirectEntity())) return;

        int curseCount = getCurseCount(stack);
        // Example: 3 curses with a factor of 0.5 give a boost of 1 + 3 × 0.5 = 2.5; with no curses
        // the boost is exactly 1.
        float boost = 1.0f + curseCount * Config.VIOLENCE_SCROLL.curseDamageFactor.get().floatValue();

        // Void Shock
        float shockChance = Config.VIOLENCE_SCROLL.voidShockChance.get().floatValue();
        // The shock roll and the bomb roll below are independent, so a single hit can fire both,
        // one, or neither.
        if (random.nextFloat() < shockChance) {
            // The boosted damage is truncated to an int: 8 damage × 2.5 = 20, while 3.1 × 1
            // becomes 3.
            int potency = (int) (event.getAmount() * boost);
            spawnVoidShock(player, target, level, potency, player);
        }

        // Void Bomb
        float bombChance = Config.VIOLENCE_SCROLL.voidBombChance.get().floatValue();
        if (random.nextFloat() < bombChance) {
            int potency = (int) (event.getAmount() * boost);
            SpellStat stat = new VoidBombSpell().defaultStats()
                    .setPotency(potency)
                    .setVelocity(1.0F);
            // The push is paired with pop in finally, so each push is undone even if the spell
            // cast throws.
            NightCubeSummonUtil.push(player, player, "violence_scroll");
            try {
                new VoidBombSpell().SpellResult(level, player, ItemStack.EMPTY, stat);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // The attacker is the source's causing entity (the servant); the hook stops if it is not a
        // living entity, and the shock and bomb originate from it rather than from the player.
        if (!(event.getSource().getEntity() instanceof LivingEntity servant)) return;
        // The server check uses the servant's level, since the spawned entities go into the world
        // the servant is in.
        if (!(servant.level() instanceof ServerLevel level)) return;

        LivingEntity target = event.getEntity();
        if (event.getSource().getDirectEntity() instanceof VoidShock) return;
        if (event.getSource().getDirectEntity() instanceof VoidShockBomb) return;
        if (isEchoingStrike(event.getSource().getDirectEntity())) return;

        int curseCount = getCurseCount(stack);
        float boost = 1.0f + curseCount * Config.VIOLENCE_SCROLL.curseDamageFactor.get().floatValue();

        // Void Shock
        float shockChance = Config.VIOLENCE_SCROLL.voidShockChance.get().floatValue();
        if (random.nextFloat() < shockChance) {
            int potency = (int) (event.getAmount() * boost);
            spawnVoidShock(servant, target, level, potency, player);
        }

        // Void Bomb
        float bombChance = Config.VIOLENCE_SCROLL.voidBombChance.get().floatValue();
        if (random.nextFloat() < bombChance) {
            int potency = (int) (event.getAmount() * boost);
            SpellStat stat = new VoidBombSpell().defaultStats()
                    .setPotency(potency)
                    .setVelocity(1.0F);
            // The servant is pushed as owner and the player is passed alongside it, matching
            // spawnVoidShock's use for servant-cast shocks.
            NightCubeSummonUtil.push(servant, player, "violence_scroll");
            try {
                new VoidBombSpell().SpellResult(level, servant, ItemStack.EMPTY, stat);
            } finally {
                NightCubeSummonUtil.pop();
            }
        }
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        int curses = getCurseCount(stack);

        // Random beneficial effect on servant
        float buffChance = Config.VIOLENCE_SCROLL.servantBuffChance.get().floatValue();
        // Unlike the damage hooks, this one makes no server-level check or damage-source filter;
        // every call can roll.
        if (random.nextFloat() < buffChance) {
            // Duration in ticks grows linearly with curses: for example, a base of 200 plus 5
            // curses × 40 gives 1000.
            int base = Config.VIOLENCE_SCROLL.servantBuffBaseDuration.get()
                    + curses * Config.VIOLENCE_SCROLL.servantBuffDurationPerCurse.get();
            // Integer halving: 5 curses give an amplifier of 2, and 1 curse gives 0.
            int amp = curses / 2;
            // nextInt(9) yields 0 to 8, and each value has its own case. Speed, regeneration and
            // resistance divide the amplifier by 3 (2 becomes 0), while BUFF triples it (2 becomes
            // 6).
            switch (this.random.nextInt(9)) {
                case 0: servant.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, base, amp)); break;
                case 1: servant.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, base, amp / 3)); break;
                case 2: servant.addEffect(new MobEffectInstance(MobEffects.REGENERATION, base, amp / 3)); break;
                case 3: servant.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, base, amp / 3)); break;
                case 4: servant.addEffect(new MobEffectInstance(GoetyEffects.IRON_HIDE.get(), base, amp)); break;
                case 5: servant.addEffect(new MobEffectInstance(GoetyEffects.RALLIED.get(), base, amp)); break;
                case 6: servant.addEffect(new MobEffectInstance(GoetyEffects.RALLYING.get(), base, amp)); break;
                case 7: servant.addEffect(new MobEffectInstance(GoetyEffects.SHIELDING.get(), base, amp)); break;
                case 8: servant.addEffect(new MobEffectInstance(GoetyEffects.BUFF.get(), base, amp * 3)); break;
            }
        }
    }

    /**
     * Only the attacker being a living entity is checked here; the hurt entity is always the one
     * cursed.
     */
    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // The servant that's dealing the damage
        if (!(event.getSource().getEntity() instanceof LivingEntity)) return;
        // The hurt (target) entity receives a random curse
        LivingEntity target = event.getEntity();

        // The curse roll reads voidShockChance, the same configured chance as the Void Shock roll,
        // and returns when the roll fails.
        float chance = Config.VIOLENCE_SCROLL.voidShockChance.get().floatValue();
        if (random.nextFloat() >= chance) return;

        // nextInt(7) yields 0 to 6, and each value maps to one curse. Every curse has amplifier 0,
        // is not ambient and shows its particles, with durations of 40 to 200 ticks.
        int roll = random.nextInt(7);
        switch (roll) {
            case 0: target.addEffect(new MobEffectInstance(GoetyEffects.SAPPED.get(),        200, 0, false, true)); break;
            case 1: target.addEffect(new MobEffectInstance(GoetyEffects.WANE.get(),          200, 0, false, true)); break;
            case 2: target.addEffect(new MobEffectInstance(GoetyEffects.DOOM.get(),           60, 0, false, true)); break;
            case 3: target.addEffect(new MobEffectInstance(GoetyEffects.VOID_TOUCHED.get(),  100, 0, false, true)); break;
            case 4: target.addEffect(new MobEffectInstance(GoetyEffects.ARROWMANTIC.get(),   200, 0, false, true)); break;
            case 5: target.addEffect(new MobEffectInstance(GoetyEffects.CURSED.get(),        200, 0, false, true)); break;
            case 6: target.addEffect(new MobEffectInstance(GoetyEffects.TANGLED.get(),        40, 0, false, true)); break;
        }
    }

    /**
     * The caller's push of owner and player wraps the construction and the addFreshEntity call, so
     * the new shock is created and added while that pair is on; pop runs even if spawning throws.
     */
    private void spawnVoidShock(LivingEntity owner, LivingEntity target, ServerLevel level,
                                int damage, Player player) {
        NightCubeSummonUtil.push(owner, player, "violence_scroll");
        try {
            VoidShock shock = new VoidShock(owner, target, level);
            // The shock starts 1 block above the owner's head, at a random whole-block offset of
            // -3 to 3 on X and Z, from the level's own random source.
            Vec3 pos = owner.position().add(
                    level.getRandom().nextIntBetweenInclusive(-3, 3),
                    owner.getBbHeight() + 1.0,
                    level.getRandom().nextIntBetweenInclusive(-3, 3));
            shock.setPos(pos.x, pos.y, pos.z);
            shock.setPower(Vec3.ZERO, 10);
            // The curse-boosted, truncated hit damage goes in as extra damage, and the configured
            // extra radius widens the shock.
            shock.setExtraDamage(damage);
            shock.setExtraRadius(Config.VIOLENCE_SCROLL.voidShockExtraRadius.get().floatValue());
            level.addFreshEntity(shock);
        } finally {
            NightCubeSummonUtil.pop();
        }
    }

    /**
     * All four lines are static translation keys; unlike the XP scroll's tooltip, no numbers from
     * the stack or config are filled in.
     */
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.translatable("nightcube.scroll.violence.title"),
                Component.translatable("nightcube.scroll.violence.line1"),
                Component.translatable("nightcube.scroll.violence.line2"),
                Component.translatable("nightcube.scroll.violence.line3"));
    }
}
