/*
 * Tests download and initAppDediee through the bridge against a local HTTP server, plus Dezippeur
 * directly. Before each test a zip holding index.html and css/style.css is built in memory and
 * served, with a fixed two-byte JSON file beside it. The bridge is called with the server's
 * address, and the host journal is polled for the end callback. The tests then check the page
 * calls made and the files left in Data.currentFolder.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cytetro.circuit.activities.unzip.Dezippeur;
import cytetro.circuit.stubs.Hote;

// download(), initAppDediee() et les modules dézippés, avec un serveur HTTP de test sur 127.0.0.1
@RunWith( RobolectricTestRunner.class )
public class TelechargementTest {

    private Hote hote;

    @After
    public void finir() throws Exception {
        hote.finir();
    }
    private HttpServer serveur;
    private String adresse;

    @Before
    public void demarrer() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // No "css/" directory entry is written, so extraction must create parent folders by
        // itself.
        ZipOutputStream z = new ZipOutputStream( zip );
        z.putNextEntry( new ZipEntry( "index.html" ) );
        z.write( "<p>visite</p>".getBytes() );
        z.putNextEntry( new ZipEntry( "css/style.css" ) );
        z.write( "p{}".getBytes() );
        z.close();
        servir( "/visite.zip", zip.toByteArray() );
        hote = Hote.demarrer( true, null );
    }

    private void servir( String chemin, byte[] contenu ) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the address once the
        // server has started.
        serveur = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        serveur.createContext( chemin, echange -> {
            echange.sendResponseHeaders( 200, contenu.length );
            OutputStream out = echange.getResponseBody();
            out.write( contenu );
            out.close();
        } );
        // The JSON route is added on every call, so each server also answers /donnees.json with a
        // body of exactly 2 bytes.
        serveur.createContext( "/donnees.json", echange -> {
            echange.sendResponseHeaders( 200, 2 );
            echange.getResponseBody().write( "{}".getBytes() );
            echange.close();
        } );
        serveur.start();
        adresse = "http://127.0.0.1:" + serveur.getAddress().getPort();
    }

    @After
    public void arreter() {
        serveur.stop( 0 );
    }

    private void attendreFin() throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds of waiting, and stops early once any
        // onEnd call is seen.
        for( int i = 0; i < 100 && !hote.aVu( "webMain javascript:onEnd(" ); i++ )
            hote.attendre( 50 );
    }

    @Test
    public void moduleTelechargeDezippeEtOuvert() throws Exception {
        // The arguments are the file name, the URL, an empty third string, the progress callback
        // and the end callback.
        hote.appeler( "download", "visite.zip", adresse + "/visite.zip", "", "onProgress", "onEnd" );
        attendreFin();
        assertTrue( hote.aVu( "webMain javascript:onProgress( \"visite.zip\", \"100\")" ) );
        // For a zip, onEnd reports the extracted folder (the name without ".zip"), the archive is
        // deleted, and nested files exist.
        assertTrue( hote.aVu( "webMain javascript:onEnd(true, \"" + Data.currentFolder + "visite\")" ) );
        assertFalse( new File( Data.currentFolder + "visite.zip" ).exists() );
        assertTrue( new File( Data.currentFolder + "visite/css/style.css" ).exists() );
        hote.appeler( "loadModule", "visite", "Visite" );
        assertTrue( hote.aVu( "webModule file:///" + Data.currentFolder + "visite/index.html" ) );
    }

    @Test
    public void fichierGardeTelQuel() throws Exception {
        // A file that is not a zip is kept as downloaded, and its own path is reported; the empty
        // progress callback is accepted.
        hote.appeler( "download", "donnees.json", adresse + "/donnees.json", "", "", "onEnd" );
        attendreFin();
        assertTrue( hote.aVu( "webMain javascript:onEnd(true, \"" + Data.currentFolder + "donnees.json\")" ) );
    }

    @Test
    public void echecSansFichierLaisse() throws Exception {
        // No context serves /absent.zip, so the server answers 404 and the download must fail.
        hote.appeler( "download", "absent.zip", adresse + "/absent.zip", "", "", "onEnd" );
        attendreFin();
        assertTrue( hote.aVu( "webMain javascript:onEnd(false," ) );
        // The failure leaves no partial file under the requested name.
        assertFalse( new File( Data.currentFolder + "absent.zip" ).exists() );
    }

    @Test
    public void fichierPresentPasRetelecharge() throws Exception {
        new FileWriter( Data.currentFolder + "plan.txt" ).append( "plan" ).close();
        hote.appeler( "download", "plan.txt", adresse + "/plan.txt", "", "", "onEnd" );
        // An existing file is reported as done at once, with no polling, so the URL is never
        // fetched.
        assertTrue( hote.aVu( "webMain javascript:onEnd(true, \"" + Data.currentFolder + "plan.txt\")" ) );
    }

    @Test
    public void appliDedieeDepuisLesAssets() throws Exception {
        hote.appeler( "initAppDediee", "appTest", "cb" );
        // The dedicated app is copied from the app's assets into Data.currentFolder, and the
        // callback gets true.
        assertTrue( hote.aVu( "webMain javascript:cb(true)" ) );
        assertTrue( new File( Data.currentFolder + "appTest/index.html" ).exists() );
        hote.journal.clear();
        hote.appeler( "initAppDediee", "appTest", "cb" );
        // A second call for the same app still reports true.
        assertTrue( hote.aVu( "webMain javascript:cb(true)" ) );
        hote.appeler( "initAppDediee", "inconnue", "cb" );
        // An app name with no assets reports false.
        assertTrue( hote.aVu( "webMain javascript:cb(false)" ) );
    }

    @Test
    public void archiveIllisible() throws Exception {
        File faux = new File( Data.currentFolder + "faux.zip" );
        new FileWriter( faux ).append( "pas un zip" ).close();
        try {
            // A text file is not a readable archive, so the call must throw UnziperException;
            // reaching fail() means it did not.
            Dezippeur.unZip( faux.getAbsolutePath() );
            fail();
        } catch( Dezippeur.UnziperException e ){
        }
    }
}
