/*
 * Rewrites a 16-bit PCM stream from another AudioStream so each channel's samples become a
 * softened, saturated copy of the input plus noise that follows the input's loudness. Seeds whose
 * gesture is 2, 3 or 4 also blend a short window with a time-stretched, repeated or frozen version
 * of earlier audio. The constructor picks the gesture and creates one Channel per audio channel.
 * The first read buffers about 0.62 s to set longCall, which permits gestures, and later reads
 * serve that prefix before pulling more from the source. The shared frame counter advances once
 * per frame after every Channel has processed its sample.
 */
package com.renvivel.goeticlegacy.client.visual.nihildomain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class NihilVocalStream implements AudioStream {
    /**
     * Symmetric 65-tap kernel, peaking at index 32 and zero at both ends; Channel.process
     * convolves it with uniform noise to shape the roughness component.
     */
    private static final double[] TEXTURE = {
        0.0, -0.000095594, -0.000408159, -0.000960905, -0.001754827, -0.002778008,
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
    /**
     * When false, reads and the format pass straight through, and texture and channels are empty.
     */
    private final boolean supported;
    private final Channel[] channels;
    private final double rate;
    private final double[] texture;
    /**
     * Gesture is in 0..4, but only 2, 3 and 4 change the sound, so 0 and 1 behave alike.
     */
    private final int gesture;
    private final long gestureStart;
    private final long gestureLength;
    /**
     * Count of frames processed since construction, read by every Channel as the absolute time
     * index for its ring buffers.
     */
    private long frame;
    private ByteBuffer prefix;
    private boolean prepared;
    /**
     * True only if the first read captured at least 0.600 s of audio; the gesture branch in
     * process requires it.
     */
    private boolean longCall;

    public NihilVocalStream(AudioStream source, int seed) {
        this.source = source;
        AudioFormat format = source.m_6206_();
        this.rate = format.getSampleRate();
        // Only 16-bit signed PCM, mono or stereo, is processed; anything else passes through.
        this.supported = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
            && format.getSampleSizeInBits() == 16
            && format.getChannels() >= 1 && format.getChannels() <= 2
            && format.getFrameSize() == format.getChannels() * 2
            && rate >= 8000.0 && rate <= 96000.0;

        // floorMod keeps negative seeds in range, e.g. seed -3 gives gesture 2.
        this.gesture = Math.floorMod(seed, 5);
        // Window start in frames: 0.395 s for gesture 2, 0.205 s for 3, 0.780 s otherwise; at
        // 48000 Hz gesture 2 starts at frame 18960 and lasts 9024 frames.
        this.gestureStart = (long)(rate * (gesture == 2 ? 0.395 : gesture == 3 ? 0.205 : 0.780));
        this.gestureLength = Math.max(1L, (long)(rate * (gesture == 2 ? 0.188 : gesture == 3 ? 0.152 : 0.326)));

        // Resample the 48 kHz noise-shaping kernel to the stream rate and normalise its energy.
        this.texture = new double[supported ? Math.max(3, (int)Math.round(TEXTURE.length * rate / 48000.0)) : 0];
        double energy = 0.0;
        for (int i = 0; i < texture.length; i++) {
            // Maps an output tap to a fractional source index, clamped so the interpolation never
            // reads past the last tap.
            double position = Math.min(TEXTURE.length - 1, i * 48000.0 / rate);
            int left = (int)position;
            int right = Math.min(TEXTURE.length - 1, left + 1);
            texture[i] = TEXTURE[left] + (TEXTURE[right] - TEXTURE[left]) * (position - left);
            // random() is uniform on [-1, 1) with variance 1/3, so this sum is the variance of the
            // convolved noise and dividing by its square root gives that noise an RMS of 1.
            energy += texture[i] * texture[i] / 3.0;
        }
        for (int i = 0; i < texture.length; i++) {
            texture[i] /= Math.sqrt(Math.max(energy, 1.0e-12));
        }

        this.channels = new Channel[supported ? format.getChannels() : 0];
        for (int i = 0; i < channels.length; i++) {
            // Multiplication binds before XOR and wraps on overflow, so channel 0 keeps the seed
            // and channel 1 gets a different generator start.
            channels[i] = new Channel(seed ^ i * 1663821227);
        }
    }

    @Override
    public AudioFormat m_6206_() {
        return source.m_6206_();
    }

    @Override
    public ByteBuffer m_7118_(int remaining) throws IOException {
        if (!supported) {
            return source.m_7118_(remaining);
        }
        // Runs once, on the first call, before any audio is returned.
        if (!prepared) {
            // Buffer the start of the sound to learn whether it is long enough for a gesture.
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            // At 48000 Hz stereo this is 29760 frames times 4 bytes, 119040 bytes.
            int need = (int)(rate * 0.620) * channels.length * 2;
            while (captured.size() < need) {
                ByteBuffer block = source.m_7118_(need - captured.size());
                // An empty block means the source has ended, so a short sound leaves a short
                // prefix.
                if (!block.hasRemaining()) {
                    break;
                }
                byte[] bytes = new byte[block.remaining()];
                block.get(bytes);
                captured.writeBytes(bytes);
            }
            prefix = ByteBuffer.wrap(captured.toByteArray());
            // At 48000 Hz stereo the threshold is 115200 bytes.
            longCall = prefix.remaining() >= (int)(rate * 0.600) * channels.length * 2;
            prepared = true;
        }

        ByteBuffer block;
        if (prefix.hasRemaining()) {
            int frameBytes = channels.length * 2;
            // Rounds the request down to whole frames but keeps at least one frame, so a request
            // of 4097 bytes in stereo serves 4096 and a request of 1 still serves 4.
            int limit = Math.max(frameBytes, remaining / frameBytes * frameBytes);
            int take = Math.min(prefix.remaining(), limit);
            // The prefix slice is copied into a fresh buffer and the prefix position then advances
            // by take, so the next call continues where this one stopped.
            block = ByteBuffer.allocateDirect(take);
            ByteBuffer view = prefix.slice();
            view.limit(take);
            block.put(view).flip();
            prefix.position(prefix.position() + take);
        } else {
            block = source.m_7118_(remaining);
        }

        // duplicate keeps the returned block's position and limit while absolute reads and writes
        // change its bytes, using the format's byte order.
        ByteBuffer view = block.duplicate().order(m_6206_().isBigEndian()
            ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int frameBytes = channels.length * 2;
        // Bytes of a trailing partial frame are left unchanged.
        for (int base = view.position(); base + frameBytes <= view.limit(); base += frameBytes) {
            for (int channel = 0; channel < channels.length; channel++) {
                int sampleAt = base + channel * 2;
                double input = view.getShort(sampleAt) / 32768.0;
                double output = channels[channel].process(input);
                // Clamping to [-1, 32767/32768] keeps the rounded value within short, e.g. 1.0
                // becomes 32767 and -1.0 becomes -32768.
                short value = (short)Math.round(
                    Math.max(-1.0, Math.min(32767.0 / 32768.0, output)) * 32768.0);
                view.putShort(sampleAt, value);
            }
            // Advanced only after every channel of the frame, so all Channels see the same frame
            // value.
            frame++;
        }
        return block;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private final class Channel {
        /**
         * Ring sized for 0.6 s plus 512 frames, e.g. 29312 at 48000 Hz; tonalHistory and
         * noiseHistory use the same frame % length index.
         */
        private final double[] history = new double[(int)Math.ceil(rate * 0.600) + 512];
        private final double[] tonalHistory = new double[history.length];
        private final double[] noiseHistory = new double[history.length];
        /**
         * Squared inputs over the last 8 ms, e.g. 384 frames at 48000 Hz, for a running RMS.
         */
        private final double[] squares = new double[Math.max(1, (int)(rate * 0.008))];
        /**
         * Ring of recent noise values, one per texture tap, for the convolution.
         */
        private final double[] noise = new double[NihilVocalStream.this.texture.length];
        private final double[] amplitudes = new double[10];
        private final double[] phases = new double[10];
        private final double[] increments = new double[10];
        private double energy;
        private double peakEnvelope;
        private double heldNoise;
        /**
         * Slowly wandering gain on the roughness, starting at 1.0.
         */
        private double movement = 1.0;
        private double movementStep;
        private int rng;
        private int noiseAt;
        private int envelopeAt;
        private int movementLeft;
        private int silentFrames;
        private double freezeGain;

        Channel(int seed) {
            this.rng = seed;
        }

        // Linear congruential generator, returns a value in [-1, 1).
        private double random() {
            // int arithmetic wraps, so the state cycles modulo 2^32.
            rng = rng * 1664525 + 1013904223;
            // rng >>> 1 lies in [0, 2^31), which divided by 2^30 gives [0, 2), then shifted to
            // [-1, 1).
            return (rng >>> 1) / 1073741824.0 - 1.0;
        }

        // Interpolated read of an earlier frame; 0 when outside the retained history.
        private double previous(double[] values, double delay) {
            long index = (long)Math.floor(delay);
            // index is an absolute frame number; negative frames and frames too old to remain in
            // the ring read as 0.
            if (index < 0 || frame - index >= history.length) {
                return 0.0;
            }
            double first = values[(int)(index % values.length)];
            double second = values[(int)((index + 1) % values.length)];
            return first + (second - first) * (delay - index);
        }

        private double process(double input) {
            // The current input is stored before anything reads the history, so previous() can
            // reach this frame.
            history[(int)(frame % history.length)] = input;
            // Running sum: add the new square and drop the one leaving the window, so the sum
            // costs O(1) per frame.
            energy += input * input - squares[envelopeAt];
            squares[envelopeAt] = input * input;
            envelopeAt = (envelopeAt + 1) % squares.length;
            silentFrames = input == 0.0
                ? Math.min(squares.length, silentFrames + 1) : 0;
            // After a full window of exact zeros the sum is reset to clear accumulated rounding,
            // and the output at the return below is forced to 0.
            if (silentFrames == squares.length) {
                energy = 0.0;
            }
            double envelope = Math.sqrt(Math.max(0.0, energy / squares.length));
            // Peak decays with a 0.6 s time constant and jumps up to any larger envelope.
            peakEnvelope = Math.max(envelope, peakEnvelope * Math.exp(-1.0 / (rate * 0.600)));
            if (movementLeft-- <= 0) {
                // Every 25 to 95 ms a new target in [0.55, 1.35) is chosen, and movement ramps
                // linearly to it over that span.
                movementLeft = Math.max(1, (int)(rate * (0.025 + (random() + 1.0) * 0.035)));
                movementStep = (0.55 + (random() + 1.0) * 0.400 - movement) / movementLeft;
            }
            movement += movementStep;

            noise[noiseAt] = random();
            double correlated = 0.0;
            for (int i = 0; i < texture.length; i++) {
                // texture[0] multiplies the newest noise value, texture[1] the one before, and so
                // on around the ring.
                correlated += texture[i] * noise[(noiseAt - i + noise.length) % noise.length];
            }
            noiseAt = (noiseAt + 1) % noise.length;
            // Sample-and-hold noise refreshed every rate/6000 frames, e.g. every 8 frames at 48000
            // Hz, and every frame below 12000 Hz.
            if (frame % Math.max(1, (int)(rate / 6000.0)) == 0) {
                heldNoise = random();
            }
            // Ratio of current loudness to recent peak, from 0 to 1.
            double open = Math.min(1.0, envelope / Math.max(peakEnvelope, 1.0e-9));
            double emulation = 0.18 + 0.25 * Math.sqrt(open);
            // The input is normalised by its envelope, soft-clipped with tanh and scaled back,
            // adding a saturated copy.
            double abrasion = Math.tanh(input / Math.max(envelope, 1.0e-9) * 2.3) * envelope;
            // Input gain falls from 0.566 when open is 0 to 0.491 when open is 1.
            double tone = input * (0.62 - emulation * 0.30) + abrasion * 0.14;
            double roughness = (correlated * 0.88 + heldNoise * 0.12) * movement * envelope * 0.85;
            // Stored before any gesture mutation, so gestures read the unaltered signal.
            tonalHistory[(int)(frame % history.length)] = tone;
            noiseHistory[(int)(frame % history.length)] = roughness;

            // Gestures 2 (grain stretch), 3 (repeat) and 4 (spectral freeze) alter a short window.
            long age = frame - gestureStart;
            if (longCall && gesture >= 2 && age >= 0 && age < gestureLength) {
                // Ramps in and out over 6 ms at the window edges, e.g. 288 frames at 48000 Hz,
                // capped at 0.93 so 7% of the live signal remains.
                double crossfade = Math.min(1.0,
                    Math.min(age, gestureLength - 1 - age) / (rate * 0.006)) * 0.930;
                double mutatedTone;
                double mutatedNoise;
                if (gesture == 2) {
                    mutatedTone = grain(tonalHistory, age);
                    mutatedNoise = grain(noiseHistory, age) * 0.7;
                } else if (gesture == 3) {
                    // Replays the audio from one window length earlier, repeating the span just
                    // before the window.
                    mutatedTone = previous(tonalHistory, frame - gestureLength);
                    mutatedNoise = previous(noiseHistory, frame - gestureLength) * 0.33;
                } else {
                    if (age == 0) {
                        // Analysis runs only once, on the window's first frame, and its sinusoids
                        // are then resynthesised each frame.
                        captureSpectrum(envelope);
                    }
                    mutatedTone = 0.0;
                    mutatedNoise = roughness * 0.17;
                    for (int i = 0; i < amplitudes.length; i++) {
                        mutatedTone += amplitudes[i] * Math.cos(phases[i]);
                        phases[i] += increments[i];
                    }
                    mutatedTone *= freezeGain;
                }
                tone = tone * (1.0 - crossfade) + mutatedTone * crossfade;
                roughness = roughness * (1.0 - crossfade) + mutatedNoise * crossfade;
            }

            double output = tone + roughness;
            if (silentFrames == squares.length) {
                return 0.0;
            }
            // Fades in over the first 3 ms of the stream, e.g. 144 frames at 48000 Hz.
            output *= Math.min(1.0, frame / (rate * 0.003));
            double magnitude = Math.abs(output);
            // Values above 0.85 are bent by tanh toward a ceiling of 0.99, keeping the sign.
            return magnitude <= 0.85 ? output
                : Math.copySign(0.85 + 0.14 * Math.tanh((magnitude - 0.85) / 0.14), output);
        }

        /**
         * Two 24 ms grains overlapping by half are read from just before the window, with the read
         * point moving at 0.31 times playback speed. A raised-cosine taper crossfades between
         * them; at 48000 Hz size is 1152 and hop is 576 frames.
         */
        private double grain(double[] values, long age) {
            double size = rate * 0.024;
            double hop = size / 2.0;
            double phase = age % hop;
            double frameStart = age - phase;
            double taper = 0.5 - 0.5 * Math.cos(Math.PI * phase / hop);
            double first = previous(values, gestureStart - size + frameStart * 0.31 + phase);
            double second = previous(values, gestureStart - size
                + (frameStart - hop) * 0.31 + phase + hop);
            return first * taper + second * (1.0 - taper);
        }

        // Picks the strongest spectral peaks and estimates their frequencies from the phase advance.
        private void captureSpectrum(double envelope) {
            // Smallest power of two from 256 covering 85 ms, e.g. 4096 at 48000 or 44100 Hz and
            // 1024 at 8000 Hz, as fft requires.
            int analysisSize = 256;
            while (analysisSize < rate * 0.085) {
                analysisSize *= 2;
            }
            int hop = analysisSize / 4;
            double[] realNow = new double[analysisSize];
            double[] imagNow = new double[analysisSize];
            double[] realBefore = new double[analysisSize];
            double[] imagBefore = new double[analysisSize];
            for (int i = 0; i < analysisSize; i++) {
                double window = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (analysisSize - 1));
                // Hann-windowed blocks ending at the previous frame and one hop earlier give two
                // phase readings of each bin.
                realNow[i] = previous(tonalHistory, frame - analysisSize + i) * window;
                realBefore[i] = previous(tonalHistory, frame - analysisSize - hop + i) * window;
            }
            fft(realNow, imagNow);
            fft(realBefore, imagBefore);
            // Only bins between 85 and 2400 Hz that exceed both neighbours are kept as peaks.
            for (int bin = 2; bin < analysisSize / 2 - 1; bin++) {
                double near = bin * rate / analysisSize;
                if (near < 85.0 || near > 2400.0) {
                    continue;
                }
                double magnitude = Math.hypot(realNow[bin], imagNow[bin]);
                if (magnitude <= Math.hypot(realNow[bin - 1], imagNow[bin - 1])
                        || magnitude <= Math.hypot(realNow[bin + 1], imagNow[bin + 1])) {
                    continue;
                }
                // Dividing by 4/N undoes the Hann window's 0.5 gain and the one-sided spectrum,
                // estimating a sinusoid's amplitude.
                double amplitude = 4.0 * magnitude / analysisSize;
                // The weakest of the 10 slots is replaced only by a louder peak, so the strongest
                // peaks end up kept.
                int slot = 0;
                for (int i = 1; i < amplitudes.length; i++) {
                    if (amplitudes[i] < amplitudes[slot]) {
                        slot = i;
                    }
                }
                if (amplitude <= amplitudes[slot]) {
                    continue;
                }
                double angle = Math.atan2(imagNow[bin], realNow[bin]);
                double previousAngle = Math.atan2(imagBefore[bin], realBefore[bin]);
                double expected = 2.0 * Math.PI * bin * hop / analysisSize;
                double error = angle - previousAngle - expected;
                // The deviation from the bin-centre phase advance is wrapped to [-pi, pi] before
                // the per-frame increment is formed.
                error = Math.atan2(Math.sin(error), Math.cos(error));
                increments[slot] = (expected + error) / hop;
                // Carries the phase measured at the window's first sample forward analysisSize
                // frames to the current frame.
                phases[slot] = angle + increments[slot] * analysisSize;
                amplitudes[slot] = amplitude;
            }
            double power = 0.0;
            for (double amplitude : amplitudes) {
                power += amplitude * amplitude / 2.0;
            }
            // Scales the summed sinusoids' RMS to 1.4 times the envelope, capped at a gain of 3.
            freezeGain = Math.min(3.0, 1.4 * envelope / Math.sqrt(Math.max(power, 1.0e-12)));
        }
    }

    // In-place radix-2 FFT; only the real input is bit-reversed since the imaginary input is zero.
    private static void fft(double[] real, double[] imaginary) {
        int size = real.length;
        // Counts j in bit-reversed order and swaps each pair once; size must be a power of two.
        for (int i = 1, j = 0; i < size; i++) {
            int bit = size >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double value = real[i];
                real[i] = real[j];
                real[j] = value;
            }
        }
        // Butterfly passes double the span each time, advancing the twiddle factor by complex
        // multiplication instead of calling cos and sin per step.
        for (int length = 2; length <= size; length *= 2) {
            double angle = -2.0 * Math.PI / length;
            double stepReal = Math.cos(angle);
            double stepImag = Math.sin(angle);
            for (int start = 0; start < size; start += length) {
                double twiddleReal = 1.0;
                double twiddleImag = 0.0;
                for (int i = 0; i < length / 2; i++) {
                    int even = start + i;
                    int odd = even + length / 2;
                    double productReal = twiddleReal * real[odd] - twiddleImag * imaginary[odd];
                    double productImag = twiddleReal * imaginary[odd] + twiddleImag * real[odd];
                    real[odd] = real[even] - productReal;
                    imaginary[odd] = imaginary[even] - productImag;
                    real[even] += productReal;
                    imaginary[even] += productImag;
                    double nextReal = twiddleReal * stepReal - twiddleImag * stepImag;
                    twiddleImag = twiddleReal * stepImag + twiddleImag * stepReal;
                    twiddleReal = nextReal;
                }
            }
        }
    }
}
