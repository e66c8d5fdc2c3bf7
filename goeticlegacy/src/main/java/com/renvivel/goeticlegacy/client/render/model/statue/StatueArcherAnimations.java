/*
 * Builds five keyframe animation definitions for a jointed statue model whose bones are named
 * statue, head, body, right_arm, left_arm, left_leg, right_leg and, in attack and die, bow. Each
 * static field is filled once during class initialisation by its own private factory. The factory
 * starts from AnimationDefinition.Builder.m_232275_, adds one AnimationChannel per bone and target
 * through repeated m_232279_ calls, and finishes with m_232282_. The definitions share no mutable
 * state; what links them is data, because idle's keyframe-0 values recur at the start of awake,
 * attack and die, and at the start and end of walk's arm channels.
 */
package com.renvivel.goeticlegacy.client.render.model.statue;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Keyframe animations for the archer statue model
public final class StatueArcherAnimations {

    /**
     * Static initialisers run in declaration order, so awake is built before idle. No factory
     * reads another field, so that order does not change any result. Every reader gets the same
     * instance built by create_awake; none is built per use.
     */
    public static final AnimationDefinition awake = create_awake();
    /**
     * Idle is the longest definition, at 4.75F, and is one of the two whose builder chain calls
     * m_232274_. Its keyframe-0 values are the rest pose that the other non-walk definitions begin
     * from.
     */
    public static final AnimationDefinition idle = create_idle();
    /**
     * Walk is 1.0F long and, like idle, calls m_232274_. It is the only definition with no head or
     * body channel and no -47.5 statue value.
     */
    public static final AnimationDefinition walk = create_walk();
    /**
     * Attack is 1.5F long and is one of the two definitions, with die, that add a bow channel. It
     * starts and ends on idle's rest values.
     */
    public static final AnimationDefinition attack = create_attack();
    /**
     * Die is 2.25F long and is the only one of the five whose final keyframe values differ from
     * its first ones, so it does not return to the rest pose.
     */
    public static final AnimationDefinition die = create_die();

