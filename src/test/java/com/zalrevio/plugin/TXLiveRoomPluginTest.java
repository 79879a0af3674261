/*
 * Drives the live-room plug-in through the page's call path and checks the list of result strings
 * that each callback id collects. Each test logs in, then opens a room with createRoom or
 * enterRoom and builds the TRTCActivity that the call started. It then plays the host, the viewers
 * and the server by calling TRTCCloud and InProcessIMServer directly. setUp clears the
 * room-service singleton and the IM state before a fresh launch, so no test sees a room or login
 * left by an earlier one. tearDown destroys the plug-ins and settles after each test.
 */
package com.zalrevio.plugin;

import static com.mivania.mingyuanwisdomspace.AppStart.call;
import static com.mivania.mingyuanwisdomspace.AppStart.results;
import static com.mivania.mingyuanwisdomspace.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivania.mingyuanwisdomspace.AppStart;
import com.tencent.imsdk.v2.InProcessIMServer;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.trtc.TRTCCloud;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.libmysofttrtc.TRTCActivity;
import com.zalrevio.libmysofttrtc.TRTCHolder;
import com.zalrevio.libmysofttrtc.widget.GlobalVideoView;
import com.zalrevio.libtencenttrtc.impl.room.impl.TXRoomService;

import org.apache.cordova.PluginEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The tests do the server's and the other users' part through the IM and TRTC stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TXLiveRoomPluginTest {
    /**
     * Service name that login and the two-argument open use;
     * heldRoomIsReusedForItsIdAndLeftForAnother registers other names for the same plug-in class.
     */
    private static final String P = "TXLiveRoomPlugin";
    private DaemonActivity app;
    /**
     * The screen built by the latest open call; each open replaces it, so a test that needs an
     * earlier one keeps it in a local.
     */
    private TRTCActivity room;

    @Before
    public void setUp() throws Exception {
        // The private singleton field is cleared by reflection; otherwise a room entered in one
        // test would still count as entered in the next.
        Field instance = TXRoomService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The IM SDK is uninitialised and the in-process server reset before launch, so the new
        // app starts with no login and no groups.
        V2TIMManager.getInstance().unInitSDK();
        InProcessIMServer.reset();
        app = AppStart.launch();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the plug-ins runs their teardown, and settle then drains what that posted
        // before the next test begins.
        AppStart.webView(app).getPluginManager().onDestroy();
        settle();
    }

    private String login(String userId) throws Exception {
        // The argument array holds one options object; sdkAppId must be non-zero, since
        // loginStatusAndLogout shows 0 failing with code 6013.
        return call(app, P, "login", "[{\"sdkAppId\":1400000001,\"userId\":\"" + userId + "\",\"userSig\":\"sig\"}]");
    }

    /** Opens a room as the page does and builds the screen that the plug-in starts. */
    private String open(String action, String params) throws Exception {
        return open(P, action, params);
    }

    private String open(String service, String action, String params) throws Exception {
        String callback = call(app, service, action, "[" + params + "]");
        // Robolectric records the started intent without creating the activity, so it is built
        // here from that intent and taken through setup.
        room = Robolectric.buildActivity(TRTCActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Settling after setup puts the results that creating the screen produces into the
        // callback's list before the caller checks them.
        settle();
        return callback;
    }

    private View view(Activity activity, String name) {
        // Ids are looked up by name at run time, so the test reaches the plug-in's views without
        // referring to a generated R class.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are both the current uptime, and the touch lands at (1,
        // 1) with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs each task that falls
        // due; the hold tests pass time this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static TRTCCloud trtc() {
        // Shared TRTC instance for the application; tests read its preview, audio, camera and room
        // state from it and make remote users come and go through it.
        return TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Collects every TextView under root, depth first in child order; a TextView's own children
     * are not searched.
     */
    private static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView) {
            found.add((TextView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** The error dialog's message; confirms it. */
    private String confirmDialog() throws Exception {
        // The most recently shown dialog is taken, and it must still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = null;
        TextView ok = null;
        for (TextView text : texts(dialog.getWindow().getDecorView())) {
            // The text equal to the confirm label is the button, and any other non-empty text is
            // taken as the message, so with several the last one in tree order wins.
            if ("确定".contentEquals(text.getText())) {
                ok = text;
            } else if (text.getText().length() > 0) {
                message = text.getText().toString();
            }
        }
        ((View) ok.getParent()).performClick();
        ok.performClick();
        // Settling after the click lets the page's closing result arrive before the caller reads
        // the callbacks.
        settle();
        return message;
    }

    @Test
    public void loginStatusAndLogout() throws Exception {
        // An empty argument array and an object missing sdkAppId both fail with code 1001, but
        // with different messages.
        assertEquals("9 false {\"code\":1001,\"message\":\"params 不能为空\"}", results(call(app, P, "login", "[]")).get(0));
        assertEquals("9 false {\"code\":1001,\"message\":\"sdkAppId\\/userId\\/userSig 不能为空\"}",
                results(call(app, P, "login", "[{\"userId\":\"u\",\"userSig\":\"s\"}]")).get(0));
        // The listener is added before the failing login so that it records the connecting event
        // and then the failure for sdkAppId 0.
        String status = call(app, P, "addStatusListener", "[]");
        String failed = call(app, P, "login", "[{\"sdkAppId\":0,\"userId\":\"u\",\"userSig\":\"s\"}]");
        assertEquals(Arrays.asList("1 true [1, \"onConnecting\"]",
                "1 true [3, {\"code\":6013,\"message\":\"invalid sdkAppID: 0\"}]"), results(status));
        assertEquals("9 false {\"code\":6013,\"message\":\"not connected\"}", results(failed).get(0));

        assertEquals(Collections.singletonList("1 false \"OK\""), results(login("host")));
        // The server expires the signature and then kicks the user; the listener gets tag 5, then
        // tag 4, after the second connecting and success pair.
        InProcessIMServer.expireUserSig();
        InProcessIMServer.kickOffline();
        settle();
        // subList(2, 6) skips the two entries that the failed login left at the front of the
        // status list.
        assertEquals(Arrays.asList("1 true [1, \"onConnecting\"]", "1 true [2, \"onConnSuccess\"]",
                "1 true [5, \"onUserSigExpired\"]", "1 true [4, \"onKickedOffline\"]"), results(status).subList(2, 6));
        assertEquals(Collections.singletonList("1 false \"OK\""), results(call(app, P, "logout", "[]")));
    }

    @Test
    public void hostCreatesRoomAndHoldsToFinish() throws Exception {
        // Before any login, createRoom fails with 999 and starts no screen.
        assertEquals("9 false {\"code\":999,\"message\":\"用户未登录\"}", results(call(app, P, "createRoom", "[{\"roomId\":1}]")).get(0));
        login("host");
        assertEquals("9 false {\"code\":1001,\"message\":\"roomId 不能为空\"}", results(call(app, P, "createRoom", "[{}]")).get(0));
        String open = open("createRoom", "{\"roomId\":1234,\"title\":\"周会\"}");
        // A successful open yields exactly two entries, tagged 3 and then 1, before anything else
        // happens.
        assertEquals(Arrays.asList("1 true [3, \"onSuccess\"]", "1 true [1, \"onSuccess\"]"), results(open));
        assertEquals("周会", ((TextView) view(room, "tv_title")).getText().toString());
        assertTrue(trtc().isLocalPreview() && trtc().isLocalAudio());
        // While this room is up, another open is refused with 999 even for a different room id.
        assertEquals("9 false {\"code\":999,\"message\":\"不支持重复打开\"}", results(call(app, P, "enterRoom", "[{\"roomId\":5}]")).get(0));

        // A viewer's video is no host's to watch.
        trtc().remoteUserEnterRoom("guest", true);
        settle();
        // A viewer joining adds no result and gets no remote view on the host's side.
        assertEquals(2, results(open).size());
        assertEquals(null, trtc().getRemoteView("guest"));

        // The first click switches to the front camera and the second switches back.
        view(room, "btn_toggle_camera").performClick();
        assertTrue(trtc().isFrontCamera());
        view(room, "btn_toggle_camera").performClick();
        assertTrue(!trtc().isFrontCamera());

        View finish = view(room, "btn_action");
        // A 1000 ms hold released and followed by 1500 ms does not finish the room: the clock
        // restarts with each press.
        touch(finish, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(finish, MotionEvent.ACTION_UP);
        idle(1500);
        assertTrue(!room.isFinishing());
        // A cancelled hold unwinds as a release does.
        touch(finish, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(finish, MotionEvent.ACTION_CANCEL);
        idle(2500);
        assertTrue(!room.isFinishing());
        // An unbroken 2500 ms hold finishes: the third result carries tag 2, true and the room id,
        // the service leaves the room, and preview and audio stop.
        touch(finish, MotionEvent.ACTION_DOWN);
        idle(2500);
        settle();
        assertEquals("1 false [2, true, 1234]", results(open).get(2));
        assertTrue(room.isFinishing());
        assertTrue(!TXRoomService.getInstance().isEnterRoom());
        assertTrue(!trtc().isLocalPreview() && !trtc().isLocalAudio());
    }

    @Test
    public void viewerRoomGoneTalkbackAndClose() throws Exception {
        login("guest");
        // No group exists for room 999, so entry fails with code 104, and errMsgs maps 104 to the
        // text that the dialog shows instead of the page's message.
        String gone = open("enterRoom", "{\"roomId\":999,\"title\":\"t\",\"errMsgs\":{\"104\":\"直播已结束\"}}");
        // The viewer screen and its talkback button are built even though entry fails.
        assertNotNull(view(room, "btn_talkback"));
        assertEquals("直播已结束", confirmDialog());
        // The dialog's code reaches the page as an error before the close.
        assertEquals(Arrays.asList("1 true [3, \"onSuccess\"]", "9 true {\"code\":104,\"message\":\"房间已解散\"}",
                "1 false [2, false, 999]"), results(gone));
        assertTrue(room.isFinishing());

        // Without errMsgs the dialog shows the same message that reached the page with code 104.
        String plain = open("enterRoom", "{\"roomId\":998}");
        assertEquals("房间已解散", confirmDialog());
        assertEquals("1 false [2, false, 998]", results(plain).get(2));

        // A room whose TRTC side can't be entered.
        InProcessIMServer.createGroup("0", "host");
        // IM entry passes now that the group exists, so the failure comes later with code 107; its
        // message is shown and sent to the page before the close result.
        String failed = open("enterRoom", "{\"roomId\":0}");
        assertEquals("进入房间失败", confirmDialog());
        assertEquals(Arrays.asList("9 true {\"code\":107,\"message\":\"进入房间失败\"}", "1 false [2, false, 0]"),
                results(failed).subList(1, 3));
    }

    @Test
    public void viewerWatchesTheHostTalksSnapshotsAndLeaves() throws Exception {
        login("bob");
        // alice owns group 5100, so bob enters as a viewer.
        InProcessIMServer.createGroup("5100", "alice");
        String open = open("enterRoom", "{\"roomId\":5100,\"title\":\"直播\"}");
        assertTrue(TXRoomService.getInstance().isEnterRoom());
        assertEquals(5100, trtc().getRoomId());
        // When the host's video arrives, the holder's shared video view is bound as alice's remote
        // view.
        trtc().remoteUserEnterRoom("alice", true);
        settle();
        assertSame(TRTCHolder.sharedInstance().getVideoView(), trtc().getRemoteView("alice"));
        assertEquals(Arrays.asList("1 true [3, \"onSuccess\"]", "1 true [1, \"onSuccess\"]"), results(open));

        View talk = view(room, "btn_talkback");
        // Talkback opens local audio only while held: DOWN turns it on and UP turns it off.
        touch(talk, MotionEvent.ACTION_DOWN);
        assertTrue(trtc().isLocalAudio());
        touch(talk, MotionEvent.ACTION_UP);
        assertTrue(!trtc().isLocalAudio());
        view(room, "btn_capture").performClick();
        // Settles up to 50 rounds, stopping once the snapshot result arrives as the third entry.
        for (int i = 0; i < 50 && results(open).size() < 3; i++) {
            settle();
        }
        // Escaped slashes in the JSON are undone before matching; the file lies in a
        // LiveRoomSnapshot folder and is named qly followed by twelve digits.
        assertTrue(results(open).get(2).replace("\\/", "/").matches("1 true \\[4, \".*/LiveRoomSnapshot/qly\\d{12}\\.jpg\"]"));
        view(room, "btn_close").performClick();
        settle();
        assertEquals("1 false [2, false, 5100]", results(open).get(3));
        assertTrue(room.isFinishing());
        assertTrue(!TXRoomService.getInstance().isEnterRoom());
        // Closing leaves the TRTC room, so its id reads -1 again.
        assertEquals(-1, trtc().getRoomId());

        String again = open("enterRoom", "{\"roomId\":5100}");
        // The host comes and then leaves; the leave raises the dialog, and after it is confirmed
        // the fourth result closes the room with false.
        trtc().remoteUserEnterRoom("alice", true);
        trtc().remoteUserLeaveRoom("alice", 0);
        settle();
        assertEquals("主播暂时离开，请稍后", confirmDialog());
        assertEquals("1 false [2, false, 5100]", results(again).get(3));
    }

    @Test
    public void minimizeReopenCloseAndSnapshot() throws Exception {
        login("host");
        // The event listener also receives the snapshot path, the same string as the open
        // callback's third entry.
        String events = call(app, P, "addEventListener", "[]");
        String open = open("createRoom", "{\"roomId\":77}");
        view(room, "btn_capture").performClick();
        for (int i = 0; i < 50 && results(events).isEmpty(); i++) {
            settle();
        }
        String snapshot = results(events).get(0).replace("\\/", "/");
        assertTrue(snapshot, snapshot.matches("1 true \\[4, \".*/LiveRoomSnapshot/qly\\d{12}\\.jpg\"]"));
        // The text between the first and the last quote must name a file that exists.
        assertTrue(new File(snapshot.substring(snapshot.indexOf("\"") + 1, snapshot.lastIndexOf("\""))).isFile());
        assertEquals(snapshot, results(open).get(2).replace("\\/", "/"));

        // Overlay drawing is allowed first so that minimizing can put the video into a floating
        // window.
        ShadowSettings.setCanDrawOverlays(true);
        GlobalVideoView video = TRTCHolder.sharedInstance().getVideoView();
        view(room, "btn_minimize").performClick();
        settle();
        assertTrue(room.isFinishing());
        // The video view's parent is the floating window, which is attached because it has a
        // parent of its own.
        ViewGroup window = (ViewGroup) video.getParent();
        assertNotNull(window.getParent());

        // Tapping the window starts TRTCActivity again, and the same video view moves into the new
        // screen.
        touch(window, MotionEvent.ACTION_DOWN);
        touch(window, MotionEvent.ACTION_UP);
        TRTCActivity reopened = Robolectric.buildActivity(TRTCActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertSame(video, TRTCHolder.sharedInstance().getVideoView());
        assertSame(reopened.getWindow().getDecorView(), video.getRootView());

        view(reopened, "btn_minimize").performClick();
        settle();
        // Child 1 of the floating window closes the room; the open callback and the event listener
        // both get tag 2 with true and id 77, but with different second fields.
        window.getChildAt(1).performClick();
        settle();
        assertEquals("1 false [2, true, 77]", results(open).get(3));
        assertEquals("1 true [2, true, 77]", results(events).get(1));
    }

    /** A room held in the floating window, opened again from another page's plug-in. */
    @Test
    public void heldRoomIsReusedForItsIdAndLeftForAnother() throws Exception {
        login("host");
        open("createRoom", "{\"roomId\":55}");
        ShadowSettings.setCanDrawOverlays(true);
        view(room, "btn_minimize").performClick();
        settle();
        GlobalVideoView held = TRTCHolder.sharedInstance().getVideoView();
        // Two more plug-in instances are registered under other service names, as other pages
        // would have them.
        for (String page : new String[]{"Page2", "Page3"}) {
            AppStart.webView(app).getPluginManager().addService(new PluginEntry(page, new TXLiveRoomPlugin()));
        }

        // With the same id 55 only the first result comes, and the held video view moves into the
        // new screen instead of a new room being entered.
        String same = open("Page2", "createRoom", "{\"roomId\":55}");
        assertEquals(Collections.singletonList("1 true [3, \"onSuccess\"]"), results(same));
        assertSame(held, TRTCHolder.sharedInstance().getVideoView());
        assertSame(room.getWindow().getDecorView(), held.getRootView());
        view(room, "btn_minimize").performClick();
        settle();

        // With id 56 the full pair of results comes, TRTC enters 56, and a new video view replaces
        // the held one.
        String other = open("Page3", "createRoom", "{\"roomId\":56}");
        assertEquals(Arrays.asList("1 true [3, \"onSuccess\"]", "1 true [1, \"onSuccess\"]"), results(other));
        assertEquals(56, trtc().getRoomId());
        assertTrue(held != TRTCHolder.sharedInstance().getVideoView());
        // The expression yields null when the held view has no parent or its window has none, that
        // is, when it is in no attached window.
        assertEquals(null, held.getParent() == null ? null : held.getParent().getParent());
    }
}
