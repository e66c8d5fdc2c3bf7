/*
 * Plays the particle and sound cues for each stage of a trial on the server: start, wave
 * telegraph, mob spawn, boss spawn, straggler highlight and reward drop. Each public method except
 * onStragglerHighlight returns at once when the theme is "none". It then switches on the theme
 * string, and any unrecognised theme takes the default branch. Every sound goes through play,
 * which looks the id up in the Forge sound registry and uses the given vanilla event when the id
 * is unknown, so a missing id still makes a sound. The class keeps no mutable state, so the
 * methods can be called in any order.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.renvivel.goeticlegacy.common.particle.AoEParticleOption;
import com.renvivel.goeticlegacy.common.particle.ServerParticles;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.network.trial.TrialNetwork;
import com.renvivel.goeticlegacy.registries.ModParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side particles and sounds for the moments of a trial, varied by theme.
 *
 * Themes:
 * - soul, void, vanilla: each has its own particles and sounds.
 * - any other value: the default look.
 * - none: the particles and sounds are skipped.
 *
 * Sounds are looked up by id and fall back to a vanilla sound when the id is not registered.
 */
public final class TrialAudioVisuals {
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private TrialAudioVisuals() {}

    private static final int CYAN_FROM = 0x17B0E0;
    private static final int CYAN_TO = 0xFFFFFF;

    /**
     * Passed as the last two arguments to summonUndeadParticles, together with the gold float
     * triple, for every theme other than soul and void.
     */
    private static final int GOLD_FROM = 0xD97706;
    private static final int GOLD_TO = 0xFEF08A;

