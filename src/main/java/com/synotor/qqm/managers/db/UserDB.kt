/*
 * Room creates a table for each listed entity and generates the code behind each abstract DAO
 * getter. Changing an entity's columns while keeping version 1 makes Room refuse to open an
 * existing database unless a migration or a fallback is set up.
 */
package com.synotor.qqm.managers.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.synotor.qqm.managers.db.dao.AnalyticsDao
import com.synotor.qqm.managers.db.dao.GameDao
import com.synotor.qqm.managers.db.dao.GoldHistoryDao
import com.synotor.qqm.managers.db.dao.OrderDao
import com.synotor.qqm.managers.db.dao.PodiumDao
import com.synotor.qqm.managers.db.dao.QuestionRatingDao
import com.synotor.qqm.managers.db.dao.StatDao
import com.synotor.qqm.managers.db.dao.UserDao
import com.synotor.qqm.managers.db.models.Analytics
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.db.models.GoldHistory
import com.synotor.qqm.managers.db.models.Order
import com.synotor.qqm.managers.db.models.Podium
import com.synotor.qqm.managers.db.models.QuestionRating
import com.synotor.qqm.managers.db.models.Stat
import com.synotor.qqm.managers.db.models.User

/** The player's database: the player, stats, games, podiums, ratings, gold history, orders and analytics events. */
@Database(
    entities = [User::class, Stat::class, Game::class, Podium::class, QuestionRating::class, GoldHistory::class, Order::class,
        Analytics::class],
    version = 1
)
/**
 * These converters let the entities' JSONObject and List<String> fields be stored as text columns.
 */
@TypeConverters(Converters::class)
abstract class UserDB : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun statDao(): StatDao
    abstract fun gameDao(): GameDao
    abstract fun podiumDao(): PodiumDao
    abstract fun questionRatingDao(): QuestionRatingDao
    abstract fun goldHistoryDao(): GoldHistoryDao
    abstract fun orderDao(): OrderDao
    abstract fun analyticsDao(): AnalyticsDao
}
