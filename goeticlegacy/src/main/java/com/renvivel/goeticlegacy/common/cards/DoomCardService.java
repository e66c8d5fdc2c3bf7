/*
 * Server-side logic for doom cards, which seal a player's own servant into a card and later spawn
 * it back with tier-based stat bonuses. Capture runs canCapture, then snapshots the mob into the
 * card's "GoeticDoomCard" tag and discards it from the world. Release rebuilds the mob from that
 * snapshot, rechecks it, places it at the clicked block, and applies tier attributes before adding
 * it to the level. Both paths consume or swap cards only after the world change succeeds, then
 * play sound and particles and send a visual-effect packet.
 */
package com.renvivel.goeticlegacy.common.cards;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.common.entities.ally.illager.Neollager;
import com.Polarice3.Goety.common.entities.ally.illager.cultist.WitchServant;
import com.Polarice3.Goety.common.entities.ally.illager.raider.ModRavager;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContainerPolicy;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.cards.PacketDoomCardVfx;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 末日卡"收复 / 释放 / 应用属性"的统一服务层。
 */
public final class DoomCardService {

    /**
     * No instances; every member is static.
     */
    private DoomCardService() {
    }

    /**
     * 判断 {@code player} 是否可以对 {@code target} 实施"收复"操作（写入末日卡）。
     * <ul>
     *   <li>目标必须是存活且未被移除的、受支持的仆役类型；</li>
     *   <li>{@link PhylacteryContainerPolicy} 必须允许收纳该实体；</li>
     *   <li>带有限寿命的 {@link Owned} 不收复；</li>
     *   <li>仅玩家自己的仆役才能收复。</li>
     * </ul>
     */
    public static boolean canCapture(Player player, LivingEntity target) {
        // Null, dead or already-removed targets are rejected before any type or ownership checks
        // run.
        if (player == null || target == null || !target.m_6084_() || target.m_213877_()) {
            return false;
        }
        if (!(target instanceof Mob mob)) {
            return false;
        }
        if (!isSupportedIllagerServantType(mob)) {
            return false;
        }
        if (!PhylacteryContainerPolicy.canCapture(mob)) {
            return false;
        }
        // Summons with a limited lifespan, or with ticks left on one, are refused so temporary
        // minions cannot be stored.
        if (mob instanceof Owned owned && (owned.limitedLifespan || owned.limitedLifeTicks > 0)) {
            return false;
        }
        return isOwnedBy(mob, player);
    }

    /**
     * The blacklist tag is checked first, so a type carrying both tags is still rejected; after
     * the tags, four servant classes are accepted by instance check.
     */
    public static boolean isSupportedIllagerServantType(Entity entity) {
        if (entity == null) {
            return false;
        }
        EntityType<?> type = entity.m_6095_();
        if (type.m_204039_(DoomCardData.BLACKLIST_ENTITY_TAG)) {
            return false;
        }
        if (type.m_204039_(DoomCardData.CAPTURABLE_ENTITY_TAG)) {
            return true;
        }
        return entity instanceof AbstractIllagerServant
                || entity instanceof Neollager
                || entity instanceof WitchServant
                || entity instanceof ModRavager;
    }

