/*
 * Holds the app-wide state shared by all screens: the XMPP chat connection and its two group
 * rooms, a queue of match movements uploaded on a worker thread, background music, and the feed of
 * group-chat messages. Screens report visibility through updateActivities, and when none are left
 * the app goes away from the online room and stops music. CheckChatConnection either starts
 * connect, which logs in, registers a one-to-one chat listener that saves unread messages through
 * DataLayer and then calls beOnline, or calls beOnline directly to rejoin the rooms. The first
 * join of the online room runs accesChatRoom, whose group-chat listener posts each message to the
 * main thread through mHandler; there it is added to messages and the top bar and feed list are
 * redrawn. The chatActionAlive flag is shared by the chat worker threads as a busy marker.
 */
package cat.aat.ccs;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class Core extends MultiDexApplication {

    public static final int PORT = 5222;
    public static final String HOST = "xmpp.example";
    public static final String SERVICE = "xmpp.example";
    /**
     * Shared by every caller and by SendThread; setUser and setUniqueId write straight into it.
     */
    static final InternetConnection ic = new InternetConnection();


    /**
     * Count of screens reported as shown; updateActivities resets it to 0 whenever it drops to 0
     * or below.
     */
    int activities = 0;
    DataLayer d;
    /**
     * Created with the Application object on the main thread, so runnables posted from network
     * listener threads run on the UI thread.
     */
    private Handler mHandler = new Handler();
    XMPPTCPConnection connection;
    Roster roster;
    MultiUserChat onlineRoom;
    MultiUserChat connectedRoom;
    /**
     * Feed entries, only appended on the main thread through mHandler posts; ordinary user
     * messages cap it at 100 entries.
     */
    public ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    boolean inFeed = false;
    ListView FeedListView;
    TextView TopBarMessage;
    /**
     * An unstarted instance, so the first sendMovements sees isAlive() as false and starts a fresh
     * thread.
     */
    private Thread sendThread = new SendThread();

    // Filled on the UI thread and drained by SendThread.
    private List<MatchMovement> matchMovementsToSend = Collections.synchronizedList(new ArrayList<MatchMovement>());

    /**
     * Busy marker: CheckChatConnection and the beOnline worker skip their work while it is true;
     * connect and beAway set it without checking.
     */
    boolean chatActionAlive = false;

    /**
     * username is the login name and the nickname in both rooms, and is compared to senders to
     * mark the user's own feed messages.
     */
    public String username, unique_id;
    public int user;

    int[] themes = {R.raw.theme1, R.raw.theme2, R.raw.theme3, R.raw.theme4};
    MediaPlayer player;
    boolean playingMusic = false;

    public boolean inChatRoom = false;
    // Set by the first group-chat listener; listeners of later connections keep the feed.
    boolean feedStarted = false;

    @Override
    public void onCreate() {
        d = new DataLayer(this);
    }

    /**
     * Keeps the view for later redraws and shows the latest feed message in it at once.
     */
    public void SelectTopBarMessage(TextView v) {
        TopBarMessage = v;
        RenderTopBarMessage();
    }


    /**
     * Acts only when no chat action is marked busy and a user id is set; a missing or dropped
     * connection is rebuilt, otherwise only the rooms are rejoined.
     */
    public void CheckChatConnection() {
        if (!chatActionAlive && user > 0) {
            if (connection == null || !connection.isConnected()) {
                connect();
            }
            else {
                beOnline();
            }
        }
    }

    /**
     * A screen passes +1 on show and -1 on hide, for example 1 + (-1) = 0 triggers beAway and
     * stopMusic; a count pushed to -1 is reset to 0.
     */
    public void updateActivities(int val) {
        activities += val;
        if (activities <= 0) {
            beAway();
            stopMusic();
            activities = 0;
        }
    }

    public void startMusic() {
        startMusic(false);
    }

    /**
     * Starts when nothing plays, or when nextSong asks for a change, and only if the
     * "settings_music" option (default "1") is on and the app is in the foreground; each track is
     * a random pick from themes.
     */
    public void startMusic(boolean nextSong) {
        if ((!playingMusic || playingMusic && nextSong) && d.getOption("settings_music", "1").equals("1") && ccsIsRunning()) {
            // The finished or current player is released before the reference is replaced, freeing
            // its native resources.
            if (nextSong) player.release();
            player = MediaPlayer.create(getApplicationContext(), themes[new Random().nextInt(themes.length)]);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    startMusic(true);
                }
            });
            // Looping is off so that completion fires and the listener above picks the next random
            // theme.
            player.setLooping(false);
            player.setVolume(0.4f, 0.4f);
            player.start();
            playingMusic = true;
        }
    }

    public void stopMusic() {
        if (playingMusic) {
            player.stop();
            player.release();
            playingMusic = false;
        }
    }

    /**
     * Only the shared uploader gets the value; the field user, read by CheckChatConnection and
     * SendThread, is left unchanged.
     */
    public void setUser(int u) {
        ic.setUser(u);
    }
    public void setUniqueId(String ui) {
        ic.setUniqueId(ui);
    }

    /**
     * Queues only; nothing is uploaded until sendMovements runs.
     */
    public void addMovementToSend(MatchMovement matchMovement) {
        matchMovementsToSend.add(matchMovement);
    }

    /**
     * A Thread cannot be started twice, so a new SendThread is made, and only when the queue has
     * items and the last worker has finished.
     */
    public void sendMovements() {
        if (matchMovementsToSend.size() > 0) {
            if (!sendThread.isAlive())
            {
                sendThread = new SendThread();
                sendThread.start();
            }
        }
    }

    /**
     * Drains the queue from its head: a tactic goes to uploadMatchTactical, otherwise a finished
     * movement to uploadFinishedMatchMovement and any other to uploadMatchMovement. An item is
     * removed only when the server answers "1", otherwise the same head is sent again. An
     * IOException ends the thread and leaves the rest queued for the next sendMovements.
     */
    public class SendThread extends Thread {
        public void run() {
            try {
                // Copies the current user and id into the shared uploader before each run.
                ic.setUser(user);
                ic.setUniqueId(unique_id);

                while (matchMovementsToSend.size() > 0) {
                    String movementSended;
                    if (matchMovementsToSend.get(0).tacticToSend) {
                        movementSended = ic.uploadMatchTactical(matchMovementsToSend.get(0));
                    }
                    else {
                        if (!matchMovementsToSend.get(0).finished) {
                            movementSended = ic.uploadMatchMovement(matchMovementsToSend.get(0));
                        } else {
                            movementSended = ic.uploadFinishedMatchMovement(matchMovementsToSend.get(0));
                        }
                    }

                    if ("1".equals(movementSended)) {
                        matchMovementsToSend.remove(0);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    // Controls

    public void connect() {

        // Network calls cannot run on the main thread, so the whole connect and login runs on this
        // worker.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                chatActionAlive = true;

                ConnectionConfiguration connConfig =
                        new ConnectionConfiguration(Core.HOST, Core.PORT, Core.SERVICE);
                // The connection is refused unless TLS can be negotiated.
                connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

                connection = new XMPPTCPConnection(connConfig);
                // Cleared so that accesChatRoom registers a group-chat listener on this new
                // connection.
                inChatRoom = false;

                try {
                    connection.connect();
                } catch (SmackException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
                // Not connected: the next CheckChatConnection tries again.
                if (!connection.isConnected()) {
                    chatActionAlive = false;
                    return;
                }

                try {
                    try {
                        // Password comes from the stored "online_password_clean" option;
                        // SmackException and IOException are only printed and the flow goes on,
                        // while an XMPPException jumps to the outer catch.
                        connection.login(username, d.getOption("online_password_clean"));
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Presence presence = new Presence(Presence.Type.available);
                    try {
                        connection.sendPacket(presence);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }

                    if (connection != null) {
                        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
                        // For each one-to-one message with a body: the sender's bare address is
                        // mapped to a user, that chat is loaded, a missing name is looked up
                        // through ic.checkUsername with the bare address as fallback on
                        // IOException, and the text is stored as unread.
                        PacketListener chatListener = new PacketListener() {
                            @Override
                            public void processPacket(Packet packet) {

                                Message message = (Message) packet;
                                if (message.getBody() != null) {
                                    Chat currentChat = d.getChat(Chat.getUserFromString(StringUtils.parseBareAddress(message.getFrom())));
                                    if (currentChat.user == null) {
                                        try {
                                            currentChat.user = ic.checkUsername(Chat.getUserFromString(StringUtils.parseBareAddress(message.getFrom())));
                                        } catch (IOException e) {
                                            currentChat.user = StringUtils.parseBareAddress(message.getFrom());
                                            e.printStackTrace();
                                        }
                                    }
                                    currentChat.addUnreadedMessage(message.getBody());
                                    d.saveChat(currentChat);
                                }
                            }
                        };
                        connection.addPacketListener(chatListener, filter);
                    }

                    roster = connection.getRoster();

                    // Only the room objects are made here; beOnline does the joining.
                    onlineRoom = new MultiUserChat(connection, "online@conference.xmpp.example");
                    connectedRoom = new MultiUserChat(connection, "connected@conference.xmpp.example");

                    // Cleared before beOnline because its worker does nothing while the flag is
                    // set.
                    chatActionAlive = false;
                    beOnline();
                } catch (XMPPException e) {
                    //  Login rejected: stay offline
                }
                // Also reached after a rejected login, so the next CheckChatConnection can try
                // again.
                chatActionAlive = false;
            }
        });

        // Set before the worker starts, so a second CheckChatConnection meanwhile starts no second one.
        chatActionAlive = true;
        t.start();
    }

    /**
     * Joins the online room, then the connected room, each only if not already joined; the first
     * join of the online room also sets up the feed listener. Without a live connection or room
     * objects it only toggles the flag.
     */
    public void beOnline() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!chatActionAlive) {
                    chatActionAlive = true;

                    if (connection != null && connection.isConnected()) {
                        if (!(onlineRoom == null || connectedRoom == null)) {
                            try {
                                if (!onlineRoom.isJoined()) {
                                    onlineRoom.join(username, d.getOption("online_password_clean"));
                                    accesChatRoom(connection);
                                }
                                if (!connectedRoom.isJoined()) {
                                    connectedRoom.join(username, d.getOption("online_password_clean"));
                                }
                            } catch (XMPPException.XMPPErrorException e) {
                                e.printStackTrace();
                            } catch (SmackException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    chatActionAlive = false;
                }
            }
        });

        t.start();
    }

    /**
     * Makes sure the connected room is joined and leaves the online room, so the user stays in one
     * room while away.
     */
    public void beAway() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                chatActionAlive = true;
                if (!(connection == null || !connection.isConnected())) {
                    if (!(onlineRoom == null || connectedRoom == null)) {
                        try {
                            if (!connectedRoom.isJoined())
                                connectedRoom.join(username, d.getOption("online_password_clean"));
                            if (onlineRoom.isJoined()) {
                                onlineRoom.leave();
                                // leave() drops the room's listeners: beOnline joins a fresh one.
                                onlineRoom = new MultiUserChat(connection, "online@conference.xmpp.example");
                            }
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException e) {
                            e.printStackTrace();
                        }
                    }
                }
                chatActionAlive = false;
            }
        });
        t.start();
    }

    /**
     * Registers the group-chat listener at most once per connection; inChatRoom blocks a second
     * registration, which would add every message twice. Only the first one empties the feed: a
     * worker thread must not clear the list that a shown feed is drawing.
     */
    public void accesChatRoom(XMPPTCPConnection connection) {
        if (!inChatRoom && connection != null) {
            if (!feedStarted) messages.clear();
            feedStarted = true;
            inChatRoom = true;
            PacketFilter filter = new MessageTypeFilter(Message.Type.groupchat);
            connection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    final Message message = (Message) packet;
                    if (message.getBody() != null) {
                        // The resource of a room address is the sender's nickname; messages from
                        // the room itself have none and are skipped.
                        final String fromName = StringUtils.parseResource(message.getFrom());
                        if (!fromName.equals("")) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Messages from the nickname "ccs", in any letter case, carry
                                    // events as comma-separated key:value pairs, for example
                                    // "type:NEW_USER,username:x" gives {type=NEW_USER, username=x}
                                    // and the activity_new_user text. A pair that does not split
                                    // into exactly two parts on ':' is dropped.
                                    if (fromName.toLowerCase().equals("ccs")) {
                                        ChatMessage cm = new ChatMessage();
                                        cm.user = 0;
                                        cm.date = Calendar.getInstance().get(Calendar.SECOND);

                                        String[] data = message.getBody().split(",");
                                        Map<String, String> values = new HashMap<>();

                                        for(String s : data)
                                        {
                                            String[] fields =  s.split(":");
                                            if (fields.length == 2) {
                                                values.put(fields[0], fields[1]);
                                            }
                                        }

                                        // An unknown or missing type leaves this empty, and then
                                        // nothing is added.
                                        String message_string = "";

                                        if (values.containsKey("type") && values.get("type").equals("NEW_MATCH")) {
                                            message_string = getString(R.string.activity_new_match, values.get("user_local"), values.get("user_visitante"));
                                        }
                                        if (values.containsKey("type") && values.get("type").equals("NEW_USER")) {
                                            message_string = getString(R.string.activity_new_user, values.get("username"));
                                        }
                                        if (values.containsKey("type") && values.get("type").equals("MATCH_FINISHED")) {
                                            message_string = getString(R.string.activity_match_finished, values.get("user_local"), values.get("user_visitante"), values.get("goals_local"), values.get("goals_visitante"));
                                        }
                                        if (values.containsKey("type") && values.get("type").equals("TRANSFER_COMPLETE")) {
                                            message_string = getString(R.string.activity_transfer_complete, values.get("player"), values.get("user_from"), values.get("user"), values.get("coins"));
                                        }

                                        if (values.containsKey("type") && values.get("type").equals("MESSAGE")) {
                                            message_string = values.get("message");
                                        }

                                        if (!message_string.equals("")) {
                                            // User id -1 tells RenderTopBarMessage to show the
                                            // text without a name prefix.
                                            messages.add(new ChatMessage(-1, "ccs", message_string));
                                        }
                                    } else {
                                        // 0 marks the user's own messages, 1 everyone else's.
                                        messages.add(new ChatMessage(fromName.equals(username) ? 0 : 1, fromName, message.getBody()));

                                        // Only this branch trims: adding the 101st entry drops the
                                        // oldest.
                                        if (messages.size() > 100) {
                                            messages.remove(0);
                                        }
                                    }

                                    // Runs for every message, so the top bar always shows the
                                    // newest entry.
                                    RenderTopBarMessage();
                                    if (inFeed && FeedListView != null) {
                                        setFeedListAdapter();
                                    }
                                }
                            });
                        }
                    }
                }
            }, filter);
        }
    }

    /**
     * Shows the last feed entry as "name: text", or only the text for an event entry (user -1); an
     * empty feed leaves the view unchanged.
     */
    public void RenderTopBarMessage() {
        if (TopBarMessage != null) {
            if (messages.size() > 0) {
                if (messages.get(messages.size()-1).user == -1) {
                    TopBarMessage.setText(messages.get(messages.size()-1).message);
                }
                else {
                    TopBarMessage.setText(messages.get(messages.size() - 1).username + ": " + messages.get(messages.size() - 1).message);
                }
            }
        }
    }

    /**
     * Remembers the list view so later group messages refresh it while inFeed stays true.
     */
    public void accessFeed(Context c, ListView lv) {
        FeedListView = lv;
        inFeed = true;

        setFeedListAdapter(c);
    }

    /**
     * Stops refreshes only; FeedListView keeps its last value.
     */
    public void exitFeed() {
        inFeed = false;
    }

    private void setFeedListAdapter() {
        setFeedListAdapter(FeedListView.getContext());
    }

    /**
     * A new adapter over the live messages list is set each time and the list scrolls to its end,
     * for example 5 rows select index 4.
     */
    private void setFeedListAdapter(Context c) {
        ChatMessageAdapter adapter = new ChatMessageAdapter(c, messages);
        FeedListView.setAdapter(adapter);
        if (FeedListView.getCount() > 0) {
            FeedListView.setSelection(FeedListView.getCount() - 1);
        } else {
            FeedListView.setSelection(0);
        }
    }

    /**
     * Leaves both rooms, disconnects and nulls the fields, so the next CheckChatConnection builds
     * a new connection. A NotConnectedException from an earlier step skips the steps after it.
     */
    public void beDisconnected() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onlineRoom != null) {
                        onlineRoom.leave();
                        onlineRoom = null;
                    }

                    if (connectedRoom != null) {
                        connectedRoom.leave();
                        connectedRoom = null;
                    }

                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }

    /**
     * True only when the process named "cat.aat.ccs" is listed with foreground importance.
     */
    public boolean ccsIsRunning() {
        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals("cat.aat.ccs")) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    public boolean ccsInBackground() {
        return !ccsIsRunning();
    }

    /**
     * MultiDex must be installed here, before onCreate, so classes in the secondary dex files can
     * load.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
