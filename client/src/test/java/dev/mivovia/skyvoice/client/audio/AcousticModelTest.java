/*
 * Checks the static acoustic curves in AcousticModel mainly by shape and order: gains start at one
 * and fall, the filter cutoff drops as any input rises, and water state, facing and occlusion map
 * to bounded values. Only a few anchor points are compared exactly, such as directivity at dot 1,
 * 0 and -1, and one grazed edge costing 0.1.
 */
package dev.mivovia.skyvoice.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

class AcousticModelTest {
    /**
     * gain(0) must be exactly 1, then values at 0.05 steps up to 1 must fall strictly and never go
     * below zero.
     */
    private static void assertFallsWithinUnitRange(final DoubleUnaryOperator gain, final String name) {
        assertEquals(1.0, gain.applyAsDouble(0), name);
        double previous = 1.0;
        // The bound 1.0001 absorbs rounding from adding 0.05 twenty times, so an input of about
        // 1.0 is still sampled.
        for (double input = 0.05; input <= 1.0001; input += 0.05) {
            final double value = gain.applyAsDouble(input);
            assertTrue(value < previous && value >= 0, name + " at " + input);
            previous = value;
        }
    }

    @Test
    void gainsStartAtOneAndFallWithoutGoingNegative() {
        assertFallsWithinUnitRange(AcousticModel::wallGain, "wall");
        assertFallsWithinUnitRange(AcousticModel::sourceGain, "source");
        assertFallsWithinUnitRange(AcousticModel::waterGain, "water");
    }

    @Test
    void cutoffIsAboveSpeechWhenOpenAndFallsWithDistanceWallsAndWater() {
        final double open = AcousticModel.cutoffHz(0, 0, 0);
        assertTrue(open > 8_000, "open " + open);
        assertTrue(AcousticModel.cutoffHz(1, 0, 0) < open);
        assertTrue(AcousticModel.cutoffHz(0, 0.6, 0) < AcousticModel.cutoffHz(0, 0.3, 0));
        // The third cutoff argument takes a water muffle value, and state 1's muffle must pull the
        // cutoff under 2 kHz.
        assertTrue(AcousticModel.cutoffHz(0, 0, AcousticModel.targetWaterMuffle(1)) < 2_000);
        assertTrue(AcousticModel.cutoffHz(1, 1, 1) > 0);
        // onePoleAlpha must map any of these cutoffs into the open interval (0, 1), and a higher
        // cutoff gives a larger alpha.
        final double sharp = AcousticModel.onePoleAlpha(open);
        final double dull = AcousticModel.onePoleAlpha(AcousticModel.cutoffHz(1, 1, 1));
        assertTrue(0 < dull && dull < sharp && sharp < 1);
        assertTrue(AcousticModel.sourceOcclusion(1) > AcousticModel.sourceOcclusion(0));
    }

    @Test
    void waterStatesMuffleTheSurfaceMostAndDryNotAtAll() {
        // Water state 0 adds neither muffle nor loss; states 1 and 2 muffle equally, and state 3
        // loses less than state 1.
        assertEquals(0.0, AcousticModel.targetWaterMuffle(0));
        assertEquals(0.0, AcousticModel.targetWaterTransmissionLoss(0));
        assertEquals(AcousticModel.targetWaterMuffle(1), AcousticModel.targetWaterMuffle(2));
        assertTrue(AcousticModel.targetWaterMuffle(3) > 0);
        assertTrue(AcousticModel.targetWaterTransmissionLoss(1) > AcousticModel.targetWaterTransmissionLoss(3));
    }

    @Test
    void directivityMapsFacingToZeroAndAwayToOne() {
        // These points fit (1 - dot) / 2, and a dot just below -1 from rounding is clamped to 1.
        assertEquals(0.0, AcousticModel.sourceDirectivityFromDot(1));
        assertEquals(1.0, AcousticModel.sourceDirectivityFromDot(-1));
        assertEquals(0.5, AcousticModel.sourceDirectivityFromDot(0));
        assertEquals(1.0, AcousticModel.sourceDirectivityFromDot(-1.0000001));
    }

    @Test
    void occlusionRulesMatchTheRouteSearchThresholds() {
        assertEquals(0.0, AcousticModel.pathOcclusion(0, 0));
        // The message ties this value to the detour search, so a single block must cost at least
        // 0.28.
        assertTrue(AcousticModel.pathOcclusion(1, 1) >= 0.28, "one block must start a detour search");
        assertTrue(AcousticModel.pathOcclusion(20, 5) <= 1);
        // A leg that grazes one edge costs 0.1, so two such legs (0.19) still pass the 0.22 limit.
        assertEquals(0.1, AcousticModel.pathOcclusion(0, 1), 1e-9);
        assertTrue(AcousticModel.pathOcclusion(0.2, 0) < 0.22);

        // Six equally blocked rays combine to that same value. One clear ray among six must bring
        // the result below the 5/6 plain mean, so an open path counts for more than its share.
        final double blocked = AcousticModel.pathOcclusion(1, 1);
        assertEquals(blocked, AcousticModel.combineRays(new double[] {blocked, blocked, blocked, blocked, blocked,
                blocked}), 1e-9);
        final double oneClear = AcousticModel.combineRays(new double[] {0, blocked, blocked, blocked, blocked, blocked});
        assertTrue(oneClear < blocked * 5 / 6, "an open edge lets sound through: " + oneClear);

        // A short detour must cost more than 0.1 but less than 0.88 of straight blockage. Raising
        // either the second argument (0.1 to 0.4) or the third (0.5 to 1.5) makes it worse, and
        // propagationScore orders the two cases the same way.
        final double detour = AcousticModel.diffractionOcclusion(0.1, 0.1, 0.5);
        assertTrue(detour > 0.1 && detour < blocked * 0.88, "a short detour around a wall wins: " + detour);
        assertTrue(AcousticModel.diffractionOcclusion(0.1, 0.4, 0.5) > detour);
        assertTrue(AcousticModel.diffractionOcclusion(0.1, 0.1, 1.5) > detour);
        assertTrue(AcousticModel.propagationScore(detour, 0.1, 0.5) < AcousticModel.propagationScore(detour, 0.4, 1.5));
    }
}
