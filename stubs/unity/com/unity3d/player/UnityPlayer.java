// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine provides on the device.
// Unity delivers each message to the named GameObject's method; here that is printed as
// gameObject.methodName(message) and the message is kept, in order, in messages.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + "." + methodName + "(" + message + ")");
        messages.add(message);
    }
}
