/*
 * Turns incoming data messages whose action is system into a status-bar notification; messages
 * with no data, no action, or any other action are dropped. Tapping the notification opens
 * MainActivity with the message's uri, title and text when a uri is given, and otherwise a viewer
 * for the url field if one is present. Lights follow the light preference, while sound and
 * vibration follow their preferences only when online_activity is false. These are the same keys
 * that the panel's jsiX bridge reads and writes, and each counts as on when unset.
 */
package jp.nornetia.cremas3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessage extends FirebaseMessagingService {

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage )
    {
        Context ctx = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Read here with false as the default; when it is true, the notification keeps its lights
        // but gets no sound or vibration.
        boolean onact = prefs.getBoolean("online_activity",false);
        // PendingIntent request code; it stays 1 unless a uri is present.
        Integer requestCode = 1;

        NotificationCompat.Builder builder;

        Intent intent;
        PendingIntent pi;
        Notification notification;
        NotificationManager notificationManager;

        // this service is only for Data-message
        if ( remoteMessage.getData().size() <= 0 ) return;

        // read DataMessage
        Map<String, String> data = remoteMessage.getData();
        String action = data.get("action");

        // Require action
        if ( action== null ) return;

        // Channel id
        String CHANNEL_ID = getString( R.string.default_notification_channel_id );

        // Separate each process...
        if( action.equalsIgnoreCase("system") ) {
            // Title and text may be null when missing; they are passed on unchanged.
            String title = data.get("title");
            String message = data.get("message");

            // With neither a uri nor a url, this empty intent is what the notification opens.
            intent = new Intent();
            String msguri = data.get("uri");
            if ( msguri != null && msguri.length() > 0 ) {
                intent.setClass( getBaseContext(),MainActivity.class );
                // uri-parm multiplexer version...
                intent.putExtra("URI",msguri);
                intent.putExtra("title",title);
                intent.putExtra("msg",message);
                // The code of the first character becomes the request code; for example, a uri
                // starting with a gives 97. Notifications whose uri starts with the same character
                // share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the
                // newest ones.
                requestCode = (int) msguri.charAt(0);
            } else {
                String msgurl = data.get("url");
                if ( msgurl != null && msgurl.length() > 0) {
                    Uri uuri = Uri.parse(msgurl);

                    // A url opens with ACTION_VIEW, so the system picks the app that handles it.
                    intent = new Intent(Intent.ACTION_VIEW,uuri);
                }
            }
            pi= PendingIntent.getActivity(ctx.getApplicationContext(),requestCode,intent,PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id is given on every version; it takes effect only on Android 8.0 and
            // later, where the channel is created below before notify is called.
            builder = new NotificationCompat.Builder( ctx, CHANNEL_ID );

            // Create Notification Body
            notification = builder.setTicker( ctx.getString(R.string.app_name) )
                    .setContentTitle(title)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.picon)
                    .setLargeIcon( BitmapFactory.decodeResource(ctx.getResources(),R.mipmap.ic_launcher))
                    .build();

            // check led
            if ( prefs.getBoolean(ctx.getString(R.string.apprefs_light_key), true) ) {
                // Use default LED
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                // LED blink normal
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            if ( ! onact )  {
                // fg or bg, process...
                if ( prefs.getBoolean(ctx.getString(R.string.apprefs_sound_key), true) ) {
                    // Use default sound
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }

                if ( prefs.getBoolean(ctx.getString(R.string.apprefs_vibe_key), true) ) {
                    // Use default vibrate
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
            }

            // send system event info
            notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android 8.0 on; creating a channel again with an existing id is
            // allowed and leaves the user's settings for it unchanged.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel mChannel= new NotificationChannel( CHANNEL_ID, getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT );
                notificationManager.createNotificationChannel(mChannel);
            }

            // The notification clears itself when tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // The id is fixed to the resource id of app_name, so each new system message replaces
            // the previous notification instead of stacking.
            notificationManager.notify(R.string.app_name, notification);

        }
    }
}
