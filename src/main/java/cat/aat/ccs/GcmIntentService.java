/*
 * Handles each message forwarded by the wakeful GCM broadcast receiver. It drops messages whose
 * "user" extra is not the stored online user id. For GCM data messages, it raises a stored
 * per-category counter according to the "type" extra. It also posts a notification opening the
 * matching screen when the notification setting is "1" and the game is not running. The wake lock
 * is released both on the early return and at the normal end of the method.
 */
package cat.aat.ccs;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * One fixed ID, so each new notification replaces the one still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // Defaults apply when the option is unset: notifications count as on, and sendPush is
        // still false while ccsIsRunning reports true.
        boolean sendPush = false;
        if (((Core)getApplication()).d.getOption("settings_notifications","1").equals("1")) {
        	if (!((Core)getApplication()).ccsIsRunning()) sendPush = true;
        }
        // Null or empty extras skip all handling and go straight to the wake-lock release.
        if (extras != null && !extras.isEmpty()) {
        	///////////SECURITY CHECK////////////////////
        	// Ignore messages addressed to another user, or to none.
        	if (!((Core)getApplication()).d.getOption("online_user_id","0").equals(extras.getString("user"))) {
        		// Releases here because the return bypasses the release at the end of the method.
        		GcmBroadcastReceiver.completeWakefulIntent(intent);
        		return;
        	}
	        // Other message types pass the user check but change no counter and post nothing.
	        if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
	        	// Each branch reads its counter as a string (default "0"), adds one and stores it
	        	// back, so "2" becomes "3"; NEW_MATCH and MATCH_OF_THE_DAY share
	        	// notifications_matches.
	        	if (extras.getString("type").equals("NEW_MATCH")) {
	        		if (sendPush) sendNotification(getString(R.string.notif_new_match_created), MenuMatchesActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_matches",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_matches","0"))+1));
	        	}
	        	else if (extras.getString("type").equals("NEW_REQUEST")) {	
	        		if (sendPush) sendNotification(getString(R.string.notif_new_request_received), MenuMatchesRequestsActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_requests",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_requests","0"))+1));
	        	}
	        	else if (extras.getString("type").equals("NEW_MOVEMENT")) {	
	        		if (sendPush) sendNotification(getString(R.string.notif_new_movements_received), MenuMatchesActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_movements",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_movements","0"))+1));
	        	}
	        	else if (extras.getString("type").equals("OFFER_RECEIVED")) {	
	        		if (sendPush) sendNotification(getString(R.string.notif_new_offer_received), MenuTransfersActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_offers",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_offers","0"))+1));
	        	}
	        	else if (extras.getString("type").equals("TRANSFER_COMPLETE")) {
	        		// Completed and rejected transfers both raise the same notifications_transfer
	        		// counter.
	        		if (sendPush) sendNotification(getString(R.string.notif_transfer_completed), MenuTransfersActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_transfer",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_transfer","0"))+1));
	        	}
	        	else if (extras.getString("type").equals("TRANSFER_REJECTED")) {
	        		if (sendPush) sendNotification(getString(R.string.notif_offer_rejected), MenuTransfersActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_transfer",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_transfer","0"))+1));
	        	}
	        	else if (extras.getString("type").equals("PLAYER_RETIRED")) {
	        		if (sendPush) sendNotification(getString(R.string.notif_new_retirements), MenuRetirementsActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_retirements",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_retirements","0"))+1));
	        	}
	        	else if (extras.getString("type").equals("MATCH_OF_THE_DAY")) {
	        		// Shown regardless of the notification setting.
	        		sendNotification(getString(R.string.notif_new_motd), MenuMatchesActivity.class);
	        		((Core)getApplication()).d.setOption("notifications_matches",String.valueOf(Integer.parseInt(((Core)getApplication()).d.getOption("notifications_matches","0"))+1));
	        	}
	        	else {
	        		// Unknown types raise no counter; the notification shows the raw extras.
	        		if (sendPush) sendNotification("Received: " + extras.toString(), MenuActivity.class);
	        	}
	        }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the GCM message into a notification and post it.
    private void sendNotification(String msg, Class<?> cls) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The message is both the title and the expanded text, and the game name is the collapsed
        // text.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.icon_notif)
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher))
        .setContentTitle(msg)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setContentText("Crown Caps Soccer");

        // Request code 0 and FLAG_CANCEL_CURRENT replace any earlier pending intent, so a tap
        // opens only the latest target screen.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, cls), PendingIntent.FLAG_CANCEL_CURRENT));
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        // Because the ID is reused, an update to a notification still on screen does not replay
        // the sound.
        mBuilder.setOnlyAlertOnce(true);
        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