    /**
     * The f_232251_ channels of every bone except statue share one time grid. The values at 0.0
     * repeat at 0.25, a first pose is reached at 0.41667 and repeated at 1.0, a second pose
     * follows by 1.08333 and is repeated at 1.75, and the starting values return at 2.0. For
     * example, head goes from (0.0, 47.5, 0.0) to (16.4724, 32.7177, -1.785), then to (-22.698,
     * 36.4743, -18.9936), and ends on (0.0, 47.5, 0.0) again. The statue channel lists (0.0,
     * -47.5, 0.0) at all three of its keyframes.
     */
    private static AnimationDefinition create_awake() {
        // m_232275_ receives 2.0F, the time of the final keyframe in every channel here, so
        // retiming the last keyframes means changing this value too. A bone that has both an
        // f_232251_ channel (built from m_253186_ values) and an f_232250_ channel (built from
        // m_253126_ values) is passed to m_232279_ twice, once per target. The right_arm f_232250_
        // channel has no keyframe before 1.0, and the left_arm one has none before 0.25. Their
        // first listed values, all zeros, are the earliest these channels define.
        return AnimationDefinition.Builder.m_232275_(2.0F)
                .m_232279_("statue",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("head",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(16.4724F, 32.7177F, -1.785F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(16.4724F, 32.7177F, -1.785F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-22.698F, 36.4743F, -18.9936F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-22.698F, 36.4743F, -18.9936F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("body",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(0.0F, 25.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 25.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(20.0F, 10.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(20.0F, 10.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-42.8162F, -35.2482F, 54.5202F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-42.8162F, -35.2482F, 54.5202F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-56.6586F, 27.5824F, 57.514F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-56.6586F, 27.5824F, 57.514F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(-3.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253126_(-3.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-141.3681F, 57.6489F, -15.1793F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-141.3681F, 57.6489F, -15.1793F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(26.0813F, -22.1838F, -46.0739F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(26.0813F, -22.1838F, -46.0739F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(0.7784F, 23.1609F, -6.6623F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.7784F, 23.1609F, -6.6623F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(8.3444F, 23.9795F, -12.021F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(8.3444F, 23.9795F, -12.021F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253126_(0.5F, 0.0F, -0.75F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.5F, 0.0F, -0.75F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.25F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.25F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(10.7304F, 46.5585F, 14.6277F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(10.7304F, 46.5585F, 14.6277F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(0.135F, 47.4932F, 0.1834F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.135F, 47.4932F, 0.1834F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.41667F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -0.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -0.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232282_();
    }
    /**
     * Only head, body and the two arms change here; statue and both legs list identical values at
     * 0.0 and 4.75. Each moving channel has a single middle keyframe at 2.79167, so the move out
     * spans 2.79167 and the move back spans 4.75 - 2.79167 = 1.95833. The arms mirror each other
     * in x and z. Right_arm z goes from 20.0 to 24.9811 while left_arm z goes from -15.0 to
     * -19.9811, each changing by 4.9811, and both use y = -0.4352. Head x rises by 5.0 while body
     * x falls by 5.0.
     */
    private static AnimationDefinition create_idle() {
        // m_232275_ is given 4.75F, the last keyframe time of every channel, and this chain, like
        // walk's, adds m_232274_, which awake, attack and die omit. Each channel's value at 4.75
        // equals its value at 0.0. These keyframe-0 values reappear as the first keyframes of
        // awake, attack and die. Examples are statue (0.0, -47.5, 0.0), head and right_leg (0.0,
        // 47.5, 0.0), and left_leg f_232250_ (0.5, 0.0, 0.0). Editing the rest pose here therefore
        // means editing those keyframes as well.
        return AnimationDefinition.Builder.m_232275_(4.75F).m_232274_()
                .m_232279_("statue",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("head",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.79167F, KeyframeAnimations.m_253186_(5.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("body",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.79167F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.79167F, KeyframeAnimations.m_253186_(4.9811F, -0.4352F, 24.9811F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.79167F, KeyframeAnimations.m_253186_(-4.9811F, -0.4352F, -19.9811F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(4.75F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232282_();
    }
    /**
     * The statue f_232251_ channel swings y from 0.0 to 5.0 at 0.25, back to 0.0 at 0.5, to -5.0
     * at 0.75 and back to 0.0 at 1.0. Its f_232250_ channel repeats every 0.5 in between: 0.16667
     * and 0.66667 both give (0.0, 0.5, -1.0), and 0.375 and 0.875 both give (0.0, 1.0, -0.5). The
     * points at 0.0 and 0.5 differ, (0.0, -1.0, 0.0) against (0.0, -0.5, -1.0). Unlike idle, the
     * statue y starts at 0.0 rather than -47.5, and right_leg y is 0.0 throughout.
     */
    private static AnimationDefinition create_walk() {
        // m_232275_ is given 1.0F and, as in idle, m_232274_ is chained. Each channel's keyframe
        // at 1.0 repeats its keyframe at 0.0; for example, left_leg f_232250_ is (0.0, 2.0, 1.15)
        // at both ends. Left_leg x falls from 22.5 to -15.0 at 0.375, keeps -15.0 to 0.45833, and
        // is back at 22.5 by 0.875, so 0.875 and 1.0 match. Right_leg x meanwhile reaches 12.5 at
        // 0.5 and -25.0 at 0.875. Right_leg z is -2.5 at every keyframe.
        return AnimationDefinition.Builder.m_232275_(1.0F).m_232274_()
                .m_232279_("statue",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("statue",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -1.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.16667F, KeyframeAnimations.m_253126_(0.0F, 0.5F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, 1.0F, -0.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.5F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.0F, 0.5F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.875F, KeyframeAnimations.m_253126_(0.0F, 1.0F, -0.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -1.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-22.2299F, 18.8408F, 19.5514F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-22.4415F, 18.7315F, 16.2542F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.875F, KeyframeAnimations.m_253186_(39.3543F, 9.7684F, 17.8486F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(33.8436F, -7.2193F, -24.2859F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.4415F, -18.7315F, -16.2542F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.875F, KeyframeAnimations.m_253186_(-38.1457F, -9.7684F, -17.8486F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(22.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.875F, KeyframeAnimations.m_253186_(22.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(22.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 1.15F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.33333F, KeyframeAnimations.m_253126_(0.0F, 4.53F, -2.63F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.45833F, KeyframeAnimations.m_253126_(0.0F, 4.5F, -0.85F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.5F, -0.85F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.875F, KeyframeAnimations.m_253126_(0.0F, -0.75F, 1.15F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 2.0F, 1.15F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(12.5F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.875F, KeyframeAnimations.m_253186_(-25.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5F, -3.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.33333F, KeyframeAnimations.m_253126_(0.0F, -0.69F, 0.45F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 2.0F, -3.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.875F, KeyframeAnimations.m_253126_(0.0F, -1.0F, -2.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.5F, -3.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232282_();
    }
    /**
     * Most channels share one grid. They make a quick move to a first pose by 0.125, repeat it at
     * 1.0, switch to a second pose by 1.08333, repeat that at 1.33333, and return to idle's start
     * values by 1.5. Statue y goes from -47.5 to -27.5, a turn of 20.0, and then to 0.0. Right_leg
     * y goes from 47.5 to 32.5 and then 0.0, and head y from 47.5 to 28.3487 and then -14.5043.
     * Two channels differ between 0.125 and 1.0: left_arm f_232251_ x moves from -133.7182 to
     * -118.7182 (by 15.0), and left_arm f_232250_ moves from (0.0, 0.0, -5.0) to (2.0, 0.0, 1.0).
     */
    private static AnimationDefinition create_attack() {
        // m_232275_ is given 1.5F, the last keyframe time of every channel, and no m_232274_
        // follows. Each channel's keyframe at 1.5 repeats its keyframe at 0.0, so the definition
        // begins and ends on idle's rest values. The bow channel has only three keyframes: zeros
        // at 0.0, -20.0 in y at 0.125, and zeros at 1.5. It has no repeated pose at 1.0 or 1.33333
        // as the other bones do. Both arm f_232250_ channels stay at zeros from 1.08333 onward.
        return AnimationDefinition.Builder.m_232275_(1.5F)
                .m_232279_("statue",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, -27.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -27.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("head",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(2.2034F, 28.3487F, -11.2811F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.2034F, 28.3487F, -11.2811F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(11.8113F, -14.5043F, -0.4032F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(11.8113F, -14.5043F, -0.4032F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("body",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-7.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-7.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-17.8981F, 11.9127F, -3.8139F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(-17.8981F, 11.9127F, -3.8139F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-73.502F, -16.2427F, 81.1662F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-73.502F, -16.2427F, 81.1662F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-46.0536F, 15.7866F, 45.4889F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(-46.0536F, 15.7866F, 45.4889F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253126_(-1.0F, -1.0F, -4.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(-1.0F, -1.0F, -4.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-133.7182F, 22.9935F, -73.7386F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-118.7182F, 22.9935F, -73.7386F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-41.8976F, -58.5305F, -30.397F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(-41.8976F, -58.5305F, -30.397F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(2.0F, 0.0F, 1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(7.4717F, 0.6518F, -12.4574F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.4717F, 0.6518F, -12.4574F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(26.5412F, -0.8595F, 0.5573F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(26.5412F, -0.8595F, 0.5573F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.5F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.5F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.12F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.12F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, 32.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 32.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.88F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.33333F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.88F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("bow",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, -20.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232282_();
    }
    /**
     * Statue y drops from -47.5 to 0.0 within 0.08333 and keeps 0.0 to the end. Head x goes to
     * -25.0 at 0.08333, 12.5 from 0.5 to 0.91667, 14.0327 at 1.25, and 41.5327 at 1.5 (a rise of
     * 27.5). It then reaches 76.53 from 1.83333 on, a further rise of about 35. The head f_232250_
     * channel has no keyframe before 1.75 and reaches (5.0, -11.0, -13.0) at 1.83333. Body and
     * both legs reach their final values by 0.5, right_arm by 1.0, and left_arm by 1.58333.
     */
    private static AnimationDefinition create_die() {
        // m_232275_ is given 2.25F, the last keyframe time of every channel that has more than one
        // keyframe, and no m_232274_ is chained. The statue f_232250_ and bow channels each have a
        // single keyframe at 0.0. Some final keyframes repeat the previous pose with rounded
        // figures. Right_arm goes from (-53.4771, -37.2676, -68.4516) at 1.5 to (-53.48, -37.27,
        // -68.45) at 2.25, and left_arm from (-72.1898, -18.7591, -89.0634) to (-72.19, -18.76,
        // -89.06). Those last spans therefore differ by at most about 0.0034.
        return AnimationDefinition.Builder.m_232275_(2.25F)
                .m_232279_("statue",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("statue",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("head",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(12.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(12.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.25F, KeyframeAnimations.m_253186_(14.0327F, 26.7952F, 6.4286F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(41.5327F, 26.7952F, 6.4286F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(41.5327F, 26.7952F, 6.4286F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(76.53F, 26.8F, 6.43F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(76.53F, 26.8F, 6.43F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("head",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.83333F, KeyframeAnimations.m_253126_(5.0F, -11.0F, -13.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253126_(5.0F, -11.0F, -13.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("body",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(27.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(27.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(27.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(27.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("body",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.08333F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -4.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-6.2879F, 26.9462F, 43.3F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-6.2879F, 26.9462F, 43.3F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-37.7784F, 8.7157F, 14.8498F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(-37.7784F, 8.7157F, 14.8498F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-53.4771F, -37.2676F, -68.4516F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-53.4771F, -37.2676F, -68.4516F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-53.4771F, -37.2676F, -68.4516F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-53.48F, -37.27F, -68.45F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253126_(-5.0F, -11.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.25F, KeyframeAnimations.m_253126_(-5.0F, -11.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(-5.0F, -11.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253126_(-5.0F, -11.0F, -6.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, -15.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-53.6611F, -24.9417F, -29.7345F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-53.6611F, -24.9417F, -29.7345F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-53.6611F, -24.9417F, -29.7345F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.58333F, KeyframeAnimations.m_253186_(-72.1898F, -18.7591F, -89.0634F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-72.19F, -18.76F, -89.06F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_arm",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.58333F, KeyframeAnimations.m_253126_(8.0F, -14.0F, -5.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253126_(8.0F, -14.0F, -5.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -7.5F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-4.0942F, -0.1023F, -2.8655F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-4.0942F, -0.1023F, -2.8655F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("left_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253126_(1.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253126_(1.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 47.5F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(12.5745F, 18.5297F, 7.7917F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253186_(12.5745F, 18.5297F, 7.7917F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(65.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(65.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(65.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(65.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("right_leg",
                        new AnimationChannel(AnimationChannel.Targets.f_232250_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.08333F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.375F, KeyframeAnimations.m_253126_(-1.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -5.0F, -4.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(0.91667F, KeyframeAnimations.m_253126_(0.0F, -5.0F, -4.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -5.0F, -4.0F), AnimationChannel.Interpolations.f_232230_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -5.0F, -4.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232279_("bow",
                        new AnimationChannel(AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232230_)
                        )
                )
                .m_232282_();
    }

    /**
     * The private constructor, together with the final class, means no instance can be created
     * outside this class. All five definitions are reached through the static fields.
     */
    private StatueArcherAnimations() {}
}
