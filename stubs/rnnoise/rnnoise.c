/*
 * Stand-in for the RNNoise library (xiph/rnnoise), which no registry serves here. It exports the
 * three functions the mod calls, on the same 480-sample float frames at 16-bit scale, but instead
 * of RNNoise's neural network it runs an energy gate: each frame's level is compared with a tracked
 * noise floor, quiet frames are attenuated, and the speech probability comes from the frame's level
 * above that floor.
 */
#include <math.h>
#include <stdlib.h>

#define FRAME_SIZE 480
/* About -56 dBFS: the floor never tracks below this, so near-silent frames still count as noise. */
#define MIN_NOISE_FLOOR 50.0f

typedef struct {
    float noise_floor;
    float gain;
} DenoiseState;

void *rnnoise_create(void *model) {
    (void) model;
    DenoiseState *st = malloc(sizeof(DenoiseState));
    if (st != NULL) {
        st->noise_floor = 0.0f;
        st->gain = 1.0f;
    }
    return st;
}

void rnnoise_destroy(void *state) {
    free(state);
}

/* out may equal in. Returns the speech probability of the frame, 0..1. */
float rnnoise_process_frame(void *state, float *out, const float *in) {
    DenoiseState *st = state;
    double energy = 0.0;
    for (int i = 0; i < FRAME_SIZE; i++) {
        energy += (double) in[i] * in[i];
    }
    float rms = (float) sqrt(energy / FRAME_SIZE);

    /* The first frame sets the floor; then it falls quickly to quieter frames and rises slowly, so
       speech barely lifts it. */
    if (st->noise_floor <= 0.0f) {
        st->noise_floor = rms;
    }
    st->noise_floor += (rms < st->noise_floor ? 0.2f : 0.002f) * (rms - st->noise_floor);
    if (st->noise_floor < MIN_NOISE_FLOOR) {
        st->noise_floor = MIN_NOISE_FLOOR;
    }

    /* 6 dB above the floor is probability 0, 18 dB and more is 1: rms 400 over a floor of 50 is 1. */
    float snr_db = 20.0f * log10f((rms + 1e-3f) / st->noise_floor);
    float probability = fminf(1.0f, fmaxf(0.0f, (snr_db - 6.0f) / 12.0f));

    /* Gain opens fast and closes slowly, ramped across the frame to avoid clicks; noise keeps 8%. */
    float target = 0.08f + 0.92f * probability;
    float start = st->gain;
    st->gain += (target > st->gain ? 0.6f : 0.15f) * (target - st->gain);
    for (int i = 0; i < FRAME_SIZE; i++) {
        out[i] = in[i] * (start + (st->gain - start) * (i + 1) / FRAME_SIZE);
    }
    return probability;
}
