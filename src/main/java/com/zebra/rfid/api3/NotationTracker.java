/*
 * Turns RSSI readings into a smoothed score that reaches 100 at -40 dBm. addRssi converts each
 * reading and keeps a window of seven entries. getNotation injects zeros when no readings arrived
 * since its last call, then computes a recency-weighted average that favours entries above the
 * previous score. purge resets everything, so getNotation returns 0 until the next reading.
 */
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

class NotationTracker {
    private static final int N_ENTRIES = 7;
    /**
     * Weight of the group at or below the previous score when both groups are non-empty. The
     * higher group gets the remaining 0.6.
     */
    private static final float SCORE_SPLIT = 0.4f;
    private static final short REF_RSSI = -40;
    /**
     * Each older entry in a group is divided by a further 1.15.
     */
    private static final float HISTORICAL_POWER = 1.15f;
    private final List<Short> notationList;
    private int updateCounter = 0;
    private float lastNotation = -1f;
    private boolean firstRead = false;

    NotationTracker() {
        notationList = new ArrayList<>();
    }

    synchronized void addRssi(short rssi) {
        firstRead = true;
        // Example: rssi -55 gives delta 15 and notation 70. Readings stronger than -40 give scores
        // above 100.
        final short deltaRssi = (short) (REF_RSSI - rssi);
        final short notation = (short) (100 - 2 * deltaRssi);

        if (!notationList.isEmpty()) {
            notationList.remove(0);
        }

        // The first reading fills all seven slots with its value. Later readings drop the oldest
        // entry and append one, so the list always holds seven.
        for (int i = notationList.size(); i < N_ENTRIES; ++i) {
            notationList.add(notation);
        }

        ++updateCounter;
    }

    synchronized void purge() {
        updateCounter = 0;
        notationList.clear();
        lastNotation = -1f;
        firstRead = false;
    }

    private float computeNotationScore() {
        final List<Short> lowerNotations = new ArrayList<>();
        final List<Short> higherNotations = new ArrayList<>();
        for (short i: notationList) {
            if (i <= lastNotation)
                lowerNotations.add(i);
            else
                higherNotations.add(i);
        }

        float lowerScore = 0;
        float lowerScale = 1;
        final int lowLen = lowerNotations.size();
        for (int i = 0; i < lowLen; ++i) {
            // Walks from the newest entry, at the list's end, backward. The newest has weight 1,
            // the next 1/1.15, and so on.
            lowerScore += lowerNotations.get(lowLen - i - 1) / lowerScale;
            lowerScale *= HISTORICAL_POWER;
        }
        // lowerScale is now 1.15^n, so this divides by the sum of the weights and gives a weighted
        // average. Example: [60, 80] gives (80 + 60/1.15) × 0.5349 ≈ 70.7. An empty group yields
        // NaN here, but that value is never returned.
        lowerScore *= (1 - 1 / HISTORICAL_POWER) / (1 - 1 / lowerScale);

        float higherScore = 0;
        float higherScale = 1;
        final int highLen = higherNotations.size();
        for (int i = 0; i < highLen; ++i) {
            higherScore += higherNotations.get(highLen - i - 1) / higherScale;
            higherScale *= HISTORICAL_POWER;
        }
        higherScore *= (1 - 1 / HISTORICAL_POWER) / (1 - 1 / higherScale);

        if (lowerNotations.isEmpty()) {
            return higherScore;
        } else if (higherNotations.isEmpty()) {
            return lowerScore;
        } else {
            return lowerScore * SCORE_SPLIT + higherScore * (1 - SCORE_SPLIT);
        }
    }

    float getNotation() {
        synchronized (this) {
            if (!firstRead) {
                return 0.f;
            }

            if (updateCounter == 0) {
                // ceil(7/3) = 3, so the three oldest entries are replaced by zeros, pulling the
                // score down when readings stop.
                final int maxZeros = (int) Math.ceil((N_ENTRIES + 0.) / 3);
                for (int i = 0; i < maxZeros; ++i) {
                    notationList.remove(0);
                    notationList.add((short) 0);
                }
            }

            updateCounter = 0;
            // The next score splits the entries at this one.
            lastNotation = computeNotationScore();
            return lastNotation;
        }
    }
}
