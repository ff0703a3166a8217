package com.synotor.qqm.managers.network

/** The screens told of connectivity changes while they are in front (the home screen leaves when it pauses). */
object WMConnectivityManager {
    val subscribers: MutableCollection<Any> = mutableListOf()
}
