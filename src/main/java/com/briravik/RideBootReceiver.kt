/*
 * On a boot or quick-boot broadcast, reads the stored active ride id from the
 * "mep_ride_location_state" preferences and, if it is positive, starts RideLocationService for
 * that ride; any other action, or no stored ride, does nothing.
 */
package com.briravik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Restarts [RideLocationService] after the device boots, provided an active
 * ride id is stored in SharedPreferences.
 *
 * If no active ride is found in SharedPreferences nothing is started.
 */
class RideBootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "RideBootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a null action ends handling at once.
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON"
        ) return

        Log.i(TAG, "Boot detected, checking for active ride")

        val prefs = context.getSharedPreferences(
            "mep_ride_location_state",
            Context.MODE_PRIVATE,
        )
        // A missing key yields the default 0, so an absent id and any id of 0 or below both count
        // as no active ride.
        val activeRideId = prefs.getInt("active_ride_id", 0)

        if (activeRideId <= 0) {
            Log.i(TAG, "No active ride — nothing to do")
            return
        }

        Log.i(TAG, "Active ride $activeRideId found — restarting RideLocationService")

        try {
            // Only the ride id comes from preferences; the other arguments are fixed literals, and
            // a failure to start is logged rather than thrown.
            RideLocationService.startRide(context, activeRideId, null, 5, 0.0f, 50.0f)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart RideLocationService after boot", e)
        }
    }
}
