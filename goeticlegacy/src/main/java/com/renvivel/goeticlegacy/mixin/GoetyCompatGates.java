/*
 * Decides whether optional Goety adapters may apply by reading Goety classes as ASM trees through
 * Mixin's bytecode provider and checking for static methods with exact names and descriptors. Each
 * public gate is synchronized and caches its answer in a boxed Boolean, where null means not yet
 * inspected. After the first call the cached result is returned without inspecting again. Any
 * exception during inspection is logged and leaves the gate false.
 */
package com.renvivel.goeticlegacy.mixin;

import com.mojang.logging.LogUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

/** Lightweight Goety ABI gates used by optional Mixin adapters. */
final class GoetyCompatGates {
	private static final String GOLDEN_SCALE_ALTAR_LAMBDA = "lambda$render$0";
	/**
	 * JVM descriptor of the render lambda: PoseStack, a float, two ints, MultiBufferSource, the
	 * block entity and an ItemStackHandler, returning void.
	 */
	private static final String GOLDEN_SCALE_ALTAR_DESC =
			"(Lcom/mojang/blaze3d/vertex/PoseStack;FIILnet/minecraft/client/renderer/MultiBufferSource;"
					+ "Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;"
					+ "Lnet/minecraftforge/items/ItemStackHandler;)V";
	private static final String GOLDEN_SCALE_PEDESTAL_LAMBDA = "lambda$render$0";
	private static final String GOLDEN_SCALE_PEDESTAL_DESC =
			"(Lcom/mojang/blaze3d/vertex/PoseStack;FIILnet/minecraft/client/renderer/MultiBufferSource;"
					+ "Lcom/Polarice3/Goety/common/blocks/entities/PedestalBlockEntity;"
					+ "Lnet/minecraftforge/items/ItemStackHandler;)V";

	/**
	 * Shared cache state, written only inside the synchronized gates, so a gate's first inspection
	 * completes before any other thread can read its field.
	 */
	private static Boolean focusReservation;
	private static Boolean mobUtilBossHurt;
	private static Boolean goldenScaleAltarLambda;
	private static Boolean goldenScalePedestalLambda;

	private GoetyCompatGates() {
	}

	/** Detects the focus-slot seal capability by Goety's ABI. */
	static synchronized boolean hasFocusReservation() {
		if (focusReservation != null) {
			return focusReservation;
		}
		// Setting false before the inspection means an exception leaves a cached false, and later
		// calls do not inspect again.
		focusReservation = false;
		try {
			ClassNode type = MixinService.getService().getBytecodeProvider()
					.getClassNode("com.Polarice3.Goety.utils.FocusReservation");
			boolean find = hasStaticMethod(type, "findReservedSlot",
					"(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)"
							+ "Lcom/Polarice3/Goety/utils/FocusReservation$FocusSlot;");
			boolean reservedBy = hasStaticMethod(type, "isReservedBy",
					"(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z");
			boolean display = hasStaticMethod(type, "getDisplayFocus",
					"(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)"
							+ "Lnet/minecraft/world/item/ItemStack;");
			boolean release = hasStaticMethod(type, "releaseHeld",
					"(Lnet/minecraft/world/entity/player/Player;)V");
			// All four static helpers must exist with these exact descriptors. If any one is
			// missing, for example `releaseHeld`, the adapter is disabled.
			focusReservation = find && reservedBy && display && release;
			LogUtils.getLogger().info(
					"Goety FocusReservation seal adapter: enabled={} (find={}, reservedBy={}, display={}, release={})",
					focusReservation, find, reservedBy, display, release);
		} catch (Exception ignored) {
			// Any exception reaches this branch, including a missing class, and the gate stays
			// false.
			LogUtils.getLogger().info("Goety FocusReservation seal adapter: disabled (legacy Goety without FocusReservation)");
		}
		return focusReservation;
	}

