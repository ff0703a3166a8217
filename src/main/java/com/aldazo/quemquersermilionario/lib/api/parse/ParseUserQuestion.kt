/*
 * Wraps a Parse "UserQuestion" record: a question a user suggested, its answers, its review status
 * and its vote counts. Each stored property reads and writes a Parse field of the same name. When
 * a field is missing, it falls back to a fixed default. The status and reason codes are turned
 * into localized labels, icons, backgrounds and colors for the question factory screens. A few
 * values are kept only on the object and never written to the record: list position, type,
 * expanded state and the attached reports.
 */
package com.aldazo.quemquersermilionario.lib.api.parse

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.QuestionInterface
import com.aldazo.quemquersermilionario.lib.views.lists.factory.QuestionFactoryItem
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.parse.ParseClassName
import com.parse.ParseObject
import org.json.JSONArray

@ParseClassName("UserQuestion")
class ParseUserQuestion : ParseObject(), QuestionInterface, QuestionFactoryItem {

    /**
     * These three fields live only on this instance. A freshly fetched record starts them at 0, 0
     * and false.
     */
    override var position: Int = 0
    override var type: Int = 0
    var isExpanded = false

    var userId: Long
        get() = getLong("userId")
        set(value) = put("userId", value)
    /**
     * Numeric fields are read through getNumber, so a missing value becomes the default after the
     * elvis operator. That default is 1 for category and 0 for the counters, version and reason.
     */
    var category: Int
        get() = getNumber("category")?.toInt() ?: 1
        set(value) = put("category", value)

    var likes: Int
        get() = getNumber("likes")?.toInt() ?: 0
        set(value) = put("likes", value)

    var dislikes: Int
        get() = getNumber("dislikes")?.toInt() ?: 0
        set(value) = put("dislikes", value)

    var version: Int
        get() = getNumber("version")?.toInt() ?: 0
        set(value) = put("version", value)

    /**
     * A missing status reads as an empty string. It then takes the else branches below, so it is
     * shown exactly like "pending".
     */
    var status: String
        get() = getString("status") ?: ""
        set(value) = put("status", value)

    var reason: Int
        get() = getNumber("reason")?.toInt() ?: 0
        set(value) = put("reason", value)

    var language: String
        get() = getString("language") ?: "en"
        set(value) = put("language", value)

    var question: String
        get() = getString("question") ?: ""
        set(value) = put("question", value)

    var correctAnswer: String
        get() = getString("correctAnswer") ?: ""
        set(value) = put("correctAnswer", value)

    var wrongAnswer1: String
        get() = getString("wrongAnswer1") ?: ""
        set(value) = put("wrongAnswer1", value)

    var wrongAnswer2: String
        get() = getString("wrongAnswer2") ?: ""
        set(value) = put("wrongAnswer2", value)

    var wrongAnswer3: String
        get() = getString("wrongAnswer3") ?: ""
        set(value) = put("wrongAnswer3", value)

    val statusString: String
        get() {
            return when (status) {
                "pending" -> App.getLocalizedString(R.string.suggested)
                "approved" -> App.getLocalizedString(R.string.approved)
                "rejected" -> App.getLocalizedString(R.string.rejected)
                else -> App.getLocalizedString(R.string.suggested)
            }
        }

    /**
     * Only a rejection gets a reason suffix, and only when reason is non-zero. For example, status
     * "rejected" with reason 2 gives the rejected label, then ": ", then the not-timeless text.
     * With reason 0 the label appears alone.
     */
    val communityStatusString: String
        get() {
            return when (status) {
                "pending" -> App.getLocalizedString(R.string.waitingForApproval)
                "approved" -> App.getLocalizedString(R.string.approvedByTheCommunity)
                "rejected" -> App.getLocalizedString(R.string.rejectedByTheCommunity) +
                        if(reason==0) "" else (": $reasonString" )
                else -> App.getLocalizedString(R.string.waitingForApproval)
            }
        }

    /**
     * Reason codes 1 to 3 each have their own text. Any other code, including 0, reuses the text
     * for code 1.
     */
    val reasonString: String
        get() {
            return when (reason) {
                1 -> App.getLocalizedString(R.string.rejectedQuestionExists)
                2 -> App.getLocalizedString(R.string.rejectedQuestionNotTimeless)
                3 -> App.getLocalizedString(R.string.rejectedQuestionNotSuitable)
                else -> App.getLocalizedString(R.string.rejectedQuestionExists)
            }
        }

    /**
     * statusDrawable, statusDrawableBg and statusColor use the same four-way status mapping, with
     * unknown values treated as pending. A new status needs a branch in all of them to stay
     * consistent.
     */
    val statusDrawable: Int
        get() {
            return when (status) {
                "pending" -> R.drawable.icn_question_factory_waiting
                "approved" -> R.drawable.icn_question_factory_approved
                "rejected" -> R.drawable.icn_question_factory_rejected
                else -> R.drawable.icn_question_factory_waiting
            }
        }

    val statusDrawableBg: Int
        get() {
            return when (status) {
                "pending" -> R.drawable.background_image_qf_waiting_orange
                "approved" -> R.drawable.background_image_qf_approved_green
                "rejected" -> R.drawable.background_image_qf_rejected_red
                else -> R.drawable.background_image_qf_waiting_orange
            }
        }

    val statusColor: Int
        get() {
            return when (status) {
                "pending" -> R.color.waitingForReviewColor
                "approved" -> R.color.approvedColor
                "rejected" -> R.color.rejectedColor
                else -> R.color.waitingForReviewColor
            }
        }

    /**
     * The getter builds a new list each time and drops repeats while keeping first-seen order, so
     * a stored [3, 5, 3] reads back as [3, 5]. Changing that list does not touch the record. The
     * setter replaces the whole stored array.
     */
    var seenBy: ArrayList<Int>
        get() {
            val array: JSONArray? = getJSONArray("seenBy")
            val result: ArrayList<Int> = arrayListOf()
            if (array != null) {
                try {
                    for (i in 0 until array.length()) {
                        if (!result.contains(array.getInt(i))) result.add(
                            array.getInt(i)
                        )
                    }
                } catch (e: Exception) {
                    // If an entry can't be read as an int, reading stops. The ids gathered before
                    // it are still returned.
                    e.printStackTrace()
                }

            }
            return result
        }
        set(value) = put("seenBy", JSONArray(value))

    val isRejected: Boolean
        get() = status == "rejected"

    val isApproved: Boolean
        get() = status == "approved"

    /**
     * Reports are held only in memory on this object and are not part of the Parse record.
     * addReports appends without checking for duplicates. Adding the same list twice therefore
     * doubles what numberOfReports returns.
     */
    val reports = ArrayList<ParseQuestionReport>()

    fun addReports(questionReports: ArrayList<ParseQuestionReport>) {
        reports.addAll(questionReports)
    }

    fun numberOfReports() : Long{
        return reports.size.toLong()
    }

}
