/*
 * Feeds KalmanFilter 120 readings of a 2.5-per-step climb from 1000 with Gaussian noise of
 * deviation 3, and expects it near the true 1300 and rate 2.5.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class KalmanFilterTest {

    @Test
    public void followsASteadyClimbFromNoisyReadings() {
        KalmanFilter filter = new KalmanFilter(0.01);
        filter.reset(1000);
        // The fixed seed makes the noise, and so the result, the same on every run.
        Random noise = new Random(7);
        for (int t = 1; t <= 120; t++)
            filter.update(1000 + 2.5 * t + noise.nextGaussian() * 3, 9, 1);
        assertEquals(1300, filter.getXAbs(), 3);
        assertEquals(2.5, filter.getXVel(), 0.3);
    }
}
