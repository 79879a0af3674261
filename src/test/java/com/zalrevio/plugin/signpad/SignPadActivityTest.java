/*
 * Opens SignPadActivity from a launched host with an output path, draws by dispatching touch
 * events to its sign_pad view, clicks its buttons by resource name, and records each SignEvent
 * posted on the default EventBus. The first test covers undo, clear and a PNG written at the path.
 * The second covers an empty pad, a path that lies under a plain file, and back. The third drives
 * PathData directly, without the activity.
 */
package com.zalrevio.plugin.signpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivania.mingyuanwisdomspace.AppStart;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignPadActivityTest {
    /**
     * Filled by onSignEvent; each entry is the event code alone, or the code, a space and obj when
     * obj is not null, e.g. "2 " followed by the PNG path.
     */
    private final List<String> events = new ArrayList<>();
    private SignPadActivity activity;

    @Subscribe
    public void onSignEvent(SignEvent event) {
        events.add(event.code + (event.obj == null ? "" : " " + event.obj));
    }

    @Before
    public void register() {
        // Registering before each test and unregistering after keeps a finished test instance from
        // collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private void open(String path) throws Exception {
        Activity host = AppStart.launch();
        SignPadActivity.start(host, path);
        // SignPadActivity.start only starts an intent from the host; the test takes that intent
        // from the host's shadow and builds the activity with it through setup.
        activity = Robolectric.buildActivity(SignPadActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Coordinates come in x,y pairs: the first pair is the down event, each further pair a move,
     * and the last pair is also the up event, so a single pair gives a down and an up at one
     * point.
     */
    private void stroke(float... xy) {
        SignPadView pad = activity.findViewById(id("sign_pad"));
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void click(String name) throws Exception {
        activity.findViewById(id(name)).performClick();
        AppStart.settle();
    }

    @Test
    public void signUndoClearAndSubmitAPng() throws Exception {
        // The folders "sign/a" don't exist yet, and the test still expects the PNG to be readable
        // there after submit.
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sign/a/b.png");
        open(out.getPath());
        SignPadView pad = activity.findViewById(id("sign_pad"));
        stroke(10, 10, 60, 60, 120, 20);
        stroke(10, 100, 200, 100);
        // A tap is no stroke, so undo takes the last one drawn.
        stroke(150, 150);
        click("undo");
        assertEquals(1, pad.getDrawPath().size());
        click("clear");
        assertTrue(pad.isEmpty());
        stroke(20, 20, 80, 80, 160, 40);
        click("submit");
        // Submit leads to code 1, code 2 carrying the written path, and code 4; in the other test
        // code 1 is already present after an empty submit.
        assertEquals(Arrays.asList("1", "2 " + out.getPath(), "4"), events);
        assertTrue(activity.isFinishing());
        Bitmap png = BitmapFactory.decodeFile(out.getPath());
        assertEquals(pad.getWidth(), png.getWidth());
        // (150, 200) lies away from the last stroke and must be white background; (50, 50) lies
        // between that stroke's first two points (20, 20) and (80, 80) and must be black.
        assertEquals(Color.WHITE, png.getPixel(150, 200));
        assertEquals(Color.BLACK, png.getPixel(50, 50));
    }

    @Test
    public void emptyPadUnwritablePathAndBack() throws Exception {
        File blocker = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blocker");
        // A plain file named blocker makes "blocker/sign.png" a path whose parent is a file, so
        // the PNG cannot be written.
        assertTrue(blocker.createNewFile());
        open(new File(blocker, "sign.png").getPath());
        click("submit");
        assertEquals("请签名", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1"), events);

        stroke(20, 20, 80, 80);
        click("submit");
        assertEquals(2, events.size());
        // The failed write posts code 3 with an object, the submit button stays visible and the
        // activity stays open, so back is still there to post code 4.
        assertTrue(events.get(1).startsWith("3 "));
        assertEquals(View.VISIBLE, activity.findViewById(id("submit")).getVisibility());
        assertFalse(activity.isFinishing());

        click("back");
        assertEquals("4", events.get(2));
    }

    @Test
    public void pathDataRecordsStrokesAsCurves() {
        // lineStart, lineMove and lineEnd record one stroke; a stroke from (5, 5) straight to (6,
        // 6) still adds a second entry, but its path is empty.
        PathData data = new PathData();
        data.lineStart(0, 0);
        data.lineMove(10, 0);
        data.lineEnd(10, 10, 0);
        data.lineStart(5, 5);
        data.lineEnd(6, 6, 0);
        List<DrawPath> paths = data.transfer();
        assertEquals(2, paths.size());
        assertTrue(paths.get(1).getPath().isEmpty());
        RectF bounds = new RectF();
        paths.get(0).getPath().computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 10, 10), bounds);

        // With false, the bounds (0, 0, 10, 10) become (5, 5, 25, 25), each coordinate times 2
        // plus 5; with true the same numbers map back, (5 − 5) / 2 = 0 and (25 − 5) / 2 = 10.
        data.changeXY(5, 5, 2, false);
        data.transfer().get(0).getPath().computeBounds(bounds, true);
        assertEquals(new RectF(5, 5, 25, 25), bounds);
        data.changeXY(5, 5, 2, true);
        data.transfer().get(0).getPath().computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 10, 10), bounds);

        // Three removals on two recorded strokes leave the list empty, and the third removal on an
        // already empty list does not throw.
        data.removeSerPaths();
        data.removeSerPaths();
        data.removeSerPaths();
        assertTrue(data.transfer().isEmpty());
    }
}
