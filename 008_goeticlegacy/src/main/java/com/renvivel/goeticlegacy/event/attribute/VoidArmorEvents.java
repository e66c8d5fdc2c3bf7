/*
 * Server-side Forge handlers that change attacks, damage and mob effects according to how many
 * void armour pieces an entity wears and to void mark levels. onLivingAttack can cancel an attack
 * through a mark failure roll or an armour evade roll. Hits that get through pass the hurt
 * handlers (tag-based resistance, full-set bonus, f_268724_ reduction) and then the damage
 * handlers, which scale by mark levels and spread marks. When VoidSwordCombat.current returns a
 * Hit, the evade, mark-spreading and domain hooks are skipped and the Hit's own flags are used. A
 * tick handler strips effects that worn pieces block, heals full-set wearers and advances marks.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.item.armor.VoidArmorItem;
import com.renvivel.goeticlegacy.common.item.armor.domain.VoidDodgeService;
import com.renvivel.goeticlegacy.common.item.armor.domain.VoidDomainService;
import com.renvivel.goeticlegacy.common.item.voidsword.VoidSwordCombat;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.utils.VoidMarkHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class VoidArmorEvents {
	private VoidArmorEvents() {
	}

	/**
	 * Evade chance per worn piece: four pieces give 0.40, or 0.60 while VoidDomainService.active.
	 */
	private static final float EVADE_PER_PIECE = 0.10f;
	/**
	 * Each piece removes a quarter of f_268724_ damage, so four pieces bring it to zero and the
	 * hurt is cancelled.
	 */
	private static final float VOID_RESIST_PER_PIECE = 0.25f;
	/**
	 * Failure chance for a level-1 marked attacker; level 2 uses the inline 0.35 in
	 * rejectVoidAttack.
	 */
	private static final float VOID_ATTACK_FAIL = 0.25f;
	/**
	 * Multipliers for level-1 marks; level 2 uses the inline 0.60 and 1.50 in onLivingDamage.
	 */
	private static final float VOID_OUTGOING_REDUCTION = 0.70f;
	private static final float VOID_INCOMING_VULNERABILITY = 1.30f;
	private static final float FULL_SET_MELEE_BONUS = 1.15f;
	/**
	 * Its length (4) is what counts as a full set wherever countPieces is compared against it.
	 */
	private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
			EquipmentSlot.LEGS, EquipmentSlot.FEET};

	/**
	 * VOID is allowed even on entities that would refuse it; effects blocked by a worn, unbroken
	 * piece are denied; all other effects keep the default result.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void allowVoidAgainstImmuneTargets(MobEffectEvent.Applicable event) {
		MobEffect effect = event.getEffectInstance().m_19544_();
		if (effect == ModEffects.VOID.get()) {
			event.setResult(Event.Result.ALLOW);
		} else if (hasEffectImmunity(event.getEntity(), effect)) {
			event.setResult(Event.Result.DENY);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		LivingEntity target = event.getEntity();
		// Returns when the level's f_46443_ flag is set, so the random rolls below run only when
		// it is clear.
		if (target.m_9236_().f_46443_) {
			return;
		}
		DamageSource source = event.getSource();
		// isKill sources skip every handler in this class.
		if (isKill(source)) {
			return;
		}
		// Void sword hits never go through the failure or evade rolls.
		boolean voidSword = VoidSwordCombat.current(target, source) != null;
		if (!voidSword && rejectVoidAttack(target, source)) {
			event.setCanceled(true);
		}
	}

	/**
	 * Makes two independent rolls. A marked living attacker fails first, reported through
	 * attackFailed, and then no evade roll is made. Otherwise the target's piece count drives the
	 * evade roll.
	 */
	public static boolean rejectVoidAttack(LivingEntity target, DamageSource source) {
		Entity attacker = source.m_7639_();
		if (attacker instanceof LivingEntity living && VoidMarkHelper.isMarked(living)) {
			float chance = VoidMarkHelper.level(living) == 2 ? 0.35f : VOID_ATTACK_FAIL;
			if (target.m_9236_().f_46441_.m_188501_() < chance) {
				VoidMarkHelper.attackFailed(living);
				return true;
			}
		}

		int pieces = VoidArmorItem.countPieces(target);
		// Example: three pieces with the domain active give 3 × 0.10 × 1.5 = 0.45; the clamp to 1
		// caps the chance, which with these constants peaks at 0.60.
		float evade = pieces * EVADE_PER_PIECE * (VoidDomainService.active(target) ? 1.5f : 1f);
		if (pieces > 0 && target.m_9236_().f_46441_.m_188501_() < Math.min(1f, evade)) {
			// Only ServerPlayer targets are displaced, but the visual sync runs for every
			// successful evade.
			if (target instanceof ServerPlayer player) {
				VoidDodgeService.displace(player, source);
			}
			VoidMarkHelper.syncVisual(target, true);
			return true;
		}
		return false;
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& event.getTarget() instanceof LivingEntity living
				&& VoidMarkHelper.isMarked(living)) {
			ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
					VoidMarkHelper.visualPacket(living, false));
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onVoidArmorResistance(LivingHurtEvent event) {
		// Each intact void armour piece reduces explosion, fire and magic damage by its defense value
		LivingEntity entity = event.getEntity();
		if (entity.m_9236_().f_46443_ || isKill(event.getSource())) {
			return;
		}
		
		float amount = event.getAmount();
		if (amount <= 0f) {
			return;
		}
		// Every piece's share is taken from the original amount. Example: 10 damage and four
		// pieces valued 3. On the first tag that is 4 × 10 × 3 / 25 = 4.8, leaving 5.2. On the
		// other tags it is 4 × 3 = 12, clamped to 0. Broken pieces add nothing.
		float reduction = 0f;
		for (EquipmentSlot slot : ARMOR_SLOTS) {
			ItemStack stack = entity.m_6844_(slot);
			if (stack.m_41720_() instanceof VoidArmorItem piece && piece.isNotBroken(stack)) {
				if (event.getSource().m_269533_(DamageTypeTags.f_268731_)) {
					reduction += amount * piece.m_40404_() / 25.0f;
				} else if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
						|| event.getSource().m_269533_(DamageTypeTags.f_268415_)) {
					reduction += amount * piece.m_40404_() / 10.0f;
				}
			}
		}
		// The amount is only rewritten when some piece contributed.
		if (reduction > 0f) {
			event.setAmount(Math.max(0f, amount - reduction));
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity target = event.getEntity();
		if (target.m_9236_().f_46443_) { return; }
		
		DamageSource source = event.getSource();
		if (isKill(source)) {
			return;
		}
		
		Entity attacker = source.m_7639_();
		VoidSwordCombat.Hit hit = VoidSwordCombat.current(target, source);
		// Without a Hit, the bonus needs a living attacker, a melee source per isMelee and a full
		// set; for example 10 becomes 11.5.
		boolean fullArmor = hit != null ? hit.fullArmor
				: attacker instanceof LivingEntity worn && isMelee(source)
						&& VoidArmorItem.countPieces(worn) == ARMOR_SLOTS.length;
		if (fullArmor) {
			event.setAmount(event.getAmount() * FULL_SET_MELEE_BONUS);
		}

		if (source.m_276093_(DamageTypes.f_268724_)) {
			int pieces = VoidArmorItem.countPieces(target);
			if (pieces > 0) {
				// Example: two pieces give 1 − 0.5 = 0.5 of the amount; four give 0, which cancels
				// the event instead of setting zero.
				float reduced = event.getAmount() * Math.max(0f, 1f - pieces * VOID_RESIST_PER_PIECE);
				if (reduced <= 0f) {
					event.setCanceled(true);
				} else {
					event.setAmount(reduced);
				}
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingDamage(LivingDamageEvent event) {
		LivingEntity target = event.getEntity();
		if (target.m_9236_().f_46443_) {
			return;
		}
		DamageSource source = event.getSource();
		if (isKill(source)) {
			return;
		}
		Entity attacker = source.m_7639_();
		VoidSwordCombat.Hit hit = VoidSwordCombat.current(target, source);
		// Mark levels come from the Hit when present, else from the attacker (0 if not living) and
		// the target.
		int outgoing = hit != null ? hit.attackerMark
				: attacker instanceof LivingEntity living ? VoidMarkHelper.level(living) : 0;
		int incoming = hit != null ? hit.targetMark : VoidMarkHelper.level(target);
		// Example: 10 damage, attacker at level 2 and target at level 1 gives 10 × 0.60 = 6, then
		// 6 × 1.30 = 7.8.
		if (outgoing > 0) {
			event.setAmount(event.getAmount() * (outgoing == 2 ? 0.60f : VOID_OUTGOING_REDUCTION));
		}
		if (incoming > 0) {
			event.setAmount(event.getAmount() * (incoming == 2 ? 1.50f : VOID_INCOMING_VULNERABILITY));
		}
		// Marks spread only on non-sword hits that still deal damage, from a living attacker other
		// than the target who wears at least one piece. A ServerPlayer whose domain affects the
		// target applies the empowered mark.
		if (hit == null && event.getAmount() > 0f && attacker instanceof LivingEntity living
				&& living != target && VoidArmorItem.countPieces(living) > 0) {
			if (living instanceof ServerPlayer damageOwner
					&& VoidDomainService.affects(damageOwner, target)) {
				VoidMarkHelper.applyEmpowered(target);
			} else {
				VoidMarkHelper.apply(target);
			}
		}
	}

	/**
	 * LOWEST priority lets it see the amount after the other damage handlers have scaled it.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onArmorDamaged(LivingDamageEvent event) {
		// The negated comparison also rejects NaN amounts.
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
				|| !(event.getAmount() > 0f) || isKill(event.getSource())
				|| VoidSwordCombat.current(player, event.getSource()) != null) {
			return;
		}
		// Passes m_21223_() minus the final amount, which can be negative on a lethal hit.
		VoidDomainService.armorDamaged(player, player.m_21223_() - event.getAmount());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onVoidToolHit(LivingDamageEvent event) {
		LivingEntity target = event.getEntity();
		DamageSource source = event.getSource();
		if (target.m_9236_().f_46443_ || VoidSwordCombat.current(target, source) != null
				|| event.getAmount() <= 0f
				|| isKill(source)
				|| !isMelee(source) || (!source.m_276093_(DamageTypes.f_268464_)
						&& !source.m_276093_(DamageTypes.f_268566_)
						&& !source.m_276093_(DamageTypes.f_268511_))) {
			return;
		}
		Entity attacker = source.m_7639_();
		if (attacker instanceof LivingEntity living && living != target
				&& isVoidTool(living.m_21205_()) && VoidArmorItem.countPieces(living) == 0) {
			VoidMarkHelper.apply(target);
		}
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity entity = event.getEntity();
		if (!entity.m_9236_().f_46443_) {
			clearImmuneEffects(entity);
			// Heals 1 only when f_19797_ is a multiple of 40, m_6084_ holds, m_21223_ is below
			// m_21233_ and all four pieces are worn.
			if (entity.f_19797_ % 40 == 0 && entity.m_6084_() && entity.m_21223_() < entity.m_21233_()
					&& VoidArmorItem.countPieces(entity) == ARMOR_SLOTS.length) {
				entity.m_5634_(1.0f);
			}
			if (VoidMarkHelper.isMarked(entity)) {
				VoidMarkHelper.tick(entity);
			}
		}
	}

	/**
	 * Maps each effect to the slot that blocks it: the three vanilla effects to the head,
	 * ENDER_FLUX to the legs, ENDER_GROUND to the feet and VOID_TOUCHED to the chest.
	 */
	private static boolean hasEffectImmunity(LivingEntity living, MobEffect effect) {
		if (effect == MobEffects.f_19620_ || effect == MobEffects.f_19610_ || effect == MobEffects.f_216964_) {
			return hasPiece(living, EquipmentSlot.HEAD);
		}
		if (effect == GoetyEffects.ENDER_FLUX.get()) {
			return hasPiece(living, EquipmentSlot.LEGS);
		}
		if (effect == GoetyEffects.ENDER_GROUND.get()) {
			return hasPiece(living, EquipmentSlot.FEET);
		}
		return effect == GoetyEffects.VOID_TOUCHED.get() && hasPiece(living, EquipmentSlot.CHEST);
	}

	/**
	 * Removes, each tick, effects that were already active or got past the Applicable check while
	 * the matching piece is worn.
	 */
	private static void clearImmuneEffects(LivingEntity living) {
		if (hasPiece(living, EquipmentSlot.HEAD)) {
			if (living.m_21023_(MobEffects.f_19610_)) {
				living.m_21195_(MobEffects.f_19610_);
			}
			if (living.m_21023_(MobEffects.f_216964_)) {
				living.m_21195_(MobEffects.f_216964_);
			}
		}
		if (hasEffectImmunity(living, MobEffects.f_19620_) && living.m_21023_(MobEffects.f_19620_)) {
			living.m_21195_(MobEffects.f_19620_);
		}
		if (hasEffectImmunity(living, GoetyEffects.ENDER_FLUX.get()) && living.m_21023_(GoetyEffects.ENDER_FLUX.get())) {
			living.m_21195_(GoetyEffects.ENDER_FLUX.get());
		}
		if (hasEffectImmunity(living, GoetyEffects.ENDER_GROUND.get())
				&& living.m_21023_(GoetyEffects.ENDER_GROUND.get())) {
			living.m_21195_(GoetyEffects.ENDER_GROUND.get());
		}
		if (hasEffectImmunity(living, GoetyEffects.VOID_TOUCHED.get())
				&& living.m_21023_(GoetyEffects.VOID_TOUCHED.get())) {
			living.m_21195_(GoetyEffects.VOID_TOUCHED.get());
		}
	}

	/**
	 * A broken void piece counts as not worn for immunities.
	 */
	private static boolean hasPiece(LivingEntity living, EquipmentSlot slot) {
		ItemStack stack = living.m_6844_(slot);
		return stack.m_41720_() instanceof VoidArmorItem piece && piece.isNotBroken(stack);
	}

	private static boolean isVoidTool(ItemStack stack) {
		return stack.m_150930_(ModItems.VOID_AXE.get())
				|| stack.m_150930_(ModItems.VOID_PICKAXE.get())
				|| stack.m_150930_(ModItems.VOID_SHOVEL.get())
				|| stack.m_150930_(ModItems.VOID_HOE.get())
				|| stack.m_150930_(ModItems.VOID_SCYTHE.get())
				|| stack.m_150930_(ModItems.VOID_SWORD.get())
				|| stack.m_150930_(ModItems.VOID_SPEAR.get());
	}

	private static boolean isKill(DamageSource source) {
		// Null-safe, so callers may pass a source without checking it.
		return source != null && source.m_276093_(DamageTypes.f_286979_);
	}

	private static boolean isMelee(DamageSource source) {
		// Melee here means the direct entity m_7640_ is the attacker itself and the source carries
		// none of the four excluded tags.
		Entity attacker = source.m_7639_();
		return attacker != null && source.m_7640_() == attacker
				&& !source.m_269533_(DamageTypeTags.f_268524_)
				&& !source.m_269533_(DamageTypeTags.f_268415_)
				&& !source.m_269533_(DamageTypeTags.f_268745_)
				&& !source.m_269533_(DamageTypeTags.f_268731_);
	}

}
