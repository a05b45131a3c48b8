// Stand-in for the OpenVPN engine's status hub, which no registry serves; the engine itself is a host that can't
// run here. It reports through updateStateString and updateByteCount, and each listener hears of every report.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus { LEVEL_CONNECTING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED }

    public interface StateListener {
        void updateState(String state, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static String currentState = "";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static long lastIn;
    private static long lastOut;

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, ConnectionStatus level) {
        currentState = state;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, level);
        }
    }

    /** Takes the totals in and out; listeners also get the change since the previous report. */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
