package cat.aat.ccs;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * One-to-one chat with the user named in the "chat_username" extra. The conversation is kept in
 * the Chats table; Core's chat listener stores incoming messages there and this screen reloads it
 * while it is shown.
 */
public class ChatIndividualActivity extends CCSActivity {

	/**
	 * Bound to the main thread, so reload can touch the list.
	 */
	private Handler mHandler = new Handler();
	private ListView listview;
	private EditText textMessage;
	private String partner;
	private Chat chat;

	/**
	 * Reposts itself every 1.5 s until onPause removes it.
	 */
	private Runnable reload = new Runnable() {
		@Override
		public void run() {
			loadChat(false);
			mHandler.postDelayed(this, 1500);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkUserRedirect(this);
		setContentView(R.layout.activity_chat_window);

		partner = Chat.getUserFromString(getIntent().getStringExtra("chat_username"));

		listview = (ListView) findViewById(R.id.listMessages);
		// Keeps the newest messages at the bottom, next to the input.
		listview.setStackFromBottom(true);
		textMessage = (EditText) findViewById(R.id.chatET);

		TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
		TopBarTitle.setText(partner);
		activateGoBack();

		// Users who have not validated their e-mail cannot write, as in the chat room.
		if (d.getOption("user_validated", "0").equals("0")) {
			findViewById(R.id.SendMessageBox).setVisibility(View.GONE);
			findViewById(R.id.validation_message).setVisibility(View.VISIBLE);
		}

		final ImageView send = (ImageView) findViewById(R.id.sendBtn);

		textMessage.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only on key down, so one Enter press sends once; the key up is passed on.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					send.callOnClick();
					textMessage.requestFocus();
					return true;
				}
				return false;
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = textMessage.getText().toString();
				// Messages that are empty or only whitespace are dropped. A sent text keeps its
				// spaces.
				if (text.trim().equals("")) return;

				Message msg = new Message(partner + "@" + Core.SERVICE, Message.Type.chat);
				msg.setBody(text);
				boolean sent = false;
				XMPPTCPConnection connection = getChatConnection();
				if (connection != null && connection.isConnected()) {
					try {
						connection.sendPacket(msg);
						sent = true;
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
				// An unsent message is not stored and stays in the input.
				if (!sent) {
					showMessage(getString(R.string.problem_connecting_server), false);
					return;
				}

				// Reloaded first so that a message stored meanwhile by Core is kept.
				chat = d.getChat(partner);
				// A conversation not yet stored comes back without a user.
				if (chat.user == null) chat.user = partner;
				chat.addMessage(text);
				d.saveChat(chat);
				textMessage.setText("");
				render();
			}
		});

		loadChat(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first reload waits 1.5 s, because onCreate has already loaded the chat.
		mHandler.postDelayed(reload, 1500);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(reload);
	}

	/**
	 * Reads the conversation and marks it read. It is shown again only on the first load or when
	 * new messages came in.
	 */
	private void loadChat(boolean first) {
		chat = d.getChat(partner);
		if (chat.user == null) chat.user = partner;
		// Shown again only when something unread arrived. Messages sent here are shown by the send
		// handler.
		if (chat.unread > 0) {
			chat.unread = 0;
			d.saveChat(chat);
			refreshMenuNotifications();
			render();
		} else if (first) {
			render();
		}
	}

	private void render() {
		// Names are not stored with the messages: 0 marks the user's own ones.
		for (ChatMessage m : chat.messages) {
			m.username = (m.user == 0) ? username : partner;
		}
		listview.setAdapter(new ChatMessageAdapter(this, chat.messages));
		listview.setSelection(listview.getCount() - 1);
	}
}
