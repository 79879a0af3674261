/*
 * Draws a signature from touch input. Each gesture builds a Path that onDraw shows live, and a
 * finished gesture with movement is kept in savePath and recorded as points in mPathData.
 * onAttachedToWindow gives the view a fresh PathData on every attach, so strokes are lost on
 * re-attach unless setPathData is called afterwards. redrawOnBitmap and getBitmap render the kept
 * strokes into a new offscreen bitmap of the view's current size.
 */
package com.zalrevio.plugin.signpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps strokes twice: as DrawPath objects for drawing and in PathData as points. undo and clear
 * change both.
 */
public class SignPadView extends ImageView {

    private Bitmap mBitmap;
    /** The bitmap handed in through setBitmap, which the view never recycles. */
    private Bitmap mCallerBitmap;
    private Canvas mCanvas;

    private Path mPath;
    private Paint mPaint;
    /**
     * Last point added to the live path; touch_move measures distance from here.
     */
    private float mX, mY;
    /**
     * Distance in pixels a finger must move on either axis before the live path gets a new curve
     * segment.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Bounds of every move point seen since the view was created; nothing shown resets them.
     */
    private int minX = Integer.MAX_VALUE, maxX = 0, minY = Integer.MAX_VALUE, maxY = 0;
    private DrawPath mDrawPath;

    /**
     * Finished strokes in drawing order; undo takes from the end.
     */
    private List<DrawPath> savePath;
    private boolean mHasMove = false;
    private PathData mPathData;

    public SignPadView(Context context) {
        super(context);
        init();
    }

    public SignPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(8);
        // This canvas has no bitmap until setBitmap or redrawOnBitmap gives it one.
        savePath = new ArrayList<DrawPath>();
        mCanvas = new Canvas();
    }

    public void setPathData(PathData pathData) {
        mPath = new Path();
        mPathData = pathData;
        // The kept strokes are rebuilt from the point data, so they take PathData's paint rather
        // than mPaint.
        savePath = mPathData.transfer();
        invalidate();
    }

    public PathData getPathData() {
        return mPathData;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mCallerBitmap = bitmap;
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setPathData(new PathData());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // mBitmap stays null until setBitmap, redrawOnBitmap or getBitmap runs. A bitmap that the
        // caller handed in through setBitmap stays the caller's to recycle.
        if (mBitmap != null && mBitmap != mCallerBitmap) {
            mBitmap.recycle();
        }
    }

    public boolean isEmpty() {
        // transfer builds a path for each stored stroke, so any stroke finished after a move makes
        // this false.
        return mPathData == null || mPathData.transfer().isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white fill comes first, then finished strokes, then the stroke still under the
        // finger.
        canvas.drawColor(Color.WHITE);
        for (DrawPath drawPath : savePath) {
            canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
        }
        if (mPath != null) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(mY - y);

        // Moves under the tolerance on both axes are skipped here but still recorded in PathData.
        // Example: from (10,10), a move to (12,13) is skipped, while a move to (12,15) adds a
        // curve to (11,12.5) and makes (12,15) the new last point.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        // Ends the live path at the last accepted point, not the lift-off point, so movement under
        // the tolerance at the very end is not drawn.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // mDrawPath shares the Path object just finished, so the stroke stays drawable after mPath
        // is cleared. A tap with no move is kept neither here nor in PathData.
        if (mHasMove) {
            savePath.add(mDrawPath);
        }
        // kill this so we don't double draw
        mPath = null;
    }

    public void undo() {
        // PathData and savePath each drop their last stroke. The bitmap is rebuilt only when
        // savePath had one.
        mPathData.removeSerPaths();
        if (savePath != null && savePath.size() > 0) {
            savePath.remove(savePath.size() - 1);
            redrawOnBitmap();
        }

    }

    public void clear() {
        mPathData.getSerPaths().clear();
        if (savePath != null && savePath.size() > 0) {
            savePath.clear();
            redrawOnBitmap();
        }
    }

    private void redrawOnBitmap() {
        try {
            // A new bitmap the size of the view replaces mBitmap each time. A view with zero width
            // or height makes createBitmap throw, which is caught and printed.
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);

            Iterator<DrawPath> iter = savePath.iterator();
            while (iter.hasNext()) {
                DrawPath drawPath = iter.next();
                mCanvas.drawPath(drawPath.getPath(), drawPath.getPaint());
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<DrawPath> getDrawPath() {
        return savePath;
    }

    public void setDrawPath(List<DrawPath> list) {
        // doDraw draws mBitmap, so a bitmap must already be set through setBitmap or
        // redrawOnBitmap before this call.
        savePath = list;
        doDraw(mCanvas);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returning true below keeps the rest of the gesture, the move and up events, coming to
        // this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHasMove = false;
                mPath = new Path();
                // mDrawPath holds the same Path and the shared mPaint, so every kept stroke is
                // drawn with whatever mPaint holds at draw time.
                mDrawPath = new DrawPath(mPath, mPaint);
                if (mPathData != null) {
                    mPathData.lineStart(x, y);
                }
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mHasMove = true;
                if (x < minX) {
                    minX = (int) x;
                }
                if (x > maxX) {
                    maxX = (int) x;
                }
                if (y < minY) {
                    minY = (int) y;
                }
                if (y > maxY) {
                    maxY = (int) y;
                }
                touch_move(x, y);
                if (mPathData != null) {
                    mPathData.lineMove(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                // A gesture with no move is not ended in PathData either, so its started stroke is
                // dropped at the next ACTION_DOWN.
                if (mPathData != null && mHasMove) {
                    mPathData.lineEnd(x, y, mPaint.getColor());
                }
                invalidate();
                break;
        }
        return true;
    }

    public void doDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        for (DrawPath drawPath : savePath) {
            canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
        }
        // The stored bitmap is drawn over the strokes at the top-left corner.
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    public Bitmap getBitmap() {
        // Strokes are drawn onto a fresh bitmap of the current view size, which becomes mBitmap,
        // and a bitmap cut from it at the same size is returned.
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        doDraw(new Canvas(mBitmap));
        return Bitmap.createBitmap(mBitmap, 0, 0, getWidth(), getHeight());
    }

}
