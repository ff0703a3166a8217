package pt.synotor.walkmebase.utils

import android.content.res.AssetManager

/** The question images and songs the app ships in its assets, by folder ("images", "songs"). */
object FileCopy {
    var am: AssetManager? = null
    val imageList = HashMap<String, List<String>>()
    val soundList = HashMap<String, List<String>>()

    /** Where a question's image is: in the assets when shipped there, else as named (a file or an address). */
    fun getImage(name: String): String? = if (imageList["images"]?.contains(name) == true) "assets://images/$name" else name

    /** Where a question's sound is: in the assets when shipped there, else as named (a file or an address). */
    fun getSound(name: String): String? = if (soundList["songs"]?.contains(name) == true) "assets://songs/$name" else name
}
