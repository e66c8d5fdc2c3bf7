/*
 * Implements a staff item with three modes (record, preview, convert), chosen by the value in
 * player preference slot 4. Using the item starts a charge whose length depends on the mode.
 * Charge ticks spawn particles and a sound, and finishing the charge on the server runs the mode's
 * action. Record writes the biome at the aimed block into the transmutation brew stored on the
 * staff, preview toggles the box hint preference, and convert spends soul energy to rewrite the
 * biome of an area around a target. In convert mode the target is stored on the staff when use
 * begins and cleared when use finishes or is released, so aiming during the charge does not move
 * it.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.BrewUtils;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.client.render.WildBiomeStaffRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.biome.BiomeConversionHelper;
import com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity;
import com.renvivel.goeticlegacy.common.particle.MagicSmokeParticleOption;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.particle.VerticalCircleExplodeParticleOption;
import com.renvivel.goeticlegacy.common.particle.WindGatherParticleOption;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferenceService;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.biome.PacketBiomeConversion;
import com.renvivel.goeticlegacy.network.biome.PacketWildBiomeMessage;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;

/**
 * Holds its brew inside the staff stack under TAG_BREW and keeps all per-player settings in
 * StaffPreferences slots 4 to 7 rather than on the item.
 */
public class WildBiomeStaff extends Item {

    /**
     * Mode codes compared against the signed byte in preference slot 4. Any other value falls
     * through to the default branches, which charge for MAX_CHARGE_TIME and then do nothing.
     */
    public static final byte MODE_RECORD = 0;

    public static final byte MODE_PREVIEW = 1;

    public static final byte MODE_CONVERT = 2;

    /**
     * Charge lengths in use ticks for each mode. MAX_CHARGE_TIME is the largest of the three, 40.
     */
    private static final int CHARGE_TIME_RECORD = 10;
    private static final int CHARGE_TIME_PREVIEW = 5;
    private static final int CHARGE_TIME_CONVERT = 40;

    /**
     * TAG_BREW is the key on the staff that holds the serialized brew stack. TAG_RECORDED_BIOME is
     * the key on that brew that holds the biome id as a string.
     */
    private static final String TAG_BREW = "BrewStack";
    private static final String TAG_RECORDED_BIOME = "RecordedBiome";

    /**
     * Built once in the constructor and returned for the main hand only. It holds two ADDITION
     * modifiers, +6 and -2.4, both labelled "Tool modifier".
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public WildBiomeStaff() {
        super(new Properties().m_41487_(1).setNoRepair());

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", 6, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", -2.4, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Only the main hand gets the tool modifiers. Every other slot defers to Item.
        if (slot == EquipmentSlot.MAINHAND) {
            return this.defaultModifiers;
        }
        return super.getAttributeModifiers(slot, stack);
    }

    /**
     * An empty brew removes the key, so getBrewStack then reports no brew. Otherwise a snapshot is
     * written, and later changes to the brew object reach the staff only if this is called again.
     */
    public static void setBrewStack(ItemStack staff, ItemStack brew) {
        if (brew.m_41619_()) {
            staff.m_41784_().m_128473_(TAG_BREW);
        } else {
            staff.m_41784_().m_128365_(TAG_BREW, brew.m_41739_(new CompoundTag()));
        }
    }

