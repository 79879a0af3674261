package com.zalrevio.plugin.signpad;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A recorded stroke: its points in order. */
public class SerPath implements Serializable {
    public List<SerPoint> mPoints = new ArrayList<>();

    public List<SerPoint> getPoints() {
        return mPoints;
    }
}
