/*
 * Plays the client-side sound of one Gale's Wake ultimate. Before a draw tick is known, a looping
 * charge sound follows the actor, with its gain and pitch ramped by Timeline. Once a draw tick
 * arrives, the loop stops and the sound position is fixed at the draw center. Timeline then
 * reports one-shot cues at set offsets from that tick, and play fires them, keeping at most six at
 * once. The owner must call update every tick with the current level. After clear runs, world is
 * null, so later updates do nothing.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Client-side audio for the Gale's Wake ultimate: a charge loop followed by timed release cues. */
public final class GalesWakeUltimateAudio
{
	public enum Cue
	{
		PREPARE, RELEASE, CUT_ONE, CUT_TWO, CUT_THREE, BREAK, ECHO, TAIL
	}

	public record SoundSet( SoundEvent prepare, SoundEvent charge, SoundEvent release, SoundEvent cut, SoundEvent fracture, SoundEvent echo,
							 SoundEvent tail)
	{

		public static SoundSet registered()
		{
			return new SoundSet( ModSounds.GALESWAKE_ULTIMATE_PREPARE.get(), ModSounds.GALESWAKE_ULTIMATE_CHARGE_LOOP.get(),
				ModSounds.GALESWAKE_ULTIMATE_DRAW.get(), ModSounds.GALESWAKE_ULTIMATE_CUT_GROUP.get(), ModSounds.GALESWAKE_ULTIMATE_BREAK.get(),
				ModSounds.GALESWAKE_ULTIMATE_ECHO.get(), ModSounds.GALESWAKE_ULTIMATE_TAIL.get() );
		}

		/** Fallback built from vanilla sounds. */
		public static SoundSet vanilla()
		{
			return new SoundSet( SoundEvents.f_12520_, SoundEvents.f_11886_,
				SoundEvents.f_12317_, SoundEvents.f_12317_, SoundEvents.f_144242_,
				SoundEvents.f_12520_, SoundEvents.f_144243_ );
		}
	}

	/** Decides which cues are due each tick; every cue fires at most once. */
	public static final class Timeline
	{
		/**
		 * Tick at which the charge began; gain, pitch and the prepare check are all measured from
		 * it.
		 */
		private final long start;
		private long previous;
		private long draw = -1L;
		private double echo = Double.NaN;
		/**
		 * Fractions that cutAt may replace; each is multiplied by 20 to get a tick offset from
		 * draw, so 0.10 lands at draw + 2.
		 */
		private final double[] cuts = {0.10, 0.25, 0.40};
		/**
		 * One bit per Cue ordinal; the eight cues fit in the int.
		 */
		private int claimed;
		private boolean cancelled;
		private boolean prepare;

		public Timeline(long start, long draw, long previous)
		{
			this.start = start;
			this.draw = draw;
			this.previous = previous;
			// Prepare is allowed only when there is no draw yet and the first observed tick is
			// start or start + 1. For start 100, previous 101 gives true and previous 102 gives
			// false.
			this.prepare = this.draw < 0L && previous >= start && previous - start <= 1L;
		}

		public void cutAt(int trueAwakening, double drawTick)
		{
			if (trueAwakening < 0 || trueAwakening >= cuts.length || !Double.isFinite(drawTick) || drawTick < 0.0 || drawTick > 1.0) throw new IllegalArgumentException("cut group/time");
			this.cuts[trueAwakening] = drawTick;
		}

		public void echoAt(double receiverTick)
		{
			// Only the first finite echo tick is kept, so later calls are ignored.
			if (!Double.isFinite(echo) && Double.isFinite(receiverTick)) this.echo = receiverTick;
		}