    /**
     * Returns a new stack built from the stored tag, or ItemStack.f_41583_ when the key is absent.
     * Edits to the result must be written back with setBrewStack.
     */
    public static ItemStack getBrewStack(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BREW)) {
            return ItemStack.m_41712_(staff.m_41783_().m_128469_(TAG_BREW));
        }
        return ItemStack.f_41583_;
    }

    public static boolean hasRecordedBiomeInBrew(ItemStack brew) {
        if (brew.m_41783_() == null) {
            return false;
        }
        return brew.m_41783_().m_128441_(TAG_RECORDED_BIOME);
    }

    @Nullable
    public static ResourceKey<Biome> getRecordedBiomeFromBrew(ItemStack brew) {
        if (brew.m_41783_() != null && brew.m_41783_().m_128441_(TAG_RECORDED_BIOME)) {
            String loc = brew.m_41783_().m_128461_(TAG_RECORDED_BIOME);
            return ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(loc));
        }
        return null;
    }

    /**
     * Stores the biome's location as a string, for example "minecraft:plains", which
     * getRecordedBiomeFromBrew parses back.
     */
    public static void setRecordedBiomeInBrew(ItemStack brew, ResourceKey<Biome> biome) {
        brew.m_41784_().m_128359_(TAG_RECORDED_BIOME, biome.m_135782_().toString());
    }

    /**
     * A brew is valid only if it is non-empty, is a BrewItem, and has at least one custom effect
     * whose id is exactly "goeticlegacy:biome_transmutation".
     */
    public static boolean isValidTransmutationBrew(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (!(stack.m_41720_() instanceof BrewItem)) {
            return false;
        }
        List<BrewEffectInstance> customEffects = BrewUtils.getCustomEffects(stack);
        return customEffects.stream().anyMatch(e -> e.getEffect().getEffectID()
                .equals("goeticlegacy:biome_transmutation"));
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * Reports the longest charge, 40. beginCharge then lowers the per-use counter to the current
     * mode's length.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        return MAX_CHARGE_TIME;
    }

    /**
     * Computed from the three per-mode times, giving 40. It is also the fallback for unknown modes
     * and for non-player users.
     */
    private static final int MAX_CHARGE_TIME = Math.max(CHARGE_TIME_RECORD, Math.max(CHARGE_TIME_PREVIEW, CHARGE_TIME_CONVERT));

    // Preference slot 4 holds the selected staff mode.
    private static byte modeOf(Player player) {
        return StaffPreferences.signed(player, 4);
    }

    /**
     * Example: preview mode gives 5 ticks and convert gives 40. An unrecognized byte gives 40.
     */
    public static int chargeDuration(Player player) {
        return switch (modeOf(player)) {
            case MODE_RECORD -> CHARGE_TIME_RECORD;
            case MODE_PREVIEW -> CHARGE_TIME_PREVIEW;
            case MODE_CONVERT -> CHARGE_TIME_CONVERT;
            default -> MAX_CHARGE_TIME;
        };
    }

    /**
     * Starts using the item, then overwrites player.f_20936_ with the mode's duration. The tick
     * handler computes elapsed time as duration minus remaining ticks, so the two values must
     * agree or the elapsed count would start above zero.
     */
    private static void beginCharge(Player player, InteractionHand hand) {
        player.m_6672_(hand);
        player.f_20936_ = chargeDuration(player);
    }

    /**
     * Area 0 aims at a block. Any other area ignores aim and targets x and z offset by 8 from the
     * current chunk's m_45604_ and m_45605_ values, at the Y of player.m_20183_().
     */
    public static BlockPos resolveTarget(Player player) {
        if (areaOf(player) == 0) {
            return aimTarget(player);
        }
        ChunkPos chunk = player.m_146902_();
        return new BlockPos(chunk.m_45604_() + 8, player.m_20183_().m_123342_(), chunk.m_45605_() + 8);
    }

    // Preset areas use fixed half widths; otherwise the width stored in preference slot 5 is used.
    public static int resolveHalfWidth(Player player) {
        // Example: area 1 gives 8, which converts a 16-wide square. Area 2 gives 24, or 48 wide.
        // Any other area, including 0, uses the custom value in slot 5.
        return switch (areaOf(player)) {
            case 1 -> 8;
            case 2 -> 24;
            default -> StaffPreferences.value(player, 5);
        };
    }

    /**
     * Signed byte in preference slot 6. 0 means the target comes from the aimed block.
     */
    public static byte areaOf(Player player) {
        return StaffPreferences.signed(player, 6);
    }

    public static boolean boxHintOn(Player player) {
        return StaffPreferences.flag(player, 7);
    }

    /**
     * Casts to ServerPlayer unchecked. It is only reached from the server branch of the use-finish
     * handler. It writes 1 or 0 into slot 7 and shows a message for 60.
     */
    private static void toggleBoxHint(Player player) {
        boolean next = !boxHintOn(player);
        StaffPreferenceService.update((ServerPlayer) player, 7, next ? 1 : 0, 0L);
        PacketWildBiomeMessage.sendToPlayer(
                (ServerPlayer) player,
                Component.m_237115_(next
                        ? "message.goeticlegacy.wild_biome.box_hint_on"
                        : "message.goeticlegacy.wild_biome.box_hint_off"),
                60
        );
    }

    /**
     * For aimed areas the target captured when use began is preferred, so it does not follow the
     * crosshair during the 40-tick charge. It falls back to a fresh aim when nothing is stored.
     * Chunk-based areas are always recomputed.
     */
    private static BlockPos resolveEffectiveTarget(Player player, ItemStack staff) {
        if (areaOf(player) != 0) {
            return resolveTarget(player);
        }
        BlockPos stored = WildBiomeStaffState.getChargeTarget(staff);
        return stored != null ? stored : resolveTarget(player);
    }

    /**
     * Gates the charge per mode. Record needs a valid brew. Convert also needs a recorded biome.
     * Preview needs nothing. A failed check shows an action-bar message and returns without
     * starting to use the item, and an unknown mode returns m_19098_ without charging.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack staff = player.m_21120_(hand);
        byte mode = modeOf(player);

        switch (mode) {
            case MODE_RECORD -> {
                ItemStack brew = getBrewStack(staff);
                if (!isValidTransmutationBrew(brew)) {
                    msg(player, "message.goeticlegacy.wild_biome.no_brew");
                    return InteractionResultHolder.m_19100_(staff);
                }
                beginCharge(player, hand);
                return InteractionResultHolder.m_19096_(staff);
            }
            case MODE_PREVIEW -> {
                beginCharge(player, hand);
                return InteractionResultHolder.m_19096_(staff);
            }
            case MODE_CONVERT -> {
                ItemStack brew = getBrewStack(staff);
                if (!isValidTransmutationBrew(brew) || !hasRecordedBiomeInBrew(brew)) {
                    msg(player, "message.goeticlegacy.wild_biome.no_biome_recorded");
                    return InteractionResultHolder.m_19100_(staff);
                }
                // The convert target is captured only when world.f_46443_ is false. That is also
                // the only side on which the finish and release handlers clear it.
                if (!world.f_46443_) {
                    WildBiomeStaffState.storeChargeTarget(staff, resolveTarget(player));
                }
                beginCharge(player, hand);
                return InteractionResultHolder.m_19096_(staff);
            }
        }

        return InteractionResultHolder.m_19098_(staff);
    }

    /**
     * chargeTime counts up from 0 as remainingTicks falls. Every 2 ticks, where world.f_46443_ is
     * true, charge particles spawn, plus record particles in record mode. At chargeTime 1 on the
     * other side a sound plays. Every 4 ticks in convert mode, wind particles gather at the
     * effective target.
     */
    @Override
    public void m_5929_(Level world, LivingEntity entity, ItemStack stack, int remainingTicks) {
        Player owner = entity instanceof Player p ? p : null;
        // A non-player user has no preferences, so it is treated as record mode with the 40-tick
        // maximum.
        byte mode = owner != null ? modeOf(owner) : MODE_RECORD;
        int duration = owner != null ? chargeDuration(owner) : MAX_CHARGE_TIME;
        int chargeTime = duration - remainingTicks;

        if (world.f_46443_ && chargeTime > 0 && chargeTime % 2 == 0) {
            spawnChargeParticles(world, entity, chargeTime, duration);
        }

        if (!world.f_46443_ && chargeTime == 1) {
            world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
        }

        if (mode == MODE_CONVERT
                && chargeTime > 0 && chargeTime % 4 == 0
                && world instanceof ServerLevel sw && entity instanceof Player player) {
            BlockPos target = resolveEffectiveTarget(player, stack);
            // Spreads each wind particle randomly within ±2 blocks of the target centre on x and
            // z, and up to one block higher.
            double dx = (world.f_46441_.m_188500_() - 0.5D) * 4.0D;
            double dz = (world.f_46441_.m_188500_() - 0.5D) * 4.0D;
            double px = target.m_123341_() + 0.5D + dx;
            double py = target.m_123342_() + 0.5D + world.f_46441_.m_188500_();
            double pz = target.m_123343_() + 0.5D + dz;
            // Example: at chargeTime 20 of 40, progress is 0.5. Math.max guards against dividing
            // by a zero duration.
            float progress = (float) chargeTime / Math.max(1, duration);
            int width = Mth.m_269140_(progress, 4, 10);
            sw.m_8767_(
                    new WindGatherParticleOption(
                            0.2F, 0.9F, 0.3F, width, 0.3F, 40, player.m_19879_()),
                    px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        if (mode == MODE_RECORD) {
            if (world.f_46443_ && chargeTime > 0 && chargeTime % 2 == 0) {
                spawnRecordParticles(world, entity, chargeTime, duration);
            }
        }
    }

    /**
     * Runs the mode action only where world.f_46443_ is false and the user is a player, which
     * makes the ServerLevel and ServerPlayer casts valid. Convert always clears the stored target
     * afterwards, whether or not the conversion succeeded.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity entity) {
        if (world.f_46443_ || !(entity instanceof Player player)) {
            return stack;
        }

        byte mode = modeOf(player);

        switch (mode) {
            case MODE_RECORD -> handleRecordMode((ServerLevel) world, (ServerPlayer) player, stack);
            case MODE_PREVIEW -> toggleBoxHint(player);
            case MODE_CONVERT -> { handleConvertMode((ServerLevel) world, player, stack); WildBiomeStaffState.clearChargeTarget(stack); }
        }

        return stack;
    }

    /**
     * Releasing a convert charge early also drops the stored target so it does not stay on the
     * stack.
     */
    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity entity, int remainingTicks) {
        if (world.f_46443_ || !(entity instanceof Player player)) {
            return;
        }
        if (modeOf(player) == MODE_CONVERT) {
            WildBiomeStaffState.clearChargeTarget(stack);
        }
    }

    /**
     * Checks are ordered so that no soul energy is taken unless every check passes: affordability,
     * then a valid brew, then a biome at the target. When player.m_7500_() is true, the cost is
     * neither checked nor taken.
     */
    private void handleRecordMode(ServerLevel level, ServerPlayer player, ItemStack staff) {
        int recordCost = Config.read(Config.TOOLS.wildBiomeStaff.recordSoulCost);
        if (recordCost > 0 && !player.m_7500_()
                && !GoetySoulEnergyHelper.hasSoulEnergy(player, recordCost)) {
            msg(player, "message.goeticlegacy.wild_biome.no_soul");
            return;
        }

        ItemStack brew = getBrewStack(staff);
        if (!isValidTransmutationBrew(brew)) {
            msg(player, "message.goeticlegacy.wild_biome.no_brew");
            return;
        }

        // Recording always uses the aimed block, whatever the area setting.
        BlockPos chargeTarget = recordTarget(player);
        ResourceKey<Biome> currentBiome = level.m_204166_(chargeTarget).m_203543_().orElse(null);

        if (currentBiome == null) {
            msg(player, "message.goeticlegacy.wild_biome.no_biome_here");
            return;
        }

        if (recordCost > 0 && !player.m_7500_()) {
            GoetySoulEnergyHelper.consumeSoulEnergy(player, recordCost);
        }
        // The biome is written into the deserialized copy, so the copy must be saved back into the
        // staff or the recording is lost.
        setRecordedBiomeInBrew(brew, currentBiome);
        setBrewStack(staff, brew);

        // Example: "minecraft:plains" becomes the translation key "biome.minecraft.plains".
        String biomeKey = "biome." + currentBiome.m_135782_().toString().replace(":", ".");
        PacketWildBiomeMessage.sendToPlayer(
                player,
                "message.goeticlegacy.wild_biome.brew_recorded",
                120,
                Component.m_237115_(biomeKey)
        );
    }

    /**
     * Validates the brew, the cost and the recorded biome in that order, then charges and
     * converts. The converted square is half times 2 wide, so half 8 gives 16 by 16. Afterwards it
     * may consume the brew, spawns a circle entity, plays effects and notifies clients within 64
     * blocks of the target in the same dimension.
     */
    private void handleConvertMode(ServerLevel level, Player player, ItemStack staff) {
        ItemStack brew = getBrewStack(staff);
        if (!isValidTransmutationBrew(brew)) {
            msg(player, "message.goeticlegacy.wild_biome.no_brew");
            return;
        }

        int convertCost = Config.read(Config.TOOLS.wildBiomeStaff.convertSoulCost);
        if (convertCost > 0 && !player.m_7500_()
                && !GoetySoulEnergyHelper.hasSoulEnergy(player, convertCost)) {
            msg(player, "message.goeticlegacy.wild_biome.no_soul");
            return;
        }

        ResourceKey<Biome> targetBiome = getRecordedBiomeFromBrew(brew);
        if (targetBiome == null) {
            msg(player, "message.goeticlegacy.wild_biome.brew_empty");
            return;
        }

        // Resolved before anything is spent, using the target stored on the staff when one exists.
        BlockPos target = resolveEffectiveTarget(player, staff);
        int half = resolveHalfWidth(player);

        if (convertCost > 0 && !player.m_7500_()) {
            GoetySoulEnergyHelper.consumeSoulEnergy(player, convertCost);
        }
        convertBiomeArea(level, target, targetBiome, half * 2);

        // Set to true on every successful conversion, not only the first.
        player.getPersistentData().m_128379_("GoeticLegacyFirstWildBiomeConversion", true);

        PacketWildBiomeMessage.sendToPlayer(
                (ServerPlayer) player,
                Component.m_237110_("message.goeticlegacy.wild_biome.converted",
                        half * 2,
                        half * 2,
                        Component.m_237115_("biome." + targetBiome.m_135782_().toString().replace(":", "."))
                ),
                120
        );

        // Small chance to use up one brew per conversion
        if (level.f_46441_.m_188501_() < 0.05F) {
            // A 5% roll (below 0.05) removes one brew. An emptied brew clears the key, and
            // otherwise the reduced count is written back, because the brew is a copy.
            brew.m_41774_(1);
            if (brew.m_41619_()) {
                setBrewStack(staff, ItemStack.f_41583_);
            } else {
                setBrewStack(staff, brew);
            }
        }

        // The circle is sized with the half width, not the full width, and is given a 50-tick job
        // centred on the target block.
        WildBiomeCircleEntity circle =
                new WildBiomeCircleEntity(ModEntities.WILD_BIOME_CIRCLE.get(), level);
        circle.m_6034_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        circle.setSize(half, half);
        circle.setTotalJobTicks(50);
        level.m_7967_(circle);

        spawnConversionParticles(level, player, target, half);
        level.m_6263_(null, target.m_123341_(), target.m_123342_(), target.m_123343_(),
                ModSounds.WILD_PREPARE_SPELL.get(), SoundSource.PLAYERS, 1.5F, 0.8F);
        level.m_6263_(null, target.m_123341_(), target.m_123342_(), target.m_123343_(),
                SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.5F);

        // PacketBiomeConversion carries the half width. Players within 64 blocks of the target in
        // this dimension receive it.
        ModNetwork.INSTANCE.send(
                PacketDistributor.NEAR.with(
                        PacketDistributor.TargetPoint.p(
                                target.m_123341_(), target.m_123342_(), target.m_123343_(),
                                64.0,
                                level.m_46472_())),
                new PacketBiomeConversion(target, half));
    }

    /**
     * Takes the full width, which is double the half width the caller resolved.
     */
    private void convertBiomeArea(ServerLevel level, BlockPos center, ResourceKey<Biome> targetKey, int width) {
        BiomeConversionHelper.convertBiomeArea(level, center, targetKey, width);
    }

    /**
     * Ray-casts 20 blocks and returns the hit block. On a miss it returns the block 10 blocks
     * along m_20154_ from m_20299_(1.0F), so a position is always produced, even in open air.
     */
    public static BlockPos aimTarget(Player player) {
        HitResult hit = player.m_19907_(20.0, 1.0F, false);
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            return ((BlockHitResult) hit).m_82425_();
        }
        Vec3 look = player.m_20154_().m_82490_(10.0)
                .m_82549_(player.m_20299_(1.0F));
        return BlockPos.m_274446_(look);
    }

    /**
     * Always the aimed block, regardless of the area preference.
     */
    public static BlockPos recordTarget(Player player) {
        return aimTarget(player);
    }

    /**
     * Always spawns one smoke puff above the bounding box. Past half progress a second tighter
     * puff is added, and past three quarters a wider third one. Example with 40 ticks, sampled on
     * even ticks: the second starts at chargeTime 22 and the third at 32.
     */
    private static void spawnChargeParticles(Level world, LivingEntity entity, int chargeTime, int totalTime) {
        double x = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;
        double y = entity.m_20191_().f_82292_ + 0.5;
        double z = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 0.6;

        ParticleOptions particle = createMagicSmokeParticle(
                8965256,
                2976301,
                30,
                0.25F,
                -0.03F
        );

        world.m_7106_(particle, x, y, z, 0, 0, 0);

        float progress = (float) chargeTime / Math.max(totalTime, 1);

        if (progress > 0.5f) {
            world.m_7106_(
                    createMagicSmokeParticle(
                            8965256,
                            2976301,
                            25,
                            0.2F,
                            -0.02F
                    ),
                    x + (world.f_46441_.m_188500_() - 0.5) * 0.3,
                    y + world.f_46441_.m_188500_() * 0.15,
                    z + (world.f_46441_.m_188500_() - 0.5) * 0.3,
                    0, 0, 0
            );
        }

        if (progress > 0.75f) {
            world.m_7106_(
                    createMagicSmokeParticle(
                            11206570,
                            4500036,
                            20,
                            0.35F,
                            -0.04F
                    ),
                    entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 1.2,
                    y + world.f_46441_.m_188500_() * 0.3,
                    entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 1.2,
                    0, 0, 0
            );
        }
    }

    /**
     * Two particles sit on opposite sides of a circle (offset by π). Their angle advances 0.5
     * radians per charge tick, and the radius grows from 0.8 to 1.2 while the height rises by 0.8
     * with progress. Past half progress one extra random particle is added.
     */
    private static void spawnRecordParticles(Level world, LivingEntity entity, int chargeTime, int totalTime) {
        float progress = (float) chargeTime / Math.max(totalTime, 1);
        double angle = chargeTime * 0.5D;
        double radius = 0.8 + progress * 0.4;

        for (int i = 0; i < 2; i++) {
            double a = angle + i * Math.PI;
            double px = entity.m_20185_() + Math.cos(a) * radius;
            double pz = entity.m_20189_() + Math.sin(a) * radius;
            double py = entity.m_20191_().f_82289_ + 0.5 + progress * 0.8 + (world.f_46441_.m_188500_() - 0.5) * 0.3;
            world.m_7106_(ParticleTypes.f_123748_, px, py, pz, 0, 0.02, 0);
        }

        if (progress > 0.5f) {
            double px = entity.m_20185_() + (world.f_46441_.m_188500_() - 0.5) * 0.8;
            double pz = entity.m_20189_() + (world.f_46441_.m_188500_() - 0.5) * 0.8;
            double py = entity.m_20191_().f_82289_ + 0.5 + world.f_46441_.m_188500_() * 0.6;
            world.m_7106_(ParticleTypes.f_123748_, px, py, pz, 0, 0.05, 0);
        }
    }

    private static ParticleOptions createMagicSmokeParticle(int from, int to, int duration, float size, float gravity) {
        return new MagicSmokeParticleOption(from, to, duration, size, gravity);
    }

    /**
     * radius is the half width. It sets the shockwave size, a 0.6-radius ring of four vertical
     * bursts, a random scatter across the full square, a 16-point smoke ring at the edge and an
     * 8-point wind ring at 0.8 of it.
     */
    private static void spawnConversionParticles(ServerLevel level, Player player, BlockPos center, int radius) {
        int color = 0x88CC88;
        // Splits 0x88CC88 into channels. Example: 0x88 is 136, giving 0.533 for red and blue, and
        // 0xCC is 204, giving 0.8 for green.
        float r = ((color & 0xFF0000) >> 16) / 255.0F;
        float g = ((color & 0xFF00) >> 8) / 255.0F;
        float b = (color & 0xFF) / 255.0F;

        level.m_8767_(
                new ShockwaveParticleOption(r, g, b,
                        radius * 2.0F,
                        radius * 0.5F,
                        0,
                        20,
                        true),
                center.m_123341_() + 0.5,
                center.m_123342_() + 0.5,
                center.m_123343_() + 0.5,
                1, 0, 0, 0, 0
        );

        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2;
            double ox = Math.cos(angle) * radius * 0.6;
            double oz = Math.sin(angle) * radius * 0.6;
            level.m_8767_(
                    new VerticalCircleExplodeParticleOption(r, g, b, 3.0F, 20),
                    center.m_123341_() + 0.5 + ox,
                    center.m_123342_() + 0.5,
                    center.m_123343_() + 0.5 + oz,
                    1, 0, 0, 0, 0
            );
        }

        for (int i = 0; i < 20; i++) {
            // Scatters each particle over ±radius around the centre on x and z, and up to 2 blocks
            // high.
            double px = center.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2;
            double pz = center.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * radius * 2;
            level.m_8767_(ParticleTypes.f_123748_,
                    px, center.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 2.0, pz,
                    1, 0, 0.1, 0, 0.5);
        }

        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            level.m_8767_(
                    new MagicSmokeParticleOption(
                            8965256,
                            2976301,
                            40, 0.4F, -0.02F),
                    px, center.m_123342_() + 0.2, pz,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }

        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            double px = center.m_123341_() + 0.5 + Math.cos(angle) * radius * 0.8;
            double pz = center.m_123343_() + 0.5 + Math.sin(angle) * radius * 0.8;
            level.m_8767_(
                    new WindGatherParticleOption(r, g, b, 12, 0.4f, 40, player.m_19879_()),
                    px, center.m_123342_() + 0.2 + level.f_46441_.m_188500_(), pz,
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }
    }

    /**
     * Shows the equipped brew, then either its recorded biome or an empty notice, or a no-brew
     * notice when nothing is stored.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wild_biome.desc1"));
        tooltip.add(Component.m_237119_());

        ItemStack brew = getBrewStack(stack);
        if (!brew.m_41619_()) {
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.wild_biome.brew_equipped",
                    brew.m_41786_().m_6881_().m_130940_(ChatFormatting.GOLD)));

            ResourceKey<Biome> recorded = getRecordedBiomeFromBrew(brew);
            if (recorded != null) {
                tooltip.add(Component.m_237110_("tooltip.goeticlegacy.wild_biome.selected_biome",
                        Component.m_237115_("biome." + recorded.m_135782_().toString().replace(":", "."))
                                .m_130940_(ChatFormatting.GOLD)));
            } else {
                tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wild_biome.brew_empty").m_130940_(ChatFormatting.DARK_PURPLE));
            }
        } else {
            tooltip.add(Component.m_237115_("tooltip.goeticlegacy.wild_biome.no_brew").m_130940_(ChatFormatting.DARK_PURPLE));
        }

        // Key names are looked up through ClientDistUtil only on a client distribution.
        if (FMLEnvironment.dist.isClient()) {
            Component radialKey = ClientDistUtil.getToolRadialKeyName().m_6881_().m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.wild_biome.radial_hint", radialKey));
        }

        if (FMLEnvironment.dist.isClient()) {
            Component menuKey = ClientDistUtil.getToolMenuKeyName().m_6881_().m_130940_(ChatFormatting.GOLD);
            tooltip.add(Component.m_237110_("tooltip.goeticlegacy.wild_biome.container_hint", menuKey));
        }
    }

    /**
     * Sends an action-bar message only to a ServerPlayer. When the caller's player is not one, the
     * call does nothing.
     */
    private static void msg(Player player, String key, Object... args) {
        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        // The renderer is created on the first getCustomRenderer call and then reused by every
        // later call.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (isterRenderer == null) {
                    isterRenderer = new WildBiomeStaffRenderer(
                            ClientDistUtil.getBlockEntityRenderDispatcher(),
                            ClientDistUtil.getEntityModelSet());
                }
                return (BlockEntityWithoutLevelRenderer) isterRenderer;
            }
        });
    }

    /**
     * A static shared by all instances, holding the lazily created WildBiomeStaffRenderer.
     */
    private static Object isterRenderer;
}
