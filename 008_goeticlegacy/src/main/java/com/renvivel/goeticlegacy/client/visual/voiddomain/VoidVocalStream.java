/*
 * Filters a decoded 16-bit PCM stream in place, one frame at a time, so buffer sizes and timing
 * stay the same. The constructor checks the format, picks one of five gestures from the seed, and
 * resamples and normalises a fixed texture table to the stream rate. It also gives every channel
 * its own `Channel`. `m_7118_` hands each sample to its channel's `process`, which reads the frame
 * counter and texture shared across channels. `process` keeps a history ring, a short energy
 * envelope and noise filtered through the texture. During the gesture window it mixes in a replay,
 * an echo or a resynthesised frozen spectrum, then saturates, fades in and soft-clips. Unsupported
 * formats pass through untouched.
 */
package com.renvivel.goeticlegacy.client.visual.voiddomain;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Mutilates the decoded voice while preserving its original timing.
 */
public final class VoidVocalStream implements AudioStream {
    /**
     * A fixed 65-entry table, mirror-symmetric about index 32, defined on a 48000-frame-per-second
     * basis and resampled in the constructor.
     */
    private static final double[] TEXTURE = new double[] {
            0.0, -9.5594e-05, -0.000408159, -0.000960905, -0.001754827, -0.002778008,
            -0.004030769, -0.005561379, -0.007498576, -0.010064521, -0.013558496, -0.018316244,
            -0.024665159, -0.032901255, -0.043301396, -0.056153320, -0.071747955, -0.090255570,
            -0.111423187, -0.134097851, -0.155687297, -0.171777757, -0.176183414, -0.161654256,
            -0.121301234, -0.050541490, 0.050895988, 0.177525594, 0.317814753, 0.455396990,
            0.571727681, 0.649664343, 0.677099535, 0.649664343, 0.571727681, 0.455396990,
            0.317814753, 0.177525594, 0.050895988, -0.050541490, -0.121301234, -0.161654256,
            -0.176183414, -0.171777757, -0.155687297, -0.134097851, -0.111423187, -0.090255570,
            -0.071747955, -0.056153320, -0.043301396, -0.032901255, -0.024665159, -0.018316244,
            -0.013558496, -0.010064521, -0.007498576, -0.005561379, -0.004030769, -0.002778008,
            -0.001754827, -0.000960905, -0.000408159, -0.000095594, 0.0
    };

    private final AudioStream source;
    private final boolean supported;
    private final Channel[] channels;
    private final double rate;
    private final double[] texture;
    private final int gesture;
    private final long gestureStart;
    private final long gestureLength;
    /**
     * The number of whole frames processed so far. All channels share it, and it is never reset.
     */
    private long frame;

    /**
     * Opens one altered voice stream.
     *
     * @param source decoded source audio stream
     * @param seed deterministic seed inherited from the vocalization packet
     */
    public VoidVocalStream(AudioStream source, int seed) {
        this.source = source;

        var format = source.m_6206_();
        rate = format.getSampleRate();
        // Accepts only signed 16-bit PCM, mono or stereo, with tightly packed frames at 8000 to
        // 96000 frames per second. Anything else leaves the texture and channel arrays empty, and
        // reads pass the source through.
        supported = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                && format.getSampleSizeInBits() == 16 && format.getChannels() >= 1
                && format.getChannels() <= 2 && format.getFrameSize() == format.getChannels() * 2
                && rate >= 8000 && rate <= 96000;

        // Gesture lies in 0..4. Values 0 and 1 add no gesture. Values 2, 3 and 4 start at 0.38 s,
        // 0.18 s and 0.82 s and last 72 ms, 24 ms and 90 ms. At 48000 Hz, gesture 4 covers frames
        // 39360 to 43679.
        gesture = Math.floorMod(seed, 5);
        gestureStart = (long) (rate * (gesture == 2 ? 0.38 : gesture == 3 ? 0.18 : 0.82));
        gestureLength = Math.max(1L, (long) (rate * (gesture == 2 ? 0.072 : gesture == 3
                ? 0.024 : 0.090)));
        // The length scales with the rate and is at least 3. At 44100 Hz, round(65 × 0.91875)
        // gives 60 taps.
        texture = new double[supported ? Math.max(3, (int) Math.round(TEXTURE.length * rate
                / 48000)) : 0];
        double energy = 0;
        for (int index = 0; index < texture.length; index++) {
            // Maps each output tap back onto the table and interpolates linearly. The index is
            // clamped so that `high` never runs past the last entry.
            double position = Math.min(TEXTURE.length - 1, index * 48000 / rate);
            int low = (int) position;
            int high = Math.min(TEXTURE.length - 1, low + 1);
            texture[index] = TEXTURE[low] + (TEXTURE[high] - TEXTURE[low]) * (position - low);
            energy += texture[index] * texture[index] / 3.0;
        }
        for (int index = 0; index < texture.length; index++) {
            // Energy is the sum of squares divided by 3, so after this division the squares of the
            // taps sum to exactly 3. The 1e-12 floor avoids dividing by zero.
            texture[index] /= Math.sqrt(Math.max(energy, 1.0e-12));
        }
        channels = new Channel[supported ? format.getChannels() : 0];
        for (int index = 0; index < channels.length; index++) {
            // Multiplication binds tighter than XOR, so channel 0 keeps the seed unchanged and
            // channel 1 gets a different noise sequence.
            channels[index] = new Channel(seed ^ index * 1_663_821_227);
        }
    }

