/*
 * Single shared object that holds the PushListener that PushService forwards to, and subscribes or
 * unsubscribes the device from FCM topics. Topic calls are asynchronous; their outcome is only
 * logged through Resultat and never reported to the listener.
 */
package cytetro.circuit.activities.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

// abonnements aux sujets de Firebase Cloud Messaging
public class PushManager {

    private static final String TAG = "PushManager";

    private static PushManager instance;

    private Context context;
    /**
     * PushService reads this for each token and each message; while it is null, those events are
     * dropped.
     */
    private PushListener listener;

    private PushManager(){
    }

    public static PushManager getInstance(){
        if( instance == null )
            instance = new PushManager();
        return instance;
    }

    public void setContext( Context context ){
        this.context = context;
    }

    public void setListener( PushListener listener ){
        this.listener = listener;
    }

    public PushListener getListener(){
        return listener;
    }

    public void subscribe( String sujet ){
        Log.i( TAG, "Abonnement au sujet " + sujet );
        // Returns at once; the subscription finishes later, and a failure shows only in the log.
        FirebaseMessaging.getInstance().subscribeToTopic( sujet ).addOnCompleteListener( new Resultat( "Abonnement au sujet " + sujet ) );
    }

    public void unsubscribe( String sujet ){
        Log.i( TAG, "Désabonnement du sujet " + sujet );
        FirebaseMessaging.getInstance().unsubscribeFromTopic( sujet ).addOnCompleteListener( new Resultat( "Désabonnement du sujet " + sujet ) );
    }

    /**
     * Static, so it holds no reference to the manager; demande is the label that appears in both
     * the success and the failure log lines.
     */
    private static class Resultat implements OnCompleteListener<Void> {
        private String demande;

        Resultat( String demande ){
            this.demande = demande;
        }

        @Override
        public void onComplete( Task<Void> task ) {
            if( task.isSuccessful() )
                Log.i( TAG, demande + " : fait" );
            else
                Log.w( TAG, demande + " : échec " + task.getException() );
        }
    }
}
