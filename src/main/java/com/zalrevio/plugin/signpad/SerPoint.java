package com.zalrevio.plugin.signpad;

import java.io.Serializable;

/** A recorded point of a stroke. */
public class SerPoint implements Serializable {
    private float x;
    private float y;

    public SerPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Scales the point by rate and moves it by (ox, oy); isReverse undoes exactly that.
     */
    public void changePoint(int ox, int oy, int rate, boolean isReverse) {
        if (isReverse) {
            x = (x - ox) / rate;
            y = (y - oy) / rate;
        } else {
            x = x * rate + ox;
            y = y * rate + oy;
        }
    }
}
