/*
 * Runs a two-way voice pipeline: microphone audio is read in 20 ms frames, cleaned up,
 * gain-controlled, gated and Opus-encoded for the VoiceConnection, while peers' Opus packets
 * passed to accept are jitter-buffered, decoded and rendered with distance, occlusion, water and
 * directional effects. start opens the capture and playback lines and launches a capture thread
 * and a mixer thread. Setters called from other threads reach those threads through volatile
 * fields and concurrent maps keyed by peer id. Each peer gets a RemoteSpeaker whose synchronized
 * offer and poll hand frames from the caller of accept to the mixer. The mixer either submits a
 * speaker's frame to the positional renderer or, when that is absent or declines, pans it into a
 * stereo buffer written to the output line; close stops both lines, joins the threads and clears
 * the per-peer maps.
 */
package dev.mivovia.skyvoice.client.audio;

import dev.mivovia.skyvoice.client.net.VoiceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The running flag gates both start and close, so a second start while running, or a second close
 * while stopped, returns without touching the lines or threads.
 */
public final class AudioEngine implements AutoCloseable {
    private static final int DEVICE_SAMPLE_RATE = 48_000;
    /**
     * 48000 / 50 = 960 samples, so every capture frame, decoded frame and mixer pass covers 20 ms.
     */
    private static final int DEVICE_SAMPLES_PER_FRAME = DEVICE_SAMPLE_RATE / 50;
    /**
     * Capture is 16-bit signed little-endian mono, so one frame is 960 * 2 = 1920 bytes; playback
     * is the same but stereo, so one mixer frame is 960 * 4 = 3840 bytes.
     */
    private static final AudioFormat INPUT_FORMAT = new AudioFormat(DEVICE_SAMPLE_RATE, 16, 1, true, false);
    private static final AudioFormat OUTPUT_FORMAT = new AudioFormat(DEVICE_SAMPLE_RATE, 16, 2, true, false);

    private final VoiceConnection connection;
    private final boolean directional;
    private final PositionalVoiceRenderer positionalRenderer;
    private final String microphoneDevice;
    private final String transmissionMode;
    /**
     * The volatile settings below are written by caller threads through the setters and re-read by
     * the capture loop on every frame, so changes take effect on the next 20 ms frame.
     */
    private volatile boolean microphoneMuted;
    private volatile double voiceActivationThreshold;
    private volatile boolean noiseSuppression;
    private volatile boolean automaticGainControl;
    private volatile boolean microphoneTest;
    /**
     * Speakers are created on the first packet in accept and removed by the mixer's sweep after 5
     * s without packets.
     */
    private final Map<String, RemoteSpeaker> speakers = new ConcurrentHashMap<>();
    /**
     * Values are clamped to 0..2 on entry and default to 1 when absent; the mixer's stale-peer
     * sweep leaves entries here, and only close clears them.
     */
    private final Map<String, Double> speakerVolumes = new ConcurrentHashMap<>();
    /**
     * Occlusion per peer, clamped to 0..1; absent means 0 (no obstruction).
     */
    private final Map<String, Double> occludedPeers = new ConcurrentHashMap<>();
    /**
     * Source directivity per peer, clamped to 0..1, and forced to 0 when the engine is not
     * directional.
     */
    private final Map<String, Double> sourceDirectivities = new ConcurrentHashMap<>();
    /**
     * Two-bit water state per peer as built by setWaterState: 0 none, 1 listener underwater, 2
     * speaker underwater, 3 both.
     */
    private final Map<String, Integer> waterStates = new ConcurrentHashMap<>();
    /**
     * Holds an entry only while the peer's sound is propagated along a path with positive length;
     * without one the mixer uses the packet position and straight-line distance.
     */
    private final Map<String, AcousticPath> acousticPaths = new ConcurrentHashMap<>();
    private final OpusVoiceCodec.Encoder opusEncoder = OpusVoiceCodec.newEncoder();
    /**
     * Loopback buffer for the microphone test: the capture thread offers its own encoded frames
     * here, and the mixer plays them back through the same jitter buffer and decoder that remote
     * peers use.
     */
    private final RemoteSpeaker microphoneMonitor = new RemoteSpeaker();
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile boolean transmitting;
    private volatile boolean pushToTalkPressed;
    private volatile boolean deafened;
    private volatile double microphoneGain;
    private volatile double outputVolume;
    private volatile double proximityDistance;
    /**
     * Replaced as a whole record in updateListener, so the mixer's single read per frame always
     * sees x, y, z and yaw from the same update.
     */
    private volatile ListenerPose listenerPose = new ListenerPose(0, 0, 0, 0F);
    /**
     * Meter levels are paired with the nanoTime at which they were measured so decayedLevel can
     * fade them out once updates stop.
     */
    private volatile double microphoneLevel;
    private volatile double outputLevel;
    private volatile long microphoneLevelNanos;
    private volatile long outputLevelNanos;
    /**
     * Last time the gated level crossed the activation threshold; voice activation stays open for
     * 350 ms after it.
     */
    private volatile long lastVoiceActivationNanos;
    /**
     * These filter, noise-floor and gain states are carried from one capture frame to the next by
     * the capture loop; setAutomaticGainControl also resets automaticGain.
     */
    private double previousMicrophoneSample;
    private double previousHighPassSample;
    /**
     * Initial noise floor in raw sample units; with a floor of 500 the fallback gate starts at 500
     * * 2.15 = 1075 RMS.
     */
    private double estimatedNoiseFloor = 500D;
    private double suppressionGain = 1D;
    private double automaticGain = 1D;
    /**
     * Incremented once per monitored frame so the loopback speaker sees consecutive sequence
     * numbers and never resyncs or conceals a gap.
     */
    private int microphoneMonitorSequence;
    private TargetDataLine microphone;
    private SourceDataLine output;
    private Thread captureThread;
    private Thread mixerThread;

    public AudioEngine(
            final VoiceConnection connection,
            final boolean directional,
            final String microphoneDevice,
            final String transmissionMode,
            final boolean microphoneMuted,
            final boolean deafened,
            final double voiceActivationThreshold,
            final boolean noiseSuppression,
            final boolean automaticGainControl,
            final double microphoneGain,
            final double outputVolume,
            final double proximityDistance
    ) {
        this.connection = connection;
        this.directional = directional;
        // With no renderer, renderPositionalFrame returns false at once and every speaker is
        // panned by mixFrame instead.
        this.positionalRenderer = directional ? new PositionalVoiceRenderer() : null;
        this.microphoneDevice = microphoneDevice;
        this.transmissionMode = transmissionMode;
        this.microphoneMuted = microphoneMuted;
        this.deafened = deafened;
        this.voiceActivationThreshold = voiceActivationThreshold;
        this.noiseSuppression = noiseSuppression;
        this.automaticGainControl = automaticGainControl;
        this.microphoneGain = microphoneGain;
        this.outputVolume = outputVolume;
        this.proximityDistance = proximityDistance;
    }

    public void start() throws LineUnavailableException {
        // Only the call that flips running from false to true opens the lines; concurrent or
        // repeated calls return immediately.
        if (!this.running.compareAndSet(false, true)) {
            return;
        }

        try {
            this.microphone = openMicrophone(this.microphoneDevice);
            // The buffer size is in bytes: 960 * 8 = 7680 bytes, which is 3840 mono samples or 80
            // ms of capture.
            this.microphone.open(INPUT_FORMAT, DEVICE_SAMPLES_PER_FRAME * 8);
            final DataLine.Info outputInfo = new DataLine.Info(SourceDataLine.class, OUTPUT_FORMAT);
            this.output = (SourceDataLine) AudioSystem.getLine(outputInfo);
            // 960 * 24 = 23040 bytes, which is 5760 stereo frames or 120 ms of playback buffering.
            this.output.open(OUTPUT_FORMAT, DEVICE_SAMPLES_PER_FRAME * 24);
            this.microphone.start();
            this.output.start();

            // Daemon threads do not keep the JVM alive if close is never called.
            this.captureThread = Thread.ofPlatform().name("NSSVC microphone").daemon().start(this::captureLoop);
            this.mixerThread = Thread.ofPlatform().name("NSSVC mixer").daemon().start(this::mixerLoop);
        } catch (final LineUnavailableException | RuntimeException exception) {
            // running is already true here, so close performs its full teardown: it releases
            // whichever line was opened, waits for any started thread, and leaves running false so
            // start can be tried again before the failure is rethrown.
            this.close();
            throw exception;
        }
    }

