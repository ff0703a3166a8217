package com.synotor.qqm.supers

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import androidx.room.Room

import com.aldazo.quemquersermilionario.lib.BuildConfig
import com.aldazo.quemquersermilionario.lib.db.DB as BankDB
import com.aldazo.quemquersermilionario.lib.db.DBAdapter
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager as BankPreferences
import com.parse.ParseObject
import com.synotor.qqm.managers.db.DB
import com.synotor.qqm.managers.db.UserDB
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.Message
import com.synotor.qqm.managers.parse.ParseGame
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.utils.checkMigration
import com.synotor.security.WMSecurityManager

import org.json.JSONObject

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp

import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question as BankQuestion

/**
 * v7's Application: its player and its two Room databases, over walkmebase's BaseApp. The
 * manifest's Application, v6's lib.classes.App, extends it, so one instance serves both versions.
 */
abstract class App : BaseApp() {

    companion object {
        var _user: User? = null
        var inGame = false

        /** The Application this process runs: the databases are its own. */
        private val app: App
            get() = _instance as App

        val context: Context get() = BaseApp.context

        fun isDebug() = BaseApp.isDebug()

        val user: User
            @JvmName("currentUser") get() = getUser()

        /** The stored player (see UserDB()); without one a local player (id -1) is made. */
        @Synchronized
        fun getUser(): User {
            val db = UserDB()
            _user?.let { return it }
            val user = db.userDao().getUser(PreferencesManager.getUserId()) ?: User().also { UserDB().userDao().insert(it) }
            _user = user
            return user
        }

        /** The question database; on first open it gets the questions of v6's bank. */
        @Synchronized
        fun DB(): DB {
            if (app.db == null) {
                val db = Room.databaseBuilder(_instance!!, DB::class.java, DB.NAME).allowMainThreadQueries().build()
                if (db.questionDao().count() == 0) db.questionDao().insertAll(bankQuestions())
                app.db = db
            }
            return app.db!!
        }

        /**
         * The player's database. When it is opened, v6's player is migrated into it once
         * (checkMigration), and the player is read again.
         */
        @Synchronized
        fun UserDB(): UserDB {
            if (app.userDB == null) {
                app.userDB = Room.databaseBuilder(_instance!!, UserDB::class.java, "qqm_user").allowMainThreadQueries().build()
                checkMigration()
                _user = null
            }
            return app.userDB!!
        }

        /** Opens the question database again: when it was closed, or always with force. */
        @Synchronized
        fun RecreateDB(force: Boolean = false) {
            if (force || app.db?.isOpen != true) {
                app.db?.close()
                app.db = null
            }
            DB()
        }

        /** v6's language or bank changed: the question database is made again from v6's bank for it. */
        @Synchronized
        fun newBank() {
            app.db?.close()
            DB.deleteDatabase()
            RecreateDB(true)
        }

        /** The questions of v6's bank for the language v6 plays in (DBAdapter copies the bank in place). */
        private fun bankQuestions(): List<Question> {
            val language = BankPreferences.getLanguageShort()
            DBAdapter(_instance!!).apply { open() }.close()
            val bank = SQLiteDatabase.openDatabase(_instance!!.getDatabasePath("food_qqm$language").path, null, SQLiteDatabase.OPEN_READONLY)
            val questions = ArrayList<Question>()
            bank.rawQuery("SELECT * FROM " + BankDB.DB_ENUM.TABLE, null).use { c ->
                while (c.moveToNext()) {
                    val q = BankQuestion.initWithCursor(c, false, true) ?: continue
                    questions.add(Question().apply {
                        originalId = q.id
                        version = q.version
                        db = BankDB.DB_ENUM.TABLE.toString()
                        question = q.question
                        originalAnswers = listOf(q.correctAnswer, q.wrongAnswer1, q.wrongAnswer2, q.wrongAnswer3)
                        category = q.category.toLong()
                        realCategory = q.category.toLong()
                        difficulty = q.difficulty
                        region = c.getString(c.getColumnIndexOrThrow(BankDB.DB_ENUM.REGION.toString()))
                        // beside the texts, in the encrypted question column (none: no explanation)
                        explanation = JSONObject(WMSecurityManager.decryptString2(c.getString(c.getColumnIndexOrThrow(
                            BankDB.DB_ENUM.QUESTION.toString())))).optString("explanation").ifEmpty { null }
                    })
                }
            }
            bank.close()
            return questions
        }
    }

    private var db: DB? = null
    private var userDB: UserDB? = null

    override fun isDebug() = BuildConfig.DEBUG

    override fun securityKey(): String = packageName

    /** Beyond what v6's App sets up (one game server client, one player): v7's Parse classes. */
    override fun extraOnCreateInits() {
        ParseObject.registerSubclass(UserGame::class.java)
        ParseObject.registerSubclass(ParseGame::class.java)
        ParseObject.registerSubclass(Message::class.java)
    }
}
