// Stand-in for ExplosionField (tyrantgit.explosionfield, not served by Maven Central): a view laid
// over the screen; explode() shrinks and fades the view away where the library bursts it into dust.
package tyrantgit.explosionfield

import android.content.Context
import android.view.View

class ExplosionField(context: Context) : View(context) {

    fun explode(view: View) {
        view.animate().setStartDelay(100).setDuration(150).scaleX(0f).scaleY(0f).alpha(0f).start()
    }
}