    public void setPushToTalkPressed(final boolean value) {
        this.pushToTalkPressed = value;
    }

    public boolean isTransmitting() {
        return this.transmitting;
    }

    /**
     * Deafening also discards all queued and partly decoded audio, so nothing buffered before the
     * deafen plays when it is lifted; accept additionally drops new packets while deafened.
     */
    public void setDeafened(final boolean value) {
        this.deafened = value;
        if (value) {
            // Cleared here rather than waiting for the next capture frame, so isTransmitting
            // reports false at once.
            this.transmitting = false;
            this.speakers.values().forEach(RemoteSpeaker::clear);
            this.microphoneMonitor.clear();
            if (this.positionalRenderer != null) {
                this.positionalRenderer.clear();
            }
        }
    }

    public boolean isDeafened() {
        return this.deafened;
    }

    public void setMicrophoneMuted(final boolean value) {
        // Muting likewise clears transmitting immediately instead of on the next capture frame.
        this.microphoneMuted = value;
        if (value) {
            this.transmitting = false;
        }
    }

    public boolean isMicrophoneMuted() {
        return this.microphoneMuted;
    }

    public double microphoneLevel() {
        // Both meters hold their value for 250 ms and fall linearly to zero by 1 s after the last
        // measurement, so a stalled loop reads as silence.
        return decayedLevel(this.microphoneLevel, this.microphoneLevelNanos);
    }

    public double outputLevel() {
        return decayedLevel(this.outputLevel, this.outputLevelNanos);
    }

    public int activeSpeakers() {
        // A speaker counts as active when its last packet arrived within the past 750 ms.
        final long activeAfter = System.nanoTime() - 750_000_000L;
        int active = 0;
        for (final RemoteSpeaker speaker : this.speakers.values()) {
            if (speaker.lastPacketNanos >= activeAfter) {
                active++;
            }
        }
        return active;
    }

    /**
     * Considers only speakers with a packet in the last 750 ms and reports the strongest
     * occlusion, whether any of them has a propagated path, and a water state.
     */
    public AcousticDiagnostics acousticDiagnostics() {
        final long activeAfter = System.nanoTime() - 750_000_000L;
        double strongestOcclusion = 0D;
        int strongestWaterState = 0;
        boolean propagated = false;
        for (final Map.Entry<String, RemoteSpeaker> entry : this.speakers.entrySet()) {
            if (entry.getValue().lastPacketNanos < activeAfter) {
                continue;
            }
            final String peerId = entry.getKey();
            propagated = propagated || this.acousticPaths.containsKey(peerId);
            strongestOcclusion = Math.max(strongestOcclusion, this.occludedPeers.getOrDefault(peerId, 0D));
            final int waterState = this.waterStates.getOrDefault(peerId, 0);
            // A water state of 1 or 2 from any active speaker replaces the current value, so the
            // last such speaker in map order wins; 3 is reported only when no active speaker has
            // state 1 or 2.
            if (waterState == 1 || waterState == 2) {
                strongestWaterState = waterState;
            } else if (strongestWaterState == 0 && waterState == 3) {
                strongestWaterState = waterState;
            }
        }
        return new AcousticDiagnostics(strongestOcclusion, strongestWaterState, propagated);
    }

    /**
     * Totals are summed over the speakers currently in the map, so when the stale sweep removes a
     * speaker its counts drop out and the totals can go down.
     */
    public ReceiveDiagnostics receiveDiagnostics() {
        long concealedFrames = 0L;
        long gapConcealedFrames = 0L;
        long starvedConcealedFrames = 0L;
        long fecRecoveredFrames = 0L;
        long sequenceResyncs = 0L;
        long bufferUnderruns = 0L;
        long decodeFailures = 0L;
        for (final RemoteSpeaker speaker : this.speakers.values()) {
            final SpeakerDiagnostics diagnostics = speaker.diagnostics();
            concealedFrames += diagnostics.concealedFrames;
            gapConcealedFrames += diagnostics.gapConcealedFrames;
            starvedConcealedFrames += diagnostics.starvedConcealedFrames;
            fecRecoveredFrames += diagnostics.fecRecoveredFrames;
            sequenceResyncs += diagnostics.sequenceResyncs;
            bufferUnderruns += diagnostics.bufferUnderruns;
            decodeFailures += diagnostics.decodeFailures;
        }
        // Playback underruns come from the positional renderer and read as 0 when the engine is
        // not directional.
        final long playbackUnderruns = this.positionalRenderer == null ? 0L : this.positionalRenderer.playbackUnderruns();
        return new ReceiveDiagnostics(
                concealedFrames,
                gapConcealedFrames,
                starvedConcealedFrames,
                fecRecoveredFrames,
                sequenceResyncs,
                bufferUnderruns,
                decodeFailures,
                playbackUnderruns
        );
    }

    public void setMicrophoneGain(final double value) {
        this.microphoneGain = value;
    }

    public void setOutputVolume(final double value) {
        this.outputVolume = value;
    }

    public void setProximityDistance(final double value) {
        this.proximityDistance = value;
    }

    public void setVoiceActivationThreshold(final double value) {
        this.voiceActivationThreshold = value;
    }

    public void setNoiseSuppression(final boolean value) {
        this.noiseSuppression = value;
    }

    public void setAutomaticGainControl(final boolean value) {
        this.automaticGainControl = value;
        // Switching AGC off resets the adaptive gain to unity, so re-enabling it starts from 1
        // rather than from an old value.
        if (!value) {
            this.automaticGain = 1D;
        }
    }

    public void setMicrophoneTest(final boolean value) {
        this.microphoneTest = value;
        // Leaving the microphone test discards queued loopback frames so they do not play on the
        // next test.
        if (!value) {
            this.microphoneMonitor.clear();
        }
    }

    public boolean isMicrophoneTest() {
        return this.microphoneTest;
    }

    public String noiseSuppressionMode() {
        if (!this.noiseSuppression) {
            return "OFF";
        }
        // With suppression enabled, the label depends on whether the RNNoise denoiser has been
        // found available, unavailable, or not yet checked.
        return switch (RnnoiseDenoiser.availability()) {
            case AVAILABLE -> "RNNOISE";
            case UNAVAILABLE -> "ADAPTIVE FALLBACK";
            case NOT_CHECKED -> "INITIALIZING";
        };
    }

    public void setSpeakerVolume(final String peerId, final double value) {
        // Clamped to 0..2: for example 3.0 is stored as 2.0 and -1 as 0.
        this.speakerVolumes.put(peerId, Math.max(0D, Math.min(2D, value)));
    }

    public void setOcclusion(final String peerId, final double value) {
        this.occludedPeers.put(peerId, Math.max(0D, Math.min(1D, value)));
    }

    public void setAcousticPath(
            final String peerId,
            final double occlusion,
            final double x,
            final double y,
            final double z,
            final double pathDistance,
            final boolean propagated,
            final double sourceDirectivity
    ) {
        this.setOcclusion(peerId, occlusion);
        // Directivity is only honoured in directional mode; otherwise 0 is stored so the
        // source-directivity terms stay neutral.
        this.sourceDirectivities.put(peerId, this.directional ? Math.max(0D, Math.min(1D, sourceDirectivity)) : 0D);
        if (propagated && pathDistance > 0D) {
            // The path's point becomes the apparent source position and its length replaces the
            // straight-line distance in both render paths.
            this.acousticPaths.put(peerId, new AcousticPath(x, y, z, pathDistance));
        } else {
            // Removing the path makes the mixer fall back to the packet's own position and
            // geometric distance.
            this.acousticPaths.remove(peerId);
        }
    }