    /**
     * 释放末日卡内封存实体时的安全边界：
     * <ul>
     *   <li>黑名单实体始终不可释放；</li>
     *   <li>受支持的仆役类型或 {@link IOwned} 实体允许释放。</li>
     * </ul>
     */
    public static boolean canReleaseSealedEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        // The blacklist is checked here as well because an IOwned entity would otherwise pass
        // through the second branch without any tag check.
        if (entity.m_6095_().m_204039_(DoomCardData.BLACKLIST_ENTITY_TAG)) {
            return false;
        }
        return isSupportedIllagerServantType(entity) || entity instanceof IOwned;
    }

    /**
     * For IOwned mobs, the live owner's UUID decides first, then the stored owner id. The helper
     * is consulted only when the mob is not IOwned or both are null, so a mismatching owner
     * returns false without reaching it.
     */
    private static boolean isOwnedBy(Mob mob, Player player) {
        if (mob instanceof IOwned owned) {
            LivingEntity owner = owned.getTrueOwner();
            if (owner != null) {
                return owner.m_20148_().equals(player.m_20148_());
            }
            UUID ownerId = owned.getOwnerId();
            if (ownerId != null) {
                return ownerId.equals(player.m_20148_());
            }
        }
        return GoetyServantHelper.isOwnedByPlayer(mob, player);
    }

    /**
     * 执行"收复动作"：把目标实体写入末日卡，删除世界实体，并把发起命令的末日卡消
     * 耗掉 1 张（若玩家处于创造模式则保留）。
     *
     * @param player 触发收复的玩家
     * @param hand   末日卡所在手（消耗/替换用）
     * @param target 待收复的对象
     * @return 收复成功返回 {@link InteractionResult#CONSUME}；
     *         前置检查失败返回 {@link InteractionResult#PASS}（要让 vanilla 默认行为继续接力）；
     *         收复中途失败返回 {@link InteractionResult#FAIL}。
     */
    public static InteractionResult tryCapture(ServerPlayer player, InteractionHand hand, LivingEntity target) {
        ItemStack stack = player.m_21120_(hand);
        // A card that already holds a servant is not a capture tool; PASS lets other handling
        // proceed.
        if (!stack.m_150930_(ModItems.DOOM_CARD.get()) || DoomCardData.hasServant(stack)) {
            return InteractionResult.PASS;
        }
        if (!canCapture(player, target)) {
            return InteractionResult.PASS;
        }
        Mob mob = (Mob) target;
        String typeId = DoomCardData.registryId(mob);
        if (typeId == null) {
            return InteractionResult.FAIL;
        }

        // Tier is never below 1, so an untiered mob is sealed as tier 1.
        int existingTier = Math.max(1, DoomCardData.entityTier(mob));
        // The snapshot and the dimensions are read before the mob is discarded, because afterwards
        // the entity is gone from the world.
        CompoundTag capturedData = DoomCardData.captureMobData(mob);
        CompoundTag capturedRoot = DoomCardData.writeCapturedTag(typeId, capturedData, existingTier, false);

        ServerLevel level = (ServerLevel) mob.m_9236_();
        Vec3 pos = mob.m_20182_();
        float mobWidth = clampDimension(mob.m_20205_(), 0.6f);
        float mobHeight = clampDimension(mob.m_20206_(), 1.95f);
        mob.m_142687_(Entity.RemovalReason.DISCARDED);

        // A single non-creative card is rewritten in place. Otherwise a new filled card is
        // created: outside creative one card is taken from the stack, and in creative the original
        // stays, so the filled card is an extra.
        if (!player.m_150110_().f_35937_ && stack.m_41613_() == 1) {
            // 直接就地改写，避免替换槽位引起的物品栏抖动。
            stack.m_41784_().m_128365_("GoeticDoomCard", capturedRoot);
        } else {
            ItemStack filled = new ItemStack(ModItems.DOOM_CARD.get());
            filled.m_41784_().m_128365_("GoeticDoomCard", capturedRoot);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            ItemHandlerHelper.giveItemToPlayer(player, filled);
        }

        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12404_, SoundSource.PLAYERS, 0.9F, 0.75F);
        level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_ + mobHeight * 0.5, pos.f_82481_, 8, 0.3, 0.4, 0.3, 0.02);
        // Width and height are clamped copies used only for the effect; the position was saved
        // before the discard.
        broadcastTransferVfx(false, player, level, pos, mobWidth, mobHeight, existingTier, hand);

        AdvancementUtil.award(player, "doom_card_seal", "seal");
        // The transcendent advancement is granted only when the sealed tier already reaches the
        // configured maximum.
        if (existingTier >= DoomCardData.maxTier()) {
            AdvancementUtil.award(player, "doom_card_transcendent", "transcendent");
        }
        return InteractionResult.CONSUME;
    }

    /**
     * 执行"释放动作"：从末日卡读取实体快照，在世界方块交互点还原实体，然后消耗末日卡。
     */
    public static InteractionResult tryRelease(ServerPlayer player, InteractionHand hand, BlockPos clickedPos, Direction face) {
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_150930_(ModItems.DOOM_CARD.get()) || !DoomCardData.hasServant(stack)) {
            return InteractionResult.PASS;
        }
        String typeId = DoomCardData.entityTypeId(stack);
        CompoundTag entityData = DoomCardData.copyEntityData(stack);
        // A card that claims a servant but lacks a type id or entity data fails without being
        // consumed.
        if (typeId == null || entityData == null) {
            return InteractionResult.FAIL;
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        // An unknown or unparsable type id gives FAIL, leaving the card intact.
        EntityType<?> entityType = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
        if (entityType == null) {
            return InteractionResult.FAIL;
        }
        ServerLevel level = player.m_284548_();
        Entity created = entityType.m_20615_(level);
        // The type is checked on a freshly created entity, before any stored data is loaded, so
        // blacklisted or unsupported types are refused with a red status message.
        if (!(created instanceof Mob mob) || !canReleaseSealedEntity(mob)) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.doom_card.release_blocked").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // If the clicked block has an empty collision shape, the mob spawns inside it; otherwise
        // it spawns in the neighbouring block on the clicked face. Either way it is centred with
        // +0.5 on x and z.
        BlockPos spawnPos = level.m_8055_(clickedPos).m_60812_(level, clickedPos).m_83281_()
                ? clickedPos
                : clickedPos.m_121945_(face);
        double x = spawnPos.m_123341_() + 0.5;
        double y = spawnPos.m_123342_();
        double z = spawnPos.m_123343_() + 0.5;

        CompoundTag loadTag = DoomCardData.sanitizeEntityData(entityData);
        // The type id is written back into the cleaned tag so the loaded data names the same type
        // the entity was created from.
        loadTag.m_128359_("id", typeId);
        mob.m_20258_(loadTag);
        // Policy and lifespan are rechecked after loading, because the stored data can set fields
        // the empty entity did not have.
        if (!PhylacteryContainerPolicy.canCapture(mob)
                || (mob instanceof Owned ownedMob && (ownedMob.limitedLifespan || ownedMob.limitedLifeTicks > 0))) {
            return InteractionResult.FAIL;
        }

        // 重置世界定位与唯一身份，避免末日卡内的 UUID / 坐标污染生成后的实体。
        mob.m_20084_(UUID.randomUUID());
        // Position, body and head yaw are set after loading so the player's facing replaces
        // whatever rotation the snapshot carried.
        mob.m_7678_(x, y, z, player.m_146908_(), 0.0F);
        mob.m_5616_(player.m_146908_());
        mob.m_5618_(player.m_146908_());
        // If the mob collides at the spot, one retry is made a block higher; a second collision
        // fails without consuming the card.
        if (!fitsAt(level, mob)) {
            mob.m_7678_(x, y + 1.0, z, player.m_146908_(), 0.0F);
            if (!fitsAt(level, mob)) {
                return InteractionResult.FAIL;
            }
        }
        if (mob instanceof IOwned owned) {
            owned.setTrueOwner(player);
        }

        // Tier comes from the card, not the snapshot, and is at least 1; the fresh-upgrade flag
        // decides whether the mob is healed to its new maximum.
        int tier = Math.max(1, DoomCardData.tier(stack));
        boolean freshUpgrade = DoomCardData.isFreshUpgrade(stack);
        DoomCardData.setEntityTier(mob, tier);
        applyTierAttributes(mob, tier, freshUpgrade);

        if (!level.m_7967_(mob)) {
            // 末日卡仍带着完整的实体快照，释放失败时不消耗卡片。
            return InteractionResult.FAIL;
        }

        // Outside creative one filled card is spent and a blank card returned: it takes the hand
        // slot when the stack became empty, otherwise it goes to the inventory.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
            ItemStack blank = new ItemStack(ModItems.DOOM_CARD.get());
            if (stack.m_41619_()) {
                player.m_21008_(hand, blank);
            } else {
                ItemHandlerHelper.giveItemToPlayer(player, blank);
            }
        }

        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 0.85F, 0.85F);
        float mobWidth = clampDimension(mob.m_20205_(), 0.6f);
        float mobHeight = clampDimension(mob.m_20206_(), 1.95f);
        level.m_8767_(ParticleTypes.f_123762_, mob.m_20185_(), mob.m_20186_() + mobHeight * 0.5, mob.m_20189_(), 8, 0.3, 0.4, 0.3, 0.02);
        broadcastTransferVfx(true, player, level, mob.m_20182_(), mobWidth, mobHeight, tier, hand);
        return InteractionResult.CONSUME;
    }

    /**
     * NaN, infinite, zero or negative sizes fall back to the given default; other values are
     * clamped to 0.25–64, so 0.1 becomes 0.25 and 100 becomes 64.
     */
    private static float clampDimension(float value, float fallback) {
        if (!Float.isFinite(value) || value <= 0.0F) {
            return fallback;
        }
        return Math.max(0.25F, Math.min(64.0F, value));
    }

    /**
     * Sends the capture or release effect to the player and to every client tracking that player.
     */
    private static void broadcastTransferVfx(boolean release, ServerPlayer player,
                                             ServerLevel level, Vec3 targetPos,
                                             float width, float height, int tier,
                                             InteractionHand hand) {
        if (!PacketDoomCardVfx.isValidPosition(targetPos)) {
            return;
        }
        // The tier sent is clamped to 1–10, so tier 0 is sent as 1 and tier 12 as 10; the off-hand
        // flag and current game time travel with it.
        int clampedTier = Math.max(1, Math.min(10, tier));
        PacketDoomCardVfx packet = new PacketDoomCardVfx(
                release,
                player.m_20148_(),
                level.m_46472_().m_135782_(),
                targetPos,
                width,
                height,
                clampedTier,
                hand == InteractionHand.OFF_HAND,
                level.m_46467_()
        );
        ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
    }

    /**
     * True when the mob's current bounding box collides with no blocks or entities at its
     * position.
     */
    private static boolean fitsAt(ServerLevel level, Mob mob) {
        AABB box = mob.m_20191_();
        return level.m_45756_(mob, box);
    }

    /**
     * 把末日卡的等级加成真正写回到实体属性上，并按"是否需要补满血"决定是否写新鲜 HP。
     *
     * @param entity   目标实体
     * @param tier     要施加的等级
     * @param healToFull 是否将当前血量拉到 maxHealth
     */
    public static void applyTierAttributes(LivingEntity entity, int tier, boolean healToFull) {
        if (entity == null) {
            return;
        }
        // Health and max health are read before modifiers change, so the later clamp can compare
        // against the old values.
        float previousHealth = entity.m_21223_();
        float previousMax = entity.m_21233_();

        applyHealthModifier(entity, tier);
        applyFlatModifier(entity.m_21051_(Attributes.f_22284_),
                DoomCardData.ARMOR_MODIFIER_UUID, "doom_card_tier_armor",
                DoomCardData.armorBonusForTier(tier));
        applyFlatModifier(entity.m_21051_(Attributes.f_22285_),
                DoomCardData.TOUGHNESS_MODIFIER_UUID, "doom_card_tier_toughness",
                DoomCardData.toughnessBonusForTier(tier));

        float newMax = entity.m_21233_();
        // With healToFull the mob is set to its new maximum; otherwise health is only lowered when
        // it exceeds a smaller new maximum, e.g. 30 of 30 becomes 20 when the maximum drops to 20.
        if (healToFull) {
            entity.m_21153_(newMax);
        } else if (previousMax > 0 && previousHealth > newMax) {
            entity.m_21153_(newMax);
        }
    }

    private static void applyHealthModifier(LivingEntity entity, int tier) {
        AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) {
            return;
        }
        // The entity type's registered default max health is preferred; the instance's own base
        // value is used only when no default is found.
        double defaultBase = resolveDefaultMaxHealth(entity, maxHealth.m_22115_());
        applyHealthModifierToInstance(maxHealth, defaultBase, tier,
                DoomCardData.useDefaultBaseAddition(),
                DoomCardData.healthBonusForTier(tier),
                DoomCardData.maxHealthBonusCap());
    }

    /**
     * 将末日卡等级加成写入指定属性实例。{@code defaultBaseHealth} 为该类型实体在 Forge 注册的原版基础最大生命；
     * 实际加成量按公式叠加，之后再按绝对上限做二分折算。
     */
    public static void applyHealthModifierToInstance(
            AttributeInstance maxHealth,
            double defaultBaseHealth,
            int tier,
            boolean useDefaultBaseAddition,
            double bonusFraction,
            double cap) {
        if (maxHealth == null) {
            return;
        }
        // The old card modifier is removed first, so withoutCard below measures max health without
        // any card bonus and reapplying is idempotent.
        maxHealth.m_22120_(DoomCardData.HEALTH_MODIFIER_UUID);
        // Tier 1 or lower, or a non-positive fraction, leaves no health modifier at all.
        if (tier <= 1 || bonusFraction <= 0) {
            return;
        }

        double withoutCard = maxHealth.m_22135_();
        AttributeModifier.Operation operation;
        double amount;
        // In addition mode the bonus is a flat share of the default base, e.g. 24 × 0.5 = 12;
        // otherwise the fraction is applied as MULTIPLY_BASE on the instance's base.
        if (useDefaultBaseAddition) {
            operation = AttributeModifier.Operation.ADDITION;
            amount = defaultBaseHealth * bonusFraction;
        } else {
            operation = AttributeModifier.Operation.MULTIPLY_BASE;
            amount = bonusFraction;
        }
        if (amount <= 0 || !Double.isFinite(amount)) {
            return;
        }
        maxHealth.m_22125_(new AttributeModifier(
                DoomCardData.HEALTH_MODIFIER_UUID, "doom_card_tier_health", amount, operation));
        // A cap of zero, negative or NaN means uncapped and the full amount stays.
        if (!(cap > 0)) {
            return;
        }
        double actualDelta = maxHealth.m_22135_() - withoutCard;
        // The cap limits the real gain in max health, measured after every other modifier is
        // applied, not the raw amount.
        if (!(actualDelta > cap && actualDelta > 0)) {
            return;
        }
        // Bisection over [0, amount] for 32 steps: lo only moves to values whose gain fits the
        // cap. Example: addition mode, amount 12, cap 10, so the gain equals mid and lo converges
        // to about 10.
        double lo = 0.0;
        double hi = amount;
        for (int i = 0; i < 32; i++) {
            double mid = 0.5 * (lo + hi);
            maxHealth.m_22120_(DoomCardData.HEALTH_MODIFIER_UUID);
            if (mid > 0 && Double.isFinite(mid)) {
                maxHealth.m_22125_(new AttributeModifier(
                        DoomCardData.HEALTH_MODIFIER_UUID, "doom_card_tier_health", mid, operation));
            }
            double delta = maxHealth.m_22135_() - withoutCard;
            if (delta <= cap) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // The final modifier uses lo, the largest tested value known to stay within the cap; if lo
        // stayed 0 no modifier is left.
        maxHealth.m_22120_(DoomCardData.HEALTH_MODIFIER_UUID);
        if (lo > 0 && Double.isFinite(lo)) {
            maxHealth.m_22125_(new AttributeModifier(
                    DoomCardData.HEALTH_MODIFIER_UUID, "doom_card_tier_health", lo, operation));
        }
    }

    private static double resolveDefaultMaxHealth(LivingEntity entity, double fallback) {
        try {
            @SuppressWarnings("unchecked")
            EntityType<? extends LivingEntity> type = (EntityType<? extends LivingEntity>) entity.m_6095_();
            AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
            if (supplier == null || !supplier.m_22258_(Attributes.f_22276_)) {
                return fallback;
            }
            return supplier.m_22253_(Attributes.f_22276_);
        } catch (ClassCastException | IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Replaces the modifier under a fixed UUID, so repeated calls never stack; a non-positive
     * amount leaves the attribute without one.
     */
    private static void applyFlatModifier(AttributeInstance instance, UUID uuid, String name, double amount) {
        if (instance == null) {
            return;
        }
        instance.m_22120_(uuid);
        if (amount > 0) {
            instance.m_22125_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }
}
