/*
 * Passes FCM token refreshes and incoming messages to the listener held by PushManager, and drops
 * them when no listener is set.
 */
package cytetro.circuit.activities.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

// reçoit de FCM les nouveaux jetons et les messages, et les passe à l'écouteur de PushManager
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken( String token ) {
        PushListener listener = PushManager.getInstance().getListener();
        if( listener != null )
            listener.onTokenChanged( token );
    }

    @Override
    public void onMessageReceived( RemoteMessage message ) {
        PushListener listener = PushManager.getInstance().getListener();
        if( listener == null )
            return;
        // A data-only message has no notification part, so the title and body become null while
        // the data map is still passed on.
        RemoteMessage.Notification notification = message.getNotification();
        listener.onMessageReceived( new DataPush(
                notification != null ? notification.getTitle() : null,
                notification != null ? notification.getBody() : null,
                message.getData() ) );
    }
}
