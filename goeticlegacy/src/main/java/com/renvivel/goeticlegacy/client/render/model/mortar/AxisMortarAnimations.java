/*
 * Defines four keyframe animation clips as static constants, with no methods, and other code is
 * expected to pick a clip by reading its field. Each clip is built once with
 * AnimationDefinition.Builder: a length in seconds, one or more channels added under a model part
 * name, and then the finishing call. The m_253126_ channels hold an offset that rests at (0, 0,
 * 0). The m_253004_ channels hold per-axis factors that rest at (1, 1, 1). rise and sink move the
 * part "volcano" between Y offset -24 and 0. shoot reshapes "volcano" in place, and missile_shoot
 * staggers parts "1" to "8".
 */
package com.renvivel.goeticlegacy.client.render.model.mortar;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// @formatter:off
public final class AxisMortarAnimations {

	/**
	 * Moves "volcano" from Y offset -24 up to 0 over the full 1.5 s clip. It uses interpolation
	 * f_232229_, which only rise and sink use; the other two clips use f_232230_. Its two
	 * keyframes are those of sink with the values swapped, so playing sink and then rise leaves
	 * the part back at its rest offset of 0. If either clip's length or end value changes, change
	 * the other to match.
	 */
	public static final AnimationDefinition rise = AnimationDefinition.Builder.m_232275_(1.5F)
		.m_232279_("volcano", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -24.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
		)).m_232282_();

	/**
	 * Runs for 4.0 s. The offset channel's only two keyframes, at 0.75 and 4.0, both hold zero, so
	 * the part keeps zero offset over that span. The factor channel stretches first, to 0.9 wide
	 * and 1.2 tall at 0.75, and dips to 0.9 tall at 1.1667. It flattens to 1.1 wide and 0.8 tall
	 * at 1.9583. It then flips to 0.8 wide and 1.2 tall only 0.0417 s later, at 2.0, holds that
	 * shape until 3.75, and returns to (1, 1, 1) at 4.0. So the clip ends on the values it starts
	 * with.
	 */
	public static final AnimationDefinition shoot = AnimationDefinition.Builder.m_232275_(4.0F)
		.m_232279_("volcano", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("volcano", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.75F, KeyframeAnimations.m_253004_(0.9F, 1.2F, 0.9F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.1667F, KeyframeAnimations.m_253004_(1.0F, 0.9F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.9583F, KeyframeAnimations.m_253004_(1.1F, 0.8F, 1.1F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.0F, KeyframeAnimations.m_253004_(0.8F, 1.2F, 0.8F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.75F, KeyframeAnimations.m_253004_(0.8F, 1.2F, 0.8F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.0F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232282_();

	/**
	 * Runs eight parts over 5.5 s. Parts "1" to "4" each start 1.25 s after the one before, at 0,
	 * 1.25, 2.5 and 3.75. Over that slot the offset rises to 0.5, returns to 0, and sinks to -5
	 * and then -6, while the factors go to 1.3 tall and then 1.4 wide. At the start of the slot
	 * plus 1.25 s, the offset jumps to 10 and every factor reaches 0. For example, part "3" peaks
	 * at 2.5 + 0.2083 = 2.7083 and reaches zero factors at 3.75. Parts "5" to "8" use the same
	 * start times but dip only to -4 and rebound to 2 while 1.4 tall. They then settle back at
	 * offset 0 with factors of 1. Part "8" ends at 5.5, the clip length.
	 */
	public static final AnimationDefinition missile_shoot = AnimationDefinition.Builder.m_232275_(5.5F)
		.m_232279_("1", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.2083F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.3333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.5833F, KeyframeAnimations.m_253126_(0.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.1667F, KeyframeAnimations.m_253126_(0.0F, -6.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 10.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("1", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.3333F, KeyframeAnimations.m_253004_(1.0F, 1.3F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.5833F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.1667F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.25F, KeyframeAnimations.m_253004_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("2", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.4583F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.5833F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.8333F, KeyframeAnimations.m_253126_(0.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.4167F, KeyframeAnimations.m_253126_(0.0F, -6.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, 10.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("2", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(1.25F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.5833F, KeyframeAnimations.m_253004_(1.0F, 1.3F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.8333F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.4167F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.5F, KeyframeAnimations.m_253004_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("3", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.7083F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.8333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.0833F, KeyframeAnimations.m_253126_(0.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.6667F, KeyframeAnimations.m_253126_(0.0F, -6.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.75F, KeyframeAnimations.m_253126_(0.0F, 10.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("3", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(2.5F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.8333F, KeyframeAnimations.m_253004_(1.0F, 1.3F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.0833F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.6667F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.75F, KeyframeAnimations.m_253004_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("4", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(3.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.9583F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.0833F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.3333F, KeyframeAnimations.m_253126_(0.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.9167F, KeyframeAnimations.m_253126_(0.0F, -6.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.0F, KeyframeAnimations.m_253126_(0.0F, 10.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("4", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(3.75F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.0833F, KeyframeAnimations.m_253004_(1.0F, 1.3F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.3333F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.9167F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.0F, KeyframeAnimations.m_253004_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("5", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.2083F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.3333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.5833F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.1667F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.4167F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("5", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(0.3333F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(0.5833F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.1667F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.25F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.4167F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.5F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.75F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("6", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.4583F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.5833F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.8333F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.4167F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.6667F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("6", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(1.5833F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(1.8333F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.4167F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.5F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.6667F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.75F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.0F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("7", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.7083F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(2.8333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.0833F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.6667F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.75F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.9167F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("7", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(2.8333F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.0833F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.6667F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.75F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.9167F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.0F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.25F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("8", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(3.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(3.9583F, KeyframeAnimations.m_253126_(0.0F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.0833F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.3333F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.9167F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.0F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.1667F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232279_("8", new AnimationChannel(AnimationChannel.Targets.f_232252_,
			new Keyframe(4.0833F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.3333F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(4.9167F, KeyframeAnimations.m_253004_(1.4F, 1.0F, 1.4F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.0F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.1667F, KeyframeAnimations.m_253004_(1.0F, 1.4F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.25F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
			new Keyframe(5.5F, KeyframeAnimations.m_253004_(1.0F, 1.0F, 1.0F), AnimationChannel.Interpolations.f_232230_)
		))
		.m_232282_();

	/**
	 * Lowers "volcano" from Y offset 0 to -24 over the full 1.5 s clip, which reverses rise. After
	 * it ends, the part sits at -24, the same value rise starts from, so the two clips chain
	 * without a jump.
	 */
	public static final AnimationDefinition sink = AnimationDefinition.Builder.m_232275_(1.5F)
		.m_232279_("volcano", new AnimationChannel(AnimationChannel.Targets.f_232250_,
			new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -24.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
		)).m_232282_();
}
// @formatter:on
