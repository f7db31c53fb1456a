/*
 * Acts only on ACTION_STOP: it initialises CoreBridge with the receiver's context, then stops the
 * session with a fixed reason; any other action is ignored.
 */
package app.fenlalix.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the notification's "Stop" action. */
class StopReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        if (intent.action == ACTION_STOP) {
            CoreBridge.init(context)
            CoreBridge.stopSession("Stopped on phone")
        }
    }

    companion object {
        const val ACTION_STOP = "app.fenlalix.mobile.STOP"
    }
}
