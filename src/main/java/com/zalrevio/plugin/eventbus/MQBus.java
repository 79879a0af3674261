/*
 * Routes in-process messages from publishers to callbacks through one shared processor, grouped by
 * an owner key, a topic and a client id. publish pushes an Event into the serialized processor.
 * Each subscribe call attaches its own subscriber to that processor, which filters events itself,
 * and files its Disposable in a three-level map of key, topic and client id. remove disposes
 * entries of that map at one of three levels: everything of an owner, one topic, or one client id.
 */
package com.zalrevio.plugin.eventbus;

import android.text.TextUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQBus {
    /**
     * Owner key, then topic, then client id, then the Disposable of that subscription; a null
     * client id is filed under the empty string.
     */
    private final Map<Object, Map<String, Map<String, Disposable>>> mMap = new ConcurrentHashMap<>();
    /**
     * Serialized so that publish may be called from several threads. A publish processor hands
     * each event only to the subscribers present at that moment and keeps nothing for later ones.
     */
    private final FlowableProcessor<Event> mBus = PublishProcessor.<Event>create().toSerialized();

    private static class Holder {
        private static final MQBus BUS = new MQBus();
    }

    private MQBus() {
    }

    /**
     * The holder class is loaded, and the single instance built, on the first call.
     */
    public static MQBus get() {
        return Holder.BUS;
    }

    /**
     * 发布事件
     */
    public boolean publish(String topic, String clientId, Object args) {
        if (TextUtils.isEmpty(topic)) {
            return false;
        }
        // Callbacks run inside this call on an emitting thread, since no scheduler is applied on
        // either side.
        mBus.onNext(new Event(topic, clientId, args));
        return true;
    }

    /**
     * 订阅事件
     */
    public synchronized boolean subscribe(Object key, final String topic, final String clientId, Callback callback) {
        if (key == null || TextUtils.isEmpty(topic) || callback == null) {
            return false;
        }
        Map<String, Map<String, Disposable>> flowableMap = mMap.get(key);
        if (flowableMap == null) {
            flowableMap = new ConcurrentHashMap<>();
            mMap.put(key, flowableMap);
        }
        Map<String, Disposable> subscription = flowableMap.get(topic);
        if (subscription == null) {
            subscription = new ConcurrentHashMap<>();
            flowableMap.put(topic, subscription);
        }
        // Subscribing twice with the same key, topic and client id replaces the earlier callback
        // instead of adding a second one.
        Disposable oldDisposable = subscription.get(clientId == null ? "" : clientId);
        if (oldDisposable != null) {
            oldDisposable.dispose();
        }
        Disposable disposable = mBus.subscribe(event -> {
            // An event without a client id reaches every subscriber of its topic, while one with a
            // client id needs an exact match. Example: ("chat", "7") reaches only ("chat", "7"),
            // while ("chat", "") also reaches ("chat", "7") and subscribers whose client id is
            // null or empty.
            if (TextUtils.isEmpty(event.clientId)) {
                if (event.topic.equals(topic)) {
                    callback.onReceive(event.args);
                }
            } else {
                if (event.topic.equals(topic) && event.clientId.equals(clientId)) {
                    callback.onReceive(event.args);
                }
            }
        });
        subscription.put(clientId == null ? "" : clientId, disposable);
        return true;
    }

    /**
     * 删除所有订阅
     */
    public boolean remove(Object key) {
        return remove(key, null, null);
    }

    /**
     * 删除订阅
     */
    public boolean remove(Object key, String topic, String clientId) {
        if (key == null) {
            return false;
        }
        Map<String, Map<String, Disposable>> flowableMap = mMap.get(key);
        if (flowableMap == null) {
            return false;
        }
        // An empty topic disposes every subscription of the key and returns true even when there
        // were none; the key itself stays in mMap with an empty map.
        if (TextUtils.isEmpty(topic)) {
            for (Map<String, Disposable> subscription : flowableMap.values()) {
                for (Disposable disposable : subscription.values()) {
                    disposable.dispose();
                }
            }
            flowableMap.clear();
            return true;
        }
        Map<String, Disposable> subscription = flowableMap.get(topic);
        if (subscription != null) {
            // An empty client id clears the whole topic. A named client id that is not filed
            // returns false.
            if (TextUtils.isEmpty(clientId)) {
                for (Disposable disposable : subscription.values()) {
                    disposable.dispose();
                }
                subscription.clear();
                return true;
            }
            Disposable disposable = subscription.get(clientId);
            if (disposable != null) {
                disposable.dispose();
                subscription.remove(clientId);
                return true;
            }
        }
        return false;
    }

    private static class Event {
        private String topic;
        private String clientId;
        private Object args;

        Event(String topic, String clientId, Object args) {
            this.topic = topic;
            this.clientId = clientId;
            this.args = args;
        }
    }

    public interface Callback {
        void onReceive(Object args);
    }
}
