package com.dralanix.uniwebview

import com.unity3d.player.UnityPlayer

/**
 * Sends messages to a Unity game object by name.
 */
class UnityMessageSender {
    fun sendUnityMessage(name: String, method: UnityMethod, message: String) {
        UnityPlayer.UnitySendMessage(name, method.name, message)
    }
}
