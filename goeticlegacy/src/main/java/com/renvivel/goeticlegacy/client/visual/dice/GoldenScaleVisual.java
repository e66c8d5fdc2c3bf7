/*
 * Keeps client-side playback of golden-die scale rolls for altars, fed by server snapshots through
 * receive and advanced once per unpaused client tick by tick. It also polls the server for a
 * win-chance preview while the player aims at an eligible altar holding a die with an upgrade.
 * Rendering happens at AFTER_PARTICLES, or is deferred to AFTER_LEVEL when the late flag is set,
 * with the matrices captured at the earlier stage carried over in pendingMatrices. Each drawn
 * altar becomes a Frame of per-group matrices, glows and number readouts, which are drawn through
 * one RiftMainRenderer batch followed by the text labels. All state is static, is keyed to the
 * current client level and is wiped by syncWorld whenever that level changes.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.dice.GoldenScaleView;
import com.renvivel.goeticlegacy.network.item.GoldenDiceNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/** Observational client playback for the server-authored golden-die scale. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenScaleVisual {
	/**
	 * Once this many altars are tracked, receive evicts the earliest inserted entry before adding
	 * another.
	 */
	private static final int MAX_TRACKED = 64;
	/**
	 * Only the nearest few altars within 32 blocks build a frame each render.
	 */
	private static final int MAX_VISIBLE = 4;
	/**
	 * Ticks an offering spark takes to reach the right pan; offering i is spent at (i+1)*60 and
	 * lands FLIGHT ticks later.
	 */
	private static final int FLIGHT = 15;
	private static final double OFFERING_LAUNCH_Y = 1.32;
	private static final double MAIN_LAUNCH_Y = 1.2;
	/**
	 * Fraction of the offering item animation after which it stops rising and shrinks away at the
	 * launch height.
	 */
	private static final double OFFERING_SHRINK_START = 0.78;
	/**
	 * Preview requests go out at most once per PREVIEW_INTERVAL ticks, and a received result is
	 * shown for PREVIEW_LIFETIME ticks.
	 */
	private static final int PREVIEW_INTERVAL = 10;
	private static final int PREVIEW_LIFETIME = 20;
	private static final double TAU = Math.PI * 2.0;
	/**
	 * Mesh-local points the two pans hang from; side 0 in frame uses LEFT_PIVOT and is the trial
	 * side.
	 */
	private static final Vec3 LEFT_PIVOT = new Vec3(-1.12, -0.03251286, 0.0);
	private static final Vec3 RIGHT_PIVOT = new Vec3(1.12, -0.03251286, 0.0);

	/**
	 * Insertion order matters: eviction in receive removes the first key, which is the altar
	 * tracked longest.
	 */
	private static final Map<BlockEntity, Playback> PLAYBACKS = new LinkedHashMap<>();
	/**
	 * Stays empty until the reload listener loads it; while empty no scale is drawn, but the
	 * preview label still can be.
	 */
	private static List<GoldenScaleMesh.Triangle> mesh = List.of();
	private static ClientLevel world;
	/** Matrices captured at the particle stage for the late shader-pack pass. */
	private static WorldMatrices pendingMatrices;
	/**
	 * Counts unpaused client ticks since the last level change; received, terminal and the preview
	 * timestamps are all measured on it.
	 */
	private static long clock;
	/**
	 * Created lazily by drawNumbers and reused for every later frame.
	 */
	private static MultiBufferSource.BufferSource text;

	/**
	 * Record equality lets tick detect a change of aimed altar, hand or die with Objects.equals.
	 */
	private record PreviewTarget(BlockPos pos, InteractionHand hand, GoldenRoll.Die die) {}

	private static PreviewTarget previewTarget;
	/**
	 * Bumped on each change of target; replies that carry another revision are dropped in preview.
	 */
	private static int previewRevision;
	private static long previewRequestedAt;
	private static long previewReceivedAt;
	private static String previewText;

	private GoldenScaleVisual() {}

	/** Applies one received scale snapshot for an altar in the current level. */
	public static void receive(BlockEntity altar, CompoundTag tag) {
		// Runs first so a snapshot arriving after a level change never lands in the previous
		// level's map.
		syncWorld();
		if (altar.m_58904_() != world || world == null) return;
		GoldenScaleView view = GoldenScaleView.decode(tag);
		if (view == null) {
			PLAYBACKS.remove(altar);
			GoldenScaleAudio.remove(altar);
			return;
		}
		// Ticks already spent in the ending, used to backdate the Playback's terminal time.
		int endAge = tag.m_128451_("EndAge");
		Playback current = PLAYBACKS.get(altar);
		// A snapshot with the same instance continues the current playback; any other instance
		// replaces it from scratch.
		if (current != null && current.view.instance().equals(view.instance())) {
			current.accept(view, endAge);
		} else {
			if (PLAYBACKS.size() >= MAX_TRACKED) {
				BlockEntity oldest = PLAYBACKS.keySet().iterator().next();
				PLAYBACKS.remove(oldest);
				GoldenScaleAudio.remove(oldest);
			}
			PLAYBACKS.put(altar, new Playback(view, endAge));
		}
		GoldenScaleAudio.onReceive(altar, view, endAge);
	}

	/**
	 * Compares the cached level with the current one and resets all tracking, audio and preview
	 * state on any change. previewRequestedAt starts at -PREVIEW_INTERVAL so that at clock 0 the
	 * interval check already passes (0 - (-10) = 10).
	 */
	private static void syncWorld() {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (world != level) {
			PLAYBACKS.clear();
			GoldenScaleAudio.clear();
			pendingMatrices = null;
			previewTarget = null;
			previewText = null;
			world = level;
			clock = 0;
			previewRequestedAt = -PREVIEW_INTERVAL;
		}
	}

	/**
	 * Runs once per client tick at END; the clock and all expiry stop advancing while
	 * mc.m_91104_() is true.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		syncWorld();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.m_91104_()) return;
		clock++;
		Iterator<Map.Entry<BlockEntity, Playback>> iterator = PLAYBACKS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<BlockEntity, Playback> entry = iterator.next();
			// Drops entries whose key reports m_58901_ or whose ending has run 60 ticks; the rest
			// give audio their ticks since the last advancing snapshot, clamped into int range.
			if (entry.getKey().m_58901_() || entry.getValue().expired()) {
				GoldenScaleAudio.remove(entry.getKey());
				iterator.remove();
			}
			else {
				GoldenScaleAudio.tickAltar(entry.getKey(),
						(int) Math.min(Integer.MAX_VALUE, clock - entry.getValue().received));
			}
		}
		GoldenScaleAudio.tickDelayed();
		PreviewTarget hovered = previewTarget(mc);
		// A new target invalidates the previous result immediately, so an old percentage is never
		// shown over a different altar or die.
		if (!Objects.equals(hovered, previewTarget)) {
			previewTarget = hovered;
			previewRevision++;
			previewText = null;
		}
		// Throttled: a request at clock 100 allows the next one at 110 at the earliest, even if
		// the target changed in between.
		if (hovered != null
				&& clock - previewRequestedAt >= PREVIEW_INTERVAL) {
			previewRequestedAt = clock;
			GoldenDiceNetwork.requestPreview(
					hovered.pos(), hovered.hand(), previewRevision);
		}
	}

	/**
	 * Yields a target only without an open screen, within 6 blocks (squared distance 36) of an
	 * altar that has no playback and whose slot 0 passes m_41619_. Hands are tried in enum order,
	 * and the first stack whose die kind has a non-null upgrade wins.
	 */
	private static PreviewTarget previewTarget(Minecraft mc) {
		if (world == null || mc.f_91074_ == null || mc.f_91080_ != null
				|| mc.f_91074_.m_6144_() || mc.f_91074_.m_5833_()
				|| !(mc.f_91077_ instanceof BlockHitResult hit)
				|| !(world.m_7702_(hit.m_82425_()) instanceof DarkAltarBlockEntity altar)
				|| altar.m_58899_().m_203193_(mc.f_91074_.m_20182_()) > 36.0
				|| PLAYBACKS.containsKey(altar)
				|| !altar.itemStackHandler.map(
						items -> items.getStackInSlot(0).m_41619_()).orElse(false)) {
			return null;
		}
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack stack = mc.f_91074_.m_21120_(hand);
			if (stack.m_41619_()) continue;
			GoldenRoll.Die die = GoldenDiceStacks.kind(stack);
			if (die == null || die.upgrade() == null) continue;
			return new PreviewTarget(hit.m_82425_(), hand, die);
		}
		return null;
	}

	/**
	 * Takes a preview only if it matches the current revision, dimension and aimed position.
	 * Out-of-range counts clear the text; otherwise 3 wins of 8 outcomes formats as "37.5%".
	 */
	@SubscribeEvent
	public static void preview(GoldenDiceNetwork.Receipt event) {
		syncWorld();
		if (!(event.payload() instanceof GoldenDiceNetwork.Preview result)
				|| world == null || previewTarget == null
				|| result.revision() != previewRevision
				|| !result.dimension().equals(world.m_46472_().m_135782_())
				|| !result.pos().equals(previewTarget.pos())) {
			return;
		}
		previewReceivedAt = clock;
		previewText = result.outcomes() <= 0
				|| result.wins() < 0 || result.wins() > result.outcomes() ? null
				: String.format(Locale.ROOT, "%.1f%%",
						100.0 * result.wins() / result.outcomes());
	}

	/**
	 * Clearing at the start of every render tick means captured matrices never survive into
	 * another frame.
	 */
	@SubscribeEvent
	public static void beginFrame(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.START) pendingMatrices = null;
	}

	/**
	 * Draws at AFTER_PARTICLES normally. With the late flag set, that stage only captures matrices
	 * and the actual drawing happens at AFTER_LEVEL for the same camera and render tick.
	 * pendingMatrices is taken and cleared on every call, so a capture is used at most once.
	 */
	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		RenderLevelStageEvent.Stage stage = event.getStage();
		boolean particles = stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
		if ((!particles && stage != RenderLevelStageEvent.Stage.AFTER_LEVEL)
				|| MirrorReflectionRenderer.isCapturing()) return;
		syncWorld();
		WorldMatrices matrices = pendingMatrices;
		pendingMatrices = null;
		if (world == null) return;
		// Wrapping in Boolean.TRUE.equals treats a null answer as no late pass.
		boolean late = Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
		Camera camera = event.getCamera();
		if (!particles && (!late || matrices == null || matrices.camera() != camera
				|| matrices.renderTick() != event.getRenderTick())) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		Vec3 eye = camera.m_90583_();
		// Keeps live, unexpired altars within 32 blocks (squared 1024), nearest first, capped at
		// MAX_VISIBLE.
		List<Map.Entry<BlockEntity, Playback>> entries = PLAYBACKS.entrySet().stream()
				.filter(entry -> !entry.getKey().m_58901_() && !entry.getValue().expired()
						&& entry.getKey().m_58899_().m_203193_(eye) < 32.0 * 32.0)
				.sorted(Comparator.comparingDouble(entry -> entry.getKey().m_58899_().m_203193_(eye)))
				.limit(MAX_VISIBLE)
				.toList();
		boolean previewVisible = previewText != null
				&& clock - previewReceivedAt < PREVIEW_LIFETIME
				&& Objects.equals(previewTarget, previewTarget(mc));
		boolean scaleVisible = !mesh.isEmpty() && !entries.isEmpty();
		if (!scaleVisible && !previewVisible) return;
		// Copies are needed because the event's pose stack and projection matrix are reused after
		// this stage.
		if (late && particles) {
			pendingMatrices = new WorldMatrices(camera, event.getRenderTick(),
					new Matrix4f(event.getPoseStack().m_85850_().m_252922_()),
					new Matrix4f(event.getProjectionMatrix()));
			WorldEffectDepth.request();
			return;
		}
		PoseStack pose = event.getPoseStack();
		Matrix4f projectionMatrix = event.getProjectionMatrix();
		// In the late pass, the eye-space pose is rebuilt from the captured view, since the
		// AFTER_LEVEL event is not used for that.
		if (!particles) {
			pose = new PoseStack();
			pose.m_252931_(matrices.view());
			projectionMatrix = matrices.projection();
		}
		Matrix4f view = pose.m_85850_().m_252922_();
		List<Frame> frames = new ArrayList<>();
		List<Readout> labels = new ArrayList<>();
		if (!mesh.isEmpty()) {
			for (Map.Entry<BlockEntity, Playback> entry : entries) {
				Frame frame = frame(entry.getKey(), entry.getValue(),
						event.getPartialTick(), eye, view);
				frames.add(frame);
				labels.addAll(frame.readouts());
			}
		}
		if (previewVisible) {
			Vec3 center = Vec3.m_82539_(previewTarget.pos())
					.m_82520_(0, 1.62 + 0.03 * Math.sin(clock * 0.08), 0);
			labels.add(new Readout(center, previewText, 1.16f, 0.33f, false));
		}
		// Combined projection-times-view, used to place label pockets on screen from eye-relative
		// points.
		Matrix4f projection = new Matrix4f(projectionMatrix).mul(view);
		PoseStack modelView = RenderSystem.getModelViewStack();
		// A null resource is allowed in try-with-resources and is simply not closed, so the depth
		// scope only exists in the late pass.
		try (EffectRenderState state = EffectRenderState.world();
				WorldEffectDepth.Scope depth = late ? WorldEffectDepth.begin(event) : null) {
			if (late) RenderSystem.getProjectionMatrix().set(projectionMatrix);
			RenderTarget output = late ? WorldEffectDepth.target() : mc.m_91385_();
			// Group matrices already contain the view, so the model-view stack is reset to
			// identity and restored in finally.
			modelView.m_85836_();
			try {
				modelView.m_85850_().m_252922_().identity();
				RenderSystem.applyModelViewMatrix();
				if (!frames.isEmpty()) {
					// bodies draws the opaque mesh, emission draws the additive glows (and in
					// bloom-only mode the mesh again as light), and configureComposite uploads the
					// label pockets.
					RiftMainRenderer.renderSurfaceBatch(output, (noise, cracks) -> new RiftMainRenderer.BatchPass() {
						@Override
						public void bodies(boolean srgb) {
							drawMesh(frames, srgb, false);
						}

						@Override
						public void emission(boolean srgb) {
							emission(srgb, false);
						}

						@Override
						public void emission(boolean srgb, boolean bloomOnly) {
							if (bloomOnly) drawMesh(frames, false, true);
							drawGlow(frames, eye, camera, view, srgb, bloomOnly);
						}

						@Override
						public void configureComposite(ShaderInstance shader, int sceneDepth) {
							configurePockets(shader, sceneDepth, labels, projection, camera);
						}
					}, "scale_composite");
				}
				// Runs even when no frame exists, so a preview-only label still draws.
				drawNumbers(pose, camera, labels, late);
			} finally {
				modelView.m_85849_();
				RenderSystem.applyModelViewMatrix();
			}
		}
	}

	/** A world-space number label. */
	private record Readout(Vec3 center, String number, float width, float height, boolean trial) {}

	/**
	 * Builds one altar's drawable state from its snapshot and interpolated age. end is -1 while
	 * active, else ticks since terminal. close runs 0..1: success closes from end 12 to 23,
	 * failure from 15 to 30, and interrupted from 0 to 11.
	 */
	private static Frame frame(BlockEntity altar, Playback playback, float partial, Vec3 eye,
			Matrix4f viewMatrix) {
		GoldenScaleView view = playback.view;
		double t = playback.age(partial);
		double end = view.end() == GoldenScaleView.End.ACTIVE ? -1 : clock - playback.terminal + partial;
		boolean failure = view.end() == GoldenScaleView.End.FAILURE;
		boolean interrupted = view.end() == GoldenScaleView.End.INTERRUPTED;
		boolean finished = failure || view.end() == GoldenScaleView.End.SUCCESS;
		double close = end < 0
				? 0 : smooth((end - (interrupted ? 0 : failure ? 15 : 12))
						/ (failure ? 15 : 11));

		int right = 0;
		int moving = -1;
		double flight = 0;
		double rightImpact = Double.POSITIVE_INFINITY;
		// Offering 0 is spent at 60 and lands at 75; at ticks 70 it is moving with flight = min(t
		// - 60, 15). Landed offerings add to right, and only hits after firstTrackedTick set an
		// impact age, so impacts from before tracking began are not replayed.
		for (int i = 0; i < view.spentOfferings(); i++) {
			int points = view.offerings().get(i).points();
			int spentAt = (i + 1) * 60;
			int hitAt = spentAt + FLIGHT;
			if (view.ticks() < hitAt) {
				moving = i;
				flight = Math.min(t - spentAt, FLIGHT);
			} else {
				right += points;
				if (hitAt > playback.firstTrackedTick) rightImpact = t - hitAt;
			}
		}
		// The main die is revealed 25 ticks before the roll's duration ends and lands 8 ticks
		// later; a mainFace of -1 means no face yet.
		int mainReveal = GoldenScaleView.duration(view.offerings().size()) - 25;
		int mainHit = mainReveal + 8;
		boolean mainLanded = view.mainFace() != -1 && view.ticks() >= mainHit;
		double mainFlight = Math.min(t - mainReveal, 8.0);
		double leftImpact = mainLanded && mainHit > playback.firstTrackedTick ? t - mainHit
				: Double.POSITIVE_INFINITY;
		int left = view.main().upgrade().sides()
				+ (mainLanded ? view.mainFace() : 0);

		Vec3 base = Vec3.m_82539_(altar.m_58899_());
		Vec3 origin = base.m_82520_(0, 2.54 + 0.02 * Math.sin(t * 0.08)
				- (failure ? 0.75 * close : 0), 0);
		// After an ending, age stops at view.ticks(), so adding ticks since terminal keeps impact
		// ages growing during the close.
		double terminalAge = Math.max(0, end);
		rightImpact += terminalAge;
		if (mainLanded) leftImpact += terminalAge;
		playback.move(origin, eye, clock + partial, right, mainLanded, left,
				rightImpact, leftImpact, interrupted);

		// Opens over ticks 4 to 28 with ease-out; the final size is open times (1 - close).
		double open = easeOut((t - 4) / 24);
		float size = (float) (open * (1 - close));
		List<Glow> glows = new ArrayList<>();
		List<Readout> readouts = new ArrayList<>();
		Matrix4f[] groups = new Matrix4f[GoldenScaleMesh.Group.values().length];
		// Failure tips the beam by up to 0.62 rad over its first 20 ending ticks.
		double angle = playback.beam + (failure ? 0.62 * smooth(end / 20) : 0);
		double yaw = playback.yaw + (1 - open) * Math.PI * 1.25 + close * Math.PI;
		Matrix4f root = new Matrix4f().translation(
				(float) (origin.f_82479_ - eye.f_82479_), (float) (origin.f_82480_ - eye.f_82480_),
				(float) (origin.f_82481_ - eye.f_82481_)).rotateY((float) yaw).scale(size);
		// A collapsed scale returns with null matrices, and drawMesh skips frames whose group 0 is
		// null.
		if (size <= 0.001) return new Frame(groups, readouts, glows, 0, failure && end > 8);
		// Index 0 is the base, 1 the beam rotated by angle, 2 and 3 the left and right pans;
		// drawMesh picks by triangle group ordinal.
		groups[0] = new Matrix4f(viewMatrix).mul(root);
		groups[1] = new Matrix4f(groups[0]).rotateZ((float) angle);
		// 0 at 4 blocks or closer, 1 at 8 or farther, enlarging pan numbers by up to 60%.
		double distance = Mth.m_14008_((eye.m_82554_(origin) - 4.0) / 4.0, 0, 1);
		Vec3 leftAnchor = null;
		Vec3 rightAnchor = null;
		for (int side = 0; side < 2; side++) {
			boolean trial = side == 0;
			Vec3 pivot = trial ? LEFT_PIVOT : RIGHT_PIVOT;
			Vec3 hung = pivot.m_82535_((float) -angle);
			// Each pan follows its pivot as moved by the beam, then swings by its own sway about
			// that point.
			Matrix4f pan = new Matrix4f(root).translate((float) hung.f_82479_, (float) hung.f_82480_, 0)
					.rotateZ((float) (trial ? playback.leftSway : playback.rightSway))
					.translate((float) -pivot.f_82479_, (float) -pivot.f_82480_, 0);
			groups[side + 2] = new Matrix4f(viewMatrix).mul(pan);
			Vec3 center = at(pan, eye, pivot.m_82520_(0, -0.29, 0));
			Vec3 dish = new Vec3(pivot.f_82479_, trial ? -0.565 : -0.555, 0);
			Vec3 landing = at(pan, eye, dish);
			if (trial) leftAnchor = landing; else rightAnchor = landing;

			// Pan numbers appear after tick 18 and hide once close passes 0.32.
			if (t > 18 && close < 0.32) {
				double pulse = 1;
				if (!interrupted && trial && mainLanded) {
					pulse += 0.4 * Math.exp(-leftImpact * 0.275);
				}
				if (!interrupted && !trial && rightImpact < 10) {
					// Damped wobble after an offering lands: at impact age 0 the pulse is 1.28,
					// fading by about e^-3.75 at 10.
					pulse += 0.28 * Math.exp(-0.375 * rightImpact) * Math.cos(0.8 * rightImpact);
				}
				float scale = (float) ((1.0 + 0.6 * distance) * pulse);
				readouts.add(new Readout(center,
						Integer.toString(trial ? left : right),
						0.8f * scale, 0.32f * scale, trial));
			}

			// The moving offering always flies to the right pan, so it is handled only on that
			// side's pass.
			if (moving >= 0 && !trial && !interrupted) {
				GoldenScaleView.Offering offering = view.offerings().get(moving);
				Vec3 start = Vec3.m_82539_(offering.pos()).m_82520_(0, OFFERING_LAUNCH_Y, 0);
				double u = Mth.m_14008_(flight / FLIGHT, 0, 1);
				if (flight >= 0 && flight < 2.6) {
					glows.add(new Glow(start, 0.135, 0.135, 0xFFF1C4, (float) (1 - smooth(flight / 2.6))));
				}
				spark(glows, start, landing, u, 1.0, false);
				// The offering's point label hides after 76% of its flight.
				if (u < 0.76) {
					readouts.add(new Readout(start.m_82520_(0, 0.2, 0),
							Integer.toString(offering.points()), 0.62f, 0.25f, false));
				}
			}
			// The main die's spark flies to the trial pan only between its reveal and its landing.
			if (trial && !interrupted && view.mainFace() != -1 && !mainLanded) {
				Vec3 start = base.m_82520_(0, MAIN_LAUNCH_Y, 0);
				double u = Mth.m_14008_(mainFlight / 8.0, 0, 1);
				if (mainFlight >= 0 && mainFlight < 2.2) {
					glows.add(new Glow(start, 0.15, 0.15, 0xFFAA69, (float) (1 - smooth(mainFlight / 2.2))));
				}
				spark(glows, start, landing, u, 0.45, true);
				if (u < 0.75) {
					readouts.add(new Readout(start.m_82520_(0, 0.22, 0),
							Integer.toString(view.mainFace()), 1, 0.4f, true));
				}
			}
			double impactAge = trial ? leftImpact : rightImpact;
			// Dish burst plays for 10 ticks; the trial side needs the main die to have landed.
			if (!interrupted && impactAge >= 0 && impactAge < 10 && (!trial || mainLanded)) {
				impact(glows, pan, eye, dish, impactAge, trial);
			}
		}
		if (leftAnchor != null && rightAnchor != null) {
			GoldenScaleAudio.updatePanAnchors(altar, leftAnchor, rightAnchor);
		}
		// Success only: a sine flash over the first 15 ending ticks, peaking at 2.4 at tick 7.5;
		// it feeds the mesh gain as Frame.light.
		float flash = finished && !failure && !(end > 15) ? (float) (2.4 * Math.sin(Math.PI * end / 15)) : 0;
		// The failure look applies only after 8 ending ticks.
		return new Frame(groups, readouts, glows, flash, failure && end > 8);
	}

	/**
	 * Draws a trail of fading points behind a head on a parabolic arc. Each trail point lags the
	 * head by a fixed progress step; non-trial at progress 0.5 puts its farthest point at 0.5 -
	 * 8*0.021 = 0.332, and points with progress at or below 0 are skipped.
	 */
	private static void spark(List<Glow> glows, Vec3 start, Vec3 end, double u,
			double height, boolean trial) {
		double progress = Math.pow(u, trial ? 1.85 : 1.55);
		Vec3 span = end.m_82546_(start);
		int count = trial ? 5 : 8;
		for (int i = count; i >= 1; i--) {
			double p = progress - i * (trial ? 0.027 : 0.021);
			if (p <= 0) continue;
			// Taper falls toward the far end of the trail, shrinking both width and strength.
			double taper = 1 - i / (count + 1.0);
			double width = 0.018 + 0.032 * taper;
			glows.add(new Glow(sparkAt(start, span, p, height), width, width * 1.35,
					trial ? 0xFF722F : 0xFFBD50, (float) (0.74 * taper * taper),
					span.m_82520_(0, 4 * height * (1 - 2 * p), 0)));
		}
		Vec3 head = sparkAt(start, span, progress, height);
		// The derivative of sparkAt with respect to progress, so the head stretches along its
		// path.
		Vec3 direction = span.m_82520_(0, 4 * height * (1 - 2 * progress), 0);
		glows.add(new Glow(head, trial ? 0.114 : 0.089, trial ? 0.17 : 0.136,
				trial ? 0xFF7036 : 0xFFBE58, 0.98f, direction));
		glows.add(new Glow(head, trial ? 0.057 : 0.046, trial ? 0.104 : 0.083,
				trial ? 0xFFC4A0 : 0xFFF4D2, 1.0f, direction));
	}

	/**
	 * Straight line from start to end plus a parabola in y that peaks at height when progress is
	 * 0.5.
	 */
	private static Vec3 sparkAt(Vec3 start, Vec3 span, double progress, double height) {
		return start.m_82549_(span.m_82490_(progress)).m_82520_(
				0, 4 * height * progress * (1 - progress), 0);
	}

	/**
	 * A dish flash for 2.8 ticks, then particles with staggered starts and lengths. For i = 1:
	 * start delay 0.52, length 5.7 + 3*0.42 = 6.96 ticks. Each arcs outward and upward, then sinks
	 * slightly, and fades with smooth(u).
	 */
	private static void impact(List<Glow> glows, Matrix4f pan, Vec3 eye, Vec3 dish,
			double age, boolean trial) {
		if (age < 2.8) {
			glows.add(new Glow(at(pan, eye, dish), 0.116, 0.078,
					trial ? 0xFFB783 : 0xFFEAC1, (float) (1 - smooth(age / 2.8))));
		}
		int count = trial ? 8 : 9;
		for (int i = 0; i < count; i++) {
			double u = (age - (i % 3) * 0.52) / (5.7 + (i * 3 % 7) * 0.42);
			if (u <= 0 || u >= 1) continue;
			double angle = i * 2.39996;
			double radius = (0.19 + (i * 5 % 7) * 0.035) * easeOut(u);
			double arc = (trial ? 0.09 : 0.13) + 0.016 * (i % 4);
			double size = (0.032 + 0.006 * (i % 3)) * (1 - 0.55 * u);
			Vec3 position = dish.m_82520_(Math.cos(angle) * radius,
					4 * arc * u * (1 - u) - 0.035 * u, Math.sin(angle) * radius);
			glows.add(new Glow(at(pan, eye, position), size, size * (i % 2 == 0 ? 1.25 : 0.8),
					trial ? (i % 3 == 0 ? 0xFFAA69 : 0xF45726)
							: (i % 3 == 0 ? 0xFFF1C0 : 0xFFBA48),
					(float) (1 - smooth(u))));
		}
	}

	/**
	 * Batches every frame's triangles into one buffer with a single upload. Bloom mode turns off
	 * depth writes, blends additively and boosts color 1.25x; the normal pass is opaque with depth
	 * writes. Culling is off so both faces show.
	 */
	private static void drawMesh(List<Frame> frames, boolean srgb, boolean bloom) {
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.disableCull();
		RenderSystem.depthMask(!bloom);
		if (bloom) {
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
		} else {
			RenderSystem.disableBlend();
		}
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
		RenderSystem.setShaderColor(bloom ? 1.25f : 1, bloom ? 1.25f : 1,
				bloom ? 1.25f : 1, 1);
		for (Frame frame : frames) {
			if (frame.groups()[0] == null) continue;
			for (GoldenScaleMesh.Triangle triangle : mesh) {
				Matrix4f matrix = frame.groups()[triangle.group().ordinal()];
				GoldenScaleMesh.Material material = triangle.material();
				if (material == GoldenScaleMesh.Material.TRIAL_BOWL
						|| material == GoldenScaleMesh.Material.OFFER_BOWL) {
					boolean trial = material == GoldenScaleMesh.Material.TRIAL_BOWL;
					// Outside sRGB output, brightness is 0.75 + light*0.18, so a 2.4 success flash
					// yields about 1.18.
					double gain = srgb ? 1 : 0.75 + frame.light() * 0.18;
					drawBowlVertex(buffer, matrix, triangle.a(), trial, gain, srgb, bloom);
					drawBowlVertex(buffer, matrix, triangle.b(), trial, gain, srgb, bloom);
					drawBowlVertex(buffer, matrix, triangle.c(), trial, gain, srgb, bloom);
					continue;
				}
				int color = switch (material) {
					case TRIAL, TRIAL_BOWL -> 0x8D2112;
					case TRIAL_CORE -> 0xE45127;
					case OFFER, OFFER_BOWL -> 0x9C5C1B;
					case OFFER_CORE, OFFER_STRAND -> 0xFFBE64;
					case CORE -> frame.failure() ? 0x80361D : 0xFFFDF6;
					case FRAME -> frame.failure() ? 0x80361D : 0xFFFDF6;
				};
				color = shade(color, srgb ? 1 : 0.75 + frame.light() * 0.18, srgb);
				vertex(buffer, matrix, triangle.a(), color, 255);
				vertex(buffer, matrix, triangle.b(), color, 255);
				vertex(buffer, matrix, triangle.c(), color, 255);
			}
		}
		// Only uploads when the finished buffer is non-null.
		BufferBuilder.RenderedBuffer data = buffer.m_231168_();
		if (data != null) BufferUploader.m_231202_(data);
		// Resets the shader color so the 1.25 bloom boost does not leak into later draws.
		RenderSystem.setShaderColor(1, 1, 1, 1);
	}

	/**
	 * Shades bowls by height: points at or above the rim get weight 0.22, and points one
	 * band-depth below get close to full brightness minus the underside dimming. In bloom mode the
	 * emission factor replaces plain gain so mostly the band glows.
	 */
	private static void drawBowlVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point,
			boolean trial, double gain, boolean srgb, boolean bloom) {
		double rim = trial ? -0.515 : -0.465;
		double band = smooth((rim - point.f_82480_) / (trial ? 0.075 : 0.105));
		double underside = smooth(((trial ? -0.592 : -0.580) - point.f_82480_) / 0.028);
		float weight = (float) (0.22 + band * (0.78 - 0.27 * underside));
		int base = trial ? 0x8D2112 : 0x9C5C1B;
		int bright = trial ? 0xFF935C : 0xFFD678;
		int color = FastColor.ARGB32.m_269105_(weight, base, bright);
		double emission = 0.20 + band * (0.74 - 0.26 * underside);
		vertex(buffer, matrix, point, shade(color, gain * (bloom ? emission : 1), srgb), 255);
	}

	/**
	 * Draws each glow as two additive triangles forming a diamond in the camera plane. When a glow
	 * has a direction, that direction is projected onto the camera axes and becomes the height
	 * axis, so streaks point along their motion.
	 */
	private static void drawGlow(List<Frame> frames, Vec3 eye, Camera camera, Matrix4f view,
			boolean srgb, boolean bloomOnly) {
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
		Vec3 axisX = new Vec3(camera.m_252775_());
		Vec3 axisY = new Vec3(camera.m_253028_());
		for (Frame frame : frames) for (Glow glow : frame.glows()) {
			Vec3 center = glow.center().m_82546_(eye);
			Vec3 across = axisX;
			Vec3 along = axisY;
			// Glows from the five-argument constructor carry this exact constant, so the reference
			// check leaves them camera-aligned.
			if (glow.direction() != Vec3.f_82478_) {
				double horizontal = glow.direction().m_82526_(axisX);
				double vertical = glow.direction().m_82526_(axisY);
				double magnitude = Math.sqrt(horizontal * horizontal + vertical * vertical);
				if (magnitude > 1.0e-4) {
					along = axisX.m_82490_(horizontal / magnitude)
							.m_82549_(axisY.m_82490_(vertical / magnitude));
					across = axisX.m_82490_(vertical / magnitude)
							.m_82546_(axisY.m_82490_(horizontal / magnitude));
				}
			}
			Vec3 x = across.m_82490_(glow.width() * 0.5);
			Vec3 y = along.m_82490_(glow.height() * 0.5);
			// Strength is capped at 1; outside bloom-only drawing glows are dimmed to 65%.
			int color = shade(glow.color(), Math.min(1f, glow.strength())
					* (bloomOnly ? 1.0 : 0.65), srgb);
			Vec3 a = center.m_82549_(x), b = center.m_82546_(x),
					c = center.m_82549_(y), d = center.m_82546_(y);
			vertex(buffer, view, a, color, 255);
			vertex(buffer, view, c, color, 255);
			vertex(buffer, view, b, color, 255);
			vertex(buffer, view, b, color, 255);
			vertex(buffer, view, d, color, 255);
			vertex(buffer, view, a, color, 255);
		}
		BufferBuilder.RenderedBuffer data = buffer.m_231168_();
		if (data != null) BufferUploader.m_231202_(data);
	}

	/**
	 * Unpacks the low 24 bits as RGB; any alpha bits in color are ignored.
	 */
	private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, int color,
			int alpha) {
		buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
				.m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha).m_5752_();
	}

	/**
	 * Scales the three color channels by gain, first converting each from sRGB to linear when the
	 * target is not sRGB; the alpha byte is dropped. Channel 0x80 at gain 1 becomes about 0.216
	 * linear, so 55.
	 */
	private static int shade(int color, double gain, boolean srgb) {
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			double value = ((color >> shift) & 0xFF) / 255.0;
			if (!srgb) {
				value = value <= 0.04045
						? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
			}
			int channel = Mth.m_14045_((int) (value * gain * 255.0), 0, 255);
			result |= channel << shift;
		}
		return result;
	}

	/** Uploads the projected label pockets and their depths to the composite shader. */
	private static void configurePockets(ShaderInstance shader, int sceneDepth,
			List<Readout> labels, Matrix4f mvp, Camera camera) {
		shader.m_173350_("SceneDepth", sceneDepth);
		Vec3 eye = camera.m_90583_();
		Vec3 x = new Vec3(camera.m_252775_());
		Vec3 y = new Vec3(camera.m_253028_());
		float[] depths = new float[16];
		for (int i = 0; i < 16; i++) {
			AbstractUniform uniform = shader.m_173356_("Pocket" + i);
			if (i >= labels.size()) {
				uniform.m_5805_(0, 0, 0, 0);
				continue;
			}
			Readout label = labels.get(i);
			Vec3 point = label.center().m_82546_(eye);
			Vector4f center = clip(mvp, point);
			if (center.w <= 0) {
				uniform.m_5805_(0, 0, 0, 0);
				continue;
			}
			Vector4f side = clip(mvp, point.m_82549_(x.m_82490_(label.width() * 0.55)));
			Vector4f top = clip(mvp, point.m_82549_(y.m_82490_(label.height() * 1.05)));
			float cx = center.x / center.w;
			float cy = center.y / center.w;
			// Maps clip-space z from -1..1 into 0..1; the depths are packed four per uniform in
			// Depth0 to Depth3.
			depths[i] = center.z / center.w * 0.5f + 0.5f;
			uniform.m_5805_(cx * 0.5f + 0.5f, cy * 0.5f + 0.5f,
					Math.abs(side.x / side.w - cx) * 0.5f,
					Math.abs(top.y / top.w - cy) * 0.5f);
		}
		for (int i = 0; i < 4; i++) {
			shader.m_173356_("Depth" + i).m_5805_(
					depths[4 * i], depths[4 * i + 1], depths[4 * i + 2], depths[4 * i + 3]);
		}
	}

	/** Draws the readout numbers as camera-facing glyphs at their world positions. */
	private static void drawNumbers(PoseStack pose, Camera camera, List<Readout> labels,
			boolean late) {
		// Each label is drawn facing the camera, flipped on x and y, and scaled to fit its box. A
		// 0.8 by 0.32 label with text 12 wide and 9 tall uses min(0.32/9, 0.8/12) = 0.0356.
		if (labels.isEmpty()) return;
		if (text == null) {
			text = MultiBufferSource.m_109898_(new BufferBuilder(8192));
		}
		Font font = Minecraft.m_91087_().f_91062_;
		Vec3 eye = camera.m_90583_();
		for (Readout label : labels) {
			Vec3 point = label.center().m_82546_(eye);
			pose.m_85836_();
			try {
				pose.m_85837_(point.f_82479_, point.f_82480_, point.f_82481_);
				pose.m_252781_(camera.m_253121_());
				String number = label.number();
				int atlasWidth = GoldenScaleReadoutGlyphs.width(number);
				int width = atlasWidth > 0 ? atlasWidth : font.m_92895_(number);
				int height = atlasWidth > 0 ? 9 : font.f_92710_;
				// The continue still runs finally, so the pushed pose is popped.
				if (width <= 0) continue;
				float size = Math.min(label.height() / height,
						label.width() / width);
				pose.m_85841_(-size, -size, size);
				float x = -width * 0.5f;
				float y = -height * 0.5f;
				// Small depth offset for the regular (non-late) pass.
				if (!late) pose.m_85837_(0, 0, -0.02);
				var face = pose.m_85850_().m_252922_();
				int color = label.trial() ? 0xFFFFB278 : 0xFFFFEDA9;
				if (atlasWidth > 0) {
					GoldenScaleReadoutGlyphs.draw(
							number, x, y, color, face, text);
				} else {
					font.m_271703_(number, x, y, color, false,
							face, text, Font.DisplayMode.NORMAL, 0, 0xF000F0);
				}
			} finally {
				pose.m_85849_();
			}
		}
		// Flushed once after all labels have been queued.
		text.m_109911_();
	}

	/**
	 * Matrices built on eye-relative positions give eye-relative results, so eye is added back to
	 * get a world position.
	 */
	private static Vec3 at(Matrix4f matrix, Vec3 eye, Vec3 local) {
		Vector4f point = matrix.transform(new Vector4f((float) local.f_82479_,
				(float) local.f_82480_, (float) local.f_82481_, 1));
		return eye.m_82520_(point.x, point.y, point.z);
	}

	private static Vector4f clip(Matrix4f matrix, Vec3 p) {
		return matrix.transform(new Vector4f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, 1));
	}

	/**
	 * Clamped smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
	 */
	private static double smooth(double t) {
		t = Mth.m_14008_(t, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/**
	 * Clamped cubic ease-out: 0.5 gives 0.875.
	 */
	private static double easeOut(double t) {
		return 1 - Math.pow(1 - Mth.m_14008_(t, 0, 1), 3);
	}

	/** Renders the main die or the pending offering in its animated pose while a roll is active. */
	public static boolean renderRollingItem(BlockEntity block, ItemStack stack, boolean main,
			float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		// Returns true only when it drew the stack itself. The matching playback must be active,
		// share the block's m_58904_(), and either own this block (main die) or list this block as
		// its current offering.
		if (PLAYBACKS.isEmpty() || stack.m_41619_()) return false;
		GoldenRoll.Die kind = GoldenDiceStacks.kind(stack);
		if (kind == null) return false;
		for (Map.Entry<BlockEntity, Playback> entry : PLAYBACKS.entrySet()) {
			Playback playback = entry.getValue();
			GoldenScaleView view = playback.view;
			if (entry.getKey().m_58901_()
					|| block.m_58904_() != entry.getKey().m_58904_()
					|| view.end() != GoldenScaleView.End.ACTIVE) continue;
			double age = playback.age(partial);
			if (main) {
				if (entry.getKey() != block || kind != view.main()) continue;
				boolean coin = kind == GoldenRoll.Die.COIN;
				double groundCenterY = coin ? 0.25 * 0.375 : 0.25 * 0.75;
				double toEnd = GoldenScaleView.duration(view.offerings().size()) - age;
				// For the first 7 ticks the main die settles from 0.52 above its rest height;
				// after that it is not drawn here until 48 ticks remain.
				if (age < 7.0) {
					renderItem(block, stack, coin, pose, buffers, light, overlay,
							0.85 + groundCenterY + 0.52 * (1 - smooth(age / 7.0)),
							1, 0, 0);
					return true;
				}
				if (toEnd > 48.0) return false;
				// Over the next 34 ticks the die hops 0.16 and spins one full turn on x and 1.5
				// turns on y; u is 0 at 48 ticks left and 1 at 14.
				double u = Mth.m_14008_((48.0 - toEnd)
						/ 34.0, 0, 1);
				renderItem(block, stack, coin, pose, buffers, light, overlay,
						0.85 + groundCenterY + 0.16 * Math.sin(Math.PI * u),
						1, TAU * smooth(u), TAU * 1.5 * smooth(u));
				return true;
			}
			// The offering being spent next is ticks/60; past the last offering this block has
			// none to animate.
			int index = Math.min(view.offerings().size(), view.ticks() / 60);
			if (index >= view.offerings().size()) continue;
			GoldenScaleView.Offering offering = view.offerings().get(index);
			if (!offering.pos().equals(block.m_58899_()) || offering.kind() != kind) continue;
			// Animates over the last 28 (coin) or 34 ticks before spending. With spend at 60 and
			// age 40, until is 20 and u = 1 - 20/34 = 0.41, still in the rising phase.
			double until = (index + 1) * 60 - age;
			boolean coin = kind == GoldenRoll.Die.COIN;
			double length = coin ? 28.0 : 34.0;
			if (until > length) continue;
			double u = 1 - Mth.m_14008_(until / length, 0, 1);
			double idleCenterY = 1.1 + (coin ? 0.25 * 0.375 : 0.25 * 0.75);
			double centerY;
			double scale;
			double xRot;
			double yRot;
			if (u < OFFERING_SHRINK_START) {
				double ru = u / OFFERING_SHRINK_START;
				double sr = smooth(ru);
				centerY = Mth.m_14139_(sr, idleCenterY, OFFERING_LAUNCH_Y)
						+ 0.18 * Math.sin(Math.PI * ru);
				scale = 1;
				xRot = TAU * 2 * sr;
				yRot = TAU * 2.25 * sr;
			} else {
				double su = (u - OFFERING_SHRINK_START)
						/ (1 - OFFERING_SHRINK_START);
				centerY = OFFERING_LAUNCH_Y;
				scale = Math.max(0.001, 1 - smooth(su));
				xRot = TAU * 2 + TAU * 1.1 * su * su;
				yRot = TAU * 2.25 + TAU * 2.4 * su * su;
			}
			renderItem(block, stack, coin, pose, buffers, light, overlay,
					centerY, scale, xRot, yRot);
			return true;
		}
		return false;
	}

	/**
	 * Positions at the block's x/z center and the given height, then scales and rotates about the
	 * item's visual center, which differs for coins.
	 */
	private static void renderItem(BlockEntity block, ItemStack stack, boolean coin, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay,
			double centerY, double scale, double xRot, double yRot) {
		double cx = coin ? -0.25 * 0.375 : 0;
		double cy = coin ? 0.25 * 0.375 : 0.25 * 0.75;
		double cz = coin ? -0.25 * 0.375 : 0;
		pose.m_85836_();
		try {
			pose.m_85837_(0.5, centerY, 0.5);
			pose.m_85841_((float) scale, (float) scale, (float) scale);
			pose.m_252781_(Axis.f_252436_.m_252961_((float) yRot));
			pose.m_252781_(Axis.f_252529_.m_252961_((float) xRot));
			pose.m_85837_(-cx, -cy, -cz);
			Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.GROUND,
					light, overlay, pose, buffers, block.m_58904_(), 0);
		} finally {
			pose.m_85849_();
		}
	}

	/**
	 * On each resource reload, clears deferred matrices and audio, then reloads the mesh.
	 */
	@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
			bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Resources {
		@SubscribeEvent
		public static void register(RegisterClientReloadListenersEvent event) {
			event.registerReloadListener((ResourceManagerReloadListener) resources -> {
				pendingMatrices = null;
				GoldenScaleAudio.clear();
				mesh = GoldenScaleMesh.load(resources);
			});
		}
	}

	/** Client-side playback state for one altar's scale. */
	private static final class Playback {
		/**
		 * Latest accepted snapshot; replaced by accept.
		 */
		GoldenScaleView view;
		/**
		 * Impacts landing at or before this tick are treated as already past and not animated.
		 */
		final int firstTrackedTick;
		/**
		 * Clock value of the last snapshot whose ticks advanced; age interpolates from it.
		 */
		long received;
		/**
		 * Clock value when the ending began, backdated by the reported end age.
		 */
		long terminal;
		/**
		 * NaN marks that move has not yet run; the first call snaps yaw and beam instead of
		 * easing.
		 */
		double yaw = Double.NaN;
		double sample = Double.NaN;
		double beam;
		double angularSpeed;
		double leftSway;
		double rightSway;
		double leftSpeed;
		double rightSpeed;
		/**
		 * -1 blocks a kick on the first move, since there is no earlier total to compare.
		 */
		int settledRight = -1;
		boolean settledMain;

		/**
		 * EndAge is clamped to 0..60, so an altar received 20 ticks into its ending at clock 500
		 * gets terminal 480 and expires at 540.
		 */
		Playback(GoldenScaleView view, int endAge) {
			this.view = view;
			firstTrackedTick = view.ticks();
			received = clock;
			terminal = clock
					- Mth.m_14045_(endAge, 0, 60);
		}

		/**
		 * Endings are final and older snapshots are ignored; equal ticks keep received so
		 * interpolation does not restart.
		 */
		void accept(GoldenScaleView next, int endAge) {
			if (view.end() != GoldenScaleView.End.ACTIVE
					|| next.ticks() < view.ticks()) return;
			if (next.ticks() > view.ticks()) received = clock;
			if (next.end() != GoldenScaleView.End.ACTIVE) {
				terminal = clock
						- Mth.m_14045_(endAge, 0, 60);
			}
			view = next;
		}

		/**
		 * True 60 ticks after terminal; an active playback never expires here.
		 */
		boolean expired() {
			return view.end() != GoldenScaleView.End.ACTIVE
					&& clock - terminal >= 60;
		}

		/** Advances between five-tick snapshots, holding at the next expected sync. */
		double age(float partial) {
			// Snapshots arrive at multiples of five ticks, so at ticks 37 the age can reach at
			// most 40 and then waits for the next snapshot.
			if (view.end() != GoldenScaleView.End.ACTIVE) return view.ticks();
			int untilSync = 5
					- view.ticks() % 5;
			return view.ticks() + Math.min(untilSync, clock - received + partial);
		}

		/**
		 * Turns the scale toward the viewer and drives the beam and pans as damped springs. Beam
		 * target comes from right minus left: a difference of 7 gives -0.5*0.34 = -0.17 rad,
		 * clamped to -1..0.85 before scaling. dt is frame gap in seconds, capped at 0.1.
		 */
		void move(Vec3 origin, Vec3 eye, double now, int right, boolean mainLanded, int left,
				double rightImpact, double leftImpact, boolean interrupted) {
			double desired = Math.atan2(eye.f_82479_ - origin.f_82479_, eye.f_82481_ - origin.f_82481_);
			double target = -Mth.m_14008_((right - left)
					/ 14.0, -1, 0.85) * 0.34;
			double frameGap = now - sample;
			double dt = Double.isNaN(frameGap) ? 0
					: Mth.m_14008_(frameGap / 20, 0, 0.1);
			// Kicks need frames at most 5 ticks apart and no interruption; the first call has a
			// NaN gap and counts as not continuous.
			boolean continuous = frameGap >= 0 && frameGap <= 5.0
					&& !interrupted;
			sample = now;
			if (Double.isNaN(yaw)) {
				yaw = desired;
				beam = target;
			}
			// Wraps the angle difference to the shorter turn and closes 1 - e^(-dt/0.9) of it per
			// call.
			yaw += Math.IEEEremainder(desired - yaw, TAU) * -Math.expm1(-dt / 0.9);
			// An offering landing since the last call kicks the beam toward the right pan, harder
			// for bigger point jumps.
			if (continuous && rightImpact < 5.0
					&& settledRight >= 0 && right > settledRight) {
				angularSpeed -= 0.5 + 0.12 * (right - settledRight);
				rightSpeed += 0.35;
			}
			if (continuous && leftImpact < 5.0
					&& mainLanded && !settledMain) {
				angularSpeed += 1.9;
				leftSpeed -= 0.6;
			}
			settledRight = right;
			settledMain = mainLanded;
			final double sunStrength = 40.96;
			final double sunDamping = 3.84;
			// Fixed substeps keep the beam and pan sway stable across frame rates.
			int steps = Math.max(1, Mth.m_14165_(dt * 240));
			double stepDt = dt / steps;
			for (int i = 0; i < steps; i++) {
				// The beam is a damped spring toward target; each pan is a damped pendulum pushed
				// by the beam's speed in opposite directions.
				angularSpeed += (sunStrength * (target - beam) - sunDamping * angularSpeed) * stepDt;
				beam += angularSpeed * stepDt;
				double drive = -angularSpeed * 3.0;
				leftSpeed += (-21.78 * Math.sin(leftSway) - 2.0 * leftSpeed - drive)
						* stepDt;
				rightSpeed += (-21.78 * Math.sin(rightSway) - 2.0 * rightSpeed + drive)
						* stepDt;
				leftSway += leftSpeed * stepDt;
				rightSway += rightSpeed * stepDt;
			}
		}
	}

	/**
	 * groups stay all null for a collapsed scale; light carries the success flash and failure
	 * switches the core and frame color.
	 */
	private record Frame(Matrix4f[] groups, List<Readout> readouts, List<Glow> glows,
			float light, boolean failure) {}

	/**
	 * Captured view data, valid only for the camera and render tick it was taken at.
	 */
	private record WorldMatrices(Camera camera, int renderTick, Matrix4f view, Matrix4f projection) {}

	/**
	 * direction is a zero-vector constant unless the glow should stretch along a motion.
	 */
	private record Glow(Vec3 center, double width, double height, int color,
			float strength, Vec3 direction) {
		Glow(Vec3 center, double width, double height, int color, float strength) {
			this(center, width, height, color, strength, Vec3.f_82478_);
		}
	}
}
