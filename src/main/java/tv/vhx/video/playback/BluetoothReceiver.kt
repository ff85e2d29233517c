package tv.vhx.video.playback

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tv.vhx.VHXApplication

/** Pauses playback when a Bluetooth device (e.g. headphones) disconnects. */
class BluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
            VHXApplication.player.pause()
        }
    }
}
