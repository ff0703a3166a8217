package pt.synotor.walkmebase.supers

import androidx.appcompat.app.AppCompatActivity

/** The base of v7's screens: BaseApp does v7's start-up work (music, databases) for them only. */
abstract class BaseSuperActivity : AppCompatActivity()
