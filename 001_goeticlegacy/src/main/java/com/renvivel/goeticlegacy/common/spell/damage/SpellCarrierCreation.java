/*
 * Decides, from the current thread's call stack, whether a spell carrier being created or spell
 * damage being asked for comes directly from the spell execution that SpellExecutions.run recorded
 * on this thread. Both public methods need an active SpellExecutionScope origin and a recorded
 * producer class. They turn up to 48 stack frames into Frame records and hand them to directChain
 * with the recorded entry method name. directChain allows only carrier construction or listed
 * WandUtil factories below the producer's entry frame, and listed wrappers above it, up to
 * SpellExecutions.run. On a match the carrier is bound to the origin, or School-only data is
 * returned.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleHellfire;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Entity-creation-only inheritance from a live declared spell execution. */
public final class SpellCarrierCreation {
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	/**
	 * Pieces that descriptor() joins into JVM method descriptors: PREFIX opens each entry's
	 * parameters with a ServerLevel and a LivingEntity, and STATS ends them with a SpellStat and a
	 * void return.
	 */
	private static final String PREFIX = "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;";
	private static final String STAFF = "Lnet/minecraft/world/item/ItemStack;";
	private static final String STATS = "Lcom/Polarice3/Goety/common/magic/SpellStat;)V";
	private static final String LIVING = "Lnet/minecraft/world/entity/LivingEntity;";
	private static final String LEVEL = "Lnet/minecraft/world/level/Level;";
	private static final String VEC = "Lnet/minecraft/world/phys/Vec3;";
	/** Direct WandUtil factories that may create carriers before the spell entry frame is reached. */
	private static final Set<String> FACTORIES = Set.of("spawnFangs(Lnet/minecraft/world/entity/LivingEntity;DDDDFI)V", "spawnFangs(Lnet/minecraft/world/entity/LivingEntity;DDDDFIII)V", "spawnSpikes(Lnet/minecraft/world/entity/LivingEntity;DDDDFILcom/Polarice3/Goety/common/magic/SpellStat;)V", "spawnIceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/LivingEntity;)V", "spawnIceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/phys/Vec3;DDFI)V", "spawnIceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/phys/Vec3;DDFIZ)V", "spawnIceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/LivingEntity;FI)V", "spawnCrossIceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/LivingEntity;)V", "spawnCrossIceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/LivingEntity;FI)V", "spawn4x4IceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/LivingEntity;)V", "spawn4x4IceBouquet(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/LivingEntity;FI)V");
	private static final String RF_PREFIX = "(Lcom/Polarice3/Goety/api/magic/ISpell;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;";
	/**
	 * Method name plus descriptor of each ISpell-first delegate; directChain lets matching
	 * EventUtil frames through above the entry, and executionBridge checks delegate bridge targets
	 * against this set.
	 */
	private static final Set<String> EXECUTION_DELEGATES = Set.of(
			"redirectStartSpell(Lcom/Polarice3/Goety/api/magic/ISpell;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lcom/Polarice3/Goety/common/magic/SpellStat;)V",
			"redirectSpellResult(Lcom/Polarice3/Goety/api/magic/ISpell;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lcom/Polarice3/Goety/common/magic/SpellStat;)V",
			"redirectUseSpell(Lcom/Polarice3/Goety/api/magic/ISpell;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;ILcom/Polarice3/Goety/common/magic/SpellStat;)V",
			"redirectStopSpell(Lcom/Polarice3/Goety/api/magic/ISpell;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;ILcom/Polarice3/Goety/common/magic/SpellStat;)V"
	);

	record Frame(Class<?> type, String method, String descriptor) {
	}

	private SpellCarrierCreation() {
	}

	/** Returns a School-only base when called directly from the live declared spell execution. */
	@Nullable
	public static SpellSchoolData executingDamage() {
		var origin = SpellExecutionScope.current();
		if (origin == null || SpellExecutions.producer() == null) return null;
		// Leading SpellCarrierCreation frames, this method's own included, are dropped, so the
		// first frame judged is the caller of executingDamage, which must be a frame directChain
		// allows; a chain longer than 48 frames gives false.
		boolean direct = WALKER.walk(stream -> directChain(
				SpellExecutions.producer(),
				SpellExecutions.method(),
				stream.limit(48)
						.dropWhile(f -> f.getDeclaringClass() == SpellCarrierCreation.class)
						.map(f -> new Frame(f.getDeclaringClass(), f.getMethodName(), f.getDescriptor()))
						.toList()
		));
		return direct ? new SpellSchoolData(origin, null) : null;
	}

	/** Single bounded spawn-time owner route: concrete declared producer into exact spell-owner entry frames. */
	public static void ownerAssigned(Entity carrier, @Nullable LivingEntity owner) {
		// Cheap guards run before the stack walk, so the walk only happens for a non-living
		// carrier with an owner that is not yet added to the world, with f_19797_ at 0 and
		// m_9236_().f_46443_ false, inside an active scope with a recorded producer; a carrier
		// whose persistent data already has goeticlegacy:spell_school_v1 is left alone.
		if (owner == null || carrier.m_9236_().f_46443_ || carrier instanceof LivingEntity || carrier.isAddedToWorld() || carrier.f_19797_ != 0 || SpellExecutionScope.current() == null || carrier.getPersistentData().m_128441_("goeticlegacy:spell_school_v1") || SpellExecutions.producer() == null) return;
		boolean direct = WALKER.walk(stream -> directChain(
				SpellExecutions.producer(),
				SpellExecutions.method(),
				stream.limit(48)
						.map(f -> new Frame(f.getDeclaringClass(), f.getMethodName(), f.getDescriptor()))
						.toList()
		));
		if (direct) {
			SpellSchoolCarriers.bindCreated(carrier, owner, SpellExecutionScope.current());
			LanternSoulApostleHellfire.bindParent(carrier, SpellExecutionScope.current());
		}
	}

