package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import cytetro.circuit.stubs.Hote;

// services de Google : sujets FCM, statistiques, connexion Google, lien profond du référent d'installation
@RunWith( RobolectricTestRunner.class )
public class GoogleTest {

    private Hote hote;

    @After
    public void finir() throws Exception {
        hote.finir();
    }

    @Test
    public void sujetsDemandesAFcm() throws Exception {
        hote = Hote.demarrer( true, null );
        hote.appeler( "subscribePushV2", "news" );
        hote.appeler( "unsubscribePushV2", "news" );
        SharedPreferences fcm = hote.main.getSharedPreferences( "com.google.android.gms.appid", 0 );
        for( int i = 0; i < 400 && !fcm.getString( "topic_operation_queue", "" ).contains( "U!news" ); i++ )
            hote.attendre( 50 );
        assertEquals( "S!0,S!news,U!news,", fcm.getString( "topic_operation_queue", "" ) );
        assertTrue( hote.aVu( "log FirebaseMessaging Google Play services missing" ) );
    }

    // l'évènement que Firebase Analytics a enregistré, avec le type d'appareil et le message
    private boolean statistique( boolean tablette, String message ) throws Exception {
        for( int i = 0; i < 100; i++ ){
            for( String l : hote.journal )
                if( l.startsWith( "log FA Logging event: origin=app,name=statistique,params=Bundle[{tablette=" + tablette + "," ) && l.contains( "message=" + message ) )
                    return true;
            hote.attendre( 50 );
        }
        return false;
    }

    @Test
    public void statistiquesDUnTelephone() throws Exception {
        hote = Hote.demarrer( true, null );
        hote.appeler( "openWebSite", "https://exemple.fr/" );
        hote.pause();
        assertTrue( statistique( false, "Application Démarrée" ) );
        assertTrue( statistique( false, "Ouverture du site web " ) );
        assertTrue( statistique( false, "Application Mise en Arriére Plan" ) );
    }

    @Test
    @Config( qualifiers = "sw600dp" )
    public void statistiquesDUneTablette() throws Exception {
        hote = Hote.demarrer( true, null );
        assertTrue( statistique( true, "Application Démarrée" ) );
    }

    @Test
    public void connexionGoogle() throws Exception {
        hote = Hote.demarrer( true, null );
        hote.appeler( "connectWithGoogle" );
        assertTrue( hote.journal.stream().anyMatch( l -> l.startsWith( "activité" ) && l.endsWith( "pour le résultat 90" ) ) );
        assertEquals( 1, hote.journal.stream().filter( l -> l.startsWith( "activité" ) ).count() );
        hote.connexionGoogle( null );
        assertFalse( hote.aVu( "webMain javascript:handleGoogleSignInResult(" ) );
        hote.connexionGoogle( "o'neil@example.org" );
        assertTrue( hote.aVu( "webMain javascript:handleGoogleSignInResult({id: 'null',firstName: 'null',lastName: 'null',email: 'o\\'neil@example.org',})" ) );
        // déjà connecté : le compte est rendu sans l'écran de connexion
        hote.appeler( "connectWithGoogle" );
        assertTrue( hote.aVu( "webMain javascript:handleGoogleSignInResult({id: 'null',firstName: 'null',lastName: 'null',email: 'o\\u0027neil\\u0040example\\u002eorg',})" ) );
        hote.appeler( "logOutGoogle" );
        assertNull( GoogleSignIn.getLastSignedInAccount( hote.main ) );
    }

    @Test
    public void lienProfondALaReprise() throws Exception {
        hote = Hote.demarrer( true, "a=12&s=visite&l=fr" );
        SharedPreferences prefs = hote.main.getSharedPreferences( "Share", 0 );
        assertEquals( "12", prefs.getString( "param_a", "" ) );
        hote.pause();
        hote.attendre( 10100 );
        hote.reprendre();
        assertTrue( hote.aVu( "webModule javascript:ouvrirLienProfond('visite', '12', 'fr')" ) );
        assertEquals( "", prefs.getString( "param_a", "" ) );
    }

    @Test
    public void lienProfondALOuvertureDUnModule() throws Exception {
        hote = Hote.demarrer( true, "a=12&s=l'abbaye&l=fr" );
        new File( Data.currentFolder + "visite" ).mkdirs();
        new FileWriter( Data.currentFolder + "visite/index.html" ).append( "<p>visite</p>" ).close();
        hote.appeler( "loadModule", "visite", "Visite" );
        assertFalse( hote.aVu( "webModule javascript:ouvrirLienProfond(" ) );
        hote.attendre( 5100 );
        assertTrue( hote.aVu( "webModule javascript:ouvrirLienProfond('l\\u0027abbaye', '12', 'fr')" ) );
    }
}
