/*
 * Plays a client-side animation of a golden scroll roll over the container screen it was opened
 * from. Packets arrive through receipt or receive and are checked against the current player, the
 * dimension, a game-time window and a history of receipts. Accepted packets wait in a queue until
 * a container screen with the packet's menu id is open. update runs from the tick, render and
 * receive paths: it binds waiting entries to that screen, promotes one at a time to the active
 * opening, and ends it once its duration passes or the screen or menu changes. While an opening is
 * active, render draws the rolled piece and its text, renderSlotPulses flashes the bag and doom
 * bottle slots, and tick advances the shared clock and the audio timeline.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.item.GoldenItemOverlayRenderer;
import com.renvivel.goeticlegacy.common.dice.DiceKind;
import com.renvivel.goeticlegacy.common.dice.FloatingDicePose;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenBagItem;
import com.renvivel.goeticlegacy.network.item.GoldenDiceNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenScrollOpening;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenScrollOpeningVisual {
	/**
	 * Lengths in client ticks of the shared clock: a plain coin roll, a plain die roll, and any
	 * roll with a reroll, which shows two pieces and needs the longer timeline.
	 */
	private static final int SINGLE_COIN_DURATION = 30;
	private static final int SINGLE_DIE_DURATION = 34;
	private static final int REROLL_DURATION = 48;
	/**
	 * Horizontal distance in GUI pixels from the screen centre to each of the two rerolled pieces
	 * before the kept one slides to the centre.
	 */
	private static final float PAIR_OFFSET_X = 34F;
	/**
	 * Smoke half size at full piece size. It is multiplied by the current size, so the smoke
	 * shrinks as the piece flies into the bag.
	 */
	private static final float DOOM_SMOKE_HALF_EXTENT = 26F;
	private static final float NUMBER_OFFSET_Y = 29F;
	private static final float NUMBER_SCALE = 1.35F;
	// Render above every vanilla slot, carried item, cursor item, and tooltip layer.
	private static final float SMOKE_Z = 520F;
	/**
	 * Dice sit below TEXT_Z so roll numbers and badges draw over them. The discarded reroll piece
	 * uses DIE_Z - 2 so it stays behind the kept one.
	 */
	private static final float DIE_Z = 500F;
	private static final float TEXT_Z = 620F;

	/**
	 * A queued opening. screen stays null until a screen with the packet's menu id is open; bind
	 * then fixes the screen and captures the bottle slots to pulse.
	 */
	private static final class Waiting {
		final PacketGoldenScrollOpening packet;
		/**
		 * Value of clock when the packet arrived. An unbound entry is dropped once more than 10
		 * ticks have passed since then.
		 */
		final long received;
		AbstractContainerScreen<?> screen;
		final List<BottleTarget> bottles = new ArrayList<>();

		Waiting(PacketGoldenScrollOpening packet, long received) {
			this.packet = packet;
			this.received = received;
		}

		/**
		 * Resolves the packet's doom bottle slot indices against this screen's menu. Indices
		 * outside the slot list are ignored. A slot is kept only if its container differs from
		 * owner's m_150109_ and its stack matches ModItems.DOOM_BOTTLE, so owner must already be
		 * set when this runs.
		 */
		void bind(AbstractContainerScreen<?> screen) {
			this.screen = screen;
			NonNullList<Slot> slots = screen.m_6262_().f_38839_;
			for (int index : packet.doomBottleSlots()) {
				if (index >= 0 && index < slots.size()) {
					Slot slot = slots.get(index);
					ItemStack stack = slot.m_7993_();
					// The stack object is captured here so later checks can notice when the slot's
					// contents change.
					if (slot.f_40218_ != owner.m_150109_() && stack.m_150930_(ModItems.DOOM_BOTTLE.get()))
						bottles.add(new BottleTarget(slot, stack));
				}
			}
		}
	}

	/**
	 * A slot paired with the exact stack object it held at bind time.
	 */
	private record BottleTarget(Slot slot, ItemStack stack) {
		/**
		 * Uses reference comparison. Any change of the slot's stack object counts as replaced,
		 * even one with equal contents, as does the captured stack reporting m_41619_ true.
		 */
		boolean replaced() {
			return slot.m_7993_() != stack || stack.m_41619_();
		}
	}

	/**
	 * The opening now playing. Its start is the clock value at promotion, and every timing in the
	 * render methods is measured from that tick.
	 */
	private record Active(PacketGoldenScrollOpening packet, AbstractContainerScreen<?> screen, long start,
	                      GoldenScrollOpeningAudio.Timeline audio, List<BottleTarget> bottles) {
	}

	/**
	 * At most 8 entries, a limit enforced in receive. Order is arrival order, and promotion takes
	 * the first entry bound to the current screen.
	 */
	private static final ArrayDeque<Waiting> waiting = new ArrayDeque<>();
	/**
	 * Receipts already accepted, in insertion order, so the oldest can be evicted once there are
	 * more than 64. A packet whose receipt is still here is ignored, which stops duplicates from
	 * replaying.
	 */
	private static final LinkedHashSet<UUID> seen = new LinkedHashSet<>();
	/**
	 * level and owner are the world and player the state belongs to. When either changes, world()
	 * wipes the queue, the active opening, the history and the clock.
	 */
	private static ClientLevel level;
	private static LocalPlayer owner;
	private static Active active;
	/**
	 * Counts client ticks that ended while a world and player existed and the game was not paused.
	 * age and every duration are measured against it.
	 */
	private static long clock;

	private GoldenScrollOpeningVisual() {
	}

	/**
	 * Drops queued and active openings but keeps seen, so cleared receipts cannot start again.
	 */
	private static void clear() {
		waiting.clear();
		active = null;
	}

	/**
	 * The extra null check means a missing player resets everything on every call, even if owner
	 * is already null.
	 */
	private static void world(Minecraft mc) {
		if (mc.f_91073_ != level || mc.f_91074_ != owner || mc.f_91074_ == null) {
			clear();
			seen.clear();
			clock = 0;
			level = mc.f_91073_;
			owner = mc.f_91074_;
		}
	}

	/**
	 * A null packet falls back to the plain die length of 34 ticks.
	 */
	public static int durationTicks(PacketGoldenScrollOpening packet) {
		if (packet == null) return SINGLE_DIE_DURATION;
		if (packet.hasReroll()) return REROLL_DURATION;
		return packet.die() == GoldenRoll.Die.COIN ? SINGLE_COIN_DURATION : SINGLE_DIE_DURATION;
	}

	/**
	 * Only payloads of the opening packet type are handled; other receipts on the same event pass
	 * through untouched.
	 */
	@SubscribeEvent
	public static void receipt(GoldenDiceNetwork.Receipt event) {
		if (event.payload() instanceof PacketGoldenScrollOpening packet) receive(packet);
	}

	/**
	 * Accepts a packet only for the current player and dimension, only if its receipt is new, and
	 * only within the time window below.
	 */
	public static void receive(PacketGoldenScrollOpening packet) {
		Minecraft mc = Minecraft.m_91087_();
		// Refreshes level and owner first, so a packet that arrives right after a world change is
		// checked against the new world.
		update(mc);
		if (owner == null
			|| level == null
			|| !packet.valid()
			|| !packet.owner().equals(owner.m_20148_())
			|| !packet.dimension().equals(level.m_46472_().m_135782_())
			|| seen.contains(packet.receipt()))
			return;
		// Game time now minus the server start tick. For example, a packet started at tick 1000
		// and seen at tick 1030 has a delay of 30 and is kept; one seen at tick 1041 (delay 41) is
		// dropped as stale, as is one that claims to start more than 5 ticks in the future.
		long delay = level.m_46467_() - packet.started();
		// A full queue rejects the packet before its receipt is recorded, so the same receipt can
		// still be accepted later if it arrives again.
		if (delay < -5L || delay > 40L || waiting.size() >= 8) return;
		seen.add(packet.receipt());
		while (seen.size() > 64) seen.remove(seen.iterator().next());
		waiting.add(new Waiting(packet, clock));
		// Runs update again so the new entry can bind, and start at once, if its screen is already
		// open.
		update(mc);
	}

	/**
	 * The central state step, safe to call several times per frame. It first ends or trims the
	 * active opening, then expires waiting entries, then binds and promotes entries against the
	 * current container screen.
	 */
	private static void update(Minecraft mc) {
		world(mc);
		if (owner == null || level == null) return;
		if (active != null) {
			// Leaving the screen or changing the player's open menu ends the opening at once.
			// Otherwise it ends when clock - start reaches the duration. For example, a reroll
			// started at clock 100 ends at clock 148.
			if (mc.f_91080_ != active.screen || owner.f_36096_ != active.screen.m_6262_()) active = null;
			else if (clock - active.start >= durationTicks(active.packet)) active = null;
			else active.bottles.removeIf(BottleTarget::replaced);
		}
		// Unbound entries expire after 10 ticks. Bound entries are dropped as soon as their screen
		// is no longer current or no longer shows the player's open menu.
		waiting.removeIf(entry -> entry.screen == null ? clock - entry.received > 10L
			: entry.screen != mc.f_91080_ || entry.screen.m_6262_() != owner.f_36096_);
		// Binding and promotion only happen while the current screen is a container screen whose
		// menu is the player's open menu.
		if (!(mc.f_91080_ instanceof AbstractContainerScreen<?> screen)
			|| screen.m_6262_() != owner.f_36096_)
			return;
		// A bound entry sheds bottles whose stacks were replaced. An unbound entry binds to this
		// screen only when the packet's menu id equals the menu's f_38840_.
		for (Waiting next : waiting) {
			if (next.screen == screen) next.bottles.removeIf(BottleTarget::replaced);
			else if (next.screen == null && next.packet.menuId() == screen.m_6262_().f_38840_)
				next.bind(screen);
		}
		// Only one opening plays at a time; later entries stay queued until the active one ends.
		if (active != null) return;
		// Promotes the first queued entry bound to this screen. The iterator's remove takes it out
		// of the queue without disturbing the loop.
		for (Iterator<Waiting> iterator = waiting.iterator(); iterator.hasNext(); ) {
			Waiting next = iterator.next();
			if (next.screen != screen) continue;
			iterator.remove();
			GoldenScrollOpeningAudio.Timeline audio = new GoldenScrollOpeningAudio.Timeline(next.packet);
			active = new Active(next.packet, screen, clock, audio, next.bottles);
			// Plays the opening sounds for tick 0 right away, unless the game is paused. Whether a
			// bag slot is visible is passed to the timeline.
			if (!mc.m_91104_()) GoldenScrollOpeningAudio.play(audio.advance(0, bagSlot() != null));
			return;
		}
	}

	/**
	 * The packet of the playing opening, or null when none is playing.
	 */
	public static PacketGoldenScrollOpening activeReceipt() {
		return active == null ? null : active.packet;
	}

	/**
	 * Ticks since the opening started plus the partial tick, for smooth motion between ticks. For
	 * example, clock 112, start 100 and partial 0.4 give 12.4. Returns -1 when nothing is active.
	 */
	public static float age(float partial) {
		return active == null || level == null ? -1F : clock - active.start + partial;
	}

	/**
	 * Returns null when the roll grants no extra rolls. Otherwise returns the first visible slot,
	 * in menu order, whose stack carries this packet's receipt according to
	 * GoldenBagItem.hasReceipt.
	 */
	public static Slot bagSlot() {
		if (active == null || active.packet.extraRolls() == 0) return null;
		AbstractContainerScreen<?> screen = active.screen;
		for (Slot slot : screen.m_6262_().f_38839_)
			if (isVisible(screen, slot) && GoldenBagItem.hasReceipt(slot.m_7993_(), active.packet.receipt()))
				return slot;
		return null;
	}

	/**
	 * Converts the slot to screen coordinates and requires the slot to report m_6659_ true and its
	 * whole 16 by 16 area to lie on screen. For example, with guiLeft 100 a slot at x 8 is at 108
	 * and needs a screen width of at least 124.
	 */
	private static boolean isVisible(AbstractContainerScreen<?> screen, Slot slot) {
		int x = screen.getGuiLeft() + slot.f_40220_, y = screen.getGuiTop() + slot.f_40221_;
		return slot.m_6659_() && x >= 0 && y >= 0 && x + 16 <= screen.f_96543_ && y + 16 <= screen.f_96544_;
	}

	/**
	 * Runs on the END phase only, so the clock advances once per client tick.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		world(mc);
		// The clock does not advance while paused, so openings freeze instead of expiring.
		if (level != null && owner != null && !mc.m_91104_()) clock++;
		update(mc);
		// Passes the integer tick count since start, so the timeline can play the sounds due at
		// that tick.
		if (active != null && !mc.m_91104_())
			GoldenScrollOpeningAudio.play(active.audio.advance((int) (clock - active.start), bagSlot() != null));
	}

	/**
	 * Full reset on logout, including level and owner, so nothing from the old session can play
	 * after reconnecting.
	 */
	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
		seen.clear();
		clock = 0;
		level = null;
		owner = null;
	}

	/**
	 * Any mouse press on the active screen while a slot is under the cursor cancels the opening
	 * and everything queued. Their receipts stay in seen, so they do not replay.
	 */
	@SubscribeEvent
	public static void click(ScreenEvent.MouseButtonPressed.Pre event) {
		if (active != null && event.getScreen() == active.screen && active.screen.getSlotUnderMouse() != null) clear();
	}

	/**
	 * Subclasses RenderType so it can reach the protected factory and state shards used to build
	 * the coin's translucent, unlit block-atlas render type. TYPE is built once, when this class
	 * first loads.
	 */
	private static final class CoinPreviewType extends RenderType {
		static final RenderType TYPE = m_173215_(
			"goeticlegacy:scroll_coin_preview", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
			256, false, false,
			RenderType.CompositeState.m_110628_()
				.m_173292_(new RenderStateShard.ShaderStateShard(ForgeHooksClient.ClientEvents::getEntityTranslucentUnlitShader))
				.m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, false))
				.m_110661_(f_110158_)
				.m_110685_(f_110134_)
				.m_110671_(f_110152_)
				.m_110677_(f_110154_)
				.m_110687_(f_110114_)
				.m_110691_(false));

		private CoinPreviewType() {
			super("scroll_coin_preview", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
				256, false, false, () -> {}, () -> {});
		}
	}

	/**
	 * Renders a fresh coin stack's baked model passes one by one into the custom coin render type.
	 */
	private static void renderCoin(Minecraft mc, GuiGraphics gui) {
		ItemStack stack = GoldenDiceStacks.create(GoldenRoll.Die.COIN);
		ItemRenderer renderer = mc.m_91291_();
		BakedModel model = renderer.m_174264_(stack, level, null, 0);
		// Shifts by half a unit so the model's unit cube is drawn around the current origin.
		gui.m_280168_().m_85837_(-0.5D, -0.5D, -0.5D);
		for (BakedModel pass : model.getRenderPasses(stack, true))
			renderer.m_115189_(pass, stack, 15728880, OverlayTexture.f_118083_, gui.m_280168_(),
				gui.m_280091_().m_6299_(CoinPreviewType.TYPE));
	}

	/**
	 * Draws one die or coin at the current pose origin. age and settleTick drive the settle
	 * motion; size scales the piece; spinSeed adds a decaying extra spin, and a seed of 0 gives
	 * none.
	 */
	private static void renderPiece(Minecraft mc, GuiGraphics gui, GoldenRoll.Die dieKind, int faceValue,
	                                float age, float settleTick, float size, float spinSeed) {
		// A piece at near-zero size is skipped entirely, with no pose push or draw.
		if (size <= 0.001F) return;
		PoseStack pose = gui.m_280168_();
		pose.m_85836_();
		try {
			// t is settle progress from 0 at the start to 1 at settleTick. For example, age 7.5
			// with settleTick 15 gives t 0.5 and rem 0.5.
			float t = Mth.m_14036_(age / settleTick, 0F, 1F);
			float rem = 1F - t;
			if (dieKind != GoldenRoll.Die.COIN) {
				DiceKind die = DiceKind.valueOf(dieKind.name());
				float scale = 148F * die.worldScale() * size;
				// GUI Y grows downward, while item models use the entity display axes.
				pose.m_85841_(scale, -scale, scale);
				// Finds the side index whose face value matches the rolled value. If no side
				// matches, side 1 is used.
				int face = 1;
				for (int i = 1; i <= die.sides(); i++) {
					if (die.faceValue(i) == faceValue) {
						face = i;
						break;
					}
				}
				// The cubic decay rem^3 makes the extra spin die out fast. With seed 1.7 at rem
				// 0.5 the first rotation is 1.7 * 0.125 * 2.2, about 0.47, and it reaches 0 at
				// settle.
				if (spinSeed != 0F && rem > 0F) {
					float decay = rem * rem * rem;
					pose.m_252781_(Axis.f_252436_.m_252961_(spinSeed * decay * 2.2F));
					pose.m_252781_(Axis.f_252529_.m_252961_(-spinSeed * decay * 1.4F));
				}
				// Maps settle progress to pose ages 0 to 16 for FloatingDicePose.rotation.
				float poseAge = t * 16F;
				pose.m_252781_(FloatingDicePose.rotation(die, face, poseAge, new Vector3f(0F, 0F, 1F), 0F, 0F));
				mc.m_91291_().m_269128_(new ItemStack(die.item()), ItemDisplayContext.NONE, 15728880,
					OverlayTexture.f_118083_, pose, gui.m_280091_(), level, 0);
			} else {
				// Coins render their baked model passes directly with a custom render type.
				pose.m_252880_(0F, -30F * t * rem, 0F);
				float scale = 50F * size;
				pose.m_85841_(scale, -scale, scale);
				// The final flip angle depends on whether the face value is 1. The factor 1 -
				// rem^3 starts the flip fast and eases it into that angle as rem reaches 0.
				float reveal = faceValue == 1 ? 14.137167F : 17.27876F;
				// The extra spin around the other axis decays with rem^2, so it ends exactly at
				// settle.
				pose.m_252781_(Axis.f_252529_.m_252961_(reveal * (1F - rem * rem * rem)));
				if (spinSeed != 0F && rem > 0F) pose.m_252781_(Axis.f_252403_.m_252961_(spinSeed * rem * rem));
				// Normalize the geometric center at the settle pivot before applying tilts.
				pose.m_252880_(0.1875F, 0.4375F, 0.1875F);
				renderCoin(mc, gui);
			}
			gui.m_280262_();
		} finally {
			pose.m_85849_();
		}
	}

	/**
	 * Draws a number centred on x, scaled by NUMBER_SCALE, with an optional red strike bar.
	 */
	private static void drawShadowNumber(Minecraft mc, GuiGraphics gui, String text, float x, float y,
	                                     int rgb, float alpha, boolean strike) {
		// Converts alpha to 0 to 255 and skips nearly invisible text. For example, an alpha of
		// 0.04 gives 10, which is at or below 12, so nothing is drawn.
		int a = Mth.m_14045_((int) (alpha * 255F), 0, 255);
		if (a <= 12) return;
		int tw = mc.f_91062_.m_92895_(text);
		PoseStack pose = gui.m_280168_();
		pose.m_85836_();
		try {
			pose.m_252880_(x, y, TEXT_Z);
			pose.m_85841_(NUMBER_SCALE, NUMBER_SCALE, 1F);
			// Centring uses half the unscaled width; the pose scale then enlarges the text about
			// x.
			gui.m_280056_(mc.f_91062_, text, -tw / 2, 0, a << 24 | rgb & 0x00FFFFFF, true);
			// The bar covers rows 3 to 5 of the scaled text and reaches 2 pixels past each end.
			if (strike) {
				int sCol = a << 24 | 0xE53935;
				gui.m_280509_(-tw / 2 - 2, 3, tw / 2 + 2, 5, sCol);
			}
		} finally {
			pose.m_85849_();
		}
	}

	private static void drawShadowStatus(Minecraft mc, GuiGraphics gui, Component badge, float x, float y,
	                                     int rgb, float alpha) {
		int a = Mth.m_14045_((int) (alpha * 255F), 0, 255);
		if (a <= 12) return;
		int tw = mc.f_91062_.m_92852_(badge);
		PoseStack pose = gui.m_280168_();
		pose.m_85836_();
		try {
			pose.m_252880_(x, y, TEXT_Z);
			gui.m_280614_(mc.f_91062_, badge, -tw / 2, 0, a << 24 | rgb & 0x00FFFFFF, true);
		} finally {
			pose.m_85849_();
		}
	}

	/**
	 * Checked in order, so a warded roll stays teal even if it is also a backlash or max roll.
	 */
	private static int numberRgb(PacketGoldenScrollOpening packet) {
		if (packet.warded()) return 0x78F0C4;
		if (packet.backlash()) return 0xFF5252;
		if (packet.maxRoll()) return 0xFFE46B;
		if (packet.reroll() == GoldenRoll.Reroll.ADVANTAGE) return 0xFFE885;
		return 0xFFF7DD;
	}

	/**
	 * Resolved outcomes (warded, backlash, eased doom) take precedence. Otherwise the badge
	 * follows the reroll mode, and null means no badge.
	 */
	private static Component statusBadge(PacketGoldenScrollOpening packet, boolean resolved) {
		if (resolved) {
			if (packet.warded()) return Component.m_237115_("gui.goeticlegacy.golden_scroll.warded");
			if (packet.backlash()) return Component.m_237115_("gui.goeticlegacy.golden_scroll.backlash");
			if (packet.doomDelta() < 0) return Component.m_237115_("gui.goeticlegacy.golden_scroll.doom_eased");
		}
		if (packet.reroll() == GoldenRoll.Reroll.ADVANTAGE)
			return Component.m_237115_("gui.goeticlegacy.golden_scroll.advantage");
		if (packet.reroll() == GoldenRoll.Reroll.DISADVANTAGE)
			return Component.m_237115_(packet.doomForced()
				? "gui.goeticlegacy.golden_scroll.doomed"
				: "gui.goeticlegacy.golden_scroll.disadvantage");
		return null;
	}

	/**
	 * Same precedence as statusBadge, so each badge gets the matching colour.
	 */
	private static int statusBadgeRgb(PacketGoldenScrollOpening packet, boolean resolved) {
		if (resolved) {
			if (packet.warded()) return 0x6EF0C2;
			if (packet.backlash()) return 0xFF5252;
			if (packet.doomDelta() < 0) return 0xFFE8A0;
		}
		if (packet.reroll() == GoldenRoll.Reroll.ADVANTAGE) return 0xFFE680;
		if (packet.reroll() == GoldenRoll.Reroll.DISADVANTAGE) return packet.doomForced() ? 0xFF6464 : 0xF0A084;
		return 0xFFF7DD;
	}

	/** Coins never show doom smoke; dice show the doom level before resolution and the adjusted level after. */
	private static int visualDoomLevel(PacketGoldenScrollOpening packet, boolean resolved) {
		if (packet.die() == GoldenRoll.Die.COIN) return 0;
		if (!resolved) return packet.doomBefore();
		// The adjusted level is clamped to 0 to 8. For example, 7 + 3 shows 8, and 1 - 2 gives 0,
		// which draws no smoke.
		return Mth.m_14045_(packet.doomBefore() + packet.doomDelta(), 0, 8);
	}

	/**
	 * Lowest priority so the opening draws after other handlers of this event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(ScreenEvent.Render.Post event) {
		Minecraft mc = Minecraft.m_91087_();
		update(mc);
		if (active == null || event.getScreen() != active.screen) return;
		PacketGoldenScrollOpening packet = active.packet;
		int duration = durationTicks(packet);
		float age = age(event.getPartialTick());
		if (age < 0F || age >= duration) return;
		AbstractContainerScreen<?> screen = active.screen;
		GuiGraphics gui = event.getGuiGraphics();
		Slot bag = bagSlot();
		float centerX = screen.f_96543_ / 2F;
		// Places the piece 34 pixels above the GUI's top edge but never above y 38. For example,
		// guiTop 100 gives 66, and guiTop 50 gives 38.
		float centerY = Math.max(38F, screen.getGuiTop() - 34F);
		gui.m_280262_();
		if (packet.hasReroll())
			renderReroll(mc, gui, screen, packet, bag, centerX, centerY, age);
		else
			renderSingle(mc, gui, screen, packet, bag, centerX, centerY, age);
		gui.m_280262_();
	}

	/**
	 * Draws in the container's foreground pass, using slot coordinates without the guiLeft and
	 * guiTop offsets that isVisible adds.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void renderSlotPulses(ContainerScreenEvent.Render.Foreground event) {
		Minecraft mc = Minecraft.m_91087_();
		update(mc);
		if (active == null || event.getContainerScreen() != active.screen) return;
		PacketGoldenScrollOpening packet = active.packet;
		float age = age(mc.m_91297_());
		if (age < 0F || age >= durationTicks(packet)) return;
		// Each bag flash starts when its renderer's fly path reaches the bag: tick 46 for rerolls,
		// 28 for coins and 32 for dice. Bottles pulse from tick 35 for rerolls and tick 20
		// otherwise, for 9 ticks each.
		int bagPulseStart = packet.hasReroll() ? 46 : packet.die() == GoldenRoll.Die.COIN ? 28 : 32;
		int doomPulseStart = packet.hasReroll() ? 35 : 20;
		Slot bag = age >= bagPulseStart ? bagSlot() : null;
		boolean pulseBottles = !active.bottles.isEmpty() && age >= doomPulseStart && age < doomPulseStart + 9;
		if (bag == null && !pulseBottles) return;
		GuiGraphics gui = event.getGuiGraphics();
		gui.m_280262_();
		if (bag != null) {
			// Fades from 115 to 0 over 2.2 ticks. For example, 1.1 ticks in gives 57, and later
			// values are clamped to 0.
			int alpha = (int) (115F * (1F - (age - bagPulseStart) / 2.2F));
			gui.m_285944_(RenderType.m_286086_(), bag.f_40220_ - 1, bag.f_40221_ - 1, bag.f_40220_ + 17, bag.f_40221_ + 17,
				Math.max(0, alpha) << 24 | 0xFFE8A0);
		}
		if (pulseBottles) {
			// A sine bump over the 9 ticks that peaks 4.5 ticks in, at fill alpha 92 and border
			// alpha 210.
			float pulse = Mth.m_14031_(Mth.m_14036_((age - doomPulseStart) / 9F, 0F, 1F) * 3.1415927F);
			int fillAlpha = (int) (92F * pulse);
			int borderAlpha = (int) (210F * pulse);
			int fillCol = fillAlpha << 24 | 0xD82020;
			int borderCol = borderAlpha << 24 | 0xFF4444;
			for (BottleTarget target : active.bottles) {
				Slot slot = target.slot;
				if (!isVisible(active.screen, slot)) continue;
				// Fills the 16 by 16 slot, then draws four 1 pixel bars that form the border just
				// outside it.
				int sx = slot.f_40220_, sy = slot.f_40221_;
				gui.m_285944_(RenderType.m_286086_(), sx, sy, sx + 16, sy + 16, fillCol);
				gui.m_285944_(RenderType.m_286086_(), sx - 1, sy - 1, sx + 17, sy, borderCol);
				gui.m_285944_(RenderType.m_286086_(), sx - 1, sy + 16, sx + 17, sy + 17, borderCol);
				gui.m_285944_(RenderType.m_286086_(), sx - 1, sy, sx, sy + 16, borderCol);
				gui.m_285944_(RenderType.m_286086_(), sx + 16, sy, sx + 17, sy + 16, borderCol);
			}
		}
		gui.m_280262_();
	}

	/**
	 * Animates a roll without a reroll: the piece settles at the centre, shows its number, then
	 * shrinks while flying into the bag or in place.
	 */
	private static void renderSingle(Minecraft mc, GuiGraphics gui, AbstractContainerScreen<?> screen,
	                                 PacketGoldenScrollOpening packet, Slot bag, float centerX,
	                                 float centerY, float age) {
		boolean coin = packet.die() == GoldenRoll.Die.COIN;
		float settle = coin ? 14F : 15F;
		float flyStart = coin ? 22F : 24F;
		// Dice fly until tick 32 when a bag is visible and until 30 without one. Coins use 28 in
		// both cases.
		float flyEnd = bag != null ? (coin ? 28F : 32F) : (coin ? 28F : 30F);
		float x = centerX, y = centerY;
		float progress = FloatingDicePose.smooth(flyStart, flyEnd, age);
		// Adds up to an 8 percent pop around settle, which fades as the piece starts to fly.
		float settlePop = 1F + 0.08F * FloatingDicePose.smooth(settle - 1F, settle + 2F, age) * (1F - progress);
		float size = (1F - progress) * settlePop;
		if (bag != null) {
			float targetX = screen.getGuiLeft() + bag.f_40220_ + 8;
			float targetY = screen.getGuiTop() + bag.f_40221_ + 8;
			x = Mth.m_14179_(progress, x, targetX);
			// Lifts the path by 8 * sin(progress * pi), so the arc is 8 pixels high halfway to the
			// bag.
			y = Mth.m_14179_(progress, y, targetY) - 8F * Mth.m_14031_(progress * 3.1415927F);
		} else if (packet.backlash() && !packet.warded() && age >= settle) {
			float decay = 1F - Mth.m_14036_((age - settle) / 10F, 0F, 1F);
			x += 2.6F * decay * Mth.m_14031_(age * 3.1F);
		}
		int doomLevel = visualDoomLevel(packet, age >= settle);
		if (doomLevel > 0 && size > 0.05F)
			GoldenItemOverlayRenderer.drawDoomSmokeBehind(gui, x, y, DOOM_SMOKE_HALF_EXTENT * size, SMOKE_Z, doomLevel);
		PoseStack pose = gui.m_280168_();
		pose.m_85836_();
		try {
			pose.m_252880_(x, y, DIE_Z);
			renderPiece(mc, gui, packet.die(), packet.points(), age, settle, size, 0F);
		} finally {
			pose.m_85849_();
		}
		// The number and resolved badge appear from settle and fade out between flyStart - 1 and
		// flyStart + 2.
		if (age >= settle && age < flyStart + 2F) {
			float textAlpha = 1F - FloatingDicePose.smooth(flyStart - 1F, flyStart + 2F, age);
			drawShadowNumber(mc, gui, Integer.toString(packet.points()), x, y + NUMBER_OFFSET_Y,
				numberRgb(packet), textAlpha, false);
			Component badge = statusBadge(packet, true);
			if (badge != null)
				drawShadowStatus(mc, gui, badge, centerX, Math.max(8F, centerY - 32F),
					statusBadgeRgb(packet, true), textAlpha);
		}
	}

	/**
	 * Animates a two-piece reroll: both pieces settle side by side, the kept piece slides to the
	 * centre while the other shrinks and sinks, then the kept piece flies into the bag or shrinks
	 * in place.
	 */
	private static void renderReroll(Minecraft mc, GuiGraphics gui, AbstractContainerScreen<?> screen,
	                                 PacketGoldenScrollOpening packet, Slot bag, float centerX,
	                                 float centerY, float age) {
		// Advantage keeps the higher value and any other mode keeps the lower; ties keep the
		// first. For example, first 4 and second 9 under advantage keep the second.
		boolean keepFirst = packet.reroll() == GoldenRoll.Reroll.ADVANTAGE
			? packet.first() >= packet.second()
			: packet.first() <= packet.second();
		// The second piece settles 2 ticks after the first. Selection runs from tick 30 to 36, and
		// flight from tick 39 to 45, or to 46 when a bag is visible.
		float settleFirst = 16F, settleSecond = 18F;
		float sel = FloatingDicePose.smooth(30F, 36F, age);
		float fly = FloatingDicePose.smooth(39F, bag == null ? 45F : 46F, age);
		float winnerPop = 1F
			+ 0.10F * Mth.m_14031_(sel * 3.1415927F)
			+ 0.06F * FloatingDicePose.smooth(16F, 19F, age) * (1F - fly);
		float winnerSize = (1F - fly) * winnerPop;
		// The discarded piece shrinks to nothing while the kept piece slides to the centre.
		float loserSize = 1F - sel;
		float firstStart = -PAIR_OFFSET_X, secondStart = PAIR_OFFSET_X;
		float winStart = keepFirst ? firstStart : secondStart;
		float loseStart = keepFirst ? secondStart : firstStart;
		float winSettle = keepFirst ? settleFirst : settleSecond;
		float loseSettle = keepFirst ? settleSecond : settleFirst;
		int winValue = keepFirst ? packet.first() : packet.second();
		int loseValue = keepFirst ? packet.second() : packet.first();
		// Seeds follow screen side rather than outcome: the right-hand piece spins with 1.7 and
		// the left-hand piece does not spin.
		float winSeed = keepFirst ? 0F : 1.7F, loseSeed = keepFirst ? 1.7F : 0F;
		float winX = centerX + Mth.m_14179_(sel, winStart, 0F), winY = centerY;
		// By tick 39 selection has finished and the kept piece is at centreX, so the flight starts
		// from the centre.
		if (bag != null && age >= 39F) {
			float targetX = screen.getGuiLeft() + bag.f_40220_ + 8;
			float targetY = screen.getGuiTop() + bag.f_40221_ + 8;
			winX = Mth.m_14179_(fly, centerX, targetX);
			winY = Mth.m_14179_(fly, centerY, targetY) - 8F * Mth.m_14031_(fly * 3.1415927F);
		} else if (packet.backlash() && !packet.warded() && age >= 30F) {
			float decay = 1F - Mth.m_14036_((age - 30F) / 11F, 0F, 1F);
			winX += 2.6F * decay * Mth.m_14031_(age * 3.1F);
		}
		// The discarded piece never shows adjusted doom: dice keep the level before the roll, and
		// coins show none.
		int loseDoom = packet.die() == GoldenRoll.Die.COIN ? 0 : packet.doomBefore();
		if (loserSize > 0.05F && loseDoom > 0)
			GoldenItemOverlayRenderer.drawDoomSmokeBehind(gui, centerX + loseStart, centerY + 10F * sel,
				DOOM_SMOKE_HALF_EXTENT * loserSize, SMOKE_Z, loseDoom);
		// The kept piece's smoke switches to the adjusted doom level at tick 30, when selection
		// begins.
		int winDoom = visualDoomLevel(packet, age >= 30F);
		if (winnerSize > 0.05F && winDoom > 0)
			GoldenItemOverlayRenderer.drawDoomSmokeBehind(gui, winX, winY, DOOM_SMOKE_HALF_EXTENT * winnerSize, SMOKE_Z, winDoom);
		if (loserSize > 0.001F) {
			float loseX = centerX + loseStart, loseY = centerY + 10F * sel;
			PoseStack pose = gui.m_280168_();
			pose.m_85836_();
			try {
				// Drawn slightly behind the kept piece so it stays underneath where they meet.
				pose.m_252880_(loseX, loseY, DIE_Z - 2F);
				renderPiece(mc, gui, packet.die(), loseValue, age, loseSettle, loserSize, loseSeed);
			} finally {
				pose.m_85849_();
			}
			// From tick 30 the discarded number turns grey and fades out by tick 35. Under
			// disadvantage it is also struck through.
			if (age >= loseSettle && age < 35F) {
				float a = 1F - FloatingDicePose.smooth(30F, 35F, age);
				boolean strike = age >= 30F && packet.reroll() == GoldenRoll.Reroll.DISADVANTAGE;
				drawShadowNumber(mc, gui, Integer.toString(loseValue), loseX, loseY + NUMBER_OFFSET_Y,
					age >= 30F ? 0xA09890 : 0xFFF7DD, a, strike);
			}
		}
		PoseStack pose = gui.m_280168_();
		pose.m_85836_();
		try {
			pose.m_252880_(winX, winY, DIE_Z);
			renderPiece(mc, gui, packet.die(), winValue, age, winSettle, winnerSize, winSeed);
		} finally {
			pose.m_85849_();
		}
		// The kept number shows from its own settle tick, takes the outcome colour from tick 30,
		// and fades out between ticks 37 and 40.
		if (age >= winSettle && age < 40F) {
			float textAlpha = 1F - FloatingDicePose.smooth(37F, 40F, age);
			boolean resolved = age >= 30F;
			drawShadowNumber(mc, gui, Integer.toString(winValue), winX, winY + NUMBER_OFFSET_Y,
				resolved ? numberRgb(packet) : 0xFFF7DD, textAlpha, false);
		}
		// The badge appears once the first piece settles and shows resolved outcomes only from
		// tick 30.
		if (age >= settleFirst && age < 40F) {
			boolean resolved = age >= 30F;
			float badgeAlpha = 1F - FloatingDicePose.smooth(37F, 40F, age);
			Component badge = statusBadge(packet, resolved);
			if (badge != null)
				drawShadowStatus(mc, gui, badge, centerX, Math.max(8F, centerY - 32F),
					statusBadgeRgb(packet, resolved), badgeAlpha);
		}
	}

}
