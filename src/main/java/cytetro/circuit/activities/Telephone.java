/*
 * Single shared object that opens the phone dialer on a given number, using whichever activity was
 * last passed to getInstance.
 */
package cytetro.circuit.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Telephone {

    private static Telephone instance;

    private Activity activity;

    private Telephone( Activity activity ){
        this.activity = activity;
    }

    public static Telephone getInstance( Activity activity ){
        if( instance == null )
            instance = new Telephone( activity );
        // The activity is replaced on every call, so dialing goes through the most recent activity
        // rather than the one that created the singleton.
        instance.activity = activity;
        return instance;
    }

    // ouvre le composeur du téléphone sur ce numéro (l'application ne demande pas CALL_PHONE)
    public void appeler( String numero ){
        Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( "tel:" + numero ) );
        activity.startActivity( intent );
    }
}
