/*
 * Switches the language from the settings' flag grid and checks that both the main screen and the
 * still-open settings relabel themselves. It then checks that a new classic game asks a question
 * from the Greek bank file. The flag cells are looked up again on each switch, waiting for the
 * grid to refill after the new layout.
 */
package com.aldazo.quemquersermilionario.lib.account

import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.account.Drive.click
import com.aldazo.quemquersermilionario.lib.account.Drive.open
import com.aldazo.quemquersermilionario.run.Start
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** The languages the settings offer show their own texts and play from their own question bank. */
@RunWith(RobolectricTestRunner::class)
class LanguagesTest {

    /**
     * The question screen runs with frames paused, and this turns them back on after each test.
     */
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    @Test
    fun spanishThenGreekTextsAndQuestions() {
        val main = Start.launch()
        val settings = Drive.settings(main).get()
        val flags = settings.findViewById<GridView>(R.id.gridview_idiomas)
        // a change of language lays the screen out again: the flags show after the next frame
        fun flag(title: String) = Drive.until { flags.childCount > 0 }.let { (0 until flags.childCount).map { flags.getChildAt(it) } }
            .first { (it as ViewGroup).getChildAt(0).contentDescription == title }

        // Each flag is a grid cell whose first child holds the language name as its content
        // description.
        flag("Spanish").performClick()
        assertTrue(Start.texts(main).containsAll(listOf("Nueva partida", "Clasificación", "Perfil")))
        assertTrue(Start.texts(settings).containsAll(listOf("Ajustes", "Opciones de juego", "Otros idiomas")))

        flag("Greek").performClick()
        assertTrue(Start.texts(main).containsAll(listOf("Νέο παιχνίδι", "Κατάταξη", "Προφίλ")))
        assertTrue(Start.texts(settings).containsAll(listOf("Ρυθμίσεις", "Επιλογές παιχνιδιού", "Άλλες γλώσσες")))

        // a new game asks a question of the Greek bank
        click(main, R.id.newGameButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gameModeNormalImageButton).performClick()
        // Pausing frames stops the question screen's spinning lifelines from asking for frames
        // without end.
        ShadowChoreographer.setPaused(true)
        val question = open(QuestionActivity::class.java).get().findViewById<TextView>(R.id.questionTextView)
        // Reads the Greek bank file, skips its header row and takes the third tab-separated column
        // as the question text.
        val greek = File("tools/banks/questions-gr.tsv").readLines().drop(1).map { it.split("\t")[2] }
        assertTrue(question.text.toString(), question.text.toString() in greek)
    }
}
