/*
 * Shows the conversation with another player and sends new messages to it. The other player comes
 * from the companion's user, which a caller sets before starting the screen; with none set, the
 * screen closes before any view is built. On each resume the messages are fetched again through
 * ParseManager. Sending disables the button until the server answers, then either clears the field
 * and fetches again, or shows an error dialog.
 */
package com.synotor.qqm

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityChatBinding
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.Message
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserWithMessage
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/** A conversation with another player (the companion's user): the messages, oldest first, and a field to write the next. */
class ChatActivity : SuperActivity(), View.OnClickListener {

    /**
     * As companion state, user and userWithMessage are shared by every instance and keep their
     * last values after the screen closes, until something sets them again.
     */
    companion object {
        /** The other player: set it before this screen starts (inside the screen, ChatActivity.user: Context has a user too). */
        @set:JvmName("setChatUser")
        var user: User? = null

        /** The conversation of the chat list this screen was opened from, if any: a sent message becomes its last. */
        var userWithMessage: UserWithMessage? = null

        /**
         * The property's setter is renamed to setChatUser because on the JVM it would clash with
         * this setUser(User), whose parameter differs only in nullability.
         */
        fun setUser(user: User) {
            this.user = user
        }
    }

    lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessagesAdapter

    override fun doPostCreateInit() {
        super.doPostCreateInit()
        if (ChatActivity.user == null) {
            finish()
            return
        }
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener(this)
        binding.sendButton.setOnClickListener(this)
        adapter = MessagesAdapter(this)
        binding.messagesListView.adapter = adapter
    }

    override fun refreshView() {
        ChatActivity.user!!.setSelfToView(this, binding.screenTitleTextView, null, binding.userImageView)
        binding.messageEditText.hint = Utils.localize(R.string.writeMessage)
        binding.sendButton.text = Utils.localize(R.string.send)
        binding.backButton.contentDescription = Utils.localize(R.string.back)
    }

    override fun doPostResumeInit() {
        updateMessageList(null)
    }

    override fun onClick(view: View?) {
        if (!userInteractionOn) return
        MediaUtils.play(1, "click", false)
        when (view?.id) {
            R.id.backButton -> doButtonBack()
            R.id.sendButton -> doButtonSend()
        }
    }

    /** Reads the conversation again from the server. */
    fun updateMessageList(unused: Any?) {
        // The callback clears the adapter before adding, so the list is replaced rather than
        // appended to, and fetching again after a send does not duplicate messages.
        ParseManager.messagesWithUser(ChatActivity.user!!.id) { messages ->
            adapter.clear()
            adapter.addAll(messages)
        }
    }

    private fun doButtonSend() {
        val text = binding.messageEditText.text.toString().trim()
        // The text is trimmed first, so a field holding only spaces sends nothing.
        if (text.isEmpty()) return
        // Kept disabled while the request runs, so repeated taps cannot send the same text twice;
        // the callback enables it again on both outcomes.
        binding.sendButton.isEnabled = false
        ParseManager.sendMessage(ChatActivity.user!!.id, text) { message ->
            binding.sendButton.isEnabled = true
            // A null message means the send failed. The typed text stays in the field, so it can
            // be sent again.
            if (message == null) {
                InfoDialog.show(this)
                InfoDialog.setMessage(Utils.localize(R.string.generalError))
                InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { _, v -> DebugActivityOnClick1.instance0(v) }, 1)
            } else {
                binding.messageEditText.setText("")
                DebugActivityOnClick1.instance4(message)
                updateMessageList(null)
            }
        }
    }

    /** The player's own messages on the right, the other player's on the left. */
    private class MessagesAdapter(context: Context) : ArrayAdapter<Message>(context, R.layout.item_chat_message) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are used as they are, so gravity, text and background are all set
            // again below for every row.
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false)
            val message = getItem(position)!!
            // A message counts as the player's own when its sender id equals the id of App.user.
            val mine = message.fromId == App.user.id
            (row as LinearLayout).gravity = if (mine) Gravity.END else Gravity.START
            row.findViewById<TextView>(R.id.messageTextView).apply {
                text = message.message
                setBackgroundResource(if (mine) R.color.chatMyMessageColor else R.color.chatOtherMessageColor)
            }
            return row
        }
    }
}
