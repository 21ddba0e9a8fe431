package com.torvera.beaconapp.sdk.model;

import java.util.LinkedList;

/**
 * Mean of the last {@code period} values added; before that many have come, of those seen so far.
 */
public class SimpleMovingAverage {

    private final LinkedList<Double> mWindow = new LinkedList<>();
    private final int mPeriod;
    private double mSum;

    public SimpleMovingAverage(int period) {
        mPeriod = period;
    }

    public void addData(double value) {
        mWindow.add(value);
        mSum += value;
        // Window of period 3 after adding 1, 2, 3, 4: holds 2, 3, 4, sum 9, mean 3. A period below
        // 1 keeps nothing, so the mean stays 0.
        if (mWindow.size() > mPeriod) {
            mSum -= mWindow.removeFirst();
        }
    }

    public double getMean() {
        return mWindow.isEmpty() ? 0 : mSum / mWindow.size();
    }
}
