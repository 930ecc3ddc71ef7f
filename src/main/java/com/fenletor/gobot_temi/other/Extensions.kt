package com.fenletor.gobot_temi.other

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Build

// set an alarm that works under any android versions
fun AlarmManager.setAlarm(type: Int, triggerAtMillis: Long, operation: PendingIntent) {
    // setExactAndAllowWhileIdle needs API 23; older devices fall back to set, which may be
    // deferred.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        this.setExactAndAllowWhileIdle(type, triggerAtMillis, operation)
    } else {
        this.set(type, triggerAtMillis, operation)
    }
}
