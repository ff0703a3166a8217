package com.synotor.qqm.managers.notifications

/** v7's notifications: the channel they are posted on (set up by BaseApp). */
object WMNotificationManager {
    var CHANNEL_ID = ""
}
