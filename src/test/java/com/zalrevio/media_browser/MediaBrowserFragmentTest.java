/*
 * Drives MediaBrowserFragment inside a Robolectric FragmentActivity and checks its views and the
 * MediaEvent codes it posts. The test registers itself on the default EventBus, so onMediaEvent
 * records each answer in events as "code" or "code obj", and the tests compare that list in order.
 * open must follow setUp: it fills the static source list, adds the fragment with commitNow and
 * settles, so the pager and its pages exist before view and text look up ids by resource name in
 * root. A local HttpServer serves bytes for the download case when a test starts one, and tearDown
 * stops it.
 */
package com.zalrevio.media_browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.mivania.mingyuanwisdomspace.AppStart;
import com.sun.net.httpserver.HttpServer;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.bean.TextPropertyConfig;
import com.zalrevio.media_browser.event.MediaEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaBrowserFragmentTest {
    /**
     * Answers in arrival order. Tests compare the whole list or read it by index, so one extra
     * event shifts every later index.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity host;
    /**
     * The browser's current view, taken again after each open and after the back-stack round trip
     * so lookups never reach a destroyed view.
     */
    private View root;
    /**
     * Stays null unless the save test starts it, and tearDown stops it only then.
     */
    private HttpServer server;

    @Subscribe
    public void onMediaEvent(MediaEvent event) {
        // The replace test posts code 9 itself, so it is skipped to keep only the fragment's
        // answers. For example, code 8 with obj 2 is stored as "8 2", and code 1 with a null obj
        // as "1".
        if (event.code != 9) {
            events.add(event.code + (event.obj == null ? "" : " " + event.obj));
        }
    }

    @Before
    public void setUp() {
        // Registered before the activity is built, so the event posted when the browser opens is
        // not missed.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = controller.get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The browser leaves EventBus as its screen goes.
        controller.destroy();
        if (server != null) {
            // A delay of 0 closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Writes a 40x20 solid blue PNG to the cache dir. Real image bytes let the pages decode and
     * hide their progress, and give the save test bytes to compare.
     */
    private File png(String name) throws Exception {
        File file = new File(host.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Save folder "saved" is read back under the external cache dir. The bottom texts test colour
     * parsing: "0xFF0000" must come out red and "bad" must fall back to white.
     */
    private static MediaBrowserConfig config(boolean bottomBar) {
        return new MediaBrowserConfig(true, "水印", "saved", bottomBar,
                new TextPropertyConfig("左", "0xFF0000", 14), new TextPropertyConfig("右", "bad", 16));
    }

    private void open(int index, MediaBrowserConfig config, MediaBrowserSource... sources) throws Exception {
        // The fragment reads its sources from this static list, so it is set before newInstance.
        // The copy into a new ArrayList keeps the replace test's write away from the varargs
        // array.
        MediaBrowserFragment.mBrowserSources = new ArrayList<>(Arrays.asList(sources));
        MediaBrowserFragment browser = MediaBrowserFragment.newInstance(index, config);
        // commitNow runs the add at once, and settle then lets the page fragments and image loads
        // finish before root is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();
        AppStart.settle();
        root = browser.getView();
    }

    private <T extends View> T view(String name) {
        return root.findViewById(host.getResources().getIdentifier(name, "id", host.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void page(int position) throws Exception {
        ((ViewPager) view("view_pager")).setCurrentItem(position, false);
        AppStart.settle();
    }

    /**
     * Progress must show right after the click, then up to 100 settles wait for it to hide. A save
     * that never ends leaves it visible, and the final check on save_btn fails.
     */
    private void save() throws Exception {
        view("save_btn").performClick();
        assertEquals(View.VISIBLE, view("save_progress").getVisibility());
        for (int i = 0; i < 100 && view("save_progress").getVisibility() == View.VISIBLE; i++) {
            AppStart.settle();
        }
        assertEquals(View.VISIBLE, view("save_btn").getVisibility());
    }

    /** The image view of the page that the pager shows. */
    private ImageViewTouch shownImage() {
        // The browser is the only fragment the host holds in these tests, so it sits at index 0.
        MediaBrowserFragment browser = (MediaBrowserFragment) host.getSupportFragmentManager().getFragments().get(0);
        for (Fragment page : browser.getChildFragmentManager().getFragments()) {
            // The pager marks only its current page as visible to the user, which tells it apart
            // from the neighbouring pages it keeps.
            if (page.getUserVisibleHint()) {
                return page.getView().findViewById(host.getResources().getIdentifier("image_view", "id", host.getPackageName()));
            }
        }
        return null;
    }

    /** A single tap: down and up, then the double-tap timeout passes. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up land on one point 50 ms apart, so they read as a tap, not a scroll. The idle
        // that follows outlasts the double-tap window, so the single-tap callback fires.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void browsePagesBarsAndButtons() throws Exception {
        open(1, config(true), new MediaBrowserSource(png("a.png").getPath(), "", false),
                new MediaBrowserSource(png("b.png").getPath(), "第二张", false),
                new MediaBrowserSource(new File(host.getCacheDir(), "c.mp4").getPath(), "视频", true));
        // Opening posts only code 1; showing the initial page at index 1 adds no code 8.
        assertEquals(Collections.singletonList("1"), events);
        // Index 1 of three sources shows one-based as "2/3".
        assertEquals("2/3", text("page_number"));
        assertEquals(View.VISIBLE, view("bottom_bar").getVisibility());
        assertEquals("左", text("tv_bottom_left"));
        assertEquals(Color.RED, ((TextView) view("tv_bottom_left")).getCurrentTextColor());
        // "bad" does not parse as a colour, so the right text stays white.
        assertEquals(Color.WHITE, ((TextView) view("tv_bottom_right")).getCurrentTextColor());
        assertEquals("右", text("tv_bottom_right"));

        page(2);
        assertEquals("3/3", text("page_number"));
        // The video page hides the bottom bar, and returning to an image page shows it again.
        assertEquals(View.GONE, view("bottom_bar").getVisibility());
        page(0);
        assertEquals("1/3", text("page_number"));
        assertEquals(View.VISIBLE, view("bottom_bar").getVisibility());
        // Page 0 has an empty description, so the right text stays at the configured value, while
        // page 1 shows its own.
        assertEquals("右", text("tv_bottom_right"));
        page(1);
        assertEquals("第二张", text("tv_bottom_right"));

        // The loaded image hides its page's progress.
        View page = (View) shownImage().getParent();
        assertEquals(View.GONE, page.findViewById(host.getResources().getIdentifier("progress_bar", "id", host.getPackageName())).getVisibility());
        // The first tap hides both bars and the second brings them back; neither posts an event.
        tap(shownImage());
        assertEquals(View.GONE, view("top_bar").getVisibility());
        assertEquals(View.GONE, view("bottom_bar").getVisibility());
        tap(shownImage());
        assertEquals(View.VISIBLE, view("top_bar").getVisibility());
        assertEquals(View.VISIBLE, view("bottom_bar").getVisibility());

        view("close_btn").performClick();
        view("tv_bottom_left").performClick();
        view("tv_bottom_right").performClick();
        // Each page change added code 8 with the new position (2, 0, then 1). Close, the left text
        // and the right text then add 4, 12 and 13.
        assertEquals(Arrays.asList("1", "8 2", "8 0", "8 1", "4", "12", "13"), events);
    }

    @Test
    public void indexIsClampedAndSaveStateIsPerPage() throws Exception {
        MediaBrowserSource a = new MediaBrowserSource(png("a.png").getPath(), "", false);
        MediaBrowserSource b = new MediaBrowserSource(png("b.png").getPath(), "", false);
        // Index 5 with two sources is clamped to the last page, and bottomBar false keeps the bar
        // gone.
        open(5, config(false), a, b);
        assertEquals("2/2", text("page_number"));
        assertEquals(View.GONE, view("bottom_bar").getVisibility());

        MediaBrowserFragment browser = (MediaBrowserFragment) host.getSupportFragmentManager().getFragments().get(0);
        // Save state belongs to page 1. The button hides only while that page shows, and that
        // page's progress is back on return, until onSaveEnd for the same position hides it.
        browser.onSaveBegin(1);
        assertEquals(View.INVISIBLE, view("save_btn").getVisibility());
        page(0);
        assertEquals(View.VISIBLE, view("save_btn").getVisibility());
        page(1);
        assertEquals(View.VISIBLE, view("save_progress").getVisibility());
        browser.onSaveEnd(1);
        assertEquals(View.GONE, view("save_progress").getVisibility());

        host.getSupportFragmentManager().beginTransaction().remove(browser).commitNow();
        // -1 clamps to the first page, and an empty source list gives a pager with no pages.
        open(-1, config(false), a, b);
        assertEquals("1/2", text("page_number"));
        host.getSupportFragmentManager().beginTransaction().remove(host.getSupportFragmentManager().getFragments().get(0)).commitNow();
        open(0, config(false));
        assertEquals(0, ((ViewPager) view("view_pager")).getAdapter().getCount());
    }

    @Test
    public void saveCopiesOrDownloadsIntoTheCacheAndAlbum() throws Exception {
        byte[] served = Files.readAllBytes(png("served.png").toPath());
        // Port 0 picks a free port. The context matches by path prefix, so /img/pic is served and
        // /img/missing.png has no handler and gets a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/pic", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File local = png("local.png");
        open(0, config(true), new MediaBrowserSource(local.getPath(), "", false),
                new MediaBrowserSource(base + "/img/pic", "", false),
                new MediaBrowserSource(base + "/img/missing.png", "", false));
        // Saves land in the config's folder name under the external cache dir.
        File saved = new File(host.getExternalCacheDir(), "saved");

        save();
        File copy = new File(saved, "local.png");
        // events[0] is the open's "1", so the first save answer is at index 1 and carries the
        // copy's absolute path.
        assertEquals("5 " + copy.getAbsolutePath(), events.get(1));
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        page(1);
        save();
        // The URL has no extension, so the download is saved as pic.jpg. Its answer is at index 3,
        // after the page change's "8 1".
        File download = new File(saved, "pic.jpg");
        assertEquals("5 " + download.getAbsolutePath(), events.get(3));
        assertArrayEquals(served, Files.readAllBytes(download.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
                Arrays.asList(copy.getAbsolutePath(), download.getAbsolutePath())));

        // A failed download is no save, though an earlier file has its name; nor is a failed copy.
        page(2);
        // An existing file named missing.png does not turn the failed download into a save; the
        // last answer is still "2 999".
        Files.write(new File(saved, "missing.png").toPath(), new byte[]{1});
        save();
        assertEquals("2 999", events.get(events.size() - 1));
        // Replacing the earlier copy with a directory of the same name makes page 0's copy fail,
        // again answered "2 999".
        assertTrue(copy.delete() && new File(copy, "x").mkdirs());
        page(0);
        save();
        assertEquals("2 999", events.get(events.size() - 1));
    }

    @Test
    public void replaceAnImageByEvent() throws Exception {
        File other = png("other.png");
        open(0, config(true), new MediaBrowserSource(png("a.png").getPath(), "", false),
                new MediaBrowserSource(new File(host.getCacheDir(), "c.mp4").getPath(), "", true));
        // Back from the back stack, the view and its pages are built again, once.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        // The pop rebuilds the browser's view, which posts code 1 again; this is why the expected
        // list starts with two "1" entries.
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        AppStart.settle();
        root = host.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(2, ((ViewPager) view("view_pager")).getAdapter().getCount());
        // A code 9 request [path, index] replaces the image source at that index in the static
        // list and is answered with 10.
        MediaEvent.post(9, new JSONArray().put(other.getPath()).put(0));
        AppStart.settle();
        assertEquals(other.getPath(), MediaBrowserFragment.mBrowserSources.get(0).getImageSource());
        // Index 5 is out of range and the empty array lacks both values, so each is answered 11
        // with code 1001. Index 1 is a video and is refused with its own message; these answers
        // are checked without settling.
        MediaEvent.post(9, new JSONArray().put(other.getPath()).put(5));
        MediaEvent.post(9, new JSONArray());
        MediaEvent.post(9, new JSONArray().put(other.getPath()).put(1));
        assertEquals(Arrays.asList("1", "1", "10", "11 {\"code\":1001,\"message\":\"入参错误\"}", "11 {\"code\":1001,\"message\":\"入参错误\"}",
                "11 {\"code\":1001,\"message\":\"替换位置入参错误，android目前只支持图片替换\"}"), events);
    }
}