    public void setWaterState(final String peerId, final boolean listenerUnderwater, final boolean speakerUnderwater) {
        // Bit 1: listener underwater, bit 2: speaker underwater.
        final int state = (listenerUnderwater ? 1 : 0) | (speakerUnderwater ? 2 : 0);
        // For example a listener alone underwater gives 1, a speaker alone gives 2, and both give
        // 3.
        this.waterStates.put(peerId, state);
    }

    /**
     * Lists the name of each mixer that supports a mono 48 kHz 16-bit capture line, which is the
     * format openMicrophone requests.
     */
    public static List<String> microphoneDevices() {
        final DataLine.Info line = new DataLine.Info(TargetDataLine.class, INPUT_FORMAT);
        final List<String> devices = new ArrayList<>();
        for (final Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                if (AudioSystem.getMixer(info).isLineSupported(line)) {
                    devices.add(info.getName());
                }
            } catch (final RuntimeException ignored) {
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(devices);
    }

    /**
     * The yaw in degrees is converted to radians in mixFrame and added to each source's world
     * bearing.
     */
    public void updateListener(final double x, final double y, final double z, final float yawDegrees) {
        this.listenerPose = new ListenerPose(x, y, z, yawDegrees);
    }

    public void accept(final String peerId, final float x, final float y, final float z, final int sequence, final byte[] opusFrame) {
        // Packets are dropped while stopped or deafened, and when empty or longer than 400 bytes,
        // the same size as the capture loop's encode buffer.
        if (!this.running.get() || this.deafened || opusFrame.length < 1 || opusFrame.length > 400) {
            return;
        }
        // computeIfAbsent on the ConcurrentHashMap creates at most one RemoteSpeaker per peer even
        // when first packets race.
        this.speakers.computeIfAbsent(peerId, ignored -> new RemoteSpeaker()).offer(x, y, z, sequence, opusFrame);
    }

    private void captureLoop() {
        // Raw capture buffer of 1920 bytes; processedPcm holds the decoded 16-bit samples and
        // later the suppressed samples that go to the encoder.
        final byte[] pcm = new byte[DEVICE_SAMPLES_PER_FRAME * 2];
        final byte[] opusPacket = new byte[400];
        final short[] processedPcm = new short[DEVICE_SAMPLES_PER_FRAME];
        final int[] samples = new int[DEVICE_SAMPLES_PER_FRAME];
        // May be null when RNNoise cannot be created; the adaptive fallback then runs whenever
        // suppression is on.
        RnnoiseDenoiser denoiser = RnnoiseDenoiser.tryCreate();
        try {
            while (this.running.get()) {
                // Fills exactly one 20 ms frame; a read returning zero or less, or a stop request,
                // ends the inner loop early.
                int offset = 0;
                while (offset < pcm.length && this.running.get()) {
                    final int count = this.microphone.read(pcm, offset, pcm.length - offset);
                    if (count <= 0) {
                        break;
                    }
                    offset += count;
                }
                // A partial frame is discarded rather than encoded; the outer loop then exits if
                // running was cleared or starts a fresh frame.
                if (offset != pcm.length) {
                    continue;
                }

                // Rebuilds little-endian samples: the low byte is masked to 0..255 and the high
                // byte keeps its sign, so bytes 0x34, 0x12 give 0x1234 = 4660 and bytes 0x00, 0xFF
                // give -256.
                for (int index = 0; index < DEVICE_SAMPLES_PER_FRAME; index++) {
                    final int low = pcm[index * 2] & 0xFF;
                    final int high = pcm[index * 2 + 1];
                    processedPcm[index] = (short) (low | (high << 8));
                }

                boolean usedRnnoise = false;
                float speechProbability = -1F;
                // RNNoise processes processedPcm and returns a speech probability; any runtime
                // failure or linkage error reports it, closes the denoiser and drops it for the
                // rest of this loop, so later frames use the adaptive fallback.
                if (this.noiseSuppression && denoiser != null) {
                    try {
                        speechProbability = denoiser.process(processedPcm);
                        usedRnnoise = true;
                    } catch (final RuntimeException | LinkageError exception) {
                        RnnoiseDenoiser.reportRuntimeFailure(exception);
                        RnnoiseDenoiser.closeQuietly(denoiser);
                        denoiser = null;
                    }
                }

                // User gain and adaptive gain multiply; with AGC off only the user gain applies.
                final double gain = this.microphoneGain * (this.automaticGainControl ? this.automaticGain : 1D);
                int peak = 0;
                double energy = 0D;
                for (int index = 0; index < DEVICE_SAMPLES_PER_FRAME; index++) {
                    // Each sample is clamped to the 16-bit range after gain; the meter peak is
                    // taken here, before high-pass filtering and suppression.
                    int sample = (int) Math.max(-32768D, Math.min(32767D, processedPcm[index] * gain));
                    peak = Math.max(peak, Math.abs(sample));

                    // Fallback only: a one-pole DC-blocking high-pass, y = x - x_prev + 0.985 *
                    // y_prev, whose state carries across frames.
                    if (this.noiseSuppression && !usedRnnoise) {
                        final double filtered = sample - this.previousMicrophoneSample + 0.985D * this.previousHighPassSample;
                        this.previousMicrophoneSample = sample;
                        this.previousHighPassSample = filtered;
                        sample = (int) Math.max(-32768D, Math.min(32767D, filtered));
                    }
                    samples[index] = sample;
                    energy += (double) sample * sample;
                }

                // RMS of the frame after gain and, in fallback mode, after the high-pass; both the
                // AGC and the noise gate work from it.
                final double rms = Math.sqrt(energy / DEVICE_SAMPLES_PER_FRAME);
                if (this.automaticGainControl) {
                    // Without RNNoise a frame counts as confident speech when its RMS exceeds the
                    // larger of 300 and 1.7 times the noise floor; with RNNoise the probability
                    // must reach 0.95.
                    final double voiceFloor = Math.max(300D, this.estimatedNoiseFloor * 1.7D);
                    final boolean confidentlySpeech = usedRnnoise ? speechProbability >= 0.95F : rms > voiceFloor;
                    // Near-clipping peaks cut the adaptive gain by 10% per frame, never below
                    // 0.35.
                    if (peak > 30_000) {
                        this.automaticGain = Math.max(0.35D, this.automaticGain * 0.90D);
                    } else if (confidentlySpeech) {
                        // Steers RMS toward 4600, clamped to 0.35..3, moving 2.5% of the way per
                        // frame: with gain 1 and RMS 2300 the desired gain is 2 and the new gain
                        // is 1 + 1 * 0.025 = 1.025.
                        final double desired = Math.max(0.35D, Math.min(3D, this.automaticGain * 4_600D / Math.max(1D, rms)));
                        this.automaticGain += (desired - this.automaticGain) * 0.025D;
                    }
                }

                if (this.noiseSuppression && !usedRnnoise) {
                    // The noise floor is a slow average (1.5% per frame) that only learns from
                    // frames quieter than 1.8 times the floor, or from any frame while the floor
                    // is below 80, so speech does not drag it up.
                    if (rms < this.estimatedNoiseFloor * 1.8D || this.estimatedNoiseFloor < 80D) {
                        this.estimatedNoiseFloor = this.estimatedNoiseFloor * 0.985D + rms * 0.015D;
                    }
                    // Gate threshold is the larger of 180 and 2.15 times the floor; below it the
                    // target gain is 0.08 + 0.92 * ratio squared, so with a floor of 500
                    // (threshold 1075) an RMS of 537.5 gives ratio 0.5 and target 0.31.
                    final double threshold = Math.max(180D, this.estimatedNoiseFloor * 2.15D);
                    final double ratio = Math.min(1D, rms / threshold);
                    final double targetGain = rms >= threshold ? 1D : 0.08D + 0.92D * ratio * ratio;
                    // Suppression gain moves 18% toward its target each frame, which avoids abrupt
                    // gating clicks.
                    this.suppressionGain += (targetGain - this.suppressionGain) * 0.18D;
                } else {
                    // With RNNoise doing the suppression, or suppression off, samples pass through
                    // at unity gain.
                    this.suppressionGain = 1D;
                }

                int suppressedPeak = 0;
                for (int index = 0; index < DEVICE_SAMPLES_PER_FRAME; index++) {
                    // Writes the suppressed samples back into processedPcm, which is what the
                    // encoder receives below.
                    final int sample = (int) Math.max(-32768D, Math.min(32767D, samples[index] * this.suppressionGain));
                    samples[index] = sample;
                    processedPcm[index] = (short) sample;
                    suppressedPeak = Math.max(suppressedPeak, Math.abs(sample));
                }

                // The microphone meter reflects the pre-suppression peak, so it still moves while
                // the gate is closing.
                this.microphoneLevel = peak / 32_767D;
                this.microphoneLevelNanos = System.nanoTime();
                final long now = System.nanoTime();
                // Activation compares the suppressed peak, as a fraction of full scale, with the
                // threshold; with RNNoise a speech probability of at least 0.5 is also required,
                // while the fallback needs only the level.
                final boolean aboveLevelGate = suppressedPeak / 32_767D >= this.voiceActivationThreshold;
                final boolean speechDetected = !usedRnnoise || speechProbability >= 0.5F;
                if (aboveLevelGate && speechDetected) {
                    this.lastVoiceActivationNanos = now;
                }
                // Voice activation stays open for 350 ms after the last activation; any other mode
                // string falls through to push-to-talk.
                boolean inputActive = switch (this.transmissionMode) {
                    case "voice_activation" -> now - this.lastVoiceActivationNanos < 350_000_000L;
                    default -> this.pushToTalkPressed;
                };
                // Deafened, muted or microphone-test states force input off, so frames are never
                // sent during a microphone test.
                if (this.deafened || this.microphoneMuted || this.microphoneTest) {
                    inputActive = false;
                }

                final boolean monitor = this.microphoneTest && !this.deafened;
                final boolean send = inputActive && this.connection.isOpen();
                this.transmitting = inputActive;
                // When nothing will be monitored or sent, the frame skips encoding entirely.
                if (!monitor && !send) {
                    continue;
                }

                // Encoder results outside 1..400 bytes are dropped without sending or monitoring
                // anything.
                final int encodedBytes = this.opusEncoder.encode(processedPcm, opusPacket);
                if (encodedBytes > 0 && encodedBytes <= opusPacket.length) {
                    // Copied because opusPacket is reused by the next frame, while the monitor
                    // queue and the connection may keep the array.
                    final byte[] encoded = Arrays.copyOf(opusPacket, encodedBytes);
                    if (monitor) {
                        this.microphoneMonitor.offer(0F, 0F, 0F, this.microphoneMonitorSequence++, encoded);
                    }
                    if (send) {
                        this.connection.sendAudio(encoded);
                    }
                }
            }
        } finally {
            // Runs whichever way the loop ends, closing the denoiser if one is still held.
            RnnoiseDenoiser.closeQuietly(denoiser);
        }
    }

    private void mixerLoop() {
        // One 20 ms stereo frame of 3840 bytes, rewritten each pass.
        final byte[] pcm = new byte[DEVICE_SAMPLES_PER_FRAME * OUTPUT_FORMAT.getFrameSize()];
        while (this.running.get()) {
            Arrays.fill(pcm, (byte) 0);
            // Speakers are summed into int accumulators so several loud voices do not wrap before
            // softLimit compresses the total.
            final int[] left = new int[DEVICE_SAMPLES_PER_FRAME];
            final int[] right = new int[DEVICE_SAMPLES_PER_FRAME];
            // Read once so every speaker in this pass is rendered against the same listener pose.
            final ListenerPose pose = this.listenerPose;

            // While deafened, silent frames are still written, keeping the output line fed and the
            // loop paced.
            if (!this.deafened) {
                this.mixMicrophoneMonitor(left, right);

                // Speakers silent for more than 5 s are dropped together with their occlusion,
                // directivity, water and path entries and their renderer state, so a returning
                // peer starts with fresh buffers.
                final long staleBefore = System.nanoTime() - 5_000_000_000L;
                this.speakers.entrySet().removeIf(entry -> {
                    final boolean stale = entry.getValue().lastPacketNanos < staleBefore;
                    if (stale) {
                        this.occludedPeers.remove(entry.getKey());
                        this.sourceDirectivities.remove(entry.getKey());
                        this.waterStates.remove(entry.getKey());
                        this.acousticPaths.remove(entry.getKey());
                        if (this.positionalRenderer != null) {
                            this.positionalRenderer.remove(entry.getKey());
                        }
                    }
                    return stale;
                });
                for (final Map.Entry<String, RemoteSpeaker> entry : this.speakers.entrySet()) {
                    final RemoteSpeaker speaker = entry.getValue();
                    // Null while the speaker is prebuffering or after a reset, in which case it
                    // contributes nothing this pass.
                    final RemoteFrame frame = speaker.poll();
                    if (frame == null) {
                        continue;
                    }
                    final AcousticPath acousticPath = this.acousticPaths.get(entry.getKey());
                    // Positional rendering is tried first; when it returns false (no renderer, or
                    // submit declined), the same frame is panned into the stereo buffer by
                    // mixFrame.
                    if (!this.renderPositionalFrame(
                            entry.getKey(),
                            frame,
                            pose,
                            speaker,
                            this.occludedPeers.getOrDefault(entry.getKey(), 0D),
                            this.sourceDirectivities.getOrDefault(entry.getKey(), 0D),
                            this.waterStates.getOrDefault(entry.getKey(), 0),
                            this.speakerVolumes.getOrDefault(entry.getKey(), 1D),
                            acousticPath
                    )) {
                        this.mixFrame(
                                frame,
                                pose,
                                left,
                                right,
                                speaker,
                                this.occludedPeers.getOrDefault(entry.getKey(), 0D),
                                this.sourceDirectivities.getOrDefault(entry.getKey(), 0D),
                                this.waterStates.getOrDefault(entry.getKey(), 0),
                                this.speakerVolumes.getOrDefault(entry.getKey(), 1D),
                                acousticPath
                        );
                    }
                }
            }

            for (int index = 0; index < DEVICE_SAMPLES_PER_FRAME; index++) {
                // The master output volume is applied once to the summed mix, then soft-limited
                // per channel.
                final short leftSample = softLimit(left[index] * this.outputVolume);
                final short rightSample = softLimit(right[index] * this.outputVolume);
                final int peak = Math.max(Math.abs(leftSample), Math.abs(rightSample));
                // The meter keeps the highest peak seen since its last decay.
                if (peak > this.outputLevel * 32_767D) {
                    this.outputLevel = peak / 32_767D;
                }
                // Interleaved little-endian stereo: 4 bytes per sample frame, left low, left high,
                // right low, right high.
                final int byteIndex = index * 4;
                pcm[byteIndex] = (byte) leftSample;
                pcm[byteIndex + 1] = (byte) (leftSample >> 8);
                pcm[byteIndex + 2] = (byte) rightSample;
                pcm[byteIndex + 3] = (byte) (rightSample >> 8);
            }
            this.outputLevelNanos = System.nanoTime();
            // The meter decays by 18% per mixer frame, so a silent mix fades it toward zero.
            this.outputLevel *= 0.82D;
            // A blocking write on the output line paces the loop to the playback rate of one frame
            // per 20 ms.
            this.output.write(pcm, 0, pcm.length);
        }
    }

    private boolean renderPositionalFrame(
            final String peerId,
            final RemoteFrame frame,
            final ListenerPose pose,
            final RemoteSpeaker speaker,
            final double targetOcclusion,
            final double targetSourceDirectivity,
            final int waterState,
            final double speakerVolume,
            final AcousticPath acousticPath
    ) {
        // Returning false without touching the speaker's smoothing state lets mixFrame perform the
        // only update when there is no renderer.
        if (this.positionalRenderer == null) {
            return false;
        }
        // A propagated path's point replaces the packet position, so the voice seems to come from
        // where the path reaches the listener.
        final SourcePose source = speaker.smoothPosition(
                acousticPath == null ? frame.x : acousticPath.x,
                acousticPath == null ? frame.y : acousticPath.y,
                acousticPath == null ? frame.z : acousticPath.z
        );
        final double dx = source.x - pose.x;
        final double dy = source.y - pose.y;
        final double dz = source.z - pose.z;
        final double geometricDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The path length, when present, replaces straight-line distance and is smoothed at 12%
        // per frame.
        final double distance = speaker.smoothAcousticDistance(acousticPath == null ? geometricDistance : acousticPath.pathDistance);
        // Range is never below 4, which keeps the near zone and the fade sections of proximityGain
        // meaningful.
        final double range = Math.max(4D, this.proximityDistance);
        final double distanceRatio = Math.max(0D, Math.min(1D, distance / range));
        final double occlusion = speaker.smoothOcclusion(targetOcclusion);
        final double sourceDirectivity = speaker.smoothSourceDirectivity(targetSourceDirectivity);
        final WaterAcoustics water = speaker.smoothWater(waterState);

        // Master output volume is included here because the renderer's output does not pass
        // through the mixer's stereo buffer and its volume scaling.
        double gain = proximityGain(distance, range) * speakerVolume;
        gain *= AcousticModel.wallGain(occlusion);
        gain *= AcousticModel.sourceGain(sourceDirectivity);
        gain *= AcousticModel.waterGain(water.transmissionLoss);
        gain *= frame.concealmentGain;
        gain *= this.outputVolume;
        // Wall occlusion and the directivity term both lower the cutoff, with their sum capped at
        // 1.
        final double occlusionForCutoff = Math.min(
                1D,
                occlusion + AcousticModel.sourceOcclusion(sourceDirectivity)
        );
        final double alpha = AcousticModel.onePoleAlpha(AcousticModel.cutoffHz(
                distanceRatio,
                occlusionForCutoff,
                water.muffle
        ));
        // The frame is low-passed with this speaker's filter state and clamped into a new array
        // handed to the renderer.
        final short[] filteredPcm = new short[DEVICE_SAMPLES_PER_FRAME];
        int peak = 0;
        for (int index = 0; index < filteredPcm.length; index++) {
            final int sample = speaker.filter(frame.pcm[index], alpha);
            filteredPcm[index] = clamp16(sample);
            peak = Math.max(peak, Math.abs(sample));
        }
        // The output meter is raised from the unclamped filtered peak times gain, capped at full
        // scale.
        if (peak * gain > this.outputLevel * 32_767D) {
            this.outputLevel = Math.min(1D, peak * gain / 32_767D);
            this.outputLevelNanos = System.nanoTime();
        }
        // The renderer's result decides whether the mixer also pans this frame through mixFrame.
        return this.positionalRenderer.submit(peerId, filteredPcm, source.x, source.y, source.z, gain);
    }

    private void mixFrame(
            final RemoteFrame frame,
            final ListenerPose pose,
            final int[] left,
            final int[] right,
            final RemoteSpeaker speaker,
            final double targetOcclusion,
            final double targetSourceDirectivity,
            final int waterState,
            final double speakerVolume,
            final AcousticPath acousticPath
    ) {
        final SourcePose source = speaker.smoothPosition(
                acousticPath == null ? frame.x : acousticPath.x,
                acousticPath == null ? frame.y : acousticPath.y,
                acousticPath == null ? frame.z : acousticPath.z
        );
        final double dx = source.x - pose.x;
        final double dy = source.y - pose.y;
        final double dz = source.z - pose.z;
        final double geometricDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Straight-line distance is computed from the smoothed position, so a propagated path only
        // changes the distance when it exists.
        final double distance = speaker.smoothAcousticDistance(acousticPath == null ? geometricDistance : acousticPath.pathDistance);
        final double range = Math.max(4D, this.proximityDistance);
        final double distanceRatio = Math.max(0D, Math.min(1D, distance / range));
        double gain = proximityGain(distance, range) * speakerVolume;
        final double occlusion = speaker.smoothOcclusion(targetOcclusion);
        final double sourceDirectivity = speaker.smoothSourceDirectivity(targetSourceDirectivity);
        final WaterAcoustics water = speaker.smoothWater(waterState);
        gain *= AcousticModel.wallGain(occlusion) * AcousticModel.sourceGain(sourceDirectivity)
                * AcousticModel.waterGain(water.transmissionLoss) * frame.concealmentGain;
        // Zero gain, for example at or beyond the range, returns before any filter, delay or gain
        // memory is updated for this frame.
        if (gain <= 0D) {
            return;
        }

        // The horizontal bearing uses atan2(dx, dz) and falls back to 0 when the source is nearly
        // straight above or below, where the angle is undefined.
        final double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        final double worldAngle = horizontalDistance > 0.0001D ? Math.atan2(dx, dz) : 0D;
        final double listenerAngle = Math.toRadians(pose.yawDegrees);
        // Adding the listener yaw gives the angle relative to the facing direction: relative 0
        // gives no rear factor and no pan, and relative pi gives rear factor 1 and 10% less gain.
        final double relativeAngle = worldAngle + listenerAngle;
        final double rearFactor = this.directional
                ? Math.max(0D, -Math.cos(relativeAngle))
                : 0D;
        gain *= 1D - rearFactor * 0.10D;
        // At a relative angle of pi/2, pan is -0.88, so left gain is sqrt(0.94) = 0.97 and right
        // gain is sqrt(0.06) = 0.24 times the gain.
        final double pan = this.directional
                ? -Math.sin(relativeAngle) * 0.88D
                : 0D;

        // Equal-power panning: left squared plus right squared always equals gain squared.
        final double targetLeftGain = gain * Math.sqrt((1D - pan) * 0.5D);
        final double targetRightGain = gain * Math.sqrt((1D + pan) * 0.5D);
        // On the speaker's first mixed frame these return the targets themselves, so there is no
        // ramp up from silence.
        final double previousLeftGain = speaker.previousLeftGain(targetLeftGain);
        final double previousRightGain = speaker.previousRightGain(targetRightGain);

        // Sources behind the listener get up to 0.04 of extra occlusion for the cutoff, darkening
        // them slightly.
        final double occlusionForCutoff = Math.min(
                1D,
                occlusion + AcousticModel.sourceOcclusion(sourceDirectivity) + rearFactor * 0.04D
        );
        final double alpha = AcousticModel.onePoleAlpha(AcousticModel.cutoffHz(
                distanceRatio,
                occlusionForCutoff,
                water.muffle
        ));
        // Each sample is filtered, given its interaural delay and then scaled by gains ramped
        // linearly across the frame; progress reaches exactly 1 on the last sample to avoid zipper
        // noise.
        for (int index = 0; index < DEVICE_SAMPLES_PER_FRAME; index++) {
            int sample = frame.pcm[index];
            sample = speaker.filter(sample, alpha);
            final StereoSample spatialSample = speaker.spatialize(sample, pan);
            final double progress = (index + 1D) / DEVICE_SAMPLES_PER_FRAME;
            final double leftGain = previousLeftGain + (targetLeftGain - previousLeftGain) * progress;
            final double rightGain = previousRightGain + (targetRightGain - previousRightGain) * progress;
            left[index] += (int) (spatialSample.left * leftGain);
            right[index] += (int) (spatialSample.right * rightGain);
        }
        // Stored so the next frame ramps from where this one ended.
        speaker.rememberGains(targetLeftGain, targetRightGain);
    }

    /**
     * Full gain inside the near zone, then inverse rolloff, then a smoothstep fade to zero at
     * range: with range 24 and distance 10 the near zone is 1.75 and the gain is 1 / (1 + 1.65 *
     * 8.25 / 7.68), about 0.36.
     */
    private static double proximityGain(final double distance, final double range) {
        if (distance >= range) {
            return 0D;
        }

        final double nearDistance = Math.min(1.75D, range * 0.25D);
        if (distance <= nearDistance) {
            return 1D;
        }

        final double normalizedDistance = (distance - nearDistance) / Math.max(1D, range * 0.32D);
        final double inverseRolloff = 1D / (1D + 1.65D * normalizedDistance);
        final double fadeStart = range * 0.70D;
        if (distance <= fadeStart) {
            return inverseRolloff;
        }

        // Past 70% of the range the rolloff is multiplied by a smoothstep tail that is 1 at
        // fadeStart and 0 at range: at distance 20 of 24, tail is 0.556, smoothstep 0.583, gain
        // about 0.12.
        final double tail = (range - distance) / Math.max(1D, range - fadeStart);
        final double smoothTail = tail * tail * (3D - 2D * tail);
        return inverseRolloff * smoothTail;
    }

    private void mixMicrophoneMonitor(final int[] left, final int[] right) {
        // Monitoring only while the test is on; otherwise the loopback queue is left untouched.
        if (!this.microphoneTest) {
            return;
        }
        final RemoteFrame frame = this.microphoneMonitor.poll();
        if (frame == null) {
            return;
        }
        for (int index = 0; index < DEVICE_SAMPLES_PER_FRAME; index++) {
            // The monitor is mixed at 60% into both channels with no distance or directional
            // effects.
            final int sample = (int) (frame.pcm[index] * 0.60D);
            left[index] += sample;
            right[index] += sample;
        }
    }

    /**
     * The first mixer whose name exactly matches and that supports the mono capture format is
     * used; otherwise the system default capture line is returned.
     */
    private static TargetDataLine openMicrophone(final String preferredDevice) throws LineUnavailableException {
        final DataLine.Info line = new DataLine.Info(TargetDataLine.class, INPUT_FORMAT);
        if (preferredDevice != null && !preferredDevice.isBlank()) {
            for (final Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (!preferredDevice.equals(info.getName())) {
                    continue;
                }
                final Mixer mixer = AudioSystem.getMixer(info);
                if (mixer.isLineSupported(line)) {
                    return (TargetDataLine) mixer.getLine(line);
                }
            }
        }
        return (TargetDataLine) AudioSystem.getLine(line);
    }

    private static short clamp16(final int value) {
        return (short) Math.max(-32768, Math.min(32767, value));
    }

    private static short softLimit(final double value) {
        final double magnitude = Math.abs(value);
        // Up to 28000 samples pass linearly; above that the excess is compressed exponentially
        // toward 32767, so 40000 comes out as 28000 + 4767 * (1 - e^-2.517), about 32382.
        final double knee = 28_000D;
        if (magnitude <= knee) {
            // This path only sees magnitudes up to 28000, so the rounded value fits a short.
            return (short) Math.round(value);
        }

        // The clamp afterwards only guards rounding, since the compressed value stays below 32767
        // in magnitude.
        final double range = 32_767D - knee;
        final double compressed = knee + range * (1D - Math.exp(-(magnitude - knee) / range));
        return clamp16((int) Math.copySign(compressed, value));
    }

    /**
     * Holds the stored level for 250 ms, then falls linearly to zero at 1 s: at 625 ms the result
     * is half the stored level.
     */
    private static double decayedLevel(final double value, final long measuredAtNanos) {
        final long age = System.nanoTime() - measuredAtNanos;
        if (age <= 250_000_000L) {
            return value;
        }
        if (age >= 1_000_000_000L) {
            return 0D;
        }
        final double progress = (age - 250_000_000L) / 750_000_000D;
        return value * (1D - progress);
    }

    @Override
    public void close() {
        // Only the call that flips running from true to false tears down; the loops see running
        // false and stop after their current read or write.
        if (!this.running.compareAndSet(true, false)) {
            return;
        }
        this.transmitting = false;
        if (this.microphone != null) {
            // The lines are stopped and closed before the joins, letting loops waiting in read or
            // write return and observe running.
            this.microphone.stop();
            this.microphone.close();
        }
        if (this.output != null) {
            this.output.stop();
            this.output.close();
        }
        // Each join waits at most 1 s; the maps are cleared afterwards, and accept stops adding
        // speakers because running is already false.
        joinAudioThread(this.captureThread);
        joinAudioThread(this.mixerThread);
        this.speakers.clear();
        this.speakerVolumes.clear();
        this.occludedPeers.clear();
        this.sourceDirectivities.clear();
        this.acousticPaths.clear();
        this.waterStates.clear();
        this.microphoneMonitor.clear();
        if (this.positionalRenderer != null) {
            this.positionalRenderer.close();
        }
    }

    /**
     * Skips a null thread, such as one never started when start failed, and the current thread, so
     * close can be called from an audio thread without waiting on itself.
     */
    private static void joinAudioThread(final Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(1_000L);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private record ListenerPose(double x, double y, double z, float yawDegrees) {
    }

    private record SourcePose(double x, double y, double z) {
    }

    private record StereoSample(int left, int right) {
    }

    private record WaterAcoustics(double muffle, double transmissionLoss) {
    }

    private record AcousticPath(double x, double y, double z, double pathDistance) {
    }

    public record ReceiveDiagnostics(
            long concealedFrames,
            long gapConcealedFrames,
            long starvedConcealedFrames,
            long fecRecoveredFrames,
            long sequenceResyncs,
            long bufferUnderruns,
            long decodeFailures,
            long playbackUnderruns
    ) {
    }

    public record AcousticDiagnostics(double occlusion, int waterState, boolean propagated) {
    }

    private record SpeakerDiagnostics(
            long concealedFrames,
            long gapConcealedFrames,
            long starvedConcealedFrames,
            long fecRecoveredFrames,
            long sequenceResyncs,
            long bufferUnderruns,
            long decodeFailures
    ) {
    }

    /**
     * A decoded 20 ms frame with the position carried by its packet; concealmentGain is 1 for
     * normally decoded or FEC-recovered frames and below 1 for concealed ones.
     */
    record RemoteFrame(float x, float y, float z, short[] pcm, double concealmentGain) {
    }

    private record EncodedFrame(float x, float y, float z, int sequence, byte[] opus) {
    }

    /**
     * Per-peer jitter buffer, Opus decoder and DSP state. offer, poll, clear and diagnostics are
     * synchronized because offer is called from the thread calling accept (or from the capture
     * thread for the monitor) while poll runs on the mixer thread; the smoothing, filter and
     * spatial helpers are called from the mixer's rendering methods.
     */
    static final class RemoteSpeaker {
        /**
         * The prebuffer target ranges from 5 to 10 frames, which is 100 to 200 ms of queued audio
         * before playback begins.
         */
        private static final int MIN_PREBUFFER_FRAMES = 5;
        private static final int MAX_PREBUFFER_FRAMES = 10;
        private static final long FRAME_NANOS = 20_000_000L;
        /**
         * Arrival gaps of 500 ms or more are treated as pauses between talk bursts and excluded
         * from the jitter estimate.
         */
        private static final long TALK_BURST_GAP_NANOS = 500_000_000L;
        /**
         * At 48 kHz the largest interaural delay, 26 samples, is about 0.54 ms.
         */
        private static final int MAX_INTERAURAL_DELAY_SAMPLES = 26;

        /**
         * A capacity of 12 holds the largest prebuffer plus two spare frames; when full, offer
         * drops the oldest frame.
         */
        private final ArrayBlockingQueue<EncodedFrame> frames = new ArrayBlockingQueue<>(12);
        private final OpusVoiceCodec.Decoder decoder = OpusVoiceCodec.newDecoder();
        /**
         * One slot longer than the maximum delay, so a 26-sample lookback never reads the slot
         * being written.
         */
        private final int[] spatialDelay = new int[MAX_INTERAURAL_DELAY_SAMPLES + 1];
        /**
         * Starts at creation time so a new speaker is not swept as stale before its first packet
         * is recorded; it is volatile because the mixer and the diagnostics read it without the
         * lock.
         */
        private volatile long lastPacketNanos = System.nanoTime();
        private long previousArrivalNanos;
        private double arrivalJitterNanos;
        private int targetPrebufferFrames = MIN_PREBUFFER_FRAMES;
        private double lowPassSample;
        private double lowPassSampleSecondStage;
        private double smoothedOcclusion;
        private double smoothedSourceDirectivity;
        private double smoothedWaterMuffle;
        private double smoothedWaterTransmissionLoss;
        private double lastLeftGain;
        private double lastRightGain;
        private boolean hasPreviousGain;
        private boolean buffering = true;
        private int missingFrames;
        private boolean hasExpectedSequence;
        private int expectedSequence;
        private float lastX;
        private float lastY;
        private float lastZ;
        private boolean hasPosition;
        private double smoothedX;
        private double smoothedY;
        private double smoothedZ;
        private boolean hasSmoothedPosition;
        private double smoothedAcousticDistance;
        private boolean hasSmoothedAcousticDistance;
        private double smoothedDelaySamples;
        private int spatialDelayIndex;
        private long concealedFrames;
        private long gapConcealedFrames;
        private long starvedConcealedFrames;
        private long fecRecoveredFrames;
        private long sequenceResyncs;
        private long bufferUnderruns;
        private long decodeFailures;

        /**
         * Updates a running jitter estimate from arrival spacing, then queues the packet, dropping
         * the oldest when full.
         */
        synchronized void offer(final float x, final float y, final float z, final int sequence, final byte[] opus) {
            final EncodedFrame frame = new EncodedFrame(x, y, z, sequence, opus);
            final long now = System.nanoTime();
            if (this.previousArrivalNanos != 0L) {
                // A negative interval is clamped to 0 and counted as 20 ms of deviation.
                final long arrivalInterval = Math.max(0L, now - this.previousArrivalNanos);
                if (arrivalInterval < TALK_BURST_GAP_NANOS) {
                    final double deviation = Math.abs(arrivalInterval - FRAME_NANOS);
                    // Mean absolute deviation from the 20 ms frame spacing, updated with weight
                    // 1/16.
                    this.arrivalJitterNanos += (deviation - this.arrivalJitterNanos) / 16D;
                    // The target prebuffer is 5 frames plus ceil(2.5 * jitter / 20 ms), capped at
                    // 10: a jitter of 8 ms adds 1 frame, giving 6.
                    final int jitterFrames = (int) Math.ceil(this.arrivalJitterNanos * 2.5D / FRAME_NANOS);
                    this.targetPrebufferFrames = Math.max(
                            MIN_PREBUFFER_FRAMES,
                            Math.min(MAX_PREBUFFER_FRAMES, MIN_PREBUFFER_FRAMES + jitterFrames)
                    );
                }
            }
            this.previousArrivalNanos = now;

            // When the queue is full the oldest packet is dropped so the newest audio is kept.
            if (!this.frames.offer(frame)) {
                this.frames.poll();
                this.frames.offer(frame);
            }
            this.lastPacketNanos = now;
        }

        /**
         * Returns the next 20 ms frame, or null while waiting for the prebuffer to fill; sequence
         * numbers are compared by unsigned distance so wrap-around is handled.
         */
        synchronized RemoteFrame poll() {
            if (this.buffering) {
                // Playback starts or resumes only once the queue has reached the current
                // jitter-based target.
                if (this.frames.size() < this.targetPrebufferFrames) {
                    return null;
                }
                this.buffering = false;
            }

            while (true) {
                final EncodedFrame frame = this.frames.peek();
                if (frame == null) {
                    return this.concealMissingFrame();
                }

                // The first frame after a reset sets the expected sequence to its own number plus
                // one.
                if (!this.hasExpectedSequence) {
                    this.frames.poll();
                    this.hasExpectedSequence = true;
                    this.expectedSequence = frame.sequence + 1;
                    return this.decode(frame, false, 1D);
                }

                // Unsigned distance from the expected sequence: expected 10 with packet 11 gives
                // 1, while packet 9 gives 0xFFFFFFFF, which falls in the behind half.
                final long ahead = Integer.toUnsignedLong(frame.sequence - this.expectedSequence);
                if (ahead == 0L) {
                    this.frames.poll();
                    this.expectedSequence++;
                    this.missingFrames = 0;
                    return this.decode(frame, false, 1D);
                }
                // Values below 2^31 mean the packet is ahead; values at or above it mean duplicate
                // or late, and those packets are dropped below.
                if (ahead < 0x80000000L) {
                    if (ahead > 2L) {
                        // A jump of more than two frames starts a new talk burst: resync the
                        // decoder on this packet instead of concealing the gap.
                        this.frames.poll();
                        this.decoder.reset();
                        this.sequenceResyncs++;
                        this.expectedSequence = frame.sequence + 1;
                        this.missingFrames = 0;
                        return this.decode(frame, false, 1D);
                    }

                    // For a gap of one or two frames the waiting packet stays queued: with a gap
                    // of one the decoder is asked to recover the missing frame from that packet's
                    // forward-error-correction data, otherwise it conceals; the packet decodes
                    // normally on a later poll once the expected sequence catches up.
                    final short[] pcm = new short[DEVICE_SAMPLES_PER_FRAME];
                    final boolean recovered = ahead == 1L && this.decoder.decode(frame.opus, true, pcm);
                    if (!recovered && !this.decoder.conceal(pcm)) {
                        // A failure to both recover and conceal resets the whole speaker and
                        // starts buffering again.
                        return this.resetAfterDecodeFailure();
                    }
                    if (recovered) {
                        this.fecRecoveredFrames++;
                    } else {
                        this.concealedFrames++;
                        this.gapConcealedFrames++;
                    }
                    this.expectedSequence++;
                    this.missingFrames++;
                    // The filler frame takes the position of the packet that follows the gap.
                    this.rememberPosition(frame);
                    // Each consecutive concealed frame is quieter by a factor of 0.9, while
                    // FEC-recovered frames keep full gain.
                    return new RemoteFrame(frame.x, frame.y, frame.z, pcm, concealmentGain(recovered, this.missingFrames));
                }

                // Duplicate/reordered bounded packets are discarded without disturbing the decoder.
                this.frames.poll();
            }
        }

        /**
         * Resets buffering, sequence tracking, jitter, position and distance smoothing, the delay
         * line, the filters and the decoder; the diagnostic counters, remembered gains, occlusion,
         * directivity and water smoothing, and lastPacketNanos are kept.
         */
        synchronized void clear() {
            this.frames.clear();
            this.buffering = true;
            this.hasExpectedSequence = false;
            this.hasPosition = false;
            this.hasSmoothedPosition = false;
            this.hasSmoothedAcousticDistance = false;
            this.missingFrames = 0;
            this.arrivalJitterNanos = 0D;
            this.previousArrivalNanos = 0L;
            this.targetPrebufferFrames = MIN_PREBUFFER_FRAMES;
            this.smoothedDelaySamples = 0D;
            this.spatialDelayIndex = 0;
            Arrays.fill(this.spatialDelay, 0);
            this.lowPassSample = 0D;
            this.lowPassSampleSecondStage = 0D;
            this.decoder.reset();
        }

        private RemoteFrame decode(final EncodedFrame frame, final boolean fec, final double gain) {
            final short[] pcm = new short[DEVICE_SAMPLES_PER_FRAME];
            // A decode failure resets the speaker, which returns to buffering and resyncs on the
            // next packet.
            if (!this.decoder.decode(frame.opus, fec, pcm)) {
                return this.resetAfterDecodeFailure();
            }
            this.rememberPosition(frame);
            return new RemoteFrame(frame.x, frame.y, frame.z, pcm, gain);
        }

        private RemoteFrame concealMissingFrame() {
            if (!this.hasExpectedSequence || !this.hasPosition) {
                // Nothing decoded yet to conceal from; wait for the buffer to refill.
                this.buffering = true;
                // Setting buffering makes later polls wait for a full prebuffer again.
                return null;
            }

            final short[] pcm = new short[DEVICE_SAMPLES_PER_FRAME];
            // Fills the gap left by an empty queue with one concealed frame, counts it as starved
            // and as an underrun, and re-enters buffering so the queue can refill.
            if (!this.decoder.conceal(pcm)) {
                return this.resetAfterDecodeFailure();
            }
            this.expectedSequence++;
            this.missingFrames++;
            this.concealedFrames++;
            this.starvedConcealedFrames++;
            this.bufferUnderruns++;
            this.buffering = true;
            // Uses the last decoded position because no packet is available for this frame.
            return new RemoteFrame(this.lastX, this.lastY, this.lastZ, pcm,
                    concealmentGain(false, this.missingFrames));
        }

        private static double concealmentGain(final boolean recoveredWithFec, final int missingFrames) {
            if (recoveredWithFec) {
                return 1D;
            }
            // The gain is 0.9 to the power of the consecutive missing count, at least 1: the third
            // missing frame in a row plays at 0.729.
            return Math.pow(0.90D, Math.max(1, missingFrames));
        }

        private RemoteFrame resetAfterDecodeFailure() {
            this.decodeFailures++;
            // clear also resets the decoder, so the next packet starts a fresh decode sequence.
            this.clear();
            return null;
        }

        synchronized SpeakerDiagnostics diagnostics() {
            return new SpeakerDiagnostics(
                    this.concealedFrames,
                    this.gapConcealedFrames,
                    this.starvedConcealedFrames,
                    this.fecRecoveredFrames,
                    this.sequenceResyncs,
                    this.bufferUnderruns,
                    this.decodeFailures
            );
        }

        private void rememberPosition(final EncodedFrame frame) {
            this.lastX = frame.x;
            this.lastY = frame.y;
            this.lastZ = frame.z;
            this.hasPosition = true;
        }

        double smoothOcclusion(final double target) {
            // Occlusion rises at 16% and falls at 6.5% per frame, so walls muffle quickly and
            // clear more gradually.
            final double response = target > this.smoothedOcclusion ? 0.16D : 0.065D;
            this.smoothedOcclusion += response * (target - this.smoothedOcclusion);
            return this.smoothedOcclusion;
        }

        double smoothSourceDirectivity(final double target) {
            this.smoothedSourceDirectivity += 0.10D * (target - this.smoothedSourceDirectivity);
            return this.smoothedSourceDirectivity;
        }

        WaterAcoustics smoothWater(final int waterState) {
            // Target muffle and transmission loss for the state come from AcousticModel; both are
            // smoothed with one rate, chosen by whether muffle is rising (18%) or falling (7.5%).
            final double targetMuffle = AcousticModel.targetWaterMuffle(waterState);
            final double targetLoss = AcousticModel.targetWaterTransmissionLoss(waterState);
            final double response = targetMuffle > this.smoothedWaterMuffle ? 0.18D : 0.075D;
            this.smoothedWaterMuffle += response * (targetMuffle - this.smoothedWaterMuffle);
            this.smoothedWaterTransmissionLoss += response * (targetLoss - this.smoothedWaterTransmissionLoss);
            return new WaterAcoustics(this.smoothedWaterMuffle, this.smoothedWaterTransmissionLoss);
        }

        SourcePose smoothPosition(final double x, final double y, final double z) {
            // The first call after a reset jumps straight to the target so a new speaker does not
            // glide in from the origin.
            if (!this.hasSmoothedPosition) {
                this.smoothedX = x;
                this.smoothedY = y;
                this.smoothedZ = z;
                this.hasSmoothedPosition = true;
            } else {
                final double displacementSquared =
                        (x - this.smoothedX) * (x - this.smoothedX)
                                + (y - this.smoothedY) * (y - this.smoothedY)
                                + (z - this.smoothedZ) * (z - this.smoothedZ);
                // Follow normal movement smoothly, but follow teleports immediately.
                final double blend = displacementSquared > 64D ? 1D : 0.38D;
                // A move of more than 8 units (64 squared) is taken at once; smaller moves close
                // 38% of the distance per frame.
                this.smoothedX += (x - this.smoothedX) * blend;
                this.smoothedY += (y - this.smoothedY) * blend;
                this.smoothedZ += (z - this.smoothedZ) * blend;
            }
            return new SourcePose(this.smoothedX, this.smoothedY, this.smoothedZ);
        }

        double smoothAcousticDistance(final double target) {
            // Starts at the first target, then moves 12% of the remaining difference per frame.
            if (!this.hasSmoothedAcousticDistance) {
                this.smoothedAcousticDistance = target;
                this.hasSmoothedAcousticDistance = true;
            } else {
                this.smoothedAcousticDistance += 0.12D * (target - this.smoothedAcousticDistance);
            }
            return this.smoothedAcousticDistance;
        }

        int filter(final int sample, final double alpha) {
            // Two cascaded one-pole low-pass stages for a steeper cutoff.
            this.lowPassSample += alpha * (sample - this.lowPassSample);
            // The second stage filters the first stage's output with the same alpha; the result is
            // truncated to int, and the state persists across frames until clear.
            this.lowPassSampleSecondStage += alpha * (this.lowPassSample - this.lowPassSampleSecondStage);
            return (int) this.lowPassSampleSecondStage;
        }

        StereoSample spatialize(final int sample, final double pan) {
            // The current sample is written to the ring first, so a delay of 0 reads it back
            // unchanged.
            this.spatialDelay[this.spatialDelayIndex] = sample;

            // Target delay scales with pan: a pan of 0.88 aims for 0.88 * 26, about 22.9 samples,
            // and the smoothing moves 8% of the way each sample.
            final double targetDelay = Math.abs(pan) * MAX_INTERAURAL_DELAY_SAMPLES;
            // Interaural delay grows with lateral pan and is smoothed from sample to sample.
            this.smoothedDelaySamples += 0.08D * (targetDelay - this.smoothedDelaySamples);
            final int delaySamples = Math.max(
                    0,
                    Math.min(MAX_INTERAURAL_DELAY_SAMPLES, (int) Math.round(this.smoothedDelaySamples))
            );
            // floorMod keeps the lookback index inside 0..26 when it wraps below zero.
            final int delayedIndex = Math.floorMod(
                    this.spatialDelayIndex - delaySamples,
                    this.spatialDelay.length
            );
            final int delayedSample = this.spatialDelay[delayedIndex];
            this.spatialDelayIndex = (this.spatialDelayIndex + 1) % this.spatialDelay.length;

            // The ear farther from the source receives the delayed sample.
            if (pan > 0D) {
                // A positive pan raises the right gain in mixFrame, so the left ear is the far one
                // and gets the delayed sample.
                return new StereoSample(delayedSample, sample);
            }
            return new StereoSample(sample, delayedSample);
        }

        double previousLeftGain(final double fallback) {
            // The fallback applies until rememberGains first runs, so the first mixed frame is not
            // ramped; clear does not reset these gains.
            return this.hasPreviousGain ? this.lastLeftGain : fallback;
        }

        double previousRightGain(final double fallback) {
            return this.hasPreviousGain ? this.lastRightGain : fallback;
        }

        void rememberGains(final double left, final double right) {
            this.lastLeftGain = left;
            this.lastRightGain = right;
            this.hasPreviousGain = true;
        }
    }
}
