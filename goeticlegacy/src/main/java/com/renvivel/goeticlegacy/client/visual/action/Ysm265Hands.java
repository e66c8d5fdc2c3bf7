/*
 * Decides, for a player, whether an optional model mod controls the hands or the model pose, and
 * returns a WeaponActionOwnership.Hands value. The installed mod version is checked first: if the
 * mod is absent the result is VANILLA, and any version other than VERSION gives UNKNOWN. Only an
 * exact match goes on to the reflective probe. Reflected handles are loaded once into Access and
 * shared by both probes. Each probe has its own failure flag, so after one probe fails it returns
 * UNKNOWN without retrying, while the other probe keeps running.
 */
package com.renvivel.goeticlegacy.client.visual.action;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/**
 * Reflection probe for YSM 2.6.5 hand and model ownership. The integration is optional; a
 * reflection failure yields UNKNOWN.
 */
public final class Ysm265Hands {
    public static final String VERSION = "2.6.5-forge+mc1.20.1";
    private static final String PKG = "com.elfmcys.yesstevemodel.";
    /**
     * Stays null if load throws, so the next probe of either kind tries loading again until its
     * own flag is set.
     */
    private static Access access;
    private static boolean failed;
    private static boolean modelFailed;

    private Ysm265Hands() {
    }

    public static WeaponActionOwnership.Hands current(Player player) {
        return current(player, true);
    }

    /**
     * Only VANILLA permits the pose. MISSING, CUSTOM and UNKNOWN all return false.
     */
    public static boolean allowsVanillaModelPose(Player player) {
        return current(player, false) == WeaponActionOwnership.Hands.VANILLA;
    }

    private static WeaponActionOwnership.Hands current(Player player, boolean handsOnly) {
        var mods = ModList.get();
        var installed = mods == null ? Optional.<ModContainer>empty()
                : mods.getModContainerById("yes_steve_model");
        // A null result means the installed version matched and reflection should proceed.
        var fallback = versionFallback(installed.map(mod -> mod.getModInfo().getVersion().toString()).orElse(null));
        if (fallback != null) {
            return fallback;
        }
        if (handsOnly ? failed : modelFailed) {
            return WeaponActionOwnership.Hands.UNKNOWN;
        }
        try {
            if (access == null) {
                access = Access.load();
            }
            // The model-disabled setting applies to both probes, while the hands-disabled setting
            // only short-circuits the hands probe.
            if (!(boolean) access.available.invoke(null)
                    || access.disabledModel.get()
                    || handsOnly && access.disabledHands.get()) {
                return WeaponActionOwnership.Hands.VANILLA;
            }
            // A player without the capability, or with an inactive one, is treated as vanilla.
            Object capability = player.getCapability(access.capability).orElse(null);
            if (capability == null || !(boolean) access.active.invoke(capability)) {
                return WeaponActionOwnership.Hands.VANILLA;
            }
            Object model = access.model.invoke(capability);
            if (model == null) {
                return WeaponActionOwnership.Hands.MISSING;
            }
            // The model probe needs only a non-null model, so it stops before the arm lookup.
            if (!handsOnly) {
                return WeaponActionOwnership.Hands.CUSTOM;
            }
            Object data = access.data.invoke(model);
            Object arms = access.arms.invoke(data);
            // CUSTOM only when both boolean fields on the arms object are true. If either is false
            // the hands count as MISSING.
            return access.left.getBoolean(arms) && access.right.getBoolean(arms)
                    ? WeaponActionOwnership.Hands.CUSTOM
                    : WeaponActionOwnership.Hands.MISSING;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Sets only the flag of the probe that failed, so a broken hands lookup does not
            // disable the model-pose probe.
            if (handsOnly) {
                failed = true;
            } else {
                modelFailed = true;
            }
            LogUtils.getLogger().error(handsOnly
                    ? "YSM 2.6.5 hand ownership probe failed; releasing authored skin rig"
                    : "YSM 2.6.5 model ownership probe failed; releasing authored model pose", exception);
            return WeaponActionOwnership.Hands.UNKNOWN;
        }
    }

    /**
     * Returns VANILLA for null (mod not installed), null for an exact match, and UNKNOWN for any
     * other version string.
     */
    static WeaponActionOwnership.Hands versionFallback(String version) {
        if (version == null) {
            return WeaponActionOwnership.Hands.VANILLA;
        }
        return VERSION.equals(version) ? null : WeaponActionOwnership.Hands.UNKNOWN;
    }

    private record Access(Capability<Object> capability, Method available, Method active, Method model,
                          Method data, Method arms, Field left, Field right,
                          ForgeConfigSpec.BooleanValue disabledModel, ForgeConfigSpec.BooleanValue disabledHands) {
        /**
         * Resolves a chain of members. The data method comes from the model method's return type,
         * the arms method from the data method's return type, and the two boolean fields from the
         * arms method's return type. Any missing class or member throws
         * ReflectiveOperationException, which current turns into UNKNOWN.
         */
        static Access load() throws ReflectiveOperationException {
            Class<?> cap = Class.forName(PKG + "o0OOO0o0o0OOo000oO00o00O");
            Class<?> config = Class.forName(PKG + "OoOoOOoOOoOo0OooOOoO00Oo");
            Method model = cap.getMethod("O0ooooOO0oOo000O0Oo00OOO");
            Method data = model.getReturnType().getMethod("Oo0Oo0o00O00Oo0OOoOOoooo");
            Method arms = data.getReturnType().getMethod("o0OOooo0o0OO00OoOOOo0o0O");
            return new Access(
                    (Capability<Object>) Class.forName(PKG + "O0OooOo0oOOoOoOoOooO000o")
                            .getField("Oo0Oo0o00O00Oo0OOoOOoooo").get(null),
                    Class.forName(PKG + "YesSteveModel").getMethod("isAvailable"),
                    cap.getMethod("o0ooooOo0o000OOo0oO00OoO"),
                    model,
                    data,
                    arms,
                    arms.getReturnType().getField("o0o0Oooo00OoOoOOOooo0000"),
                    arms.getReturnType().getField("ooooO0o00oO0Oo0OOo0O0O0o"),
                    (ForgeConfigSpec.BooleanValue) config.getField("O00OOOooOoooOoo0o0o0oO0O").get(null),
                    (ForgeConfigSpec.BooleanValue) config.getField("OOOOo0O0oO0OOo0O0O0Oo0O0").get(null));
        }
    }
}
