/*
 * Probes Goety classes at mixin setup by reading their bytecode through the Mixin bytecode
 * provider, to decide whether two compatibility adapters may apply. Each check caches its Boolean
 * in a static field and is synchronized, so concurrent first callers compute it once. Each sets
 * its field to false before probing, so a thrown exception leaves that adapter disabled.
 * hasFocusReservation needs four static methods with exact descriptors, while hasMobUtilBossHurt
 * needs a static bossHurt whose body makes exactly one setHealth call on LivingEntity.
 */
package com.renvivel.goeticlegacy.mixin;

import com.mojang.logging.LogUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

final class GoetyCompatGates {
    /**
     * null means not yet probed; after the first call the field holds the answer for every later
     * call.
     */
    private static Boolean focusReservation;
    private static Boolean mobUtilBossHurt;

    private GoetyCompatGates() {}

    static synchronized boolean hasFocusReservation() {
        if (focusReservation != null) return focusReservation;
        // Set before the try so the exception path returns false and later calls return it without
        // probing again.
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
            boolean release = hasStaticMethod(type, "releaseHeld", "(Lnet/minecraft/world/entity/player/Player;)V");
            // All four signatures must match; a class having find and release but no display
            // yields false.
            focusReservation = find && reservedBy && display && release;
            LogUtils.getLogger().info(
                    "Goety FocusReservation seal adapter: enabled={} (find={}, reservedBy={}, display={}, release={})",
                    focusReservation, find, reservedBy, display, release);
        } catch (Exception ignored) {
            LogUtils.getLogger().info(
                    "Goety FocusReservation seal adapter: disabled (legacy Goety without FocusReservation)");
        }
        return focusReservation;
    }

    static synchronized boolean hasMobUtilBossHurt() {
        if (mobUtilBossHurt != null) return mobUtilBossHurt;
        mobUtilBossHurt = false;
        try {
            ClassNode type = MixinService.getService().getBytecodeProvider()
                    .getClassNode("com.Polarice3.Goety.utils.MobUtil");
            // Only the first static method with this exact name and descriptor decides; if none
            // exists the field stays false.
            for (MethodNode method : type.methods) {
                if (!method.name.equals("bossHurt")
                        || !method.desc.equals("(Lnet/minecraft/world/entity/LivingEntity;"
                                + "Lnet/minecraft/world/damagesource/DamageSource;FF)V")
                        || (method.access & Opcodes.ACC_STATIC) == 0) continue;
                int setHealthCalls = 0;
                for (AbstractInsnNode insn : method.instructions) {
                    // Counts both the setHealth and the m_21153_ form of the call, provided it is
                    // an INVOKEVIRTUAL on LivingEntity with descriptor (F)V.
                    if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                            && call.owner.equals("net/minecraft/world/entity/LivingEntity")
                            && (call.name.equals("setHealth") || call.name.equals("m_21153_"))
                            && call.desc.equals("(F)V")) setHealthCalls++;
                }
                // Exactly one call is required; a body with no call, or one that sets health
                // twice, disables the adapter.
                mobUtilBossHurt = setHealthCalls == 1;
                break;
            }
            LogUtils.getLogger().info("Goety MobUtil.bossHurt lantern adapter: enabled={}", mobUtilBossHurt);
        } catch (Exception failure) {
            LogUtils.getLogger().warn("Goety MobUtil.bossHurt lantern adapter: inspection failed, disabled", failure);
        }
        return mobUtilBossHurt;
    }

    /**
     * Descriptor match is exact, including the return type, and instance methods with the same
     * name and descriptor are rejected.
     */
    private static boolean hasStaticMethod(ClassNode type, String name, String descriptor) {
        return type.methods.stream().anyMatch(method -> method.name.equals(name)
                && method.desc.equals(descriptor) && (method.access & Opcodes.ACC_STATIC) != 0);
    }
}