	/**
	 * Detects a static MobUtil.bossHurt that calls LivingEntity.setHealth,
	 * ForgeHooks.onLivingHurt and ForgeHooks.onLivingDamage exactly once each.
	 */
	static synchronized boolean hasMobUtilBossHurt() {
		if (mobUtilBossHurt != null) {
			return mobUtilBossHurt;
		}
		mobUtilBossHurt = false;
		try {
			ClassNode type = MixinService.getService().getBytecodeProvider()
					.getClassNode("com.Polarice3.Goety.utils.MobUtil");
			// Only the first method that is static and matches both name and descriptor is scored,
			// because the loop breaks after it. If none matches, the gate stays false.
			for (MethodNode method : type.methods) {
				if (!method.name.equals("bossHurt")
						|| !method.desc.equals("(Lnet/minecraft/world/entity/LivingEntity;"
								+ "Lnet/minecraft/world/damagesource/DamageSource;FF)V")
						|| (method.access & Opcodes.ACC_STATIC) == 0) {
					continue;
				}
				int setHealthCalls = 0;
				int onLivingHurtCalls = 0;
				int onLivingDamageCalls = 0;
				// Only method call instructions are counted. Field accesses, jumps and other
				// instructions are skipped.
				for (var insn : method.instructions) {
					if (!(insn instanceof MethodInsnNode call)) {
						continue;
					}
					// Accepts either `setHealth` or `m_21153_` as the call name. The owner, the
					// (F)V descriptor and the INVOKEVIRTUAL opcode must all match.
					if (call.getOpcode() == Opcodes.INVOKEVIRTUAL
							&& call.owner.equals("net/minecraft/world/entity/LivingEntity")
							&& (call.name.equals("setHealth") || call.name.equals("m_21153_"))
							&& call.desc.equals("(F)V")) {
						setHealthCalls++;
					} else if (call.getOpcode() == Opcodes.INVOKESTATIC
							&& call.owner.equals("net/minecraftforge/common/ForgeHooks")
							&& call.desc.equals("(Lnet/minecraft/world/entity/LivingEntity;"
									+ "Lnet/minecraft/world/damagesource/DamageSource;F)F")) {
						// A ForgeHooks call with the matching descriptor but a different name
						// counts toward neither total.
						if (call.name.equals("onLivingHurt")) {
							onLivingHurtCalls++;
						} else if (call.name.equals("onLivingDamage")) {
							onLivingDamageCalls++;
						}
					}
				}
				// Requires exactly one of each call. Two setHealth calls, or no onLivingDamage
				// call, makes the result false.
				mobUtilBossHurt = setHealthCalls == 1
						&& onLivingHurtCalls == 1
						&& onLivingDamageCalls == 1;
				break;
			}
			LogUtils.getLogger().info("Goety MobUtil.bossHurt damage/lantern adapter: enabled={}",
					mobUtilBossHurt);
		} catch (Exception failure) {
			LogUtils.getLogger().warn(
					"Goety MobUtil.bossHurt damage/lantern adapter: inspection failed, disabled", failure);
		}
		return mobUtilBossHurt;
	}

	static synchronized boolean hasGoldenScaleAltarLambda() {
		if (goldenScaleAltarLambda != null) {
			return goldenScaleAltarLambda;
		}
		// Same caching pattern as the other gates. The helper already returns false on failure, so
		// the cached value is never left null.
		goldenScaleAltarLambda = hasStaticMethodInClass(
				"com.Polarice3.Goety.client.render.block.DarkAltarRenderer",
				GOLDEN_SCALE_ALTAR_LAMBDA, GOLDEN_SCALE_ALTAR_DESC,
				"Golden Scale altar item toss adapter");
		return goldenScaleAltarLambda;
	}

	static synchronized boolean hasGoldenScalePedestalLambda() {
		if (goldenScalePedestalLambda != null) {
			return goldenScalePedestalLambda;
		}
		goldenScalePedestalLambda = hasStaticMethodInClass(
				"com.Polarice3.Goety.client.render.block.PedestalRenderer",
				GOLDEN_SCALE_PEDESTAL_LAMBDA, GOLDEN_SCALE_PEDESTAL_DESC,
				"Golden Scale pedestal item toss adapter");
		return goldenScalePedestalLambda;
	}

	private static boolean hasStaticMethodInClass(String className, String name, String desc,
			String label) {
		// A missing class or read error is logged as a warning and yields false instead of
		// propagating.
		try {
			ClassNode type = MixinService.getService().getBytecodeProvider().getClassNode(className);
			boolean matched = hasStaticMethod(type, name, desc);
			if (matched) {
				LogUtils.getLogger().info("{}: enabled by bytecode ABI check", label);
			} else {
				LogUtils.getLogger().warn(
						"{}: disabled (target callback {} not found on {}; Goety rendering retained)",
						label, name, className);
			}
			return matched;
		} catch (Exception failure) {
			LogUtils.getLogger().warn("{}: inspection failed, disabled", label, failure);
			return false;
		}
	}

	private static boolean hasStaticMethod(ClassNode type, String name, String desc) {
		// Name, descriptor and ACC_STATIC must all match, so an instance method with the same
		// signature does not count.
		return type.methods.stream().anyMatch(method -> method.name.equals(name)
				&& method.desc.equals(desc)
				&& (method.access & Opcodes.ACC_STATIC) != 0);
	}
}
