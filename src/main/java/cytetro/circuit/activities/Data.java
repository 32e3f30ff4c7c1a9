package cytetro.circuit.activities;

import android.app.Activity;

public class Data {

    // dossier des fichiers de l'application (modules, téléchargements, readFile / writeFile), terminé par '/'
    public static String currentFolder = "";

    /**
     * Call before any path is built from currentFolder; until then it is empty.
     */
    public static void init( Activity activity ){
        currentFolder = activity.getFilesDir().getAbsolutePath() + "/";
    }
}