    /**
     * The shockwave is placed at the core block's integer y plus 0.12 instead of center's y, so it
     * hugs the base of the core. The other particles rise from center: with corePos y = 64, the
     * shockwave sits at 64.12.
     */
    public static void onTrialStart(ServerLevel level, BlockPos corePos, String theme) {
        if ("none".equals(theme)) return;

        Vec3 center = Vec3.m_82512_(corePos);
        // theme must not be null. The "none".equals check lets null through, and a switch on a
        // null String throws NullPointerException; the same holds for every switch on theme below.
        switch (theme) {
            case "soul" -> {
                level.m_8767_(new ShockwaveParticleOption(0.18f, 0.83f, 0.75f, 3.8f, 0, true),
                        center.f_82479_, corePos.m_123342_() + 0.12D, center.f_82481_,
                        1, 0D, 0D, 0D, 0D);
                level.m_8767_(ModParticles.SOUL_EXPLODE.get(),
                        center.f_82479_, center.f_82480_ + 0.35D, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                level.m_8767_(ParticleTypes.f_123746_,
                        center.f_82479_, center.f_82480_ + 0.3D, center.f_82481_, 10, 0.45D, 0.4D, 0.45D, 0.04D);
                // Each play call names a themed id first and a vanilla event to use if that id is
                // not registered; the last two numbers are volume and pitch.
                play(level, center, "goety:arena_eye_activate", SoundEvents.f_11736_, 0.88f, 0.95f);
                play(level, center, "goety:necro_cast", SoundEvents.f_11868_, 0.52f, 0.9f);
            }
            case "void" -> {
                level.m_8767_(new ShockwaveParticleOption(0.91f, 0.47f, 0.98f, 3.8f, 0, true),
                        center.f_82479_, corePos.m_123342_() + 0.12D, center.f_82481_,
                        1, 0D, 0D, 0D, 0D);
                level.m_8767_(ModParticles.BIG_CULT_SPELL.get(),
                        center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                level.m_8767_(ModParticles.RISING_SPIRAL.get(),
                        center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_, 8, 0.45D, 0.3D, 0.45D, 0.02D);
                play(level, center, "goety:void_spawner_open_shutter", SoundEvents.f_11736_, 0.95f, 0.95f);
                play(level, center, "minecraft:block.respawn_anchor.charge", SoundEvents.f_12376_, 0.55f, 0.85f);
            }
            case "vanilla" -> {
                level.m_8767_(ParticleTypes.f_123744_,
                        center.f_82479_, center.f_82480_ + 0.35D, center.f_82481_, 12, 0.45D, 0.35D, 0.45D, 0.03D);
                level.m_8767_(ParticleTypes.f_123809_,
                        center.f_82479_, center.f_82480_ + 0.8D, center.f_82481_, 16, 0.6D, 0.5D, 0.6D, 0.1D);
                play(level, center, "minecraft:block.beacon.activate", SoundEvents.f_11736_, 0.85f, 1.0f);
                play(level, center, "minecraft:block.respawn_anchor.charge", SoundEvents.f_12376_, 0.45f, 1.2f);
            }
            default -> {
                level.m_8767_(new ShockwaveParticleOption(0.75f, 0.52f, 0.99f, 3.8f, 0, true),
                        center.f_82479_, corePos.m_123342_() + 0.12D, center.f_82481_,
                        1, 0D, 0D, 0D, 0D);
                level.m_8767_(ModParticles.RISING_SPIRAL.get(),
                        center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_, 10, 0.45D, 0.35D, 0.45D, 0.02D);
                level.m_8767_(ParticleTypes.f_123810_,
                        center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 8, 0.4D, 0.4D, 0.4D, 0.04D);
                play(level, center, "goety:arena_eye_activate", SoundEvents.f_11736_, 0.85f, 1.06f);
                play(level, center, "minecraft:block.beacon.activate", SoundEvents.f_11736_, 0.42f, 1.25f);
            }
        }
    }

    /**
     * Only the first eight points get markers. playSound controls both the extra AoE ring (void
     * and default themes) and the sounds played at the core. For example, twelve points with
     * playSound false give eight quiet markers and no ring.
     */
    public static void onWaveTelegraph(ServerLevel level, BlockPos corePos, List<BlockPos> points,
            String theme, boolean playSound) {
        if ("none".equals(theme)) return;
        // An empty list marks nothing, but the core sounds still play when playSound is true.
        int limit = Math.min(points.size(), 8);

        for (int i = 0; i < limit; i++) {
            BlockPos p = points.get(i);
            // Markers sit at the centre of each point's block column, just above its floor: point
            // (3,70,-5) gives (3.5, 70.12, -4.5).
            double x = p.m_123341_() + 0.5D;
            double y = p.m_123342_() + 0.12D;
            double z = p.m_123343_() + 0.5D;

            switch (theme) {
                case "soul" -> {
                    level.m_8767_(ParticleTypes.f_123746_,
                            x, y + 0.2D, z, 2, 0.28D, 0.25D, 0.28D, 0.02D);
                    level.m_8767_(ParticleTypes.f_123745_,
                            x, y + 0.15D, z, 2, 0.25D, 0.15D, 0.25D, 0.01D);
                }
                case "void" -> {
                    // The ring is only emitted on calls that also play sound, so calls with
                    // playSound false show only the rising particles.
                    if (playSound) {
                        level.m_8767_(new AoEParticleOption(1.1F, 30),
                                x, y, z, 1, 0D, 0D, 0D, 0D);
                    }
                    level.m_8767_(ModParticles.SUMMON.get(),
                            x, y + 0.2D, z, 2, 0.28D, 0.25D, 0.28D, 0.02D);
                }
                case "vanilla" -> {
                    level.m_8767_(ParticleTypes.f_123809_,
                            x, y + 0.4D, z, 4, 0.3D, 0.3D, 0.3D, 0.08D);
                    level.m_8767_(ParticleTypes.f_123744_,
                            x, y + 0.15D, z, 2, 0.2D, 0.15D, 0.2D, 0.01D);
                }
                default -> {
                    if (playSound) {
                        level.m_8767_(new AoEParticleOption(1.1F, 30),
                                x, y, z, 1, 0D, 0D, 0D, 0D);
                    }
                    level.m_8767_(ModParticles.SUMMON.get(),
                            x, y + 0.25D, z, 2, 0.25D, 0.25D, 0.25D, 0.02D);
                }
            }
        }

        // The sounds are played once, at the core, whatever the number of points.
        if (!playSound) return;

        Vec3 center = Vec3.m_82512_(corePos);
        switch (theme) {
            case "soul" -> {
                play(level, center, "goety:necro_cast", SoundEvents.f_11868_, 0.72f, 1.05f);
                play(level, center, "minecraft:entity.evoker.prepare_summon", SoundEvents.f_11868_, 0.40f, 0.85f);
            }
            // The void theme uses a single sound here, while each other theme layers two.
            case "void" -> play(level, center, "goety:void_prepare_spell", SoundEvents.f_11868_, 0.82f, 1.0f);
            case "vanilla" -> {
                play(level, center, "minecraft:block.amethyst_block.chime", SoundEvents.f_144243_, 0.85f, 1.0f);
                play(level, center, "minecraft:entity.evoker.prepare_summon", SoundEvents.f_11868_, 0.40f, 1.15f);
            }
            default -> {
                play(level, center, "goety:prepare_summon", SoundEvents.f_11868_, 0.78f, 1.05f);
                play(level, center, "minecraft:block.amethyst_block.chime", SoundEvents.f_144243_, 0.60f, 1.0f);
            }
        }
    }

    /**
     * Soul and void share the plain summonUndeadParticles overload, while vanilla and any unknown
     * theme pass the gold tint. The sounds that follow are played at the mob's own position, not
     * at the core.
     */
    public static void onMobSpawn(ServerLevel level, Mob mob, String theme) {
        if ("none".equals(theme)) return;

        boolean cyan = "soul".equals(theme) || "void".equals(theme);
        if (cyan) {
            ServerParticles.summonUndeadParticles(level, mob);
        } else {
            float gr = 0.9647059f, gg = 0.78431374f, gb = 0.37254903f;
            ServerParticles.summonUndeadParticles(level, mob, gr, gg, gb, GOLD_FROM, GOLD_TO);
        }

        Vec3 pos = mob.m_20182_();
        switch (theme) {
            case "soul" -> {
                play(level, pos, "goety:void_spawner_open_shutter", SoundEvents.f_12052_, 0.65f, 1.22f);
                play(level, pos, "goety:necro_cast", SoundEvents.f_12052_, 0.40f, 1.35f);
            }
            case "void" -> {
                play(level, pos, "goety:void_spawner_open_shutter", SoundEvents.f_12052_, 0.70f, 1.28f);
                play(level, pos, "minecraft:entity.enderman.teleport", SoundEvents.f_11852_, 0.42f, 1.15f);
            }
            // Vanilla plays a single sound; every other branch plays two.
            case "vanilla" ->
                play(level, pos, "minecraft:entity.illusioner.mirror_move", SoundEvents.f_12052_, 0.80f, 1.05f);
            default -> {
                play(level, pos, "goety:void_spawner_open_shutter", SoundEvents.f_12052_, 0.62f, 1.25f);
                play(level, pos, "goety:summon_spell", SoundEvents.f_12052_, 0.52f, 1.18f);
            }
        }
    }

    /**
     * anchor is the centre of the spawn block's column at its exact floor height: spawnPos
     * (4,70,9) gives (4.5, 70.0, 9.5). The portal is optional. The god ray and sounds are always
     * sent unless the theme is "none".
     */
    public static void onBossSpawn(ServerLevel level, Mob boss, BlockPos spawnPos, float yawDeg,
            boolean usePortal, String theme) {
        if ("none".equals(theme)) return;

        Vec3 anchor = new Vec3(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D);

        if (usePortal) {
            // The yaw is negated before conversion, so yawDeg 90 becomes about -1.5708 radians. It
            // is sent with the boss and the anchor to TrialNetwork.sendBossPortal.
            float portalYawRad = (float) Math.toRadians(-yawDeg);
            TrialNetwork.sendBossPortal(level, boss.m_20148_(),
                    anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, portalYawRad, 100);
        }

        // Only soul gets the teal ray here; void falls into the gold branch, unlike in onMobSpawn,
        // where void shares soul's particles.
        boolean cyan = "soul".equals(theme);
        if (cyan) {
            float gr = 0.56078434f, gg = 0.9019608f, gb = 0.8745098f;
            ServerParticles.sendGodRay(level,
                    anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, gr, gg, gb);
        } else {
            float gr = 0.9647059f, gg = 0.78431374f, gb = 0.37254903f;
            ServerParticles.sendGodRay(level,
                    anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, gr, gg, gb);
        }

        switch (theme) {
            case "soul" -> {
                play(level, anchor, "goety:rumble", SoundEvents.f_12355_.get(), 0.85f, 0.85f);
                play(level, anchor, "goety:soul_explode", SoundEvents.f_12376_, 0.55f, 0.90f);
                play(level, anchor, "goety:wind_horn", SoundEvents.f_12355_.get(), 0.80f, 0.80f);
            }
            case "void" -> {
                play(level, anchor, "goety:arena_eye_activate", SoundEvents.f_12355_.get(), 0.95f, 0.75f);
                play(level, anchor, "goety:rumble", SoundEvents.f_12376_, 0.75f, 0.85f);
            }
            case "vanilla" -> {
                play(level, anchor, "minecraft:event.raid.horn", SoundEvents.f_12355_.get(), 0.88f, 0.92f);
                play(level, anchor, "minecraft:block.respawn_anchor.charge", SoundEvents.f_12376_, 0.55f, 0.72f);
            }
            default -> {
                play(level, anchor, "goety:vanguard_summon", SoundEvents.f_12355_.get(), 0.95f, 0.88f);
                play(level, anchor, "goety:wind_horn", SoundEvents.f_12355_.get(), 0.65f, 0.85f);
            }
        }
    }

    public static void onStragglerHighlight(ServerLevel level, BlockPos corePos, List<Mob> remaining, String theme) {
        // Glowing is applied regardless of theme; the sound is skipped for "none" or when no mob remains.
        for (Mob mob : remaining) {
            // Duration 240 ticks, which is 12 seconds at 20 ticks per second, with amplifier 0.
            // The three false flags keep the effect non-ambient, without particles and without an
            // icon.
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 240, 0, false, false, false));
        }
        if ("none".equals(theme) || remaining.isEmpty()) return;
        Vec3 center = Vec3.m_82512_(corePos);
        // Only soul gets the amethyst sound; void, vanilla and unknown themes all ring the bell.
        // Either way one sound plays, however many mobs remain.
        if ("soul".equals(theme)) {
            play(level, center, "minecraft:block.amethyst_block.resonate", SoundEvents.f_276532_, 0.72f, 0.85f);
        } else {
            play(level, center, "minecraft:block.bell.resonate", SoundEvents.f_11700_, 0.78f, 1.05f);
        }
    }

