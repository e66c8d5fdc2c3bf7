/*
 * Decides whether a player may break, place or open containers at a block position, or remove an
 * entity tree, and returns a Decision instead of throwing when permission is refused. Every block
 * check goes through check, which first rejects fake, mismatched or wrong-dimension players and
 * positions that level.m_7966_ refuses. If checkClaimPermissions is on, check then asks each
 * loaded claim provider in turn, ftbchunks before openpartiesandclaims, and returns the first
 * denial. Each provider's classes are bound by reflection once, in the Ftb.API or Opac.API holder
 * created on first use, and a binding failure turns every later query to that provider into a
 * denial. Block queries must run on the server thread.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.ModList;

/** Checks vanilla protection and, through reflection, FTB Chunks and Open Parties and Claims claims. */
public final class PrefabClaimProtection {
    private PrefabClaimProtection() {}

    /**
     * One shared instance for every success; its empty provider and detail show that nothing
     * objected.
     */
    private static final Decision ALLOWED = new Decision(true, "", "");

    /**
     * When allowed is false, provider names the source of the refusal ("player", "entity",
     * "minecraft" or a mod id) and detail gives a readable reason such as "Claim permission denied
     * at ..." followed by the position.
     */
    public record Decision(boolean allowed, String provider, String detail) {}

    /**
     * Selects the question put to each provider: ACCESS maps to block interaction, PLACE to
     * placement of a target state, and BREAK to block editing.
     */
    private enum Action { BREAK, PLACE, ACCESS }

    /**
     * Break checks carry no target state; for openpartiesandclaims this is the block-interaction
     * query with its first boolean argument set to true.
     */
    public static Decision checkBreak(ServerPlayer actor, ServerLevel level, BlockPos pos) {
        return check(actor, level, pos, Action.BREAK, null);
    }

    /**
     * Placement is the only check that needs the target, because ftbchunks chooses its protection
     * from the target's tag and openpartiesandclaims receives the state. A null target therefore
     * fails here and never reaches a provider.
     */
    public static Decision checkPlace(ServerPlayer actor, ServerLevel level, BlockPos pos,
                                      BlockState target) {
        return check(actor, level, pos, Action.PLACE, Objects.requireNonNull(target, "target"));
    }

    /**
     * ftbchunks checks this as INTERACT_BLOCK, and openpartiesandclaims as a block interaction
     * whose first boolean argument is false.
     */
    public static Decision checkContainerAccess(ServerPlayer actor, ServerLevel level, BlockPos pos) {
        return check(actor, level, pos, Action.ACCESS, null);
    }

    /** Checks a deployment write against its target state and the block currently at the position. */
    public static Decision checkDeploymentWrite(UUID actorId, ServerLevel level, BlockPos pos,
                                                BlockState target, boolean writesBlockEntityData) {
        // The actor is looked up by UUID on every call, so a player who has gone offline between
        // steps gets a "player" denial instead of a check.
        ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(actorId);
        if (actor == null) return denied("player", "Operation player is offline");
        // When target.m_60795_() holds, the write is checked as a break at pos, otherwise as a
        // placement of target. A denial is returned unchanged.
        Decision placement = target.m_60795_() ? checkBreak(actor, level, pos)
                : checkPlace(actor, level, pos, target);
        if (!placement.allowed()) return placement;
        // Read after the placement check, so the comparison below uses the state present in the
        // world at the time of this call.
        BlockState current = level.m_8055_(pos);
        // Replacing or rewriting an existing block also needs break permission.
        if (!current.m_60795_()
                && current.m_60734_() != ModBlocks.RETRACT_PLACEHOLDER.get()
                && (!current.equals(target) || writesBlockEntityData)) {
            // Example: a target equal to the current block with writesBlockEntityData false needs
            // no break check, but the same target with block entity data, or any different target
            // over a block that is not RETRACT_PLACEHOLDER, also needs break permission. A
            // RETRACT_PLACEHOLDER block never triggers this second check.
            return checkBreak(actor, level, pos);
        }
        return ALLOWED;
    }

