/*
 * Registers a client-side /gl_vfx development command tree and sends each executed subcommand
 * through an Actions implementation, which returns a chat message or throws to report an error.
 * Client tick, render-stage and logout events keep the shared static SESSION ticked, update its
 * previews and anchors, and clear it on logout. LocalActions checks the config, world and reload
 * state first. It then drives the Gales Wake and meteor previews directly, or, when the gfbs_gltf
 * mod is loaded, creates and edits named effect previews held in SESSION. A spawned preview is
 * built by a supplier that starts an EffectInstance either directly or through the definition's
 * budget group.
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
import com.renvivel.goeticlegacy.client.visual.meteor.MeteorR2Renderer;
import com.renvivel.goeticlegacy.client.visual.meteor.MeteorVisuals;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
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
	 * Static and shared by every event handler and by LocalActions, so named previews persist
	 * between separate command invocations.
	 */
	public static final EffectDebugSession SESSION = new EffectDebugSession();

	private EffectDebugCommand() {
	}

	/**
	 * Both conditions must hold: a non-production environment and the VFX_DEBUG_ENABLED config
	 * flag; the flag is read on every call, so toggling the config takes effect without
	 * re-registering.
	 */
	public static boolean enabled() {
		return !FMLEnvironment.production && ClientConfig.VFX_DEBUG_ENABLED.get();
	}

	@SubscribeEvent
	public static void register(RegisterClientCommandsEvent event) {
		// The tree is registered in any non-production environment even with the config flag off;
		// LocalActions then rejects every operation with a message instead of the command being
		// unknown.
		if (!FMLEnvironment.production) register(event.getDispatcher(), new LocalActions());
	}

	/**
	 * Each executes() hands a fixed operation string to actions.execute, which matches it with
	 * equals, so renaming a string here requires the same change in LocalActions. Several strings
	 * differ from the typed words: meteor on becomes meteor_on, and the set branch yields scalar,
	 * vector2 or vector depending on whether x, y or z was the last argument given. Argument
	 * bounds are enforced by Brigadier before execute runs: seed 0 to 1, meteor speed 0.001 to
	 * 1.15, lifetime 40 to 200, retire ticks 0 to 72000, spawn ticks 1 to 72000.
	 */
	static void register(CommandDispatcher<CommandSourceStack> dispatcher, Actions actions) {
		dispatcher.register(Commands.m_82127_("gl_vfx")
			.then(Commands.m_82127_("cast")
				.then(Commands.m_82129_("profile", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("spatial", "cold_star", "amethyst"), b))
					.executes(c -> run(actions, "cast", c))
					.then(Commands.m_82129_("seed", FloatArgumentType.floatArg(0F, 1F))
						.executes(c -> run(actions, "cast", c)))))
			.then(Commands.m_82127_("cast_large")
					.executes(c -> run(actions, "cast_large", c)))
			.then(Commands.m_82127_("ground")
					.executes(c -> run(actions, "ground", c)))
			.then(Commands.m_82127_("ground_off")
					.executes(c -> run(actions, "ground_off", c)))
			.then(Commands.m_82127_("wind")
					.executes(c -> run(actions, "wind", c)))
			.then(Commands.m_82127_("wind_draw")
					.executes(c -> run(actions, "wind_draw", c)))
			.then(Commands.m_82127_("wind_finish")
					.executes(c -> run(actions, "wind_finish", c)))
			.then(Commands.m_82127_("wind_cancel")
					.executes(c -> run(actions, "wind_cancel", c)))
			.then(Commands.m_82127_("wind_off")
					.executes(c -> run(actions, "wind_off", c)))
			.then(Commands.m_82127_("cut")
					.executes(c -> run(actions, "cut", c)))
			.then(Commands.m_82127_("cut_off")
					.executes(c -> run(actions, "cut_off", c)))
			.then(Commands.m_82127_("meteor")
				.then(Commands.m_82127_("on").executes(c -> run(actions, "meteor_on", c)))
				.then(Commands.m_82127_("off").executes(c -> run(actions, "meteor_off", c)))
				.then(Commands.m_82127_("slow").executes(c -> run(actions, "meteor_slow", c)))
				.then(Commands.m_82127_("speed").then(Commands.m_82129_("blocks_per_tick", FloatArgumentType.floatArg(0.001F, 1.15F))
					.executes(c -> run(actions, "meteor_speed", c))))
				.then(Commands.m_82127_("lifetime").then(Commands.m_82129_("ticks", IntegerArgumentType.integer(40, 200))
					.executes(c -> run(actions, "meteor_lifetime", c))))
				.then(Commands.m_82127_("status").executes(c -> run(actions, "meteor_status", c)))
				.then(Commands.m_82127_("cast").executes(c -> run(actions, "meteor_cast", c))))
			.then(Commands.m_82127_("release")
				.then(Commands.m_82129_("name", StringArgumentType.word())
					.executes(c -> run(actions, "release", c))))
			.then(Commands.m_82127_("retire")
				.then(Commands.m_82129_("name", StringArgumentType.word())
					.then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 72000))
						.executes(c -> run(actions, "retire", c)))))
			.then(Commands.m_82127_("spawn")
				.then(Commands.m_82129_("name", StringArgumentType.word())
				.then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_())
				.executes(c -> run(actions, "spawn", c))
				.then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1, 72000))
				.executes(c -> run(actions, "spawn", c))
				.then(Commands.m_82129_("player", StringArgumentType.word())
					.executes(c -> run(actions, "spawn", c)))))))
			.then(Commands.m_82127_("set")
				.then(Commands.m_82129_("name", StringArgumentType.word())
					.then(Commands.m_82127_("anchor").then(Commands.m_82129_("mode", StringArgumentType.word()).executes(c -> run(actions, "anchor", c))))
					.then(Commands.m_82129_("parameter", StringArgumentType.word())
					.then(Commands.m_82129_("x", FloatArgumentType.floatArg()).executes(c -> run(actions, "scalar", c))
					.then(Commands.m_82129_("y", FloatArgumentType.floatArg()).executes(c -> run(actions, "vector2", c))
					.then(Commands.m_82129_("z", FloatArgumentType.floatArg()).executes(c -> run(actions, "vector", c))))))))
			.then(Commands.m_82127_("stop")
				.then(Commands.m_82129_("name", StringArgumentType.word())
					.executes(c -> run(actions, "stop", c))))
			.then(Commands.m_82127_("list").executes(c -> run(actions, "list", c)))
			.then(Commands.m_82127_("reload").executes(c -> run(actions, "reload", c))));
	}

	/**
	 * Returns 1 on success and 0 when the action threw a RuntimeException. The exception's message
	 * is shown to the player with the [VFX] prefix instead of the exception propagating out of the
	 * command.
	 */
	private static int run(Actions actions, String operation, CommandContext<CommandSourceStack> context) {
		try {
			String message = actions.execute(operation, context);
			context.getSource().m_288197_(() -> Component.m_237113_("[VFX] " + message), false);
			return 1;
		} catch (RuntimeException error) {
			context.getSource().m_81352_(Component.m_237113_("[VFX] " + error.getMessage()));
			return 0;
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Client tick events fire in two phases; filtering to END runs the session work once per
		// tick.
		if (event.phase != TickEvent.Phase.END) return;
		if (FMLEnvironment.production) return;
		// SESSION.tick runs every tick outside production with the enabled flag and a world that
		// may be null; only updatePreviews is guarded, because it reads a value from the world.
		SESSION.tick(Minecraft.m_91087_().f_91073_, enabled());
		if (Minecraft.m_91087_().f_91073_ != null) SESSION.updatePreviews(Minecraft.m_91087_().f_91073_.m_46467_());
	}

	/**
	 * HIGHEST priority runs anchor updates before lower-priority handlers of the same render
	 * event, and the partial tick lets anchors follow interpolated positions between ticks.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void updateAnchors(RenderLevelStageEvent event) {
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES && enabled()) {
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91073_ != null) SESSION.updateAnchors(mc.f_91073_, event.getPartialTick());
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Not gated on production or the config, so previews never carry over into the next world.
		SESSION.clear();
	}

	/**
	 * Contract: return the success text, or throw a RuntimeException whose message becomes the
	 * error reply.
	 */
	interface Actions {
		String execute(String operation, CommandContext<CommandSourceStack> context);
	}

	private static final class LocalActions implements Actions {
		@Override
		public String execute(String operation, CommandContext<CommandSourceStack> c) {
			// Guards run in this order for every operation, so each check can rely on the ones
			// above it; for example, the world and player fields dereferenced below are never
			// null.
			if (!enabled()) throw new IllegalStateException("Development preview disabled in client config");
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91073_ == null || mc.f_91074_ == null) throw new IllegalStateException("Enter a world first");
			if (mc.m_91265_() != null) throw new IllegalStateException("Wait for resource reload to finish");
			// The Gales Wake and meteor operations are handled before the gfbs_gltf check at the
			// bottom, so they work without that backend.
			if (operation.equals("ground")) {
					int count = GalesWakeGroundPreview.start(mc.f_91073_, mc.f_91074_.m_20182_());
					return "Gales Wake ground material preview at player feet ("
							+ count + " surface tiles); /gl_vfx ground_off to clear";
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
				// draw, finish and cancel report false when the preview is not in the required
				// prior state, and that false becomes the error reply, enforcing the order wind,
				// wind_draw, wind_finish.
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
			if (operation.equals("meteor_on")) {
				MeteorR2Renderer.setDebugEnabled(true);
				return "Meteor R19 renderer enabled; " + MeteorVisuals.debugStatus()
						+ "; /gl_vfx meteor cast to launch a real test meteor";
			}
			if (operation.equals("meteor_off")) {
				MeteorR2Renderer.setDebugEnabled(false);
				return "Meteor R19 renderer disabled; legacy meteor renderer restored";
			}
			if (operation.equals("meteor_slow")) {
				MeteorVisuals.setDebugSlow();
				return "Meteor debug slow mode set; " + MeteorVisuals.debugStatus();
			}
			if (operation.equals("meteor_speed")) {
				MeteorVisuals.setDebugSpeed(FloatArgumentType.getFloat(c, "blocks_per_tick"));
				return "Meteor debug speed set; " + MeteorVisuals.debugStatus();
			}
			if (operation.equals("meteor_lifetime")) {
				MeteorVisuals.setDebugLifetime(IntegerArgumentType.getInteger(c, "ticks"));
				return "Meteor debug lifetime set; " + MeteorVisuals.debugStatus();
			}
			if (operation.equals("meteor_status")) {
				return "Meteor R19 renderer: " + MeteorR2Renderer.debugStatus()
						+ "; " + MeteorVisuals.debugStatus();
			}
			if (operation.equals("meteor_cast")) {
				// meteor cast needs the renderer switched on first with meteor on; debugCast
				// reporting false is turned into the singleplayer-world error.
				if (!MeteorR2Renderer.requested()) {
					throw new IllegalStateException("Enable R19 first with /gl_vfx meteor on");
				}
				if (!MeteorVisuals.debugCast(mc)) {
					throw new IllegalStateException("Meteor debug cast requires an integrated singleplayer world");
				}
				return "Spawned a real MeteorEntity through the spell visual path";
			}
			// Every operation from here on needs the gfbs_gltf backend.
			if (!ModList.get().isLoaded("gfbs_gltf"))
				throw new IllegalStateException("GFBS backend is unavailable");
			// Forces a session tick with enabled set to true before any preview is read or
			// changed.
			SESSION.tick(mc.f_91073_, true);
			if (operation.equals("reload")) {
				SESSION.clear();
				// The reload runs asynchronously, so the reply returns at once and a failure is
				// only logged; previews are cleared beforehand rather than after completion.
				mc.m_91391_().whenComplete((unused, error) -> {
					if (error != null) LogUtils.getLogger().error("VFX resource reload failed", error);
				});
				return "Resource reload requested; previews cleared";
			}
			if (operation.equals("list")) {
				return "Previews: " + SESSION.names()
						+ "; definitions: " + EffectResources.ids()
						+ "; motion: " + GfbsVisualAssetService.runtime().group("motion").diagnostics()
						+ "; staffcast: " + GfbsVisualAssetService.runtime().group("staffcast").diagnostics();
			}
			// cast_large is a cast with the profile fixed to spatial, placed 8 blocks ahead
			// instead of 3, at scale 3 instead of 1.
			boolean large = operation.equals("cast_large");
			boolean cast = operation.equals("cast") || large;
			// Cast previews always use the name "cast", which is why a new cast first stops an
			// existing one further down.
			String name = cast ? "cast" : StringArgumentType.getString(c, "name");
			if (!operation.equals("spawn") && !cast) {
				if (operation.equals("release")) {
					// Release sets the release scalar to 1, then retires the preview over 4 ticks.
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
				RuntimeParameters input = SESSION.require(name).parameters();
				String parameter = StringArgumentType.getString(c, "parameter");
				float x = FloatArgumentType.getFloat(c, "x");
				if (operation.equals("scalar")) {
					// scale, position and rotation are applied to the transform instead of being
					// stored as named parameters. Rotation takes degrees in X, Y, Z order, so set
					// foo rotation 0 90 0 turns the preview a quarter turn about Y.
					if (parameter.equals("scale")) input.transform(input.transform().withScale(x));
					else input.scalar(parameter, x);
				} else if (operation.equals("vector2")) {
					input.vector2(parameter, new VisualVec2(x, FloatArgumentType.getFloat(c, "y")));
				} else {
					float y = FloatArgumentType.getFloat(c, "y");
					float z = FloatArgumentType.getFloat(c, "z");
					if (parameter.equals("position")) input.transform(input.transform().withPosition(new Vec3(x, y, z)));
					else if (parameter.equals("rotation")) input.transform(input.transform().withRotation(new Quaternionf().rotationXYZ(
							(float) Math.toRadians(x),
							(float) Math.toRadians(y),
							(float) Math.toRadians(z))));
					else input.vector(parameter, new VisualVec3(x, y, z));
				}
				return "Updated " + name + "." + parameter;
			}
			String profile = large ? "spatial"
					: cast ? StringArgumentType.getString(c, "profile") : "";
			// The profile argument is a free word, and the suggestions do not restrict input, so
			// an unknown profile is rejected here.
			if (cast && !List.of("spatial", "cold_star", "amethyst").contains(profile))
				throw new IllegalArgumentException("Profile must be spatial, cold_star or amethyst");
			// For cast the id is built from the profile: cold_star resolves to
			// goeticlegacy:staffcast_cold_star.
			EffectDefinition definition = EffectResources.require(cast
					? EffectResources.location("goeticlegacy:staffcast_" + profile)
					: ResourceLocationArgument.m_107011_(c, "effect"));
			if (cast && SESSION.names().contains(name)) SESSION.stop(name);
			// Optional arguments: Brigadier throws IllegalArgumentException when one was not given
			int ticks;
			// Cast has no ticks argument, so it always takes the definition's lifetime; spawn
			// falls back to that lifetime when ticks is omitted.
			try {
				ticks = IntegerArgumentType.getInteger(c, "ticks");
			} catch (IllegalArgumentException absent) {
				ticks = definition.lifetimeTicks();
			}
			String playerName;
			try {
				// player can only be given after ticks, and defaults to the local player's own
				// name.
				playerName = StringArgumentType.getString(c, "player");
			} catch (IllegalArgumentException absent) {
				playerName = mc.f_91074_.m_36316_().getName();
			}
			// ticks and playerName are assigned inside try/catch and so are not effectively final;
			// the copies selected and duration exist so the lambdas can capture them.
			String selected = playerName;
			// Matches the exact name among the players loaded in the client world, and fails if
			// none matches.
			AbstractClientPlayer owner = mc.f_91073_.m_6907_().stream()
					.filter(p -> p.m_36316_().getName().equals(selected))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Player not loaded: " + selected));
			Vec3 direction = owner.m_20154_();
			// Origin is the owner's point from m_146892_ plus the direction scaled by 3, or 8 for
			// cast_large. For example, a point at (0, 64, 0) facing (1, 0, 0) gives (3, 64, 0), or
			// (8, 64, 0) for a large cast.
			Vec3 origin = owner.m_146892_().m_82549_(direction.m_82490_(large ? 8.0 : 3.0));
			// Rotates +Z onto the owner's direction, so content oriented along +Z points where the
			// owner faces.
			Quaternionf rotation = new Quaternionf().rotationTo(0F, 0F, 1F,
					(float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
			// Every spawned preview starts with length 4 and progress 1 on top of its transform.
			RuntimeParameters inputs = new RuntimeParameters()
					.transform(VisualTransform.at(origin).withRotation(rotation).withScale(large ? 3F : 1F))
					.scalar("length", 4F)
					.scalar("progress", 1F);
			if (cast) {
				float seed;
				try {
					seed = FloatArgumentType.getFloat(c, "seed");
				} catch (IllegalArgumentException absent) {
					// The seed defaults to 0.37 when the optional seed argument is omitted;
					// warmup, intensity and activeAge start at 0.
					seed = 0.37F;
				}
				inputs.scalar("warmup", 0F)
						.scalar("intensity", 0F)
						.scalar("activeAge", 0F)
						.scalar("seed", seed);
			}
			int duration = ticks;
			// When the supplier runs, a definition without a budget group starts directly.
			// Otherwise the group's tryStart is called with the owner's id, and a rejection throws
			// with the group's stated reason.
			SESSION.spawn(name, mc.f_91073_, () -> {
				VisualRuntime runtime = GfbsVisualAssetService.runtime();
				if (definition.budgetGroup().isEmpty()) return EffectInstance.start(runtime.world(),
						mc.f_91073_, mc.f_91073_.m_46467_(), definition, inputs, duration);
				EffectBudgetGroup.Result result = runtime.group(definition.budgetGroup())
						.tryStart(owner.m_20148_(), mc.f_91073_, mc.f_91073_.m_46467_(), definition, inputs, duration);
				if (!result.accepted()) throw new IllegalStateException("Preview rejected: " + result.reason());
				return result.instance();
			});
			// The owner is recorded after spawn, so it refers to a preview that already exists
			// under this name.
			SESSION.owner(name, owner.m_20148_());
			if (cast) {
				// Cast previews also record the current world time, and only the staffcast_spatial
				// definition is additionally marked as a spatial preview.
				SESSION.castPreview(name, mc.f_91073_.m_46467_());
				if (definition.id().m_135815_().equals("staffcast_spatial")) {
					SESSION.spatialPreview(name);
				}
				// The reply describes the charge timeline of 3 seconds of charging, a 4-second
				// hold, then exit, plus the retire and release commands, with a prefix for the
				// large variant.
				return (large ? "3 倍大尺寸，前方 8 格；" : "")
						+ "蓄力预览：3 秒蓄力 → 4 秒保持 → 退场；/gl_vfx retire cast 4 取消，/gl_vfx release cast 释放";
			}
			// Spawned previews keep the transform computed above, so they stay fixed in the world
			// at that point.
			return "Created " + name + " at 3 blocks ahead (world fixed)";
		}
	}
}
