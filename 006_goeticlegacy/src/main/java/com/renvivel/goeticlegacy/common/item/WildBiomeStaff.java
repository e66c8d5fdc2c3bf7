/*
 * Runs a three-mode staff item whose mode byte and stored charge target live in
 * WildBiomeStaffState. The staff carries a brew ItemStack serialized into its own tag under
 * "BrewStack", and the recorded biome is a string id inside that brew's tag, so any change to the
 * brew must be written back through setBrewStack. A use call checks the brew, fixes a target for
 * Preview and Convert, and calls player.m_6672_. m_5929_ then emits sound and particles on each
 * tick, m_5922_ dispatches to handleRecordMode or handleConvertMode, and m_5551_ drops the stored
 * target. Convert also spends soul energy, rewrites the biome area, spawns a circle entity and
 * notifies nearby clients with a PacketBiomeConversion.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.client.particles.VerticalCircleExplodeParticleOption;
import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.BrewUtils;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.WildBiomeStaffRenderer;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketBiomeConversion;
import com.renvivel.goeticlegacy.network.biome.PacketWildBiomeMessage;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;

/**
 * Wild Biome Staff - Three modes:
 * 
 * Record - Right-click to charge, capture the biome at the target into the brew
 * Preview - Right-click to charge, show a locked conversion preview
 * Convert - Right-click to charge, then convert the area to the recorded biome
 */
public class WildBiomeStaff extends Item {

    // Mode constants
    public static final byte MODE_RECORD = 0;      // Record biomes
    public static final byte MODE_PREVIEW = 1;     // Show conversion preview
    /**
     * Any mode byte other than these three gets a charge length of 0 from m_8105_, the m_19098_
     * result from m_7203_ and no action in m_5922_.
     */
    public static final byte MODE_CONVERT = 2;     // Convert biomes

    // Charge times (ticks)
    private static final int CHARGE_TIME_RECORD = 10;
    private static final int CHARGE_TIME_PREVIEW = 5;
    /**
     * These lengths double as the divisor for charge progress, so at 20 elapsed ticks Convert is
     * at 0.5 while Record would already be past 1.0.
     */
    private static final int CHARGE_TIME_CONVERT = 40;
    
    // NBT keys
    private static final String TAG_BREW = "BrewStack";
    /**
     * Kept on the brew's tag, not the staff's, as a namespaced id string such as
     * "minecraft:plains", which getRecordedBiomeFromBrew parses back into a ResourceKey.
     */
    private static final String TAG_RECORDED_BIOME = "RecordedBiome";
    
    /**
     * Built once in the constructor and returned for every main-hand stack, so all staffs share
     * the same immutable map.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;
    /**
     * Stays null until the first getCustomRenderer call, then holds the single
     * WildBiomeStaffRenderer that every later call casts back and returns.
     */
    private static Object isterRenderer;

