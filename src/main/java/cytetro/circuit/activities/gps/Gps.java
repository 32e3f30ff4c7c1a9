/*
 * Wraps the system LocationManager to pass GPS fixes to a GpsListener, and starts or stops
 * GpsService for tracking in the background. The most recently constructed instance is kept in the
 * static singleton field. enable registers for updates only when fine location permission is
 * already granted, so it has to be called again once the user grants it.
 */
package cytetro.circuit.activities.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class Gps implements LocationListener {

    public static Gps singleton;

    private Activity activity;
    private LocationManager locationManager;
    private GpsListener gpsListener;

    public Gps( Activity activity ){
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
        singleton = this;
    }

    public void setGpsListener( GpsListener gpsListener ){
        this.gpsListener = gpsListener;
    }

    // sans la permission, rien jusqu'à la réponse de l'utilisateur (MainActivity.onRequestPermissionsResult)
    public void enable(){
        if( ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
            return;
        // Asks for updates about every 1000 ms with a minimum distance of 0 metres, so fixes keep
        // arriving even when the device stays still.
        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, this );
    }

    public void disable(){
        locationManager.removeUpdates( this );
    }

    public boolean isEnabled(){
        // Tells whether the GPS provider is switched on in the device settings, not whether enable
        // registered for updates.
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    @Override
    public void onLocationChanged( Location location ){
        if( gpsListener != null )
            gpsListener.onPositionChanged( location.getLatitude(), location.getLongitude(), location.getAccuracy() );
    }

    // mode visite : la position continue d'arriver quand l'app passe en arrière-plan
    public void demarrerService(){
        ContextCompat.startForegroundService( activity, new Intent( activity, GpsService.class ) );
    }

    public void arreterService(){
        activity.stopService( new Intent( activity, GpsService.class ) );
    }
}
