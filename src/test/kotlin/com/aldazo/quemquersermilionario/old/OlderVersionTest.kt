/*
 * Drives the older screens in Robolectric against GameServerStandIn. Each test starts from the
 * activity Social.start returns, builds screens with intents made from it, and follows hand-overs
 * with next, which fails unless the expected class was started. Local state is read back through
 * App.OldDB, and what reached the server is read from GameServerStandIn's accounts and its older
 * call log. Server effects arrive later than the taps, so each Social.until wait must come before
 * the check it guards.
 */
package com.aldazo.quemquersermilionario.old

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.AjudasExtraActivity
import com.aldazo.quemquersermilionario.lib.ConquistasActivity
import com.aldazo.quemquersermilionario.lib.CrossPromotionActivity
import com.aldazo.quemquersermilionario.lib.DefinicoesActivity
import com.aldazo.quemquersermilionario.lib.EcraPrincipalActivity
import com.aldazo.quemquersermilionario.lib.LoginActivity
import com.aldazo.quemquersermilionario.lib.PerguntaActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.RegistoActivity
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.social.Social
import com.aldazo.quemquersermilionario.lib.popup.LevelReachedDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.security.WMSecurityManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import standin.server.GameServerStandIn

/** The older version's screens, each started by its intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class OlderVersionTest {
    /**
     * Context for every intent that open builds.
     */
    private lateinit var main: Activity

    @Before
    fun start() {
        PopUp.hide()
        main = Social.start()
    }

    /**
     * setup creates, starts and resumes the screen before it is made visible. The controller is
     * returned so that tests can later pause, resume or destroy that exact screen.
     */
    private fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type, Intent(main, type)).setup().visible()

    /**
     * Values come back as strings, so callers convert them (for example idUtilizador to Long). A
     * logged-out device reads back an empty string.
     */
    private fun db(key: String) = App.OldDB().getValue(key)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Consumes the next started activity. Its intent is returned so that the named screen can then
     * be built from it.
     */
    private fun next(type: Class<*>) = Start.next().also { assertEquals(type.name, it.component!!.className) }

    /** Fills in and sends the older sign-up screen. */
    private fun signUp(name: String, password: String = "secret1", confirm: String = password): RegistoActivity {
        val registo = open(RegistoActivity::class.java).get()
        // confirm defaults to password, so signUp(name, "") leaves both fields empty.
        Social.fill(registo, R.id.txt_username to name, R.id.txt_password to password, R.id.txt_confirmarPassword to confirm)
        // On the sign-up screen the send button reuses the id btn_login.
        Social.clickId(registo.window.decorView, R.id.btn_login)
        return registo
    }

    /** Signs up; returns the server's account id. */
    private fun signedUp(name: String): Long {
        val registo = signUp(name)
        // The screen finishing counts as success, so the new account id must already be in the
        // local store by then.
        Social.until("signed up as $name") { registo.isFinishing }
        return db("idUtilizador").toLong()
    }

    /**
     * Takes the same lock the other checks take on GameServerStandIn and returns a filtered copy
     * of the entries whose "m" equals method.
     */
    private fun older(method: String) = synchronized(GameServerStandIn) { GameServerStandIn.older.filter { it["m"] == method } }

    @Test
    fun homeScreenLogsInShowsMoneyAndMedalOpensItsScreensAndChangesThePassword() {
        // an account made on the main screen; on the older screens another signs up, wins, is sent, and logs out
        val name = Social.name("ana")
        Social.signUp(main, name)
        val eva = Social.name("eva")
        val before = signedUp(eva)
        // Written after eva's sign-up, so this money and medal 1 belong to eva's session and are
        // what the home screen sends.
        App.OldDB().updateDinheiro(1500f)
        App.OldDB().insertValue("1", "Conquistas")
        val shown = open(EcraPrincipalActivity::class.java)
        val home = shown.get()
        // Opening home sends the stored money, so the server's record for eva's id reaches 1500.
        Social.until("sent") { GameServerStandIn.accounts[before]!!.money == 1500L }
        // The settings controller is torn down after logging out so that it does not stay open
        // under later screens.
        fun logOut() {
            Social.click("Settings", home)
            val settings = Robolectric.buildActivity(DefinicoesActivity::class.java, next(DefinicoesActivity::class.java)).setup()
            Social.clickId(settings.get().window.decorView, R.id.btn_login)
            Social.click("Yes")
            settings.pause().stop().destroy()
        }
        /** Logs in from the screen's money row; the login stays open until it is sent; the screen then resumes. */
        fun logIn(screen: ActivityController<out Activity>, username: String) {
            Social.clickId(screen.get().window.decorView, R.id.ll_ganhosAcumulados)
            val login = Start.open(next(LoginActivity::class.java))
            // The login screen must not close itself as soon as it is shown.
            assertFalse(login.isFinishing)
            Social.fill(login, R.id.txt_username to username, R.id.txt_password to "secret1")
            Social.clickId(login.window.decorView, R.id.btn_login)
            Social.until("logged in") { login.isFinishing }
            // Pausing and resuming makes the screen show the newly logged-in account, which the
            // asserts after each login rely on.
            screen.pause().resume()
        }
        // This local function and the controller val shown share a name: shown(x) calls the
        // function, and shown.pause() uses the val.
        fun shown(a: Activity) = listOf(R.id.txt_nomeUtilizador, R.id.txt_ganhosAcumulados, R.id.txt_conquistaUtilizador).map { text(a, it) }
        logOut()
        // logged in from the medals screen's money row, the older sign-up's money still on the device: it returns to the account's name and money
        val medals = open(ConquistasActivity::class.java)
        assertEquals(listOf("You", "1 500 €", "Novice"), shown(medals.get()))
        logIn(medals, "$name@example.com")
        // Money is the account's own 0 €, not the 1500 € left on the device; the rank stays
        // Novice.
        assertEquals(listOf(name, "0 €", "Novice"), shown(medals.get()))
        medals.pause().stop().destroy()
        // The home was covered by the medals screen and must be resumed to show the new login.
        shown.pause().resume()
        assertEquals(listOf(name, "0 €", "Novice"), shown(home))
        // the password not yet changed after this login
        Social.until("the password popup") { Social.dialogTexts().contains("Change") }
        // Popup fields 1 and 2 are the new password and its confirmation; both must match.
        PopUp.getEditTextInput(1)!!.setText("newpass")
        PopUp.getEditTextInput(2)!!.setText("newpass")
        Social.click("Change")
        Social.until("changed") { Social.dialogTexts().contains("Your password was changed.") }
        // The server stores the new password under the logged-in account id.
        assertEquals("newpass", GameServerStandIn.accounts[db("idUtilizador").toLong()]!!.password)
        Social.click("OK")
        // logged out, then in from the home's money row as the older sign-up: the home shows its money
        logOut()
        logIn(shown, eva)
        // take(2) leaves out the rank.
        assertEquals(listOf(eva, "1 500 €"), shown(home).take(2))

        // next both waits for each hand-over and checks that the button opened that class, in this
        // order.
        for ((button, screen) in listOf("Extra lifelines" to AjudasExtraActivity::class.java, "Achievements" to ConquistasActivity::class.java,
                "More games" to CrossPromotionActivity::class.java, "Settings" to DefinicoesActivity::class.java)) {
            Social.click(button, home)
            next(screen)
        }
        Social.click("New game", home)
        Social.click("Classic")
        next(PerguntaActivity::class.java)
        // A classic game holds 15 question ids by the time the question screen is started.
        assertEquals(15, App.Perguntas!!.size)
    }

    @Test
    fun olderGameWithLifelinesReportMilestoneGameOverMedalAndWalkAway() {
        // The four answer buttons are found by the names btn_resposta_1 to btn_resposta_4 at run
        // time.
        fun answers(q: Activity) = (1..4).map { q.findViewById<Button>(q.resources.getIdentifier("btn_resposta_$it", "id", q.packageName)) }
        fun answer(q: Activity, right: Boolean) {
            // App.PerguntaAtual indexes App.Perguntas, and the right answer's text comes from that
            // question's stored record.
            val correct = App.OldDB().getPergunta(App.Perguntas!![App.PerguntaAtual]).RespostaCerta
            // Picks the first visible button whose text equals the right answer when right is
            // true, or differs from it when false. The 4500 ms idle lets the answer's delayed
            // outcome play out.
            answers(q).first { it.isShown && (it.text == correct) == right }.performClick()
            Social.idle(4500)
        }
        Settings.Secure.putString(main.contentResolver, Settings.Secure.ANDROID_ID, "device1")
        val id = signedUp(Social.name("ivo"))
        val home = open(EcraPrincipalActivity::class.java).get()
        Social.click("New game", home)
        Social.click("Classic")
        val game = Robolectric.buildActivity(PerguntaActivity::class.java, next(PerguntaActivity::class.java)).setup().visible().get()
        Social.idle(1000)
        // The first question shown is the one at index 0.
        assertEquals(App.OldDB().getPergunta(App.Perguntas!![0]).Pergunta, text(game, R.id.txt_pergunta))

        Social.clickId(game.window.decorView, R.id.btn_ajuda_publico)
        // The audience dialog's four percentages, stripped of "%", must add up to 100 (for example
        // 40, 30, 20 and 10).
        assertEquals(100, listOf(R.id.txt_percentagemA, R.id.txt_percentagemB, R.id.txt_percentagemC, R.id.txt_percentagemD)
            .sumOf { id -> Social.dialogs()[0].findViewById<TextView>(id).text.toString().removeSuffix("%").toInt() })
        Social.clickId(Social.dialogs()[0].window!!.decorView, R.id.btn_ok)
        Social.clickId(game.window.decorView, R.id.btn_ajuda_telefone)
        assertTrue(Social.dialogs()[0].findViewById<TextView>(R.id.txt_respostaTelefone).text.isNotEmpty())
        Social.clickId(Social.dialogs()[0].window!!.decorView, R.id.btn_ok)

        Social.clickId(game.window.decorView, R.id.btn_ajuda_5050)
        Social.idle(1000)
        // After 50:50, only two answer buttons remain shown.
        assertEquals(2, answers(game).count { it.isShown })
        val first = text(game, R.id.txt_pergunta)
        Social.clickId(game.window.decorView, R.id.btn_ajuda_troca)
        Social.idle(1000)
        // The swap shows a different question, yet it again matches index 0, so App.Perguntas[0]
        // itself was replaced. All four answers come back.
        assertNotEquals(first, text(game, R.id.txt_pergunta))
        assertEquals(App.OldDB().getPergunta(App.Perguntas!![0]).Pergunta, text(game, R.id.txt_pergunta))
        assertEquals(4, answers(game).count { it.isShown })

        Social.clickId(game.window.decorView, R.id.btn_reportar)
        // Field 1 is the report text and field 2 the e-mail. The text reaches the server as the
        // idc value of the last enviaReport call.
        PopUp.getEditTextInput(1)!!.setText("The answer given as right is not right.")
        PopUp.getEditTextInput(2)!!.setText("ana@example.com")
        Social.click("Send")
        Social.until("reported") { Social.dialogTexts().contains("Done!") }
        Social.click("OK")
        assertEquals("The answer given as right is not right.", older("enviaReport").last()["idc"])

        // Five right answers reach the milestone dialog, which must be closed through its continue
        // row before question 6 (index 5) shows with 1000 € banked.
        repeat(5) { answer(game, true) }
        Social.until("the milestone") { Social.dialogs().any { it is LevelReachedDialog } }
        Social.clickId(Social.dialogs().first { it is LevelReachedDialog }.window!!.decorView, R.id.continueButtonLinearLayout)
        Social.until("question 6") { App.PerguntaAtual == 5 && text(game, R.id.txt_totalAtual) == "1000 €" }
        // A wrong answer on question 6 ends the game with the 1000 € milestone kept.
        answer(game, false)
        Social.until("game over") { Social.dialogTexts().contains("Game over! You take home 1000 €.") }
        Social.click("OK")
        assertTrue(game.isFinishing)
        // the medal won is kept and reaches the server with the money
        Social.until("the medal sent") { synchronized(GameServerStandIn) { 1 in GameServerStandIn.accounts[id]!!.medals } }
        // Dinheiro may hold a decimal form such as "1000.0", so only the part before the dot is
        // compared. Conquistas holds "1".
        assertEquals(listOf("1000", "1"), listOf(db("Dinheiro").substringBefore('.'), db("Conquistas")))

        // walking away after a right answer ends as a lost game does, back on the older home
        Social.click("New game", home)
        Social.click("Classic")
        val again = Robolectric.buildActivity(PerguntaActivity::class.java, next(PerguntaActivity::class.java)).setup().visible().get()
        Social.idle(1000)
        // One right answer and then walking away ends with 100 € and the same game-over popup,
        // leaving home open.
        answer(again, true)
        Social.clickId(again.window.decorView, R.id.btn_sair)
        Social.click("Yes")
        Social.until("walked away") { Social.dialogTexts().contains("Game over! You take home 100 €.") }
        Social.click("OK")
        assertTrue(again.isFinishing)
        assertFalse(home.isFinishing)
    }

    @Test
    fun extraLifelinesAreNotBoughtUnpaidAndAreEarnedByVideoShareRatingAndFacebook() {
        val screen = open(AjudasExtraActivity::class.java)
        val a = screen.get()
        // The count read before any tap; every later check is relative to it.
        val held = LifelineManager.getExtraLifelines()
        // Tapping the buy row without payment must leave the count unchanged.
        Social.clickId(a.window.decorView, R.id.ll_ajudas_left)
        Social.idle(1000)
        assertEquals(held, LifelineManager.getExtraLifelines())
        // The video adds 1 at once.
        Social.clickId(a.window.decorView, R.id.rl_ajuda_video)
        assertEquals(held + 1, LifelineManager.getExtraLifelines())
        Social.clickId(a.window.decorView, R.id.rl_ajuda_twitter)
        // Sharing hands over a chooser intent. Resuming the screen afterwards stands for coming
        // back from it.
        assertEquals(Intent.ACTION_CHOOSER, Start.next().action)
        screen.pause().resume()
        Social.clickId(a.window.decorView, R.id.rl_ajuda_avaliar)
        // Rating hands over a view intent, meaning the store page.
        assertEquals(Intent.ACTION_VIEW, Start.next().action)
        // turned sideways while the store is open: the screen is built again and the rating still pays
        val saved = Bundle()
        // Saving state and destroying the screen, then building a new one from that Bundle, acts
        // like a rotation. The rating reward must survive it.
        screen.pause().stop().saveInstanceState(saved).destroy()
        val b = Robolectric.buildActivity(AjudasExtraActivity::class.java, Intent(main, AjudasExtraActivity::class.java)).setup(saved).visible().get()
        Social.clickId(b.window.decorView, R.id.rl_ajuda_facebook)
        Social.idle(1000)
        // The total gain of 10 includes the video's 1. The rest comes from the share, the rating
        // and Facebook, which this test does not split.
        assertEquals(held + 10, LifelineManager.getExtraLifelines())
        assertEquals("${held + 10}", text(b, R.id.txt_ajudasAtuais))
        // After Facebook pays, its row is disabled.
        assertFalse(b.findViewById<View>(R.id.rl_ajuda_facebook).isEnabled)
    }

    @Test
    fun medalsScreenMarksTheEarnedOnes() {
        // Conquistas is a comma list of medal numbers. With "1,3", images 1 and 3 are at full
        // alpha and 2 and 4 are dimmed to 0.5.
        App.OldDB().insertValue("1,3", "Conquistas")
        val a = open(ConquistasActivity::class.java).get()
        assertEquals(listOf(1f, .5f, 1f, .5f), (1..4).map { a.findViewById<View>(a.resources.getIdentifier("img_conquista$it", "id", a.packageName)).alpha })
        assertEquals("50 000 €", text(a, R.id.txt_valor_conquista3))
        assertEquals("Apprentice", text(a, R.id.txt_conquistaUtilizador))
    }

    @Test
    fun settingsStoreSoundAndMusicLinkFacebookLogOutAndCheckTheBank() {
        val first = open(DefinicoesActivity::class.java)
        val a = first.get()
        // While logged out, this button opens LoginActivity.
        Social.clickId(a.window.decorView, R.id.btn_login)
        next(LoginActivity::class.java)
        a.findViewById<CheckBox>(R.id.checkbox_musicaFundo).performClick()
        a.findViewById<CheckBox>(R.id.checkbox_sonsJogo).performClick()
        // After one tap each, both the music flag and the sound flag read "1".
        assertEquals(listOf("1", "1"), listOf(db("isMusicaOn"), db("isSonsJogoOn")))
        first.pause().stop().destroy()

        val id = signedUp(Social.name("rui"))
        val shown = open(DefinicoesActivity::class.java)
        val settings = shown.get()
        Social.clickId(settings.window.decorView, R.id.btn_loginFacebook)
        Social.click("Yes")
        // Linking is confirmed through Utils.isEmptyDB on the stored Facebook id, which must then
        // match the server's record.
        Social.until("linked") { !Utils.isEmptyDB(db("idFacebook")) }
        assertEquals(db("idFacebook"), GameServerStandIn.accounts[id]!!.facebookId)
        Social.until("the link hidden") { settings.findViewById<View>(R.id.btn_loginFacebook).visibility == View.GONE }

        Social.clickId(settings.window.decorView, R.id.btn_login)
        Social.click("Yes")
        // Logging out clears idUtilizador to "" and relabels the button.
        assertEquals("", db("idUtilizador"))
        assertEquals("Log in", text(settings, R.id.btn_login))

        Social.click("Update", settings)
        Social.until("checked") { Social.dialogTexts().contains("There are no new questions.") }
        // An update check calls getVersao. With nothing newer offered, it reports no new
        // questions.
        assertTrue(older("getVersao").isNotEmpty())
        Social.click("OK")

        // a newer bank (every question the same): downloaded; each tap then answers, and the older game plays it
        val bank = File.createTempFile("bank", ".sqlite").also { File("src/main/assets/food-en.sqlite").copyTo(it, true) }
        val q = JSONObject().put("orange", "Which planet is called the Red Planet?").put("apple", "Mars")
            .put("kiwi", "Venus").put("lemon", "Jupiter").put("grapes", "Saturn").put("watermelon", 160)
        SQLiteDatabase.openDatabase(bank.path, null, 0).use { it.execSQL("UPDATE food SET orange = ?", arrayOf(WMSecurityManager.encryptString2(q.toString()))) }
        try {
            // Offered one version above the current online one so that it counts as newer. The
            // finally block resets the offered version to 0 whether or not the steps pass.
            GameServerStandIn.offerBank("en", PreferencesManager.getOnlineVersion() + 1, bank)
            Social.click("Update", settings)
            Social.until("offered") { Social.dialogTexts().contains("New questions are available. Do you want to download them?") }
            Social.click("Yes")
            Social.until("updated") { Social.dialogTexts().contains("The questions were updated.") }
            Social.click("OK")
            // The update's restart starts an activity, and it is consumed here so that later next
            // calls see only the game's.
            Start.next()
            // closed by the update's restart; then opened again
            shown.pause().stop().destroy()
            val again = open(DefinicoesActivity::class.java)
            Social.click("Update", again.get())
            // Finding nothing new again shows that the downloaded version was recorded.
            Social.until("checked again") { Social.dialogTexts().contains("There are no new questions.") }
            Social.click("OK")
            again.pause().stop().destroy()
        } finally {
            GameServerStandIn.offerBank("en", 0, bank)
        }
        Social.click("New game", open(EcraPrincipalActivity::class.java).get())
        Social.click("Classic")
        val game = Start.open(next(PerguntaActivity::class.java))
        Social.idle(1000)
        assertEquals("Which planet is called the Red Planet?", text(game, R.id.txt_pergunta))
    }

    @Test
    fun signUpStoresTheAccount() {
        val name = Social.name("eva")
        val id = signedUp(name)
        // The local store keeps the name as typed, while the server holds it lowercased. The
        // server password equals the local CodigoSync.
        assertEquals(name, db("Username"))
        assertEquals(name.lowercase(), GameServerStandIn.accounts[id]!!.username)
        assertEquals(db("CodigoSync"), GameServerStandIn.accounts[id]!!.password)
    }

    @Test
    fun signUpRefusesAnEmptyFieldAndDifferentPasswords() {
        val name = Social.name("leo")
        // An empty password with an empty confirmation gives the all-fields message.
        signUp(name, "")
        Social.until("refused") { Social.dialogTexts().contains("Please fill in all the fields.") }
        Social.click("OK")
        signUp(name, "secret1", "secret2")
        Social.until("refused") { Social.dialogTexts().contains("The passwords do not match.") }
        // Neither refused attempt creates an account on the server.
        assertTrue(GameServerStandIn.accounts.values.none { it.username == name.lowercase() })
    }

    @Test
    fun moneyAndStatsAreSentToTheServer() {
        // Stats for the first question (recorded with true) and 1000 money are stored before
        // sign-up, so the first session sends both.
        App.OldDB().updatePergunta(App.OldDB().getPerguntas()[0], true)
        App.OldDB().updateDinheiro(1000f)
        val id = signedUp(Social.name("ivo"))
        open(EcraPrincipalActivity::class.java)
        Social.until("sent") { GameServerStandIn.accounts[id]!!.money == 1000L && older("statsOnly").isNotEmpty() }
        // The statsOnly ide value ends with ",1,1" for this one recorded question.
        assertTrue(older("statsOnly").last()["ide"]!!.endsWith(",1,1"))
        // Once sent, DinheiroTemp goes back to "0" and the stats string is empty.
        Social.until("the totals reset") { db("DinheiroTemp") == "0" && App.OldDB().getEstatisticas() == "" }
    }
}
