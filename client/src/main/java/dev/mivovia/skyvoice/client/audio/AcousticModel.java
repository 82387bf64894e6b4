package dev.mivovia.skyvoice.client.audio;

/**
 * Stateless acoustic math shared by the ray tracer in SkyVoiceClient and the mixers in AudioEngine.
 * Occlusion, directivity, muffle and transmission loss all run from 0 (none) to 1 (full).
 */
public final class AcousticModel {
    private static final double SAMPLE_RATE = 48_000D;
    /** Energy kept per block of masonry-equivalent solid: exp(-0.8) = 0.45. */
    private static final double SOLID_ABSORPTION_PER_BLOCK = 0.8D;
    /** Each separate barrier reflects 10%, so a leg that only grazes one edge costs 0.1. */
    private static final double BARRIER_TRANSMISSION = 0.9D;
    private static final double OPEN_CUTOFF_HZ = 16_000D;
    private static final double MIN_CUTOFF_HZ = 250D;
    /** Full occlusion or full water muffle multiplies the cutoff by this: 16 kHz becomes 320 Hz. */
    private static final double MUFFLED_CUTOFF_RATIO = 0.02D;

    private AcousticModel() {
    }

    /** Full occlusion keeps 15% of the level; one stone block (0.60) keeps 0.49. */
    public static double wallGain(final double occlusion) {
        return Math.max(0D, 1D - 0.85D * occlusion);
    }

    /** A speaker facing straight away (1) is 35% quieter, one facing sideways (0.5) 17.5%. */
    public static double sourceGain(final double sourceDirectivity) {
        return Math.max(0D, 1D - 0.35D * sourceDirectivity);
    }

    /** Transmission loss is the fraction of level lost: the surface loss 0.6 keeps 0.4. */
    public static double waterGain(final double transmissionLoss) {
        // A loss above 1 gives silence rather than a negative gain.
        return Math.max(0D, 1D - transmissionLoss);
    }

    /** The high frequencies of a voice go forward, so facing away adds 0.25 occlusion to the low-pass. */
    public static double sourceOcclusion(final double sourceDirectivity) {
        return 0.25D * sourceDirectivity;
    }

    /**
     * 16 kHz when open and near, halved at the edge of range, and scaled by 0.02^occlusion and
     * 0.02^muffle. Example: one stone block (0.60) at half range gives 12 kHz × 0.097 = 1.17 kHz.
     */
    public static double cutoffHz(final double distanceRatio, final double occlusion, final double waterMuffle) {
        // A distance ratio above 2 makes this factor negative, and the floor below then returns
        // 250 Hz.
        final double cutoff = OPEN_CUTOFF_HZ * (1D - 0.5D * distanceRatio)
                * Math.pow(MUFFLED_CUTOFF_RATIO, occlusion) * Math.pow(MUFFLED_CUTOFF_RATIO, waterMuffle);
        // Without this floor, full occlusion and full muffle at the edge of range give 8 kHz ×
        // 0.02 × 0.02 = 3.2 Hz.
        return Math.max(MIN_CUTOFF_HZ, cutoff);
    }

    /** One-pole coefficient at 48 kHz: 16 kHz gives 0.88, 1 kHz gives 0.12. */
    public static double onePoleAlpha(final double cutoffHz) {
        // At the 250 Hz floor this gives 0.032. It stays between 0 and 1 for any cutoff of 0 or
        // more.
        return 1D - Math.exp(-2D * Math.PI * cutoffHz / SAMPLE_RATE);
    }

    /** 0 dry; 1 or 2 (a water surface between the two) 0.8; 3 (both under water) 0.6. */
    public static double targetWaterMuffle(final int waterState) {
        return switch (waterState) {
            case 1, 2 -> 0.8D;
            case 3 -> 0.6D;
            // Any other state, negative ones included, counts as dry.
            default -> 0D;
        };
    }

    /** The surface reflects most of the sound (0.6 lost); water itself carries it well (0.2 lost). */
    public static double targetWaterTransmissionLoss(final int waterState) {
        return switch (waterState) {
            case 1, 2 -> 0.6D;
            case 3 -> 0.2D;
            default -> 0D;
        };
    }

    /** Dot 1 (facing) gives 0, dot 0 (sideways) 0.5, dot -1 (facing away) 1. */
    public static double sourceDirectivityFromDot(final double facingDot) {
        // The clamp keeps directivity within 0 to 1 when a rounded dot product strays past ±1.
        return (1D - Math.max(-1D, Math.min(1D, facingDot))) * 0.5D;
    }

    /**
     * 1 - exp(-0.8 × solid) × 0.9^barriers. Examples: one stone block 1 - 0.449 × 0.9 = 0.60, two
     * blocks 0.82, a glass pane (0.125 × 0.70 solid) 0.16, a grazed edge 0.1, open air 0.
     */
    public static double pathOcclusion(final double equivalentSolidBlocks, final int barriers) {
        return 1D - Math.exp(-SOLID_ABSORPTION_PER_BLOCK * equivalentSolidBlocks) * Math.pow(BARRIER_TRANSMISSION, barriers);
    }

    /**
     * Half the clearest ray plus half the mean. Example: one clear ray and five through a stone
     * block (0.60) give 0.5 × 0 + 0.5 × 0.50 = 0.25, under the 0.28 that starts a detour search.
     */
    public static double combineRays(final double[] rays) {
        // Starts at 1, the highest occlusion, so any ray lowers it.
        double clearest = 1D;
        double sum = 0D;
        for (final double ray : rays) {
            clearest = Math.min(clearest, ray);
            sum += ray;
        }
        // Needs at least one ray: an empty array divides 0 by 0, so the result is NaN and the max
        // and min clamps elsewhere pass it through.
        return 0.5D * clearest + 0.5D * sum / rays.length;
    }

    /**
     * The legs' occlusion plus a loss of exp(-(0.8 × excess + 0.25 × bend)). Example: a door 2.8
     * blocks beside a 10-block line (excess 0.15, bend 1.02 rad) with clear legs gives 0.31, which
     * beats one stone block's 0.60 × 0.88 = 0.52.
     */
    public static double diffractionOcclusion(final double segmentOcclusion, final double excessRatio, final double bendRadians) {
        // Clear legs with no excess and no bend return exactly 0. A detour never scores below its
        // legs' occlusion when excess and bend are 0 or more.
        return 1D - (1D - segmentOcclusion) * Math.exp(-(0.8D * excessRatio + 0.25D * bendRadians));
    }

    /**
     * Occlusion plus 0.3 × excess, since a longer path also loses proximity gain, plus 0.05 × bend
     * so a straighter detour moves the apparent source less. Example: 0.31 + 0.044 + 0.051 = 0.41.
     */
    public static double propagationScore(final double occlusion, final double excessRatio, final double bendRadians) {
        return occlusion + 0.3D * excessRatio + 0.05D * bendRadians;
    }
}