    @Override
    public AudioFormat m_6206_() {
        return source.m_6206_();
    }

    @Override
    public ByteBuffer m_7118_(int size) throws IOException {
        var input = source.m_7118_(size);
        if (!supported) {
            return input;
        }

        // The duplicate shares its content with `input`, so writing samples through it changes the
        // returned buffer without moving its position.
        var samples = input.duplicate().order(
                m_6206_().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN
        );
        int stride = channels.length * 2;
        // Only complete frames are processed. A trailing partial frame is returned unchanged and
        // does not advance `frame`.
        for (int offset = samples.position(); offset + stride <= samples.limit(); offset += stride) {
            for (int index = 0; index < channels.length; index++) {
                int position = offset + index * 2;
                double value = channels[index].process(samples.getShort(position) / 32768.0);
                // Clamping to 32767/32768 before scaling keeps +1.0 from overflowing the short. A
                // value of -1.0 maps to -32768.
                samples.putShort(position, (short) Math.round(
                        Math.max(-1.0, Math.min(32767.0 / 32768.0, value)) * 32768.0
                ));
            }
            frame++;
        }
        return input;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * Holds the state required to track one channel of vocal audio.
     */
    private final class Channel {
        /**
         * A ring of recent input that the gestures and `captureSpectrum` read back. At 48000 Hz it
         * holds 5760 + 512 = 6272 frames.
         */
        private final double[] history = new double[(int) Math.ceil(rate * 0.12) + 512];

        /**
         * A sliding window of squared samples for the envelope. At 48000 Hz it holds 384 frames,
         * which is 8 ms.
         */
        private final double[] squares = new double[Math.max(1, (int) (rate * 0.008))];

        /**
         * A ring of white noise, as long as the texture, convolved with it to give the coloured
         * noise.
         */
        private final double[] noise = new double[texture.length];

        /**
         * Twelve oscillator slots that `captureSpectrum` fills and that gesture 4 resynthesises.
         */
        private final double[] amplitudes = new double[12];
        private final double[] phases = new double[12];
        private final double[] increments = new double[12];
        private double energy;
        private double peakEnvelope;
        private double heldNoise;
        private double movement = 1.0;
        private double movementStep;
        private int rng;
        private int noiseAt;
        private int envelopeAt;
        private int movementLeft;
        private int silentFrames;
        private double freezeGain;

        Channel(int seed) {
            rng = seed;
        }

        /**
         * Generates deterministic noise for this channel.
         *
         * @return pseudo-random value between -1 and 1
         */
        private double random() {
            // A linear congruential step that relies on int overflow wrapping. Shifting right by
            // one without sign gives 0 to 2^31 - 1, which is then mapped to [-1, 1).
            rng = rng * 1_664_525 + 1_013_904_223;
            return (rng >>> 1) / 1_073_741_824.0 - 1.0;
        }

        /**
         * Reads source audio from the recent history with linear interpolation.
         *
         * @param position source frame position
         * @return sample near that position, or silence when unavailable
         */
        private double previous(double position) {
            long lower = (long) Math.floor(position);
            // Positions before the stream start, or older than the ring can hold, read as silence
            // instead of wrapped stale data.
            if (lower < 0 || frame - lower >= history.length) {
                return 0;
            }
            double start = history[(int) (lower % history.length)];
            double end = history[(int) ((lower + 1) % history.length)];
            return start + (end - start) * (position - lower);
        }

        /**
         * Applies the complete void effect to one decoded sample.
         *
         * @param input sample from the original voice line
         * @return the sample with the gesture, coloured noise and saturation mixed in
         */
        private double process(double input) {
            // The current input is stored first so that reads at `frame` in the same call already
            // see it.
            history[(int) (frame % history.length)] = input;
            // The running sum adds the new square and drops the one leaving the window, so
            // computing the envelope costs O(1) per sample.
            energy += input * input - squares[envelopeAt];
            squares[envelopeAt] = input * input;
            envelopeAt = (envelopeAt + 1) % squares.length;
            silentFrames = input == 0 ? Math.min(squares.length, silentFrames + 1) : 0;
            // After one full window of exact zeros, the sum is reset to clear accumulated rounding
            // drift, and the output below is forced to 0.
            if (silentFrames == squares.length) {
                energy = 0;
            }
            double envelope = Math.sqrt(Math.max(0, energy / squares.length));
            // Peak hold decays with a 0.6 s time constant, so `emphasis` measures loudness
            // relative to the recent peak.
            peakEnvelope = Math.max(envelope, peakEnvelope * Math.exp(-1 / (rate * 0.60)));
            if (movementLeft-- <= 0) {
                // Each segment lasts 25 to 95 ms and ramps `movement` linearly toward a random
                // target between 0.55 and 1.35.
                movementLeft = Math.max(1, (int) (rate * (0.025 + (random() + 1) * 0.035)));
                movementStep = (0.55 + (random() + 1) * 0.40 - movement) / movementLeft;
            }
            movement += movementStep;
            noise[noiseAt] = random();
            double colored = 0;
            for (int index = 0; index < texture.length; index++) {
                // A direct FIR convolution of the newest noise values with the texture taps.
                colored += texture[index] * noise[(noiseAt - index + noise.length) % noise.length];
            }
            noiseAt = (noiseAt + 1) % noise.length;
            // Sample-and-hold noise refreshes every floor(rate / 6000) frames, which is every 8
            // frames at 48000 Hz.
            if (frame % Math.max(1, (int) (rate / 6000)) == 0) {
                heldNoise = random();
            }

            double voice = input;
            long offset = frame - gestureStart;
            if (gesture >= 2 && offset >= 0 && offset < gestureLength) {
                // Ramps the wet level in and out over 3 ms at both edges of the window, avoiding
                // clicks.
                double wet = Math.min(
                        1, Math.min(offset, gestureLength - 1 - offset) / (rate * 0.003)
                );
                double changed;
                if (gesture == 2) {
                    // Overlapping 12 ms grains replay source from 24 ms before the gesture at 0.65
                    // speed. A raised-cosine weight crossfades the current grain with the previous
                    // one.
                    double split = rate * 0.024;
                    double hop = split / 2;
                    double local = offset % hop;
                    double cell = offset - local;
                    double mix = 0.5 - 0.5 * Math.cos(Math.PI * local / hop);
                    changed = previous(
                            gestureStart - split + cell * 0.65 + local
                    ) * mix + previous(
                            gestureStart - split + (cell - hop) * 0.65 + local + hop
                    ) * (1 - mix);
                    wet *= 0.50;
                } else if (gesture == 3) {
                    // Mixes in the source delayed by one gesture length, which is 24 ms.
                    changed = previous(frame - gestureLength);
                    wet *= 0.48;
                } else {
                    if (offset == 0) {
                        // The spectrum is captured once, at the first frame of the window, because
                        // `frame` never repeats.
                        captureSpectrum(envelope);
                    }
                    changed = 0;
                    for (int index = 0; index < amplitudes.length; index++) {
                        changed += amplitudes[index] * Math.cos(phases[index]);
                        phases[index] += increments[index];
                    }
                    changed *= freezeGain;
                    wet *= 0.35;
                }
                voice = input * (1 - wet) + changed * wet;
            }

            double emphasis = Math.min(1, envelope / Math.max(peakEnvelope, 1.0e-9));
            double erosion = 0.18 + 0.25 * Math.sqrt(emphasis);
            double saturation = Math.tanh(voice / Math.max(envelope, 1.0e-9) * 2.30) * envelope;
            // Erosion ranges from 0.18 to 0.43, so the dry scale falls from 0.566 to 0.491 as
            // loudness nears its peak. Both the noise and the saturation follow the envelope.
            double result = voice * (0.62 - erosion * 0.30) + saturation * 0.14
                    + (colored * 0.88 + heldNoise * 0.12) * movement * envelope * 0.85;
            if (silentFrames == squares.length) {
                return 0;
            }
            // A 3 ms fade-in from the stream start, which is 144 frames at 48000 Hz.
            result *= Math.min(1, frame / (rate * 0.003));
            double magnitude = Math.abs(result);
            // Soft clip: values up to 0.85 pass through unchanged, and larger magnitudes approach
            // 0.99.
            return magnitude <= 0.85 ? result
                    : Math.copySign(0.85 + 0.14 * Math.tanh((magnitude - 0.85) / 0.14), result);
        }

        /**
         * Selects the strongest frequencies from the current source window.
         *
         * @param envelope current vocal loudness
         */
        private void captureSpectrum(double envelope) {
            int size = 256;
            int hop = 64;
            // With 256-frame windows at 48000 Hz the bins are 187.5 Hz apart, so bins 1 to 48 are
            // examined and bin 49, at 9187.5 Hz, stops the loop.
            for (int bin = 1; bin < size / 2 && !(bin * rate / size > 9000.0); bin++) {
                double currentReal = 0;
                double currentImaginary = 0;
                double previousReal = 0;
                double previousImaginary = 0;
                for (int index = 0; index < size; index++) {
                    double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * index / (size - 1));
                    double angle = 2 * Math.PI * bin * index / size;
                    // The current window covers frames `frame - 256` to `frame - 1`, and the
                    // earlier window sits 64 frames before it, both Hann-weighted.
                    double now = previous(
                            frame - size + index
                    ) * window;
                    double before = previous(
                            frame - size - hop + index
                    ) * window;
                    currentReal += now * Math.cos(angle);
                    currentImaginary -= now * Math.sin(angle);
                    previousReal += before * Math.cos(angle);
                    previousImaginary -= before * Math.sin(angle);
                }
                // The factor 4/size corrects for the Hann window's 0.5 gain and the one-sided
                // spectrum. Slots start at zero, so the first twelve non-zero bins fill them.
                double amplitude = Math.hypot(currentReal, currentImaginary) * 4.0 / size;
                int weakest = 0;
                for (int slot = 1; slot < amplitudes.length; slot++) {
                    if (amplitudes[slot] < amplitudes[weakest]) {
                        weakest = slot;
                    }
                }
                if (amplitude <= amplitudes[weakest]) {
                    continue;
                }
                double angle = Math.atan2(currentImaginary, currentReal);
                double expected = 2 * Math.PI * bin * hop / size;
                // The phase advance over the 64-frame hop, minus the advance expected for the bin
                // centre and wrapped to ±π, refines the true frequency.
                double deviation = angle - Math.atan2(previousImaginary, previousReal) - expected;
                deviation = Math.atan2(Math.sin(deviation), Math.cos(deviation));
                increments[weakest] = (expected + deviation) / hop;
                phases[weakest] = angle + increments[weakest] * size;
                amplitudes[weakest] = amplitude;
            }
            double voiceEnergy = 0;
            for (double amplitude : amplitudes) {
                voiceEnergy += amplitude * amplitude / 2.0;
            }
            // Scales the oscillator sum so its RMS matches the current envelope, capped at 2.
            freezeGain = Math.min(2.0, envelope / Math.sqrt(Math.max(voiceEnergy, 1.0e-12)));
        }
    }
}
