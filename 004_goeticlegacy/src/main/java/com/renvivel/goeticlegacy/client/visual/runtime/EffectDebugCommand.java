/*
 * Registers a client-only `gl_vfx` debug command tree and feeds each subcommand, by an operation
 * name, to an `Actions` implementation. `run` turns the returned text into chat feedback, or a
 * thrown `RuntimeException` into an error reply. The shared `SESSION` is driven from three places:
 * commands, the end-of-tick handler (pruning and cast ramps) and the after-entities render stage
 * (anchors). The Gales Wake subcommands drive their own preview classes instead. Logging out
 * clears every session preview.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class EffectDebugCommand {
    /**
     * One static session holds the previews, so command actions, tick, render and logout handlers
     * all see the same named previews.
     */
    public static final EffectDebugSession SESSION = new EffectDebugSession();

    private EffectDebugCommand() {}

    /**
     * Both conditions must hold. The result gates command actions and anchor updates, and is
     * passed to `SESSION.tick` so that turning the config flag off clears all previews on the next
     * tick.
     */
    public static boolean enabled() {
        return !FMLEnvironment.production && ClientConfig.VFX_DEBUG_ENABLED.get();
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // In production the tree is never registered, so the command does not exist there at all.
        if (FMLEnvironment.production) {
            return;
        }
        register(event.getDispatcher(), new LocalActions());
    }

    /**
     * The package-level overload takes any `Actions`, so the same tree can be built around another
     * implementation. Several paths share one operation name: `cast` with or without a seed, and
     * `spawn` with two to four arguments. The optional arguments are read later by catching the
     * lookup failure. Numeric ranges are enforced by the argument types: seed 0 to 1, retire ticks
     * 0 to 72000, spawn ticks 1 to 72000.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher, Actions actions) {
        dispatcher.register(Commands.m_82127_("gl_vfx")
            .then(Commands.m_82127_("cast")
                .then(Commands.m_82129_("profile", StringArgumentType.word()).suggests((c, builder) -> SharedSuggestionProvider.m_82970_(List.of("spatial", "cold_star", "amethyst"), builder)).executes(c -> run(actions, "cast", c)).then(Commands.m_82129_("seed", FloatArgumentType.floatArg(0, 1)).executes(c -> run(actions, "cast", c)))))
            .then(Commands.m_82127_("cast_large").executes(c -> run(actions, "cast_large", c)))
            .then(Commands.m_82127_("ground").executes(c -> run(actions, "ground", c)))
            .then(Commands.m_82127_("ground_off").executes(c -> run(actions, "ground_off", c)))
            .then(Commands.m_82127_("wind").executes(c -> run(actions, "wind", c)))
            .then(Commands.m_82127_("wind_draw").executes(c -> run(actions, "wind_draw", c)))
            .then(Commands.m_82127_("wind_finish").executes(c -> run(actions, "wind_finish", c)))
            .then(Commands.m_82127_("wind_cancel").executes(c -> run(actions, "wind_cancel", c)))
            .then(Commands.m_82127_("wind_off").executes(c -> run(actions, "wind_off", c)))
            .then(Commands.m_82127_("cut").executes(c -> run(actions, "cut", c)))
            .then(Commands.m_82127_("cut_off").executes(c -> run(actions, "cut_off", c)))
            .then(Commands.m_82127_("release").then(Commands.m_82129_("name", StringArgumentType.word()).executes(c -> run(actions, "release", c))))
            .then(Commands.m_82127_("retire").then(Commands.m_82129_("name", StringArgumentType.word()).then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 72000)).executes(c -> run(actions, "retire", c)))))
            .then(Commands.m_82127_("spawn")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_()).executes(c -> run(actions, "spawn", c))
                        .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1, 72000)).executes(c -> run(actions, "spawn", c))
                            .then(Commands.m_82129_("player", StringArgumentType.word()).executes(c -> run(actions, "spawn", c)))))))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(Commands.m_82127_("anchor").then(Commands.m_82129_("mode", StringArgumentType.word()).executes(c -> run(actions, "anchor", c))))
                    .then(Commands.m_82129_("parameter", StringArgumentType.word())
                        .then(Commands.m_82129_("x", FloatArgumentType.floatArg()).executes(c -> run(actions, "scalar", c))
                            .then(Commands.m_82129_("y", FloatArgumentType.floatArg()).executes(c -> run(actions, "vector2", c))
                                .then(Commands.m_82129_("z", FloatArgumentType.floatArg()).executes(c -> run(actions, "vector", c))))))))
            .then(Commands.m_82127_("stop").then(Commands.m_82129_("name", StringArgumentType.word()).executes(c -> run(actions, "stop", c))))
            .then(Commands.m_82127_("list").executes(c -> run(actions, "list", c)))
            .then(Commands.m_82127_("reload").executes(c -> run(actions, "reload", c))));
    }

    /**
     * Returns 1 on success and 0 on failure. Only runtime exceptions are caught, and their message
     * becomes the error text.
     */
    private static int run(Actions actions, String operation, CommandContext<CommandSourceStack> context) {
        try {
            var message = actions.execute(operation, context);
            context.getSource().m_288197_(() -> Component.m_237113_("[VFX] " + message), false);
            return 1;
        } catch (RuntimeException error) {
            context.getSource().m_81352_(Component.m_237113_("[VFX] " + error.getMessage()));
            return 0;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick at the END phase. It is not gated on `enabled()`, so the
        // session still gets its disabled flag and clears itself.
        if (event.phase != TickEvent.Phase.END || FMLEnvironment.production) return;
        // The current world may be null here. The session then sees a changed level, clears, and
        // stores null.
        SESSION.tick(Minecraft.m_91087_().f_91073_, enabled());
        // Uses the world's time, the same clock value `castPreview` records as a start tick, so
        // cast ages are measured in that clock.
        if (Minecraft.m_91087_().f_91073_ != null) SESSION.updatePreviews(Minecraft.m_91087_().f_91073_.m_46467_());
    }

    /**
     * HIGHEST priority runs this handler before lower-priority subscribers of the same render
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void updateAnchors(RenderLevelStageEvent event) {
        // The event fires once per render stage, so everything except AFTER_ENTITIES is ignored.
        // The partial tick lets anchors interpolate between ticks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !enabled()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) SESSION.updateAnchors(mc.f_91073_, event.getPartialTick());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { SESSION.clear(); }

    /**
     * Maps an operation name plus the parsed context to a feedback message. Throwing is the only
     * way to report failure.
     */
    interface Actions {
        String execute(String operation, CommandContext<CommandSourceStack> context);
    }

    private static final class LocalActions implements Actions {
        @Override
        public String execute(String operation, CommandContext<CommandSourceStack> c) {
            // The guards run in order, and each failure throws an exception that `run` shows as an
            // error: debug enabled, a world and player present, no pending reload.
            if (!enabled()) throw new IllegalStateException("Development preview disabled in client config");
            var mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null) throw new IllegalStateException("Enter a world first");
            if (mc.m_91265_() != null) {
                throw new IllegalStateException("Wait for resource reload to finish");
            }
            // The Gales Wake preview operations are handled before the GFBS check, so they work
            // without that backend. The wind steps report misuse when their preview method returns
            // false.
            if (operation.equals("ground")) {
                int count = GalesWakeGroundPreview.start(mc.f_91073_, mc.f_91074_.m_20182_());
                return "Gales Wake ground material preview at player feet (" + count + " surface tiles); /gl_vfx ground_off to clear";
            }
            if (operation.equals("ground_off")) {
                GalesWakeGroundPreview.stop();
                return "Gales Wake ground material preview cleared";
            }
            if (operation.equals("wind")) {
                GalesWakeWindPreview.start(mc.f_91073_, mc.f_91074_.m_20182_());
                return "Gales Wake wind charge started; wind_draw, wind_finish, wind_cancel, wind_off";
            }
            if (operation.equals("wind_draw")) {
                if (!GalesWakeWindPreview.draw()) throw new IllegalStateException("Start wind charge first");
                return "Gales Wake wind draw; wall remains active";
            }
            if (operation.equals("wind_finish")) {
                if (!GalesWakeWindPreview.finish()) throw new IllegalStateException("Draw wind first");
                return "Gales Wake second wind launched toward the held wall";
            }
            if (operation.equals("wind_cancel")) {
                if (!GalesWakeWindPreview.cancel()) throw new IllegalStateException("No cancellable wind preview");
                return "Gales Wake wind preview cancelling";
            }
            if (operation.equals("wind_off")) {
                GalesWakeWindPreview.stop();
                return "Gales Wake wind preview cleared";
            }
            if (operation.equals("cut")) {
                GalesWakeCutPreview.start(mc.f_91073_, mc.f_91074_.m_146892_(), mc.f_91074_.m_20154_());
                return "Gales Wake cut preview started; /gl_vfx cut_off to clear";
            }
            if (operation.equals("cut_off")) {
                GalesWakeCutPreview.stop();
                return "Gales Wake cut preview cleared";
            }
            // Every operation below this point needs the `gfbs_gltf` backend to be loaded.
            if (!ModList.get().isLoaded("gfbs_gltf")) throw new IllegalStateException("GFBS backend is unavailable");
            // Pruning failed or stopped previews first means that name lookups and reuse below see
            // only live previews.
            SESSION.tick(mc.f_91073_, true);
            if (operation.equals("reload")) {
                // The session is cleared before the reload is requested. The reply returns at
                // once, and a reload failure is only logged.
                SESSION.clear();
                mc.m_91391_().whenComplete((unused, error) -> {
                    if (error != null) {
                        LogUtils.getLogger().error("VFX resource reload failed", error);
                    }
                });
                return "Resource reload requested; previews cleared";
            }
            if (operation.equals("list")) return "Previews: " + SESSION.names() + "; definitions: " + EffectResources.ids() + "; motion: " + GfbsVisualAssetService.runtime().group("motion").diagnostics() + "; staffcast: " + GfbsVisualAssetService.runtime().group("staffcast").diagnostics();
            // `cast_large` is a cast fixed to the spatial profile. Both cast forms always use the
            // preview name "cast".
            boolean large = operation.equals("cast_large");
            boolean cast = operation.equals("cast") || large;
            String name = cast ? "cast" : StringArgumentType.getString(c, "name");
            if (operation.equals("spawn") || cast) {
                // `spawn` gets an empty profile, which is never used because `cast` is false
                // there.
                String profile = large ? "spatial" : cast ? StringArgumentType.getString(c, "profile") : "";
                if (cast && !List.of("spatial", "cold_star", "amethyst").contains(profile)) {
                    throw new IllegalArgumentException("Profile must be spatial, cold_star or amethyst");
                }
                // A cast resolves its definition from the profile, for example cold_star resolves
                // to goeticlegacy:staffcast_cold_star. `spawn` uses the effect argument instead.
                var definition = EffectResources.require(cast ? EffectResources.location("goeticlegacy:staffcast_" + profile) : ResourceLocationArgument.m_107011_(c, "effect"));
                // Re-casting replaces the live "cast" preview. A `spawn` with a used name is
                // rejected by `SESSION.spawn` instead.
                if (cast && SESSION.names().contains(name)) SESSION.stop(name);
                int ticks;
                // An absent optional argument makes the lookup throw, so the definition's own
                // lifetime is used instead.
                try { ticks = IntegerArgumentType.getInteger(c, "ticks"); }
                catch (IllegalArgumentException absent) { ticks = definition.lifetimeTicks(); }
                String playerName;
                // The player defaults to the name from the caller's own profile. The owner must
                // then be a loaded player with exactly that name.
                try { playerName = StringArgumentType.getString(c, "player"); }
                catch (IllegalArgumentException absent) {
                    playerName = mc.f_91074_.m_36316_().getName();
                }
                String selected = playerName;
                var owner = mc.f_91073_.m_6907_().stream()
                    .filter(p -> p.m_36316_().getName().equals(selected))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Player not loaded: " + selected));
                var direction = owner.m_20154_();
                // The effect origin is the owner's `m_146892_` position plus the direction scaled
                // by 3, or by 8 for `cast_large`. For example, from (0, 65, 0) facing (1, 0, 0)
                // the origin is (3, 65, 0), or (8, 65, 0) for the large cast.
                var origin = owner.m_146892_().m_82549_(direction.m_82490_(large ? 8D : 3D));
                // This rotation turns local +Z onto the owner's direction, so the effect's forward
                // axis follows where the owner faces.
                var rotation = new Quaternionf().rotationTo(0F, 0F, 1F, (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
                // Every spawn starts with length 4 and progress 1. `cast_large` also scales the
                // transform by 3.
                var inputs = new RuntimeParameters().transform(VisualTransform.at(origin).withRotation(rotation).withScale(large ? 3F : 1F)).scalar("length", 4F).scalar("progress", 1F);
                if (cast) {
                    float seed;
                    try { seed = FloatArgumentType.getFloat(c, "seed"); }
                    catch (IllegalArgumentException absent) { seed = 0.37F; }
                    // The cast parameters start at zero, and `updatePreviews` then ramps them by
                    // age each tick.
                    inputs.scalar("warmup", 0F).scalar("intensity", 0F).scalar("activeAge", 0F).scalar("seed", seed);
                }
                // `ticks` is assigned in two branches, so this effectively-final copy is what the
                // lambda can capture.
                int duration = ticks;
                // The factory runs inside `spawn` after the name check. A definition without a
                // budget group starts directly in the runtime world. Otherwise the group may
                // refuse it, keyed by the owner's UUID, and the exception means nothing is stored
                // under the name.
                SESSION.spawn(name, mc.f_91073_, () -> {
                    var runtime = GfbsVisualAssetService.runtime();
                    if (definition.budgetGroup().isEmpty()) {
                        return EffectInstance.start(runtime.world(), mc.f_91073_, mc.f_91073_.m_46467_(), definition, inputs, duration);
                    }
                    var result = runtime.group(definition.budgetGroup()).tryStart(owner.m_20148_(), mc.f_91073_, mc.f_91073_.m_46467_(), definition, inputs, duration);
                    if (!result.accepted()) throw new IllegalStateException("Preview rejected: " + result.reason());
                    return result.instance();
                });
                // The owner is recorded so that hand or view anchors can later find this player.
                SESSION.owner(name, owner.m_20148_());
                if (cast) {
                    // The start tick drives the cast ramp. Only the staffcast_spatial definition
                    // is marked spatial, which gives a faster intensity ramp and a shorter
                    // retirement.
                    SESSION.castPreview(name, mc.f_91073_.m_46467_());
                    if (definition.id().m_135815_().equals("staffcast_spatial")) SESSION.spatialPreview(name);
                    return (large ? "3 倍大尺寸，前方 8 格；" : "") + "蓄力预览：3 秒蓄力 → 4 秒保持 → 退场；/gl_vfx retire cast 4 取消，/gl_vfx release cast 释放";
                }
                return "Created " + name + " at 3 blocks ahead (world fixed)";
            }
            if (operation.equals("release")) {
                // Release sets the `release` scalar to 1, then retires over 4 ticks. Retiring also
                // removes the cast entry, so the ramp stops adjusting it.
                SESSION.require(name).parameters().scalar("release", 1F);
                SESSION.retire(name, 4);
                return "Released preview " + name;
            }
            if (operation.equals("stop")) {
                SESSION.stop(name);
                return "Stopped " + name;
            }
            if (operation.equals("retire")) {
                SESSION.retire(name, IntegerArgumentType.getInteger(c, "ticks"));
                return "Retiring " + name;
            }
            if (operation.equals("anchor")) {
                SESSION.follow(name, StringArgumentType.getString(c, "mode"));
                return "Updated anchor for " + name;
            }
            // Only the `set` operations remain. `require` throws for an unknown or stopped name
            // before any parameter is touched.
            var input = SESSION.require(name).parameters();
            var parameter = StringArgumentType.getString(c, "parameter");
            float x = FloatArgumentType.getFloat(c, "x");
            if (operation.equals("scalar")) {
                // The name "scale" writes the transform's scale; any other name becomes a plain
                // scalar input.
                if (parameter.equals("scale")) input.transform(input.transform().withScale(x));
                else input.scalar(parameter, x);
            }
            else if (operation.equals("vector2")) input.vector2(parameter, new VisualVec2(x, FloatArgumentType.getFloat(c, "y")));
            else {
                float y = FloatArgumentType.getFloat(c, "y"), z = FloatArgumentType.getFloat(c, "z");
                // "position" and "rotation" write the transform instead of a vector input. The
                // rotation is given in degrees per axis, so 90 0 0 becomes `rotationXYZ` of pi/2,
                // 0, 0.
                if (parameter.equals("position")) input.transform(input.transform().withPosition(new Vec3(x, y, z)));
                else if (parameter.equals("rotation")) input.transform(input.transform().withRotation(new Quaternionf().rotationXYZ((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z))));
                else input.vector(parameter, new VisualVec3(x, y, z));
            }
            return "Updated " + name + "." + parameter;
        }
    }
}