    public WildBiomeStaff() {
        super(new Properties()
                .m_41487_(1)
                .setNoRepair()
        );
        // Both modifiers use ADDITION, so 6 and -2.4 are offsets applied to the holder's base
        // values, not the final 7 and 1.6 named below.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();

        // Damage: 7, attack speed: 1.6
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_,
                "Tool modifier", 6, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                "Tool modifier", -2.4, AttributeModifier.Operation.ADDITION));

        this.defaultModifiers = builder.build();
    }

    /**
     * Only the main hand gets the staff's modifiers; every other slot falls back to whatever the
     * superclass reports.
     */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.getAttributeModifiers(slot, stack);
    }

    /* ===== Brew Management ===== */
    
    public static void setBrewStack(ItemStack staff, ItemStack brew) {
        // When brew.m_41619_() holds, the key is removed rather than stored, so getBrewStack later
        // takes its fallback branch and returns ItemStack.f_41583_. handleRecordMode and
        // handleConvertMode call this after altering a brew so the change reaches the staff's tag.
        if (brew.m_41619_()) {
            staff.m_41784_().m_128473_(TAG_BREW);
        } else {
            staff.m_41784_().m_128365_(TAG_BREW, brew.m_41739_(new CompoundTag()));
        }
    }
    
    public static ItemStack getBrewStack(ItemStack staff) {
        // Both checks are needed: the staff may have no tag at all (m_41783_ returns null), or a
        // tag without the brew key.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BREW)) {
            // The brew is rebuilt from the stored tag on every call, so callers that edit it must
            // hand it back to setBrewStack.
            return ItemStack.m_41712_(staff.m_41783_().m_128469_(TAG_BREW));
        }
        return ItemStack.f_41583_;
    }

    /**
     * Tests only that the key exists; whether its string parses into a real biome is left to
     * getRecordedBiomeFromBrew.
     */
    public static boolean hasRecordedBiomeInBrew(ItemStack brew) {
        if (brew.m_41783_() == null) return false;
        return brew.m_41783_().m_128441_(TAG_RECORDED_BIOME);
    }

    /**
     * Returns null when the brew has no tag or no recorded key; otherwise wraps the stored string
     * in a key of registry Registries.f_256952_, the same registry used when the id was written.
     */
    @Nullable
    public static ResourceKey<Biome> getRecordedBiomeFromBrew(ItemStack brew) {
        if (brew.m_41783_() != null && brew.m_41783_().m_128441_(TAG_RECORDED_BIOME)) {
            String loc = brew.m_41783_().m_128461_(TAG_RECORDED_BIOME);
            return ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(loc));
        }
        return null;
    }

    public static void setRecordedBiomeInBrew(ItemStack brew, ResourceKey<Biome> biome) {
        // Overwrites any earlier recording, so recording again with the same brew replaces the
        // biome. The string is the key's location, e.g. "minecraft:plains", which 131-132 turn
        // back into a key.
        brew.m_41784_().m_128359_(TAG_RECORDED_BIOME, biome.m_135782_().toString());
    }

    /**
     * Three gates in order: a stack for which m_41619_ holds, an item that is not a BrewItem, and
     * then the effect test. Only an exact match on the id "goeticlegacy:biome_transmutation"
     * passes; a brew that carries it among other effects still passes.
     */
    public static boolean isValidTransmutationBrew(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (!(stack.m_41720_() instanceof BrewItem)) return false;
        return BrewUtils.getCustomEffects(stack).stream()
                .anyMatch(e -> e.getEffect().getEffectID().equals("goeticlegacy:biome_transmutation"));
    }

    /* ===== Item Usage ===== */

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * Gives the total charge length per mode. m_5929_ subtracts the remaining ticks from this
     * value, so for Record with 4 remaining the elapsed charge is 10 - 4 = 6.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        return switch (WildBiomeStaffState.getMode(stack)) {
            case MODE_RECORD -> CHARGE_TIME_RECORD;
            case MODE_PREVIEW -> CHARGE_TIME_PREVIEW;
            case MODE_CONVERT -> CHARGE_TIME_CONVERT;
            default -> 0;
        };
    }

    /**
     * Each mode re-checks the brew before charging and fails with m_19100_ plus a message. msg
     * only reaches a ServerPlayer, so the message comes from the call where world.f_46443_ is
     * false.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack staff = player.m_21120_(hand);
        byte mode = WildBiomeStaffState.getMode(staff);
        
        switch (mode) {
            case MODE_RECORD -> {
                // Check if staff has a brew
                ItemStack brew = getBrewStack(staff);
                // Record needs only a valid brew; a brew that already holds a biome is accepted
                // and its biome will be overwritten.
                if (!isValidTransmutationBrew(brew)) {
                    msg(player, "message.goeticlegacy.wild_biome.no_brew");
                    return InteractionResultHolder.m_19100_(staff);
                }
                // No target is stored here: handleRecordMode ray-traces again when the charge
                // completes, so the captured biome comes from where the player looks at that
                // moment.
                if (!world.f_46443_) {
                    // Allow charging on sky or ground
                    player.m_6672_(hand);
                }
                return InteractionResultHolder.m_19096_(staff);
            }
            case MODE_PREVIEW -> {
                // Check if staff has a brew with recorded biome
                ItemStack brew = getBrewStack(staff);
                if (!isValidTransmutationBrew(brew) || !hasRecordedBiomeInBrew(brew)) {
                    msg(player, "message.goeticlegacy.wild_biome.no_biome_recorded");
                    return InteractionResultHolder.m_19100_(staff);
                }
                // Computed on both branches; with f_46443_ set it drives the locked preview at the
                // staff's radius, otherwise it is stored until m_5922_ or m_5551_ clears it.
                BlockPos target = getTargetPos(player);
                if (world.f_46443_) {
                    // Client: show client-side preview with the staff's radius and lock it
                    int r = com.renvivel.goeticlegacy.common.item.WildBiomeStaffState.getConversionRadius(staff);
                    com.renvivel.goeticlegacy.client.biome.BiomeConversionPreviewRenderer.lockPreview(target, r);
                } else {
                    // Server: store target and start charging
                    WildBiomeStaffState.storeChargeTarget(staff, target);
                    player.m_6672_(hand);
                }
                return InteractionResultHolder.m_19096_(staff);
            }
            case MODE_CONVERT -> {
                // Check if staff has a brew with recorded biome
                ItemStack brew = getBrewStack(staff);
                if (!isValidTransmutationBrew(brew) || !hasRecordedBiomeInBrew(brew)) {
                    msg(player, "message.goeticlegacy.wild_biome.no_biome_recorded");
                    return InteractionResultHolder.m_19100_(staff);
                }
                // Unlike Record, the target is fixed here and read back by handleConvertMode, so
                // turning during the 40-tick charge does not move the converted area.
                if (!world.f_46443_) {
                    // Determine target position using server ray trace
                    BlockPos target = getTargetPos(player);
                    // Store the charge target for use when charging finishes
                    WildBiomeStaffState.storeChargeTarget(staff, target);
                    // Server: start charging (for sound/animation)
                    player.m_6672_(hand);
                }
                return InteractionResultHolder.m_19096_(staff);
            }
            default -> { return InteractionResultHolder.m_19098_(staff); }
        }
    }

    /**
     * Runs on every charge tick. Elapsed time is derived from m_8105_, e.g. Convert with 36 ticks
     * remaining gives chargeTime 4, which triggers both the even-tick and the every-fourth-tick
     * effects.
     */
    @Override
    public void m_5929_(Level world, LivingEntity entity, ItemStack stack, int remainingTicks) {
        byte mode = WildBiomeStaffState.getMode(stack);
        int chargeTime = m_8105_(stack) - remainingTicks;

        if (world.f_46443_) {
            // Client-side: render charge particles in every mode
            if (chargeTime > 0 && chargeTime % 2 == 0) {
                spawnChargeParticles(world, entity, chargeTime, m_8105_(stack));
            }
        }

        // Play charging sound at the start
        if (!world.f_46443_ && chargeTime == 1) {
            // Only the tick with exactly one elapsed tick matches, and only where f_46443_ is
            // false, so one sound plays per charge.
            world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS,
                    0.7f, 1.0f);
        }
        
        // Server-side charging visual effects for Convert mode
        if (mode == MODE_CONVERT && chargeTime > 0 && chargeTime % 4 == 0) {  // Every 4 ticks
            // Needs a ServerLevel and a Player. The early return on a missing target ends the
            // whole method, which costs nothing here because the Record block below never runs in
            // Convert mode.
            if (world instanceof ServerLevel sw && entity instanceof Player player) {
                BlockPos target = WildBiomeStaffState.getChargeTarget(stack);
                if (target == null) return; // guard: no target recorded
                
                // Spawn particle at random offset above target
                double dx = (world.f_46441_.m_188500_() - 0.5) * 4.0;
                double dz = (world.f_46441_.m_188500_() - 0.5) * 4.0;
                double px = target.m_123341_() + 0.5 + dx;
                double py = target.m_123342_() + 0.5 + world.f_46441_.m_188500_();
                double pz = target.m_123343_() + 0.5 + dz;
                
                float r = 0.2f;
                float g = 0.9f;
                float b = 0.3f;
                // Progress over the full charge, e.g. 20 of 40 ticks gives 0.5; this feeds the
                // particle width.
                float progress = (float) chargeTime / m_8105_(stack);
                int width = Mth.m_269140_(progress, 4, 10); // width grows from 4 to 10 with charge progress
                sw.m_8767_(GoetyParticleHelper.createWindGather(r, g, b, width, 0.3f, 40, player.m_19879_()),
                        px, py, pz, 1, 0, 0, 0, 0.0);
            }
        }
        
        // Record adds its orbiting particles on top of the generic charge particles from 232, both
        // on even ticks and only where f_46443_ is set.
        if (mode == MODE_RECORD && world.f_46443_) {
            if (chargeTime > 0 && chargeTime % 2 == 0) {
                spawnRecordParticles(world, entity, chargeTime, m_8105_(stack));
            }
        }
    }

    /**
     * Acts only where f_46443_ is false and the user is a Player, which is what makes the
     * ServerLevel and ServerPlayer casts below hold. The same stack is returned unchanged, so the
     * staff itself is not consumed.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity entity) {
        if (world.f_46443_ || !(entity instanceof Player player)) {
            return stack;
        }

        byte mode = WildBiomeStaffState.getMode(stack);

        switch (mode) {
            case MODE_RECORD ->
                    handleRecordMode((ServerLevel) world, (ServerPlayer) player, stack);
            case MODE_PREVIEW -> {
                // Preview needs no server action: client shows the locked preview; server simply clears the target
                WildBiomeStaffState.clearChargeTarget(stack);
            }
            // The clear runs after handleConvertMode whether it converted or returned early on a
            // failed check, so no stale target survives a release.
            case MODE_CONVERT -> {
                handleConvertMode((ServerLevel) world, player, stack);
                // clear stored target after conversion
                WildBiomeStaffState.clearChargeTarget(stack);
            }
        }
        
        return stack;
    }

    /**
     * Clears the stored target when the charge ends early. The mode test covers only the three
     * known modes, so any other mode byte leaves the stored target untouched.
     */
    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity entity, int remainingTicks) {
        if (world.f_46443_ || !(entity instanceof Player)) {
            return;
        }
        
        // Cancel charging if interrupted (only for modes that use charging)
        byte mode = WildBiomeStaffState.getMode(stack);
        if (mode == MODE_RECORD || mode == MODE_PREVIEW || mode == MODE_CONVERT) {
            // Clear stored charge target when charging is interrupted
            WildBiomeStaffState.clearChargeTarget(stack);
        }
    }

    /* ===== Mode Implementations ===== */

    private void handleRecordMode(ServerLevel level, ServerPlayer player, ItemStack staff) {
        // Steps run in order: cost check, brew check, ray trace, biome lookup, soul consumption,
        // write. Energy is taken only after the biome key resolves, so a failed lookup costs
        // nothing. A cost of 0 or less, or m_7500_ returning true, skips both the check and the
        // consumption.
        int recordCost = Config.WILD_BIOME_STAFF.recordSoulCost.get();

        // Check soul energy BEFORE capturing the biome
        if (recordCost > 0 && !player.m_7500_() && !GoetySoulEnergyHelper.hasSoulEnergy(player, recordCost)) {
            msg(player, "message.goeticlegacy.wild_biome.no_soul");
            return;
        }

        // Get the staff's brew
        ItemStack brew = getBrewStack(staff);
        if (!isValidTransmutationBrew(brew)) {
            msg(player, "message.goeticlegacy.wild_biome.no_brew");
            return;
        }

        // Get the biome at the position the player is looking at
        BlockPos chargeTarget = getTargetPos(player);
        // The holder's key is an Optional; a biome without a registered key maps to null and
        // aborts with a message before any energy is spent.
        Holder<Biome> biomeHolder = level.m_204166_(chargeTarget);
        ResourceKey<Biome> currentBiome = biomeHolder.m_203543_().orElse(null);
        if (currentBiome == null) {
            msg(player, "message.goeticlegacy.wild_biome.no_biome_here");
            return;
        }

        // Consume soul energy after successfully capturing the biome
        if (recordCost > 0 && !player.m_7500_()) {
            GoetySoulEnergyHelper.consumeSoulEnergy(player, recordCost);
        }

        // Record the biome in the brew
        setRecordedBiomeInBrew(brew, currentBiome);
        setBrewStack(staff, brew); // Update staff with the new brew that has recorded biome
        // Builds a translation key from the id, e.g. "minecraft:plains" becomes
        // "biome.minecraft.plains".
        String biomeKey = "biome." + currentBiome.m_135782_().toString().replace(":", ".");
        // Show message with 6 second duration (120 ticks)
        PacketWildBiomeMessage.sendToPlayer(player, "message.goeticlegacy.wild_biome.brew_recorded",
                120,
                Component.m_237115_(biomeKey));
    }

    /**
     * Order matters: the brew and cost checks, then the biome and target lookups, all return
     * before energy is spent. A missing target returns silently with no message. After consumption
     * the area is converted, and the effects, circle and client packet follow.
     */
    private void handleConvertMode(ServerLevel level, Player player, ItemStack staff) {
        // Check if staff has a brew with recorded biome
        ItemStack brew = getBrewStack(staff);
        // The brew is read from the staff's tag again at release rather than trusting the check
        // made when the charge began.
        if (!isValidTransmutationBrew(brew)) {
            msg(player, "message.goeticlegacy.wild_biome.no_brew");
            return;
        }

        int convertCost = Config.WILD_BIOME_STAFF.convertSoulCost.get();

        // Check soul energy BEFORE attempting conversion
        if (convertCost > 0 && !player.m_7500_() && !GoetySoulEnergyHelper.hasSoulEnergy(player, convertCost)) {
            msg(player, "message.goeticlegacy.wild_biome.no_soul");
            return;
        }

        // Reached with null only if the brew lost its recorded key after m_7203_ accepted it; the
        // player gets the brew_empty message.
        ResourceKey<Biome> targetBiome = getRecordedBiomeFromBrew(brew);
        if (targetBiome == null) {
            msg(player, "message.goeticlegacy.wild_biome.brew_empty");
            return;
        }

        BlockPos target = WildBiomeStaffState.getChargeTarget(staff);
        if (target == null) return; // nothing recorded, nothing to do

        // The same value is treated as a radius for the circle, particles and packet, but doubled
        // into a width for the conversion and the message, e.g. radius 8 converts and reports a 16
        // by 16 area.
        int radius = WildBiomeStaffState.getConversionRadius(staff);

        // Consume soul energy BEFORE conversion
        if (convertCost > 0 && !player.m_7500_()) {
            GoetySoulEnergyHelper.consumeSoulEnergy(player, convertCost);
        }

        // Convert biome area
        convertBiomeArea(level, target, targetBiome, radius * 2);

        // mark first conversion flag
        player.getPersistentData().m_128379_("GoeticLegacyFirstWildBiomeConversion", true);

        // Show success message with biome name string (send to client as translatable)
        PacketWildBiomeMessage.sendToPlayer((ServerPlayer) player,
            Component.m_237110_("message.goeticlegacy.wild_biome.converted", radius * 2, radius * 2,
                    Component.m_237115_("biome." + targetBiome.m_135782_().toString().replace(":", "."))), 120 );
        
        // 5% chance to consume the brew
        if (level.f_46441_.m_188501_() < 0.05f) {
            brew.m_41774_(1);
            if (brew.m_41619_()) {
                setBrewStack(staff, ItemStack.f_41583_); // Clear brew from staff if it's empty
            } else {
                setBrewStack(staff, brew);
            }
        }

        // Spawn wild biome circle entity at the target position
        com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity circle = 
            new com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity(
                com.renvivel.goeticlegacy.registries.ModEntities.WILD_BIOME_CIRCLE.get(), level);
        // Centred on the block in x and z but placed at the block's own y, and sized with the
        // radius, not the doubled width.
        circle.m_6034_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        circle.setSize(radius, radius);
        circle.setTotalJobTicks(50); // 2.5 seconds job time
        level.m_7967_(circle);
        
        // Spawn visual particles at target position
        spawnConversionParticles(level, player, target, radius);
        
        // Play sounds at target
        level.m_6263_(null, target.m_123341_(), target.m_123342_(), target.m_123343_(),
            ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS, 1.5f, 0.8f);
        level.m_6263_(null, target.m_123341_(), target.m_123342_(), target.m_123343_(),
            SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 1.5f);
        
        // Only players within 64 blocks of the target in the same dimension (m_46472_) receive the
        // packet, which carries the radius rather than the width.
        ModNetwork.INSTANCE.send(
                PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(target.m_123341_(), target.m_123342_(), target.m_123343_(), 64, level.m_46472_())),
                new PacketBiomeConversion(target, radius)
        );
    }
    /**
     * Width here is the full side length supplied by the caller (radius * 2), passed straight to
     * BiomeConversionHelper.
     */
    private void convertBiomeArea(ServerLevel level, BlockPos center, ResourceKey<Biome> targetKey, int width) {
        com.renvivel.goeticlegacy.common.biome.BiomeConversionHelper.convertBiomeArea(level, center, targetKey, width);
    }

    /**
     * Traces up to 20 blocks. A block hit yields the neighbouring block on the hit face, such as
     * the space in front of a wall. Otherwise the target is the block containing the point 10
     * units along m_20154_ from m_20299_(1.0F), so aiming at the sky picks a spot in the air 10
     * blocks out.
     */
    private static BlockPos getTargetPos(Player player) {
        HitResult hit = player.m_19907_(20.0D, 1.0F, false);
        BlockPos initialTarget;
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            // block adjacent to the hit face
            initialTarget = ((BlockHitResult) hit).m_82425_().m_121945_(((BlockHitResult) hit).m_82434_());
        } else {
            Vec3 look = player.m_20154_().m_82490_(10.0D).m_82549_(player.m_20299_(1.0F));
            initialTarget = BlockPos.m_274446_(look);
        }
        return initialTarget;
    }

    /* ===== Particle Effects ===== */

    private static void spawnChargeParticles(Level world, LivingEntity entity, int chargeTime, int totalTime) {
        // Layers grow with progress: the base smoke always, a second puff past 0.5 and a wider
        // sparkle past 0.75. For Record (10 ticks) chargeTime 6 gives 0.6 and two layers, and 8
        // gives 0.8 and all three. Math.max keeps a zero total from dividing by zero.
        double x = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;
        double y = entity.m_20191_().f_82292_ + 0.5;
        double z = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;

        ParticleOptions ritualParticle = createMagicSmokeParticle(0x88CC88, 0x2D6A2D, 30, 0.25f, -0.03f);
        world.m_7106_(ritualParticle, x, y, z, 0, 0, 0);

        float progress = (float) chargeTime / Math.max(totalTime, 1);
        if (progress > 0.5f) {
            ParticleOptions ritualParticle2 = createMagicSmokeParticle(0x88CC88, 0x2D6A2D, 25, 0.2f, -0.02f);
            world.m_7106_(ritualParticle2,
                    x + (world.f_46441_.m_188500_() - 0.5) * 0.3,
                    y + world.f_46441_.m_188500_() * 0.15,
                    z + (world.f_46441_.m_188500_() - 0.5) * 0.3,
                    0, 0, 0);
        }
        if (progress > 0.75f) {
            ParticleOptions sparkle = createMagicSmokeParticle(0xAAFFAA, 0x44AA44, 20, 0.35f, -0.04f);
            world.m_7106_(sparkle,
                    entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 1.2,
                    y + world.f_46441_.m_188500_() * 0.3,
                    entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 1.2,
                    0, 0, 0);
        }
    }

    /**
     * Two particles sit on opposite sides of a circle (offset by PI) that turns 0.5 radians per
     * elapsed tick. The circle widens from 0.8 to 1.2 and the particles rise 0.8 over the charge.
     * For example, chargeTime 4 of 10 gives progress 0.4, radius 0.96 and angle 2.0 radians.
     */
    private static void spawnRecordParticles(Level world, LivingEntity entity, int chargeTime, int totalTime) {
        float progress = (float) chargeTime / Math.max(totalTime, 1);
        double angle = chargeTime * 0.5;
        double radius = 0.8 + progress * 0.4;

        for (int i = 0; i < 2; i++) {
            double a = angle + (i * Math.PI);
            double px = entity.m_20185_() + Math.cos(a) * radius;
            double pz = entity.m_20189_() + Math.sin(a) * radius;
            double py = entity.m_20191_().f_82289_ + 0.5 + progress * 0.8 + (world.f_46441_.m_188500_() - 0.5) * 0.3;

            world.m_7106_(ParticleTypes.f_123748_, px, py, pz, 0, 0.02, 0);
        }

        // Past half charge, one extra upward particle is scattered within 0.4 of the entity in x
        // and z.
        if (progress > 0.5f) {
            double px = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 0.8;
            double pz = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 0.8;
            double py = entity.m_20191_().f_82289_ + 0.5 + world.f_46441_.m_188500_() * 0.6;

            world.m_7106_(ParticleTypes.f_123748_, px, py, pz, 0, 0.05, 0);
        }
    }

    /**
     * Create a MagicSmokeParticleOption using the Goety particle helper.
     */
    private static ParticleOptions createMagicSmokeParticle(int initColor, int endColor, int lifetime, float size, float gravity) {
        return GoetyParticleHelper.createMagicSmoke(initColor, endColor, lifetime, size, gravity);
    }

    /**
     * Spawn intense ritual-style conversion particles with multiple layers
     */
    private static void spawnConversionParticles(ServerLevel level, Player player, BlockPos center, int radius) {
        // Splits the packed colour into 0..1 channels: 0x88CC88 gives r = 136/255 ≈ 0.533, g =
        // 204/255 = 0.8 and b ≈ 0.533, which the shockwave, bursts and wind-gather all share.
        int initColor = 0x88CC88;
        float r = ((initColor & 0xFF0000) >> 16) / 255.0f;
        float g = ((initColor & 0x00FF00) >> 8) / 255.0f;
        float b = (initColor & 0x0000FF) / 255.0f;
        
        // Main shockwave effect at base
        ShockwaveParticleOption shockwave = new ShockwaveParticleOption(r, g, b, radius * 2.0f, radius * 0.5f, 0, 20, true);
        level.m_8767_(shockwave, center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, 1, 0, 0, 0, 0.0);
        
        // Circular particle bursts around the perimeter
        for (int i = 0; i < 4; i++) {
            // Steps of PI/2 place the four bursts at 0, 90, 180 and 270 degrees, each 0.6 of the
            // radius out, e.g. 3 blocks for radius 5.
            double angle = i * Math.PI / 2.0;
            double ox = Math.cos(angle) * radius * 0.6;
            double oz = Math.sin(angle) * radius * 0.6;
            VerticalCircleExplodeParticleOption layerParticle = new VerticalCircleExplodeParticleOption(r, g, b, 3.0f, 20);
            level.m_8767_(layerParticle, 
                center.m_123341_() + 0.5 + ox, 
                center.m_123342_() + 0.5, 
                center.m_123343_() + 0.5 + oz, 1, 0, 0, 0, 0.0);
        }
        
        // Rising energy particles
        for (int i = 0; i < 20; i++) {
            // Twenty particles spread over a square of side 2 * radius around the block centre,
            // each starting up to 2 blocks above its base.
            double px = center.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            double pz = center.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2.0;
            level.m_8767_(ParticleTypes.f_123748_, px, center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 2.0, pz,  1, 0, 0.1, 0, 0.5);
        }
        
        // Perimeter ritual particles at the edges
        for (int i = 0; i < 16; i++) {
            // Steps of PI/8 space the 16 smoke puffs every 22.5 degrees on a circle of exactly the
            // radius, 0.2 above the target's base.
            double angle = i * Math.PI / 8.0;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            level.m_8767_(GoetyParticleHelper.createMagicSmoke(0x88CC88, 0x2D6A2D, 40, 0.4f, -0.02f), px, center.m_123342_() + 0.2, pz, 1, 0, 0, 0, 0.0);
        }
        
        // Inward spiral ritual effects
        for (int i = 0; i < 8; i++) {
            // Eight wind-gather particles at 45-degree steps on a circle of 0.8 * radius, each
            // tied to the player's m_19879_ value, as in the Convert charge effect.
            double angle = i * Math.PI / 4.0;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius * 0.8;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius * 0.8;
            level.m_8767_(GoetyParticleHelper.createWindGather(r, g, b, 12, 0.4f, 40, player.m_19879_()), px, center.m_123342_() + 0.2 + level.f_46441_.m_188500_(), pz, 1, 0, 0, 0, 0.0);
        }
    }

    /* ===== UI & Tooltip ===== */

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The brew line appears for any stored stack that does not report m_41619_, whether or not
        // it passes isValidTransmutationBrew. It is followed by either the recorded biome name or
        // the empty notice, and the key hints are added only when FMLEnvironment.dist reports a
        // client.
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wild_biome.desc1"));
        tooltip.add(Component.m_237119_());

        ItemStack brew = getBrewStack(stack);
        if (!brew.m_41619_()) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.wild_biome.brew_equipped", brew.m_41786_().m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD)));
            ResourceKey<Biome> recorded = getRecordedBiomeFromBrew(brew);
            if (recorded != null) {
                tooltip.add(Component.m_237110_(
                    "tooltip.goeticlegacy.wild_biome.selected_biome",
                    Component.m_237115_("biome." + recorded.m_135782_().toString().replace(":", ".")).m_130940_(net.minecraft.ChatFormatting.GOLD)
                ));
            } else {
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wild_biome.brew_empty").m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE));
            }
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wild_biome.no_brew").m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE));
        }
        
        // Client-only key hints
        if (FMLEnvironment.dist.isClient()) {
            var radialKey = com.renvivel.goeticlegacy.client.util.ClientDistUtil.getWandCircleKeyName().m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.wild_biome.radial_hint", radialKey));
        }
        if (FMLEnvironment.dist.isClient()) {
            var menuKey = com.renvivel.goeticlegacy.client.util.ClientDistUtil.getWandSlotKeyName().m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.wild_biome.container_hint", menuKey));
        }
    }

    /* ===== Utilities ===== */

    private static void msg(Player player, String key, Object... args) {
        // Anything other than a ServerPlayer is silently ignored, so calls made where
        // world.f_46443_ is set send nothing.
        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /**
     * Each extension returned here reads the one static renderer, so the WildBiomeStaffRenderer is
     * built at most once.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on first request, so ClientDistUtil's dispatcher and model set are first
                // fetched only when a renderer is actually asked for.
                if (isterRenderer == null) {
                    isterRenderer = new WildBiomeStaffRenderer(
                        com.renvivel.goeticlegacy.client.util.ClientDistUtil.getBlockEntityRenderDispatcher(),
                        com.renvivel.goeticlegacy.client.util.ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }
}
