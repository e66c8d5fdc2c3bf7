/*
 * Decides, by walking the call stack, whether a carrier entity being created or damage being dealt
 * comes straight from the spell whose execution is currently in scope. Both public entry points
 * need a current origin from SpellExecutionScope and a producer class from SpellExecutions. They
 * capture up to 48 frames as Frame records and hand them, with the entry method name, to
 * directChain. directChain reads frames from the innermost caller outward: below the spell's entry
 * method it accepts only construction and factory frames, and above it only known dispatch frames,
 * until it meets SpellExecutions.run. A positive result either yields school data for damage or
 * binds the new carrier to its owner and origin.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleHellfire;

import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SpellCarrierCreation {
    /**
     * Class references must be kept because each frame's declaring class is compared by identity
     * and by assignability; without this option getDeclaringClass throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final String PREFIX = "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;";
    private static final String STAFF = "Lnet/minecraft/world/item/ItemStack;";
    private static final String STATS = "Lcom/Polarice3/Goety/common/magic/SpellStat;)V";
    private static final String LIVING = "Lnet/minecraft/world/entity/LivingEntity;";
    private static final String LEVEL = "Lnet/minecraft/world/level/Level;";
    private static final String VEC = "Lnet/minecraft/world/phys/Vec3;";
    private static final Set<String> FACTORIES = Set.of(
            "spawnFangs(" + LIVING + "DDDDFI)V",
            "spawnFangs(" + LIVING + "DDDDFIII)V",
            "spawnSpikes(" + LIVING + "DDDDFI" + STATS,
            "spawnIceBouquet(" + LEVEL + VEC + LIVING + ")V",
            "spawnIceBouquet(" + LEVEL + LIVING + VEC + "DDFI)V",
            "spawnIceBouquet(" + LEVEL + LIVING + VEC + "DDFIZ)V",
            "spawnIceBouquet(" + LEVEL + VEC + LIVING + "FI)V",
            "spawnCrossIceBouquet(" + LEVEL + VEC + LIVING + ")V",
            "spawnCrossIceBouquet(" + LEVEL + VEC + LIVING + "FI)V",
            "spawn4x4IceBouquet(" + LEVEL + VEC + LIVING + ")V",
            "spawn4x4IceBouquet(" + LEVEL + VEC + LIVING + "FI)V"
    );
    /**
     * Descriptor head for the redirecting helpers: the spell itself is passed first, followed by
     * the same parameters as the spell method.
     */
    private static final String RF_PREFIX = "(Lcom/Polarice3/Goety/api/magic/ISpell;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;";
    /**
     * Allowed only above the entry, and only on the named EventUtil type; each name is "redirect"
     * plus a capitalised entry name from descriptor(), such as redirectStartSpell for startSpell.
     */
    private static final Set<String> EXECUTION_DELEGATES = Set.of(
            "redirectStartSpell" + RF_PREFIX + STAFF + STATS,
            "redirectSpellResult" + RF_PREFIX + STAFF + STATS,
            "redirectUseSpell" + RF_PREFIX + STAFF + "ILcom/Polarice3/Goety/common/magic/SpellStat;)V",
            "redirectStopSpell" + RF_PREFIX + STAFF + "Lnet/minecraft/world/item/ItemStack;ILcom/Polarice3/Goety/common/magic/SpellStat;)V"
    );

    private SpellCarrierCreation() {
    }
    /**
     * Snapshot of one stack frame, so directChain works on a plain list rather than on StackWalker
     * frames.
     */
    record Frame(Class<?> type, String method, String descriptor) {}
    /**
     * Returns school data carrying the current origin only when the stack leads straight back to
     * the producing spell's entry method; otherwise it returns null, including when no execution
     * is in scope.
     */
    public static SpellSchoolData executingDamage() {
        SpellSchoolOrigin origin = SpellExecutionScope.current();
        if (origin == null) {
            return null;
        }
        if (SpellExecutions.producer() == null) {
            return null;
        }
        // limit(48) is applied before this class's own frames are dropped, so those frames count
        // toward the 48; a deeper chain never reaches SpellExecutions.run and is rejected.
        boolean direct = WALKER.walk(stream -> directChain(SpellExecutions.producer(), SpellExecutions.method(),
                stream.limit(48)
                        .dropWhile(f -> f.getDeclaringClass() == SpellCarrierCreation.class)
                        .map(f -> new Frame(f.getDeclaringClass(), f.getMethodName(), f.getDescriptor()))
                        .toList()
        ));
        return direct ? new SpellSchoolData(origin, null) : null;
    }
    /**
     * Binds to whatever origin is in scope at the moment of the call.
     */
    public static void ownerAssigned(Entity carrier, LivingEntity owner) {
        ownerAssigned(carrier, owner, SpellExecutionScope.current());
    }

    /**
     * The passed origin is the one that gets bound, but the guard below still requires a current
     * scope and a producer.
     */
    public static void ownerAssigned(Entity carrier, LivingEntity owner, SpellSchoolOrigin origin) {
        // Only freshly created, not yet added, non-living server-side carriers that are still unbound
        if (owner == null
                || carrier.m_9236_().f_46443_
                || carrier instanceof LivingEntity
                || carrier.isAddedToWorld()
                || carrier.f_19797_ != 0
                || SpellExecutionScope.current() == null
                || carrier.getPersistentData().m_128441_("goeticlegacy:spell_school_v1")
                || SpellExecutions.producer() == null) {
            return;
        }
        // Frames of this class are not dropped here, because directChain skips them itself.
        boolean direct = WALKER.walk(stream -> directChain(SpellExecutions.producer(), SpellExecutions.method(),
                stream.limit(48).map(f -> new Frame(f.getDeclaringClass(), f.getMethodName(), f.getDescriptor())).toList()));
        // Both bindings receive the same origin, with bindCreated run first.
        if (direct) {
            SpellSchoolCarriers.bindCreated(carrier, owner, origin);
            LanternSoulApostleHellfire.bindParent(carrier, origin);
        }
    }

    // Checks that the stack between here and SpellExecutions.run only passes through the producing spell's entry
    // method and known construction/dispatch frames.
    static boolean directChain(Class<?> producer, String entry, List<Frame> frames) {
        // A null producer, or an entry name that descriptor() does not know, can never match, so
        // either one rejects at once.
        if (producer == null) {
            return false;
        }
        String descriptor = descriptor(entry);
        if (descriptor == null) {
            return false;
        }
        // Frames arrive innermost first, so reachedEntry splits the stack: before it lie calls
        // made by the entry method, and after it lie the callers that dispatched the spell.
        boolean reachedEntry = false;
        for (Frame frame : frames) {
            if (frame.type == SpellCarrierCreation.class) {
                continue;
            }
            // The walk ends here, and the chain counts as direct only if the entry frame was seen
            // on the way.
            if (frame.type == SpellExecutions.class && frame.method.equals("run")) {
                return reachedEntry;
            }
            // Frames on the producer or its ISpell supertypes pass on either side, but only the
            // exact entry name and descriptor set reachedEntry, so the spell's helper methods pass
            // without counting as the entry.
            if (ISpell.class.isAssignableFrom(frame.type) && frame.type.isAssignableFrom(producer)) {
                if (frame.method.equals(entry) && frame.descriptor.equals(descriptor)) {
                    reachedEntry = true;
                }
                continue;
            }
            // Below the entry, constructor and owner-setting frames belong to the carrier being
            // built; the same frames above the entry reject.
            if (!reachedEntry && Entity.class.isAssignableFrom(frame.type) && (frame.method.equals("<init>")
                    || frame.method.equals("setOwner") || frame.method.equals("m_5602_")
                    || frame.method.endsWith("$schoolOwner"))) {
                continue;
            }
            if (!reachedEntry && frame.type == WandUtil.class
                    && FACTORIES.contains(frame.method + frame.descriptor)) {
                continue;
            }
            if (reachedEntry && frame.type == SpellExecutionScope.class) {
                continue;
            }
            String type = frame.type.getName();
            if (reachedEntry
                    && type.equals("com.mega.revelationfix.util.EventUtil")
                    && EXECUTION_DELEGATES.contains(frame.method + frame.descriptor)) {
                continue;
            }
            // Example: for entry startSpell, a DarkWand frame named
            // mixinextras$bridge$startSpell$3 or mixinextras$bridge$redirectStartSpell$3 with the
            // generic bridge descriptor is accepted.
            if (reachedEntry
                    && type.equals("com.Polarice3.Goety.common.items.magic.DarkWand")
                    && executionBridge(frame, entry, descriptor)) {
                continue;
            }
            // These lambda and wrapOperation frames are accepted by name pattern alone, with no
            // descriptor check.
            if (reachedEntry
                    && (type.equals("com.Polarice3.Goety.common.items.magic.DarkWand")
                            || type.equals("com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker")
                            || type.equals("com.renvivel.goeticlegacy.network.unholyscroll.PacketUnholyScrollCast"))
                    && (frame.method.contains("lambda$") || frame.method.startsWith("wrapOperation$"))) {
                continue;
            }
            // Any other frame, on either side of the entry, breaks the chain.
            return false;
        }
        // Running out of frames without meeting SpellExecutions.run also rejects.
        return false;
    }

    /**
     * Matches a generated bridge frame named prefix, target, '$' and a number, where the target is
     * either the entry itself or its redirect delegate.
     */
    private static boolean executionBridge(Frame frame, String entry, String descriptor) {
        if (!frame.descriptor.equals("([Ljava/lang/Object;)Ljava/lang/Void;")) {
            return false;
        }
        String interfaceName = switch (entry) {
            case "touchResult" -> "ITouchSpell";
            case "blockResult" -> "IBlockSpell";
            default -> "ISpell";
        };
        // The entry descriptor with the spell interface inserted as first parameter: for
        // startSpell, (Lnet/minecraft/server/level/ServerLevel;...)V becomes
        // (Lcom/Polarice3/Goety/api/magic/ISpell;Lnet/minecraft/server/level/ServerLevel;...)V.
        String bridgeDescriptor = "(Lcom/Polarice3/Goety/api/magic/" + interfaceName + ";"
                + descriptor.substring(1);
        String prefix = "mixinextras$bridge$";
        if (!frame.method.startsWith(prefix)) {
            return false;
        }
        int suffix = frame.method.lastIndexOf('$');
        // If no '$' follows the prefix, lastIndexOf points inside the prefix; Math.max then gives
        // an empty target instead of letting substring throw.
        String target = frame.method.substring(prefix.length(), Math.max(prefix.length(), suffix));
        // startSpell gives redirectStartSpell and SpellResult gives redirectSpellResult; the names
        // built for touchResult and blockResult are absent from EXECUTION_DELEGATES, so for them
        // only a target equal to the entry can pass.
        String delegate = "redirect" + Character.toUpperCase(entry.charAt(0)) + entry.substring(1);
        // && binds tighter than ||, so the delegate-set check applies only to the delegate name,
        // while the digit-suffix check applies to both alternatives; an empty or non-digit suffix
        // fails.
        return (target.equals(entry) || target.equals(delegate)
                && EXECUTION_DELEGATES.contains(delegate + bridgeDescriptor))
                && suffix + 1 < frame.method.length()
                && frame.method.substring(suffix + 1).chars().allMatch(Character::isDigit);
    }

    /**
     * Maps each supported entry method name to its JVM descriptor and returns null for any other
     * name; startSpell and SpellResult share one descriptor.
     */
    private static String descriptor(String method) {
        return switch (method) {
            case "startSpell", "SpellResult" -> "(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                    + "Lcom/Polarice3/Goety/common/magic/SpellStat;)V";
            case "useSpell" -> "(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                    + "ILcom/Polarice3/Goety/common/magic/SpellStat;)V";
            case "stopSpell" -> "(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemStack;ILcom/Polarice3/Goety/common/magic/SpellStat;)V";
            case "touchResult" -> "(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lnet/minecraft/world/item/ItemStack;Lcom/Polarice3/Goety/common/magic/SpellStat;)V";
            case "blockResult" -> "(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;"
                    + "Lcom/Polarice3/Goety/common/magic/SpellStat;)V";
            default -> null;
        };
    }

}
