/*
 * Groups unrelated top-level helpers into the _UtilKt class of package okio: a byte-range
 * comparison, a bounds check, a dynamic proxy factory, shared constant objects and a Room update
 * on questionStats. The functions keep no state between calls.
 */
@file:JvmName("_UtilKt")

package okio

import androidx.room.RoomDatabase
import androidx.room.util.StringUtil
import androidx.sqlite.db.SupportSQLiteStatement

import com.facebook.imagepipeline.memory.PoolFactory
import com.google.android.gms.common.Feature

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

public fun arrayRangeEquals(
    a: ByteArray,
    aOffset: Int,
    b: ByteArray,
    bOffset: Int,
    byteCount: Int
): Boolean {
  // Nothing is checked beforehand, so a range past either array throws
  // ArrayIndexOutOfBoundsException; a byteCount of zero or less returns true.
  for (i in 0 until byteCount) {
    if (a[i + aOffset] != b[i + bOffset]) return false
  }
  return true
}

/**
 * Creates a dynamic proxy for the interface [classObj] that forwards calls to [delegate],
 * or returns null when there is no delegate.
 */
public fun castToSuppLibClass(classObj: Class<*>?, delegate: InvocationHandler?): Any? =
    delegate?.let {
      // classObj must be a non-null interface whenever a delegate is given; every call on the
      // returned object goes to the handler's invoke.
      classObj!!.cast(
          // class loader of this file's class
          Proxy.newProxyInstance(object {}.javaClass.enclosingClass.classLoader, arrayOf(classObj), it)
      )
    }

internal fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
  // Infix or binds tighter than <, so the first test is true exactly when offset or byteCount is
  // negative. Subtracting instead of adding avoids Long overflow: size=10, offset=4, byteCount=7
  // leaves 6 < 7 and throws.
  if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
    throw ArrayIndexOutOfBoundsException(
        "size=$size offset=$offset byteCount=$byteCount")
  }
}

@JvmField
val zza = Feature("app_set_id", 1L)

@JvmField
val zzb = arrayOf(zza)

@JvmField
val DEFAULT__new_UnsafeCursor = Buffer.UnsafeCursor()

/**
 * Resets views to zero for rows of the given difficulty, or for every row when difficulty is -1,
 * since the same value fills both placeholders.
 */
fun resetUsed(factory: PoolFactory, difficulty: Int) {
  // no categories are excluded
  val excludedCategories = IntArray(0)
  val database = factory.mConfig as RoomDatabase
  database.assertNotSuspendingTransaction()
  val builder = StringUtil.newStringBuilder()
  builder.append("UPDATE questionStats SET views = 0 WHERE ((")
  builder.append("?")
  builder.append(") = -1 OR difficulty = (")
  builder.append("?")
  builder.append(")) AND (category NOT IN (")
  // With no excluded categories no placeholders are appended, which leaves an empty NOT IN list
  // that SQLite accepts and that excludes no row.
  StringUtil.appendPlaceholders(builder, excludedCategories.size)
  val statement: SupportSQLiteStatement = database.compileStatement(builder.append("))").toString())
  statement.bindLong(1, difficulty.toLong())
  statement.bindLong(2, difficulty.toLong())
  var index = 3
  for (category in excludedCategories) {
    statement.bindLong(index, category.toLong())
    index++
  }
  // The update commits only if it completes; endTransaction in the finally block rolls back on
  // failure, and the statement is closed either way.
  database.beginTransaction()
  try {
    statement.executeUpdateDelete()
    database.setTransactionSuccessful()
  } finally {
    database.endTransaction()
    statement.close()
  }
}
