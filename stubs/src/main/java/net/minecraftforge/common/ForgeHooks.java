// Stand-in for Forge's net.minecraftforge.common.ForgeHooks (host type; the attack, damage, target, break, place, drop, loot and item attribute hooks of the game's flow).
package net.minecraftforge.common;

import com.google.common.collect.Lists;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ForgeHooks {
    /** For non-players: false when a listener cancelled the attack (players are handled by onPlayerAttack). */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource src, float amount) {
        return entity instanceof Player || !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    /** For players: false when a listener cancelled the attack. */
    public static boolean onPlayerAttack(LivingEntity entity, DamageSource src, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    /**
     * A player's melee attack may go on: AttackEntityEvent is not cancelled and the held item's
     * onLeftClickEntity does not take the click.
     */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(player, target))) {
            return false;
        }
        ItemStack stack = player.m_21205_();
        return stack.m_41619_() || !stack.m_41720_().onLeftClickEntity(stack, player, target);
    }

    /** A right-click on the entity: the cancelled EntityInteract event's result, else null. */
    public static net.minecraft.world.InteractionResult onInteractEntity(Player player, Entity entity, net.minecraft.world.InteractionHand hand) {
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, hand, entity);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }

    /** A right-click at a point of the entity: the cancelled EntityInteractSpecific event's result, else null. */
    public static net.minecraft.world.InteractionResult onInteractEntityAt(Player player, Entity entity,
            net.minecraft.world.phys.Vec3 localPos, net.minecraft.world.InteractionHand hand) {
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific(player, hand, entity, localPos);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }

    /** The hurt amount after listeners, 0 when cancelled. */
    public static float onLivingHurt(LivingEntity entity, DamageSource src, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    /** The damage amount after listeners, 0 when cancelled. */
    public static float onLivingDamage(LivingEntity entity, DamageSource src, float amount) {
        LivingDamageEvent event = new LivingDamageEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    public static ShieldBlockEvent onShieldBlock(LivingEntity blocker, DamageSource source, float blocked) {
        ShieldBlockEvent event = new ShieldBlockEvent(blocker, source, blocked);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    public static LivingChangeTargetEvent onLivingChangeTarget(LivingEntity entity, LivingEntity originalTarget,
                                                               LivingChangeTargetEvent.ILivingTargetType targetType) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(entity, originalTarget, targetType);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** The killer's looting level, as listeners of the looting event leave it. */
    public static int getLootingLevel(LivingEntity target, Entity killer, DamageSource cause) {
        int looting = killer instanceof LivingEntity living ? EnchantmentHelper.m_44836_(Enchantments.f_44982_, living) : 0;
        LootingLevelEvent event = new LootingLevelEvent(target, cause, looting);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getLootingLevel();
    }

    /** True when a listener cancelled the drops (then none land). */
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, int lootingLevel, boolean recentlyHit) {
        return MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops, lootingLevel, recentlyHit));
    }

    /**
     * The rolled loot after every global loot modifier loaded with the rolling level's server, in
     * order, the context naming the table. (Forge keeps the modifiers of the running server; the
     * stand-in, which runs several servers in one process, keeps them with each server.)
     */
    public static ObjectArrayList<ItemStack> modifyLoot(ResourceLocation lootTableId, ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        context.setQueriedLootTableId(lootTableId);
        for (IGlobalLootModifier modifier : context.m_78952_().m_7654_().getLootModifierManager().getAllLootMods()) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }

    /** An item's modifiers for the slot as the listeners of Forge's ItemAttributeModifierEvent leave them. */
    public static com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(
            ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot,
            com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> attributes) {
        net.minecraftforge.event.ItemAttributeModifierEvent event = new net.minecraftforge.event.ItemAttributeModifierEvent(stack, slot, attributes);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }

    /** The experience to drop for breaking the block, or -1 when a listener cancelled the break. */
    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer entityPlayer, BlockPos pos) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), entityPlayer);
        return MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getExpToDrop();
    }

    /**
     * A stack's use on a block on the server: the blocks the item's use-on sets are captured; when the use
     * consumes the click, BlockEvent.EntityPlaceEvent is posted for the first of them (the placed block).
     * Cancelled, the blocks are put back, the stack gets its count and tag back and the use fails.
     */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        Level level = context.m_43725_();
        int count = stack.m_41613_();
        CompoundTag tag = stack.m_41783_() == null ? null : stack.m_41783_().m_6426_();
        level.captureBlockSnapshots = true;
        InteractionResult result = stack.m_41720_().m_6225_(context);
        level.captureBlockSnapshots = false;
        List<BlockSnapshot> snapshots = new ArrayList<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (!result.m_19077_() || snapshots.isEmpty()) return result;
        BlockPos pos = snapshots.get(0).getPos();
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(level, pos, level.m_8055_(pos),
                level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_())), context.m_43723_());
        if (!MinecraftForge.EVENT_BUS.post(event)) return result;
        level.restoringBlockSnapshots = true;
        for (BlockSnapshot snapshot : Lists.reverse(snapshots)) snapshot.restore();
        level.restoringBlockSnapshots = false;
        stack.m_41764_(count);
        stack.m_41751_(tag);
        return InteractionResult.FAIL;
    }
}
