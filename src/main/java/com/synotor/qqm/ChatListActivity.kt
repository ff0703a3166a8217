/*
 * Lists the player's conversations, each showing the other player and the text of the last
 * message. The list is fetched once through ParseManager when the screen is created. Tapping a row
 * stores that conversation and its user in ChatActivity's companion and starts the chat screen.
 * refreshView redraws the rows from the same objects rather than fetching again.
 */
package com.synotor.qqm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityChatListBinding
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserWithMessage
import com.synotor.qqm.supers.SuperActivity

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.extended.LetterImageView

/** The player's conversations, newest first: each other player and the last message; a tap opens the chat. */
class ChatListActivity : SuperActivity(), View.OnClickListener {

    lateinit var binding: ActivityChatListBinding
    private lateinit var adapter: ChatsAdapter

    override fun doPostCreateInit() {
        super.doPostCreateInit()
        binding = ActivityChatListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener(this)
        adapter = ChatsAdapter(this)
        binding.chatsListView.adapter = adapter
        binding.chatsListView.setOnItemClickListener { _, _, position, _ ->
            MediaUtils.play(1, "click", false)
            doButtonOpenChat(adapter.getItem(position)!!)
        }
        // The list is fetched only here, not on resume. The empty text shows when the server
        // returns no conversations.
        ParseManager.chats { chats ->
            adapter.addAll(chats)
            binding.emptyTextView.visibility = if (chats.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun refreshView() {
        binding.screenTitleTextView.text = Utils.localize(R.string.chats)
        binding.emptyTextView.text = Utils.localize(R.string.noChats)
        binding.backButton.contentDescription = Utils.localize(R.string.back)
        // a message sent from a chat opened here is now its conversation's last
        adapter.notifyDataSetChanged()
    }

    override fun onClick(view: View?) {
        if (!userInteractionOn) return
        MediaUtils.play(1, "click", false)
        if (view?.id == R.id.backButton) doButtonBack()
    }

    fun doButtonOpenChat(userWithMessage: UserWithMessage) {
        // The conversation and its user are stored before the chat screen starts, so both are in
        // place when it reads them on creation. They stay set after it closes.
        ChatActivity.userWithMessage = userWithMessage
        ChatActivity.setUser(userWithMessage.user)
        startActivity(ChatActivity::class.java, null)
    }

    private class ChatsAdapter(context: Context) : ArrayAdapter<UserWithMessage>(context, R.layout.item_chat_list) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // When the list offers a recycled row it is reused, so name, image and last-message
            // text are all set again below.
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_chat_list, parent, false)
            val chat = getItem(position)!!
            chat.user.setSelfToView(context, row.findViewById(R.id.nameTextView), null, row.findViewById<LetterImageView>(R.id.userImageView))
            // A conversation with no last message shows an empty line instead of the text left
            // over from a recycled row.
            row.findViewById<TextView>(R.id.lastMessageTextView).text = chat.lastMessage?.message ?: ""
            return row
        }
    }
}