		/**
		 * Returns the cues that became due since the previous update. Cues are claimed
		 * once and never replay; prepare only fires right at the start of the charge.
		 */
		public List<Cue> update(long now, long drawTick, long cancelTick)
		{
			// A cancel tick cancels for good, and every later call returns an empty list.
			if (cancelTick >= 0L) cancel();
			// Ticks that go backwards return nothing and leave previous unchanged.
			if (cancelled || now < previous) return List.of();
			// The draw tick is latched once; later drawTick values are ignored.
			if (draw < 0L && drawTick >= 0L) draw = drawTick;
			List<Cue> due = new ArrayList<>(3);
			if (prepare)
			{
				if (draw < 0L && now - start <= 1L) due.add(Cue.PREPARE);
				prepare = false;
			}
			if (draw >= 0L)
			{
				claim(Cue.RELEASE, draw + 3.0, now, due);
				claim(Cue.CUT_ONE, draw + cuts[0] * 20.0, now, due);
				claim(Cue.CUT_TWO, draw + cuts[1] * 20.0, now, due);
				claim(Cue.CUT_THREE, draw + cuts[2] * 20.0, now, due);
				claim(Cue.BREAK, draw + 23.0, now, due);
				claim(Cue.TAIL, draw + 27.0, now, due);
				if (Double.isFinite(echo)) claim(Cue.ECHO, echo, now, due);
			}
			previous = now;
			// RELEASE sorts first and BREAK second. List.sort is stable, so the other cues keep
			// their claim order.
			due.sort(Comparator.comparingInt(cue -> cue == Cue.RELEASE ? 0 : cue == Cue.BREAK ? 1 : 2));
			return List.copyOf(due);
		}

		private void claim(Cue cue, double tick, long now, List<Cue> due)
		{
			int bit = 1 << cue.ordinal();
			// A cue is claimed as soon as its tick is reached, whether or not it ends up played.
			if ((claimed & bit) != 0 || now < tick) return;
			claimed |= bit;
			// It plays only if its tick falls after the previous update and at most one tick
			// before now. With draw 200, RELEASE is due at 203: an update at 203 after 202 plays
			// it, while a first update at 206 claims it silently.
			if (previous < tick && now - tick <= 1.0) due.add(cue);
		}

		public float chargeGain(double now)
		{
			// Gain is zero after cancel, once a draw exists, or before start.
			if (cancelled || draw >= 0L || now < start) return 0f;
			double age = (now - start) / 20.0;
			// A fast fade-in over the first 0.18 age units scales a level that rises from 0.10 to
			// 0.44 between ages 0.30 and 3.0. At age 0.18 the result is 0.10, and at age 3 it is
			// 0.44.
			return (float) (smooth( 0.0, 0.18, age ) * (0.10 + 0.34 * smooth( 0.30, 3.0, age )));
		}

		public float chargePitch(double now)
		{
			// Pitch rises from 0.72 at start to 1.08 at age 3 and holds there.
			return (float) (0.72 + 0.36 * smooth( 0.0, 3.0, (now - start) / 20.0 ));
		}

		public void cancel()
		{
			cancelled = true;
			prepare = false;
		}

		public boolean finished(double now)
		{
			// A drawn ultimate ends 45 ticks after its draw tick.
			return cancelled || draw >= 0 && now >= draw + 45.0;
		}
	}

	public final UUID owner;
	public final long serial;
	private ClientLevel world;
	private final Player actor;
	private final SoundSet sounds;
	private final SoundManager manager;
	private final Timeline timeline;
	private final List<SoundInstance> voices = new ArrayList<>();
	/**
	 * Present only while charging before a draw; it stays null if the instance was built with a
	 * draw tick.
	 */
	private ChargeLoop loop;
	private Vec3 anchor;
	private long draw = -1L;
	/**
	 * Set once, so the anchor stays at the first draw center given.
	 */
	private boolean anchored;

	public GalesWakeUltimateAudio(ClientLevel world, Player actor, long serial, long start, long draw, SoundSet sounds)
	{
		this.world = world;
		this.actor = actor;
		this.owner = actor.m_20148_();
		this.serial = serial;
		this.sounds = sounds;
		this.manager = Minecraft.m_91087_().m_91106_();
		this.timeline = new Timeline( start, draw, world.m_46467_() );
		this.draw = draw;
		this.anchor = actor.m_20182_();
		// When created after the draw, no loop is started and only cues play.
		if (draw < 0L)
		{
			this.loop = new ChargeLoop( actor, sounds.charge );
			loop.parameters( timeline.chargeGain( world.m_46467_() ), timeline.chargePitch( world.m_46467_() ) );
			manager.m_120367_( loop );
		}
	}

	public void cutAt(int trueAwakening, double drawTick)
	{
		timeline.cutAt( trueAwakening, drawTick );
	}

	public void echoAt(double receiverTick)
	{
		timeline.echoAt( receiverTick );
	}

