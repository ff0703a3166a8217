package com.synotor.qqm.managers

import java.util.Random

/** What the lifelines share: the draws of the audience's votes. */
object LifelineManager {
    val randomGenerator = Random()
}
