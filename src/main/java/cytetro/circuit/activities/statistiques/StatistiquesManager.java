/*
 * Logs each usage message to Firebase Analytics as a "statistique" event that carries a tablet
 * flag and the message text.
 */
package cytetro.circuit.activities.statistiques;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

// envoie les statistiques d'usage à Firebase Analytics
public class StatistiquesManager {

    private FirebaseAnalytics analytics;

    public StatistiquesManager( Activity activity ){
        analytics = FirebaseAnalytics.getInstance( activity );
    }

    public void envoieStat( String tablette, String message ){
        Bundle parametres = new Bundle();
        // tablette is a string, such as the "true" or "false" returned by
        // Devices.isStringTablette.
        parametres.putString( "tablette", tablette );
        parametres.putString( "message", message );
        analytics.logEvent( "statistique", parametres );
    }
}