    /**
     * Area positions are checked with break permission only, and an offline actor is denied before
     * the position is looked at.
     */
    public static Decision checkAreaPosition(UUID actorId, ServerLevel level, BlockPos pos) {
        ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(actorId);
        return actor == null ? denied("player", "Operation player is offline")
                : checkBreak(actor, level, pos);
    }

    /** Checks each entity of the tree at its block position and through the providers' entity checks. */
    public static Decision checkEntityRemoval(UUID actorId, ServerLevel level, Entity root) {
        ServerPlayer actor = level.m_7654_().m_6846_().m_11259_(actorId);
        if (actor == null) return denied("player", "Operation player is offline");
        // The root must be in the operation's level and root.m_213877_() must be false. Otherwise
        // the whole tree is denied under "entity" without any permission query.
        if (root.m_9236_() != level || root.m_213877_()) {
            return denied("entity", "Entity is unavailable in the operation dimension");
        }
        // A false result from isCapturable with true as its second argument is reported as a tree
        // that contains a player.
        if (!PrefabEntityCapture.isCapturable(root, true)) {
            return denied("player", "An entity tree containing a player cannot be captured");
        }
        // The tree from root.m_20199_() is copied to a list and walked in order. The first entity
        // that fails its positional break check, or that a provider refuses, ends the loop and its
        // Decision is returned.
        for (Entity entity : root.m_20199_().toList()) {
            Decision area = checkBreak(actor, level, entity.m_20183_());
            if (!area.allowed()) return area;
            // With claim checks off, only the positional break checks run for each entity.
            if (!Config.read(Config.PREFAB_CONFIG.checkClaimPermissions)) continue;
            if (ModList.get().isLoaded("ftbchunks")) {
                try {
                    // A binding failure recorded when Ftb.API was built denies every entity rather
                    // than letting it through.
                    Ftb api = Ftb.API;
                    if (api.failure != null) return denied("ftbchunks", api.failure);
                    // api.entry is static, so it is invoked with a null receiver. The claim
                    // manager must report that it is loaded before it is queried.
                    Object instance = api.entry.invoke(null);
                    if (!Boolean.TRUE.equals(api.loaded.invoke(instance))) {
                        return denied("ftbchunks", "Claim manager is not loaded");
                    }
                    Object manager = api.manager.invoke(instance);
                    // Unlike the block checks, this query passes the entity itself as the last
                    // argument.
                    if ((Boolean) api.prevent.invoke(manager, actor, InteractionHand.MAIN_HAND,
                            entity.m_20183_(), api.entityInteract, entity)) {
                        return denied("ftbchunks", "Entity interaction permission denied");
                    }
                    // Non-living entities also need attack permission.
                    if (!(entity instanceof LivingEntity) && (Boolean) api.prevent.invoke(
                            manager, actor, InteractionHand.MAIN_HAND, entity.m_20183_(),
                            api.entityAttack, entity)) {
                        return denied("ftbchunks", "Entity attack permission denied");
                    }
                } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                    // Any reflective or runtime failure during these calls becomes a denial that
                    // carries the exception text.
                    return denied("ftbchunks", "Claim entity API unavailable: " + failure);
                }
            }
            if (ModList.get().isLoaded("openpartiesandclaims")) {
                try {
                    Opac api = Opac.API;
                    if (api.failure != null) return denied("openpartiesandclaims", api.failure);
                    Object protection = api.protection.invoke(api.entry.invoke(null, level.m_7654_()));
                    // Each entity is queried twice, first with the first boolean argument false
                    // and then true, and either refusal denies it. The actor is passed as both of
                    // the first two entity arguments.
                    for (boolean attack : new boolean[] {false, true}) {
                        if ((Boolean) api.entityInteract.invoke(protection, actor, actor, entity,
                                ItemStack.f_41583_, InteractionHand.MAIN_HAND, attack, false, true)) {
                            return denied("openpartiesandclaims", "Entity editing permission denied");
                        }
                    }
                } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                    return denied("openpartiesandclaims", "Claim entity API unavailable: " + failure);
                }
            }
        }
        return ALLOWED;
    }

    /**
     * Shared core of the three block checks; target is non-null only for PLACE. A null actor,
     * level or pos throws, and so does a call off the server thread, while every permission
     * outcome is returned as a Decision.
     */
    private static Decision check(ServerPlayer actor, ServerLevel level, BlockPos pos,
                                  Action action, BlockState target) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        // This runs before the player checks, so a call from another thread throws even for a
        // FakePlayer.
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Prefab claim queries require the server thread");
        }
        // Each of three conditions denies: the actor is a FakePlayer, actor.m_284548_() is a
        // different level, or the actor is not the same instance the UUID lookup returns. The last
        // is an identity comparison, so any other ServerPlayer object with that UUID is refused.
        if (actor instanceof FakePlayer || actor.m_284548_() != level
                || level.m_7654_().m_6846_().m_11259_(actor.m_20148_()) != actor) {
            return denied("player", "A connected player in the operation dimension is required");
        }
        // Vanilla protection applies even without claim providers.
        if (!level.m_7966_(actor, pos)) {
            return denied("minecraft", "Protected position " + pos.m_123344_());
        }
        // Claim providers are consulted only when checkClaimPermissions is on, and every loaded
        // provider must allow.
        if (!Config.read(Config.PREFAB_CONFIG.checkClaimPermissions)) return ALLOWED;
        if (ModList.get().isLoaded("ftbchunks")) {
            try {
                Ftb api = Ftb.API;
                // Denying on a missing binding means an installed but incompatible provider blocks
                // prefab edits instead of letting them pass unchecked.
                if (api.failure != null) return denied("ftbchunks", api.failure);
                Object instance = api.entry.invoke(null);
                if (!Boolean.TRUE.equals(api.loaded.invoke(instance))) {
                    return denied("ftbchunks", "Claim manager is not loaded");
                }
                Object manager = api.manager.invoke(instance);
                // ACCESS uses INTERACT_BLOCK and BREAK uses EDIT_BLOCK. PLACE uses one of the two
                // proxy protections, the whitelisted one when target.m_204336_(editWhitelist) is
                // true. Example: a whitelisted target always gets ALLOW from its proxy, while any
                // other target depends on the claim team's edit setting.
                Object protection = action == Action.ACCESS ? api.interact
                        : action == Action.PLACE
                                ? target.m_204336_(api.editWhitelist)
                                        ? api.whitelistedPlacement : api.controlledPlacement
                                : api.edit;
                // Block checks pass null as the entity argument, and a true result means the
                // interaction is prevented.
                if ((Boolean) api.prevent.invoke(
                        manager, actor, InteractionHand.MAIN_HAND, pos, protection, null)) {
                    return denied("ftbchunks", "Claim permission denied at " + pos.m_123344_());
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                return denied("ftbchunks", "Claim API unavailable: " + failure);
            }
        }
        if (ModList.get().isLoaded("openpartiesandclaims")) {
            try {
                Opac api = Opac.API;
                if (api.failure != null) return denied("openpartiesandclaims", api.failure);
                // The entry point takes the server, and the protection object is fetched again on
                // every call.
                Object instance = api.entry.invoke(null, level.m_7654_());
                Object protection = api.protection.invoke(instance);
                // OPAC has separate methods for placement and for other block interaction.
                boolean prevent = action == Action.PLACE
                        ? (Boolean) api.place.invoke(protection, target, actor, level, pos)
                        : (Boolean) api.interact.invoke(protection, actor, InteractionHand.MAIN_HAND,
                                ItemStack.f_41583_, level, pos, Direction.UP,
                                action == Action.BREAK, false, true);
                // BREAK and ACCESS differ only in the first boolean passed to onBlockInteraction,
                // which is true for BREAK. The face is always Direction.UP and the hand holds
                // ItemStack.f_41583_.
                if (prevent) {
                    return denied("openpartiesandclaims", "Claim permission denied at " + pos.m_123344_());
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                return denied("openpartiesandclaims", "Claim API unavailable: " + failure);
            }
        }
        return ALLOWED;
    }

    /**
     * Builds a refusal; provider is a short source tag such as "player" or a mod id.
     */
    private static Decision denied(String provider, String detail) {
        return new Decision(false, provider, detail);
    }

    /**
     * Holds the reflected ftbchunks API, built once when API is first read. If binding stops
     * partway, the later members stay null and failure holds the exception text, so callers must
     * test failure before using any other field.
     */
    private static final class Ftb {
        static final Ftb API = new Ftb();
        final Method entry;
        final Method loaded;
        final Method manager;
        final Method prevent;
        final Object edit;
        final Object interact;
        final Object entityInteract;
        final Object entityAttack;
        final Object whitelistedPlacement;
        final Object controlledPlacement;
        final TagKey<Block> editWhitelist;
        final String failure;

        @SuppressWarnings("unchecked")
        private Ftb() {
            // Locals collect the results so that each final field is assigned exactly once after
            // the try, whether binding succeeded or not.
            Method e = null, l = null, m = null, p = null;
            Object b = null, i = null, ei = null, ea = null, whitelistPolicy = null,
                    controlledPolicy = null;
            TagKey<Block> whitelist = null;
            String error = null;
            try {
                Class<?> root = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
                Class<?> api = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI$API");
                Class<?> protection = Class.forName("dev.ftb.mods.ftbchunks.api.Protection");
                Class<?> managerType = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunkManager");
                e = root.getMethod("api");
                l = api.getMethod("isManagerLoaded");
                m = api.getMethod("getManager");
                p = managerType.getMethod("shouldPreventInteraction", Entity.class,
                        InteractionHand.class, BlockPos.class, protection, Entity.class);
                // Return types are checked up front so the (Boolean) casts at the call sites match
                // the boxed results, and a mismatch is recorded as a binding failure.
                if (p.getReturnType() != boolean.class || l.getReturnType() != boolean.class) {
                    throw new NoSuchMethodException("Unsupported claim API return type");
                }
                b = protection.getField("EDIT_BLOCK").get(null);
                i = protection.getField("INTERACT_BLOCK").get(null);
                ei = protection.getField("INTERACT_ENTITY").get(null);
                ea = protection.getField("ATTACK_NONLIVING_ENTITY").get(null);
                whitelist = (TagKey<Block>) Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksTags$Blocks")
                        .getField("EDIT_WHITELIST_TAG").get(null);
                Class<?> policy = Class.forName("dev.ftb.mods.ftbchunks.api.ProtectionPolicy");
                Class<?> claimed = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunk");
                // The placement proxies answer this method, so its return type must be the policy
                // class for ALLOW and CHECK to be valid answers.
                Method policyMethod = protection.getMethod("getProtectionPolicy", ServerPlayer.class,
                        BlockPos.class, InteractionHand.class, claimed, Entity.class);
                if (policyMethod.getReturnType() != policy) {
                    throw new NoSuchMethodException("Unsupported placement policy return type");
                }
                Object allow = policy.getField("ALLOW").get(null);
                Object check = policy.getField("CHECK").get(null);
                Method teamData = claimed.getMethod("getTeamData");
                Class<?> privacy = Class.forName("dev.ftb.mods.ftbteams.api.property.PrivacyProperty");
                Method canUse = Class.forName("dev.ftb.mods.ftbchunks.api.ChunkTeamData")
                        .getMethod("canPlayerUse", ServerPlayer.class, privacy);
                Object editMode = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksProperties")
                        .getField("BLOCK_EDIT_MODE").get(null);
                // Two proxy protections are built, and they differ only in the whitelisted flag.
                whitelistPolicy = placementProtection(protection, policyMethod, true,
                        allow, check, teamData, canUse, editMode);
                controlledPolicy = placementProtection(protection, policyMethod, false,
                        allow, check, teamData, canUse, editMode);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
                // Only the exception text is kept. Fields bound before the failure are still
                // assigned, but callers stop at the non-null failure.
                error = ex.toString();
            }
            entry = e;
            loaded = l;
            manager = m;
            prevent = p;
            edit = b;
            interact = i;
            failure = error;
            entityInteract = ei;
            entityAttack = ea;
            editWhitelist = whitelist;
            whitelistedPlacement = whitelistPolicy;
            controlledPlacement = controlledPolicy;
        }

        /**
         * Creates a dynamic implementation of the provider's protection interface whose
         * getProtectionPolicy returns ALLOW or CHECK. equals and hashCode work by identity,
         * toString gives a fixed label, and any other method throws UnsupportedOperationException.
         */
        private static Object placementProtection(Class<?> protection, Method policyMethod,
                                                  boolean whitelisted, Object allow, Object check,
                                                  Method teamData, Method canUse,
                                                  Object editMode) {
            return Proxy.newProxyInstance(protection.getClassLoader(), new Class[] {protection},
                    (proxy, method, args) -> {
                        // Arguments follow policyMethod's parameters: args[0] is the ServerPlayer
                        // and args[3] the ClaimedChunk, which may be null. A null chunk gives
                        // CHECK for a target that is not whitelisted.
                        if (method.equals(policyMethod)) {
                            // Whitelisted blocks are always allowed; others only when the claim's
                            // team lets the player edit blocks.
                            boolean permitted = whitelisted || args[3] != null
                                    && (Boolean) canUse.invoke(teamData.invoke(args[3]), args[0], editMode);
                            return permitted ? allow : check;
                        }
                        return switch (method.getName()) {
                            // Identity equality makes each proxy equal only to itself.
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "toString" -> "Prefab target block placement protection";
                            default -> throw new UnsupportedOperationException(method.toString());
                        };
                    });
        }
    }

    /**
     * Reflected openpartiesandclaims server API, built once when API is first read. It uses the
     * same convention as Ftb: a non-null failure means the other fields must not be used.
     */
    private static final class Opac {
        static final Opac API = new Opac();
        final Method entry;
        final Method protection;
        final Method interact;
        final Method place;
        final Method entityInteract;
        final String failure;

        private Opac() {
            Method e = null, p = null, i = null, b = null, ei = null;
            String error = null;
            try {
                Class<?> root = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
                Class<?> api = Class.forName("xaero.pac.common.server.claims.protection.api.IChunkProtectionAPI");
                // get takes the server instance, and getChunkProtection is then called on the
                // object it returns.
                e = root.getMethod("get", MinecraftServer.class);
                p = root.getMethod("getChunkProtection");
                i = api.getMethod("onBlockInteraction", Entity.class, InteractionHand.class,
                        ItemStack.class, ServerLevel.class, BlockPos.class, Direction.class,
                        boolean.class, boolean.class, boolean.class);
                b = api.getMethod("onEntityPlaceBlock", BlockState.class, Entity.class,
                        ServerLevel.class, BlockPos.class);
                ei = api.getMethod("onEntityInteraction", Entity.class, Entity.class, Entity.class,
                        ItemStack.class, InteractionHand.class, boolean.class, boolean.class, boolean.class);
                // All three query methods must return primitive boolean for the (Boolean) casts at
                // the call sites.
                if (i.getReturnType() != boolean.class || b.getReturnType() != boolean.class
                        || ei.getReturnType() != boolean.class) {
                    throw new NoSuchMethodException("Unsupported claim API return type");
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
                error = ex.toString();
            }
            entry = e;
            protection = p;
            interact = i;
            place = b;
            failure = error;
            entityInteract = ei;
        }
    }
}
