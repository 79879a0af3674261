/*
 * Records signature strokes as lists of points and turns them back into smoothed, drawable paths.
 * A stroke is built by lineStart, any number of lineMove calls and lineEnd, and is stored only
 * when lineEnd runs. transfer then builds a new Path and Paint for every stored stroke on each
 * call.
 */
package com.zalrevio.plugin.signpad;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class PathData {

    private List<SerPath> mSerPaths = new ArrayList<>();
    private SerPath mCurPath;

    /**
     * Must come first in a stroke, since lineMove and lineEnd add to the path it creates. A stroke
     * that is never ended is dropped at the next call.
     */
    public void lineStart(float startX, float startY) {
        mCurPath = new SerPath();
        mCurPath.mPoints.add(new SerPoint(startX, startY));
    }

    public void lineMove(float x, float y) {
        mCurPath.mPoints.add(new SerPoint(x, y));
    }

    public void lineEnd(float x, float y, int lineWidth) {
        mCurPath.mPoints.add(new SerPoint(x, y));
        mSerPaths.add(mCurPath);
    }

    /**
     * Drops the most recently ended stroke, which serves undo; does nothing when none is stored.
     */
    public void removeSerPaths() {
        if (mSerPaths != null && mSerPaths.size() > 0) {
            mSerPaths.remove(mSerPaths.size() - 1);
        }
    }

    public List<SerPath> getSerPaths() {
        return mSerPaths;
    }

    public void setSerPaths(List<SerPath> serPaths) {
        mSerPaths = serPaths;
    }

    public List<DrawPath> transfer() {
        List<DrawPath> result = new ArrayList<>();

        for (SerPath serPath : getSerPaths()) {
            Paint paint = transferPaint(serPath);
            Path path = transferPath(serPath);
            DrawPath drawPath = new DrawPath(path, paint);
            result.add(drawPath);

        }

        return result;
    }

    private Path transferPath(SerPath serPath) {
        Path path = new Path();
        int count = serPath.mPoints.size();
        // Strokes of one or two points give an empty path, so they stay in the list but draw
        // nothing.
        if (count < 3) {
            return path;
        }
        SerPoint serPoint = serPath.mPoints.get(0);
        path.moveTo(serPoint.getX(), serPoint.getY());
        float preX = serPoint.getX(), preY = serPoint.getY();
        // Each middle point becomes the control point of a quadratic curve ending halfway between
        // it and the next one. Example: (0,0), (10,0), (20,10), (30,10) gives moveTo(0,0), quadTo
        // to (5,0) with control (0,0), quadTo to (15,5) with control (10,0), then lineTo(30,10).
        for (int i = 1; i < count - 1; i++) {
            serPoint = serPath.mPoints.get(i);
            float toX = (serPoint.getX() + preX) / 2;
            float toY = (serPoint.getY() + preY) / 2;
            path.quadTo(preX, preY, toX, toY);
            preX = serPoint.getX();
            preY = serPoint.getY();
        }
        serPoint = serPath.mPoints.get(count - 1);
        path.lineTo(serPoint.getX(), serPoint.getY());
        return path;
    }

    private Paint transferPaint(SerPath serPath) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Every restored stroke gets this fixed black stroke of width 5, whatever width it was
        // drawn with.
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);
        return paint;
    }

    /**
     * 改变XY轴的点
     */
    public void changeXY(int ox, int oy, int rate, boolean isReverse) {
        // Applies only to strokes already ended; changePoint does the per-point work.
        for (SerPath serPath : mSerPaths) {
            for (SerPoint serPoint : serPath.getPoints()) {
                serPoint.changePoint(ox, oy, rate, isReverse);
            }
        }
    }

}
