/*
 * Decides once whether the Golden Scroll extra-roll adapter for Lootr may apply, by reading
 * Lootr's ChestData bytecode through the Mixin bytecode provider. enabled requires lootr in the
 * loading list and five named instance fields with exact descriptors. It also requires exactly
 * three createInventory methods, each making exactly one unpackLootTable interface call on
 * LootFiller. The result is cached in a static Boolean under synchronization, and any failure
 * leaves it false.
 */
package com.renvivel.goeticlegacy.mixin;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.MixinService;

/** Golden Scroll owns extra-roll compatibility with the exact Lootr creation ABI. */
final class GoldenScrollLootrCompatibility {
    /**
     * null until the first call; false is stored before inspection, so an absent mod, a mismatch
     * or an exception all cache false.
     */
    private static Boolean supported;
    private GoldenScrollLootrCompatibility() {}

    static synchronized boolean enabled() {
        if (supported != null) return supported;
        LoadingModList mods = LoadingModList.get();
        // Only the first lootr entry's version is taken, and it is used only for logging; a
        // missing loading list counts as an absent mod.
        String installed = mods == null ? null : mods.getMods().stream()
                .filter(mod -> mod.getModId().equals("lootr"))
                .map(mod -> mod.getVersion().toString())
                .findFirst().orElse(null);
        supported = false;
        if (installed == null) {
            LogUtils.getLogger().info("Golden scroll Lootr adapter: disabled, mod absent");
            return false;
        }
        try {
            ClassNode type = MixinService.getService().getBytecodeProvider()
                    .getClassNode("noobanidus.mods.lootr.data.ChestData");
            Map<String, String> requiredFields = Map.of(
                    "pos", "Lnet/minecraft/core/BlockPos;",
                    "dimension", "Lnet/minecraft/resources/ResourceKey;",
                    "uuid", "Ljava/util/UUID;",
                    "custom", "Z",
                    "entity", "Z");
            // Each required entry must match a non-static field by name and descriptor; extra
            // fields are allowed.
            boolean fields = requiredFields.entrySet().stream().allMatch(entry -> type.fields.stream()
                    .anyMatch(field -> field.name.equals(entry.getKey())
                            && field.desc.equals(entry.getValue())
                            && (field.access & Opcodes.ACC_STATIC) == 0));
            int overloads = 0;
            boolean oneCallEach = true;
            for (MethodNode method : type.methods) {
                // Every createInventory method is counted whatever its descriptor.
                if (!method.name.equals("createInventory")) continue;
                int calls = 0;
                for (AbstractInsnNode instruction : method.instructions) {
                    if (instruction instanceof MethodInsnNode call
                            && call.getOpcode() == Opcodes.INVOKEINTERFACE
                            && call.itf
                            && call.owner.equals("noobanidus/mods/lootr/api/LootFiller")
                            && call.name.equals("unpackLootTable")
                            && call.desc.equals("(Lnet/minecraft/world/entity/player/Player;"
                                    + "Lnet/minecraft/world/Container;"
                                    + "Lnet/minecraft/resources/ResourceLocation;J)V")) calls++;
                }
                overloads++;
                // One method with zero or two filler calls clears oneCallEach for good, since the
                // &= never sets it back to true.
                oneCallEach &= calls == 1;
            }
            // Exactly three methods are needed; two, or four after another one is added, disable
            // the adapter.
            supported = fields && overloads == 3 && oneCallEach;
            LogUtils.getLogger().info(
                    "Golden scroll Lootr adapter: version={}, ABI fields={}, creation overloads={}, "
                            + "one filler each={}, enabled={}",
                    installed, fields, overloads, oneCallEach, supported);
            if (!supported) {
                LogUtils.getLogger().warn("Golden scroll: unsupported Lootr creation ABI; "
                        + "original Lootr stays active, extra rolls disabled");
            }
        } catch (Exception failure) {
            LogUtils.getLogger().warn("Golden scroll: unable to inspect Lootr creation ABI; "
                    + "extra rolls disabled", failure);
        }
        return supported;
    }
}