	public void update(ClientLevel currentWorld, long now, long drawTick, long cancelTick, Vec3 drawCenter)
	{
		if (world == null) return;
		// A level change, the actor checks failing, or a cancel tick all end the sound at once
		// through clear.
		if (world != currentWorld || actor.m_213877_() || !actor.m_6084_() || cancelTick >= 0L) { clear(); return; }
		if (!anchored && drawTick >= 0L)
		{
			draw = drawTick;
			anchor = drawCenter;
			anchored = true;
			stopLoop();
		}
		// Before the draw, cues such as PREPARE are placed at the actor's current position.
		if (draw < 0L) anchor = actor.m_20182_();
		// Prunes voices that the manager check rejects, so the cap in play counts only the voices
		// still kept.
		voices.removeIf( voice -> !manager.m_120403_( voice ) );
		for (Cue cue : timeline.update( now, drawTick, cancelTick )) play( cue );
		if (loop != null) loop.parameters( timeline.chargeGain( now ), timeline.chargePitch( now ) );
		if (timeline.finished( now )) clear();
	}

	private void play(Cue cue)
	{
		SoundEvent event;
		float volume, pitch;
		switch (cue)
		{
			case PREPARE -> { event = sounds.prepare; volume = 0.34f; pitch = 0.88f; }
			case RELEASE -> { event = sounds.release; volume = 1.0f; pitch = 1.0f; }
			case CUT_ONE, CUT_TWO, CUT_THREE -> { event = sounds.cut; volume = cue == Cue.CUT_ONE? 0.32f : 0.24f; pitch = cue == Cue.CUT_ONE? 1.08f : cue == Cue.CUT_TWO? 0.96f : 1.16f; }
			case BREAK -> { event = sounds.fracture; volume = 0.64f; pitch = 0.88f; }
			case ECHO -> { event = sounds.echo; volume = 0.30f; pitch = 0.82f; }
			case TAIL -> { event = sounds.tail; volume = 0.19f; pitch = 0.86f; }
			default -> throw new IllegalStateException( "unknown cue" );
		}
		// At the voice limit only release and break may evict the oldest voice
		if (voices.size() >= 6)
		{
			if (cue != Cue.RELEASE && cue != Cue.BREAK) return;
			// Eviction stops the oldest voice kept.
			manager.m_120399_( voices.remove( 0 ) );
		}
		SoundInstance voice = new SimpleSoundInstance( event, SoundSource.PLAYERS, volume, pitch,
			SoundInstance.m_235150_(), anchor.f_82479_, anchor.f_82480_, anchor.f_82481_ );
		voices.add( voice );
		manager.m_120367_( voice );
	}

	private void stopLoop()
	{
		if (loop != null) { loop.end(); manager.m_120399_( loop ); loop = null; }
	}

	public void cancel()
	{
		clear();
	}

	public void clear()
	{
		timeline.cancel();
		stopLoop();
		for (SoundInstance voice : voices) manager.m_120399_( voice );
		voices.clear();
		world = null;
	}

	private static final class ChargeLoop extends AbstractTickableSoundInstance
	{
		private final Player player;

		ChargeLoop(Player player, SoundEvent sound)
		{
			super( sound, SoundSource.PLAYERS, SoundInstance.m_235150_() );
			this.player = player;
			// The constructor starts at near-silent volume with pitch 0.72, the value chargePitch
			// gives at age 0, until parameters is first called.
			this.f_119578_ = true;
			this.f_119579_ = 0;
			this.f_119573_ = 0.01f;
			this.f_119574_ = 0.72f;
			this.f_119580_ = SoundInstance.Attenuation.LINEAR;
			follow();
		}

		@Override
		public void m_7788_()
		{
			// The loop stops itself once the player is gone, dead or in a different level from the
			// client's; otherwise it keeps following the player.
			if (player.m_213877_() || !player.m_6084_() || Minecraft.m_91087_().f_91073_ != player.m_9236_())
			{
				m_119609_();
				return;
			}
			follow();
		}

		void parameters(float gain, float frequency)
		{
			// These values are written straight into the instance's fields, so the next tick uses
			// them.
			f_119573_ = gain;
			f_119574_ = frequency;
		}

		void end()
		{
			m_119609_();
		}

		@Override
		public boolean m_7784_()
		{
			return true;
		}

		private void follow()
		{
			f_119575_ = player.m_20185_();
			f_119576_ = player.m_20186_();
			f_119577_ = player.m_20189_();
		}
	}

	private static double smooth(double a, double b, double value)
	{
		// Clamped smoothstep: value is mapped to 0..1 across a..b and eased. With a 0, b 3 and
		// value 1.5, t is 0.5 and the result is 0.5.
		double t = Math.max( 0.0, Math.min( 1.0, (value - a) / (b - a) ) );
		return t * t * (3.0 - 2.0 * t);
	}
}
