// Stand-in for Unity's player: UnitySendMessage logs what the named GameObject's method would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Unity delivers the string to that method on the GameObject; here only this log line is
     * produced, and it is what the tests compare.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
