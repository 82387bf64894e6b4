package dev.mivovia.skyvoice.client.audio;

public final class AcousticModel {
    private AcousticModel() {
    }

    public static double wallGain(final double occlusion) { throw new UnsupportedOperationException("TODO"); }
    public static double sourceGain(final double sourceDirectivity) { throw new UnsupportedOperationException("TODO"); }
    public static double waterGain(final double transmissionLoss) { throw new UnsupportedOperationException("TODO"); }
    public static double sourceOcclusion(final double sourceDirectivity) { throw new UnsupportedOperationException("TODO"); }
    public static double cutoffHz(final double distanceRatio, final double occlusion, final double waterMuffle) { throw new UnsupportedOperationException("TODO"); }
    public static double onePoleAlpha(final double cutoffHz) { throw new UnsupportedOperationException("TODO"); }
    public static double targetWaterMuffle(final int waterState) { throw new UnsupportedOperationException("TODO"); }
    public static double targetWaterTransmissionLoss(final int waterState) { throw new UnsupportedOperationException("TODO"); }
    public static double sourceDirectivityFromDot(final double facingDot) { throw new UnsupportedOperationException("TODO"); }
    public static double pathOcclusion(final double equivalentSolidBlocks, final int barriers) { throw new UnsupportedOperationException("TODO"); }
    public static double combineRays(final double[] rays) { throw new UnsupportedOperationException("TODO"); }
    public static double diffractionOcclusion(final double segmentOcclusion, final double excessRatio, final double bendRadians) { throw new UnsupportedOperationException("TODO"); }
    public static double propagationScore(final double occlusion, final double excessRatio, final double bendRadians) { throw new UnsupportedOperationException("TODO"); }
}
