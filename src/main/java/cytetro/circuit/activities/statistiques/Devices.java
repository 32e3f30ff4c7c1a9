package cytetro.circuit.activities.statistiques;

import android.app.Activity;

public class Devices {

    // une tablette a au moins 600 dp dans sa plus petite largeur
    public static String isStringTablette( Activity activity ){
        // Returns "true" or "false" as text.
        return String.valueOf( activity.getResources().getConfiguration().smallestScreenWidthDp >= 600 );
    }
}