    /**
     * The god ray is teal for soul and gold otherwise. finalVictory doubles the particle count and
     * adds one closing sound ahead of the themed sounds.
     */
    public static void onRewardDrop(ServerLevel level, Vec3 point, String theme, boolean finalVictory) {
        if ("none".equals(theme)) return;

        boolean cyan = "soul".equals(theme);
        if (cyan) {
            float gr = 0.56078434f, gg = 0.9019608f, gb = 0.8745098f;
            ServerParticles.sendGodRay(level,
                    point.f_82479_, point.f_82480_, point.f_82481_, gr, gg, gb);
        } else {
            float gr = 0.9647059f, gg = 0.78431374f, gb = 0.37254903f;
            ServerParticles.sendGodRay(level,
                    point.f_82479_, point.f_82480_, point.f_82481_, gr, gg, gb);
        }
        level.m_8767_(ParticleTypes.f_123810_,
                point.f_82479_, point.f_82480_ + 0.4D, point.f_82481_,
                finalVictory ? 12 : 6, 0.35D, 0.45D, 0.35D, 0.05D);

        // There is no soul case, so soul rewards use the default sounds.
        switch (theme) {
            case "void" -> {
                if (finalVictory) play(level, point, "goety:void_spawner_close_shutter", SoundEvents.f_12496_, 0.85f, 1.0f);
                play(level, point, "goety:void_vault_eject_item", SoundEvents.f_276532_, 0.90f, 1.0f);
                play(level, point, "goety:void_spawner_eject_item", SoundEvents.f_144243_, 0.72f, 1.12f);
            }
            case "vanilla" -> {
                if (finalVictory) play(level, point, "minecraft:ui.toast.challenge_complete", SoundEvents.f_12496_, 0.88f, 1.0f);
                play(level, point, "minecraft:block.amethyst_block.resonate", SoundEvents.f_276532_, 0.65f, 1.25f);
            }
            default -> {
                if (finalVictory) play(level, point, "goety:altar_finish", SoundEvents.f_12496_, 0.90f, 1.05f);
                play(level, point, "goety:void_spawner_eject_item", SoundEvents.f_144243_, 0.75f, 1.08f);
            }
        }
    }

    /**
     * A null parse result skips the registry lookup, and a null lookup switches to fallback. If
     * fallback is also null, nothing plays. Sounds go out with no source player, in the BLOCKS
     * category, so they follow each player's block-volume setting.
     */
    private static void play(ServerLevel level, Vec3 pos, String id, SoundEvent fallback, float volume, float pitch) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        SoundEvent resolved = rl != null ? ForgeRegistries.SOUND_EVENTS.getValue(rl) : null;
        if (resolved == null) resolved = fallback;
        if (resolved == null) return;
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                resolved, SoundSource.BLOCKS, volume, pitch);
    }
}
