/*
 * Drives MQBusPlugin through AppStart.call on a launched activity and reads back, with results,
 * each answer that a call's callback received. The first test subscribes client "a" to topic "t",
 * publishes to all, to client "b" and to "a", then removes the subscription twice. The second test
 * checks the refused empty topic and an unknown action.
 */
package com.zalrevio.plugin.eventbus;

import static com.mivania.mingyuanwisdomspace.AppStart.call;
import static com.mivania.mingyuanwisdomspace.AppStart.results;
import static org.junit.Assert.assertEquals;

import com.mivania.mingyuanwisdomspace.AppStart;
import com.zalrevio.core.activity.DaemonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MQBusPluginTest {

    @Test
    public void subscribePublishRemove() throws Exception {
        DaemonActivity app = AppStart.launch();
        // The subscribe callback stays open: each message published to its topic is added to
        // results(a) with the second field true, while publish and remove answer once, with false
        // and "OK".
        String a = call(app, "MQBusPlugin", "subscribe", "[{\"topic\":\"t\",\"clientId\":\"a\"}]");
        String publish = call(app, "MQBusPlugin", "publish", "[{\"topic\":\"t\",\"args\":\"hi\"}]");
        assertEquals(Collections.singletonList("1 true \"hi\""), results(a));
        assertEquals(Collections.singletonList("1 false \"OK\""), results(publish));

        // A publish addressed to client "b" reaches no subscriber here, so results(a) grows only
        // by the "yes" of the next call.
        call(app, "MQBusPlugin", "publish", "[{\"topic\":\"t\",\"clientId\":\"b\",\"args\":\"no\"}]");
        call(app, "MQBusPlugin", "publish", "[{\"topic\":\"t\",\"clientId\":\"a\",\"args\":\"yes\"}]");
        assertEquals(Arrays.asList("1 true \"hi\"", "1 true \"yes\""), results(a));

        String remove = call(app, "MQBusPlugin", "remove", "[{\"topic\":\"t\",\"clientId\":\"a\"}]");
        call(app, "MQBusPlugin", "publish", "[{\"topic\":\"t\",\"args\":\"late\"}]");
        // After remove, the "late" publish adds nothing, so the count stays at the two deliveries
        // "hi" and "yes".
        assertEquals(2, results(a).size());
        assertEquals(Collections.singletonList("1 false \"OK\""), results(remove));
        // Removing a subscription that is already gone answers an error with code 999 instead of
        // "OK".
        String again = call(app, "MQBusPlugin", "remove", "[{\"topic\":\"t\",\"clientId\":\"a\"}]");
        assertEquals(Collections.singletonList("9 false {\"code\":999,\"message\":\"移除订阅失败\"}"), results(again));
    }

    @Test
    public void emptyTopicAndUnknownAction() throws Exception {
        DaemonActivity app = AppStart.launch();
        String empty = call(app, "MQBusPlugin", "subscribe", "[{\"topic\":\"\"}]");
        assertEquals(Collections.singletonList("9 false {\"code\":1001,\"message\":\"topic不能为空\"}"), results(empty));
        String unknown = call(app, "MQBusPlugin", "ping", "[{}]");
        assertEquals(Collections.singletonList("9 false {\"code\":999,\"message\":\"not support ping\"}"), results(unknown));
    }
}
