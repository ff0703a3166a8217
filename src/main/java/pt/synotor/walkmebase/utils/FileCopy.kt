package pt.synotor.walkmebase.utils

import android.content.res.AssetManager

/** The question images and songs the app ships in its assets, by folder ("images", "songs"). */
object FileCopy {
    var am: AssetManager? = null
    val imageList = HashMap<String, List<String>>()
    val soundList = HashMap<String, List<String>>()
}
