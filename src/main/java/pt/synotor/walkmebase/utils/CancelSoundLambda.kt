package pt.synotor.walkmebase.utils

/**
 * Invoking it lowers the stream's volume and leaves it playing.
 */
class CancelSoundLambda(private val soundId: Int, private val classId: Int) : () -> Unit {

    override fun invoke() {
        setVolume()
    }

    // classId 0 lowers the sound to 0.8, any other value to 0.7
    private fun setVolume() {
        when (classId) {
            0 -> MediaUtils.soundPool.setVolume(soundId, 0.8f, 0.8f)
            else -> MediaUtils.soundPool.setVolume(soundId, 0.7f, 0.7f)
        }
    }
}