	/**
	 * Scans frames innermost first and returns true only on reaching SpellExecutions.run after a
	 * frame of the producer, or of an ISpell supertype of it, ran the entry method with its exact
	 * descriptor; reaching run first, a frame matching no rule, an unknown entry name or running
	 * out of frames gives false. Example: an entity <init>, then WandUtil.spawnFangs with a listed
	 * descriptor, then the producer's useSpell, then SpellExecutionScope frames, then
	 * SpellExecutions.run gives true.
	 */
	static boolean directChain(Class<?> producer, String entry, List<Frame> frames) {
		String descriptor = descriptor(entry);
		if (producer == null || descriptor == null) return false;
		boolean reachedEntry = false;
		for (Frame frame : frames) {
			if (frame.type == SpellCarrierCreation.class) continue;
			if (frame.type == SpellExecutions.class && frame.method.equals("run")) return reachedEntry;
			// Other frames on the producer's spell hierarchy are passed over on either side of the
			// entry, so super calls or spell helper methods do not end the scan.
			if (ISpell.class.isAssignableFrom(frame.type) && frame.type.isAssignableFrom(producer)) {
				if (frame.method.equals(entry) && frame.descriptor.equals(descriptor)) reachedEntry = true;
				continue;
			}
			if (!reachedEntry && Entity.class.isAssignableFrom(frame.type)
					&& (frame.method.equals("<init>") || frame.method.equals("setOwner") || frame.method.equals("m_5602_") || frame.method.endsWith("$schoolOwner"))) continue;
			if (!reachedEntry && frame.type == WandUtil.class && FACTORIES.contains(frame.method + frame.descriptor)) continue;
			// Above the entry only wrappers are tolerated: the scope's own frames, listed
			// EventUtil delegates, DarkWand bridges, and lambda or wrapOperation$ frames of
			// DarkWand and the two unholy scroll classes.
			if (reachedEntry && frame.type == SpellExecutionScope.class) continue;
			String type = frame.type.getName();
			if (reachedEntry && type.equals("com.mega.revelationfix.util.EventUtil") && EXECUTION_DELEGATES.contains(frame.method + frame.descriptor)) continue;
			if (reachedEntry && type.equals("com.Polarice3.Goety.common.items.magic.DarkWand") && executionBridge(frame, entry, descriptor)) continue;
			if (reachedEntry && (type.equals("com.Polarice3.Goety.common.items.magic.DarkWand")
					|| type.equals("com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker")
					|| type.equals("com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast"))
					&& (frame.method.contains("lambda$") || frame.method.startsWith("wrapOperation$"))) continue;
			return false;
		}
		return false;
	}

	/**
	 * Accepts a frame that takes an Object array and returns Void, named mixinextras$bridge$, then
	 * the entry or its redirect delegate, then $ and only digits. Because && binds tighter than
	 * ||, only the delegate branch needs its ISpell-first descriptor listed. Example: entry
	 * SpellResult gives delegate redirectSpellResult, so mixinextras$bridge$redirectSpellResult$2
	 * passes, while mixinextras$bridge$useSpell$x fails on its suffix.
	 */
	private static boolean executionBridge(Frame frame, String entry, String descriptor) {
		if (!frame.descriptor.equals("([Ljava/lang/Object;)Ljava/lang/Void;")) return false;
		String receiver = switch (entry) {
			case "touchResult" -> "ITouchSpell";
			case "blockResult" -> "IBlockSpell";
			default -> "ISpell";
		};
		String bridgeDescriptor = "(Lcom/Polarice3/Goety/api/magic/" + receiver + ";" + descriptor.substring(1);
		String prefix = "mixinextras$bridge$";
		if (!frame.method.startsWith(prefix)) return false;
		int suffix = frame.method.lastIndexOf('$');
		// Math.max stops the end index from falling below the start when the last $ is the one
		// ending the prefix: a bare mixinextras$bridge$ yields an empty target and then fails the
		// length check.
		String target = frame.method.substring(prefix.length(), Math.max(prefix.length(), suffix));
		String delegate = "redirect" + Character.toUpperCase(entry.charAt(0)) + entry.substring(1);
		return (target.equals(entry) || target.equals(delegate) && EXECUTION_DELEGATES.contains(delegate + bridgeDescriptor))
				&& suffix + 1 < frame.method.length()
				&& frame.method.substring(suffix + 1).chars().allMatch(Character::isDigit);
	}

	@Nullable
	private static String descriptor(String method) {
		return switch (method) {
			case "startSpell", "SpellResult" -> PREFIX + STAFF + STATS;
			case "useSpell" -> PREFIX + STAFF + "I" + STATS;
			case "stopSpell" -> PREFIX + STAFF + STAFF + "I" + STATS;
			case "touchResult" -> PREFIX + LIVING + STAFF + STATS;
			case "blockResult" -> PREFIX + STAFF + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;" + STATS;
			default -> null;
		};
	}
}
