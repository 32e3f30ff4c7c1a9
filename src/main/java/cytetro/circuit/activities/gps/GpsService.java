/*
 * Foreground service that posts an ongoing notification so the app keeps location access while in
 * the background. onCreate registers the notification channel on Android O and later.
 * onStartCommand builds the notification, which opens MainActivity when tapped, and promotes the
 * service to the foreground.
 */
package cytetro.circuit.activities.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cytetro.circuit.activities.MainActivity;
import cytetro.circuit.activities.R;

// service au premier plan du mode visite : garde la localisation active en arrière-plan
public class GpsService extends Service {

    public static final String CANAL = "foregroundService";

    @Override
    public void onCreate() {
        super.onCreate();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            // Channels exist only from API 26; creating one again with the same id does not add a
            // second channel.
            NotificationChannel canal = new NotificationChannel( CANAL, getString( R.string.app_name ), NotificationManager.IMPORTANCE_HIGH );
            getSystemService( NotificationManager.class ).createNotificationChannel( canal );
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        PendingIntent ouvrir = PendingIntent.getActivity( this, 0, new Intent( this, MainActivity.class ), PendingIntent.FLAG_IMMUTABLE );
        Notification notification = new NotificationCompat.Builder( this, CANAL )
                .setSmallIcon( R.mipmap.ic_notif )
                .setContentTitle( getString( R.string.app_name ) )
                .setContentText( "Visite guidée" )
                .setOngoing( true )
                .setContentIntent( ouvrir )
                .build();
        // From API 29 the location service type is passed explicitly, which foreground services
        // need in order to use location.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            startForeground( 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION );
        else
            startForeground( 1, notification );
        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // never read, so the null intent of such a restart is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }
}
