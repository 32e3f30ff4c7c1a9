/*
 * Console : tient lieu de la page web et de l'utilisateur. Robolectric n'a pas de moteur JavaScript :
 * le script de la page est tapé, une commande par ligne, et Hote tient lieu du téléphone.
 * Options : --gps-off (fournisseur GPS éteint), --referrer "a=…&s=…&l=…" (référent que répond le Play Store).
 * Commandes : NOM [arguments en tableau JSON] (appel du pont "Android"), back, pause, resume, wait MS,
 * ok, cancel, location LAT LON PRECISION, scan TEXTE, signin [COURRIEL].
 */
package cytetro.circuit.stubs;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith( RobolectricTestRunner.class )
public class Console {

    public static void main( String[] args ) {
        // la classe est rechargée dans le bac à sable de Robolectric : les options passent par une propriété
        System.setProperty( "console.options", String.join( "\n", args ) );
        Result resultat = new JUnitCore().run( Console.class );
        for( Failure f : resultat.getFailures() )
            System.out.println( "erreur : " + f.getTrace() );
        System.exit( resultat.wasSuccessful() ? 0 : 1 );
    }

    @Test
    public void console() throws Exception {
        boolean gps = true;
        String referent = null;
        String[] options = System.getProperty( "console.options", "" ).split( "\n" );
        for( int i = 0; i < options.length; i++ ){
            if( options[i].equals( "--gps-off" ) )
                gps = false;
            else if( options[i].equals( "--referrer" ) && i + 1 < options.length )
                referent = options[++i];
        }
        Hote hote = Hote.demarrer( gps, referent );
        int vues = imprimer( hote, 0 );
        BufferedReader entree = new BufferedReader( new InputStreamReader( System.in ) );
        String ligne;
        while( ( ligne = entree.readLine() ) != null ){
            ligne = ligne.trim();
            if( ligne.isEmpty() )
                continue;
            System.out.println( "> " + ligne );
            try {
                executer( hote, ligne );
            } catch( Exception e ){
                System.out.println( "erreur : " + ( e.getCause() != null ? e.getCause() : e ) );
            }
            vues = imprimer( hote, vues );
        }
    }

    private static int imprimer( Hote hote, int vues ){
        for( ; vues < hote.journal.size(); vues++ )
            System.out.println( hote.journal.get( vues ) );
        return vues;
    }

    private static void executer( Hote hote, String ligne ) throws Exception {
        String[] mots = ligne.split( "\\s+", 2 );
        String reste = mots.length > 1 ? mots[1] : "";
        String[] valeurs = reste.split( "\\s+" );
        switch( mots[0] ){
            case "back": hote.retour(); break;
            case "pause": hote.pause(); break;
            case "resume": hote.reprendre(); break;
            case "wait": hote.attendre( Long.parseLong( reste ) ); break;
            case "ok": hote.bouton( true ); break;
            case "cancel": hote.bouton( false ); break;
            case "location":
                hote.position( Double.parseDouble( valeurs[0] ), Double.parseDouble( valeurs[1] ), Float.parseFloat( valeurs[2] ) );
                break;
            case "scan": hote.scanner( reste ); break;
            case "signin": hote.connexionGoogle( reste.isEmpty() ? null : reste ); break;
            default:
                JSONArray args = new JSONArray( reste.isEmpty() ? "[]" : reste );
                Object[] arguments = new Object[args.length()];
                for( int i = 0; i < arguments.length; i++ )
                    arguments[i] = args.get( i );
                hote.appeler( mots[0], arguments );
        }
    }
}
