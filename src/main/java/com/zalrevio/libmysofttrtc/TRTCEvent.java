/*
 * Each event carries an int code and optional arguments, and send() publishes it on the shared
 * TRTCHolder event bus. Codes below 100 report outcomes and user actions; those of 100 and above
 * name errors.
 */
package com.zalrevio.libmysofttrtc;

public class TRTCEvent {

    public static final int ENTER_ROOM_SUCCESS = 1;
    public static final int CREATE_ROOM_SUCCESS = 2;
    public static final int EXIT_ROOM = 3;
    public static final int FLOAT_WINDOW = 4;
    public static final int SNAPSHOT = 5;

    public static final int KICKED_OFFLINE = 101;
    public static final int USER_SIG_EXPIRED = 100;
    public static final int CREATE_ROOM_FAIL = 201;
    public static final int ANCHOR_EXIT_ROOM = 103;
    public static final int ROOM_IS_DESTROY = 104;
    public static final int ROOM_NOT_START = 105;
    public static final int UNKNOWN_ERROR = 102;
    public static final int ENTER_ROOM_FAIL = 107;
    public static final int GET_ROOM_FAIL = 106;

    private int code;
    private Object[] args;

    public static TRTCEvent obtain(int code) {
        // Passes an empty array so args is not null, and getIndexArgs then returns "" for any
        // index.
        return obtain(code, new Object[] {});
    }

    public static TRTCEvent obtain(int code, Object... args) {
        TRTCEvent result = new TRTCEvent();
        result.setCode(code);
        result.setArgs(args);
        return result;
    }

    public void send() {
        // The bus is serialized, so send may be called from any thread. It is a PublishProcessor,
        // so only current subscribers receive the event; nothing is replayed.
        TRTCHolder.sharedInstance().getEventBus().onNext(this);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Object getIndexArgs(int index) {
        // Any index that is negative or past the end returns "" instead of throwing. For example,
        // obtain(SNAPSHOT, path).getIndexArgs(1) gives "".
        if (index >= 0 && args.length > index) {
            return args[index];
        }
        else {
            return "";
        }
    }
}
