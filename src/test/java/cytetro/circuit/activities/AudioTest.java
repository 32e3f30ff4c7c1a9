/*
 * Checks audio playback and speech synthesis through the bridge, reading results from the host's
 * journal of page calls. Each test writes a three-byte file named piste.mp3 in Data.currentFolder,
 * then drives play, pause and stop. Audio callbacks are expected as "onAudio( n );" with spaces.
 * Speech callbacks appear as "onVoix(n)", as TextToSpeechManager builds them.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileWriter;

import cytetro.circuit.stubs.Hote;

// lecture audio et synthèse vocale
@RunWith( RobolectricTestRunner.class )
public class AudioTest {

    private Hote hote;

    @After
    public void finir() throws Exception {
        hote.finir();
    }
    private String piste;

    @Before
    public void demarrer() throws Exception {
        hote = Hote.demarrer( true, null );
        piste = Data.currentFolder + "piste.mp3";
        new FileWriter( piste ).append( "son" ).close();
    }

    /**
     * Counts exact journal matches, used where aVu cannot tell one occurrence from two.
     */
    private int compter( String ligne ){
        int n = 0;
        for( String l : hote.journal )
            if( l.equals( ligne ) )
                n++;
        return n;
    }

    @Test
    public void lectureJusquALaFin() throws Exception {
        hote.appeler( "playAudio", piste, "onAudio" );
        assertTrue( hote.aVu( "webMain javascript:onAudio( 1 );" ) );
        assertFalse( hote.aVu( "webMain javascript:onAudio( 2 );" ) );
        // The end callback only appears once the host has advanced 2100 ms of simulated time.
        hote.attendre( 2100 );
        assertTrue( hote.aVu( "webMain javascript:onAudio( 2 );" ) );
    }

    @Test
    public void pauseRepriseArret() throws Exception {
        hote.appeler( "playAudio", piste, "onAudio" );
        hote.appeler( "pauseAudio" );
        hote.attendre( 2100 );
        hote.appeler( "playAudio", piste, "onAudio" );
        // Playing again after a pause resumes the track without a second start callback, so the
        // count stays at 1.
        assertEquals( 1, compter( "webMain javascript:onAudio( 1 );" ) );
        assertFalse( hote.aVu( "webMain javascript:onAudio( 2 );" ) );
        hote.appeler( "stopAudio" );
        hote.attendre( 2100 );
        // After stop, even the same 2100 ms wait that ends a normal playback brings no end
        // callback.
        assertFalse( hote.aVu( "webMain javascript:onAudio( 2 );" ) );
    }

    @Test
    public void fichierIllisible() throws Exception {
        hote.appeler( "playAudio", Data.currentFolder + "absent.mp3", "onAudio" );
        // A file that does not exist is reported to the page as state -1.
        assertTrue( hote.aVu( "webMain javascript:onAudio( -1 );" ) );
    }

    @Test
    public void syntheseVocale() throws Exception {
        hote.appeler( "textToSpeech", 1.0f, 1.2f, "Bonjour", "onVoix" );
        // "parole" plus the text is the journal line for a spoken utterance; its start and done
        // then reach the page as 1 and 2.
        assertTrue( hote.aVu( "parole Bonjour" ) );
        assertTrue( hote.aVu( "webMain javascript:onVoix(1)" ) );
        assertTrue( hote.aVu( "webMain javascript:onVoix(2)" ) );
        hote.appeler( "textToSpeechStop" );
        // Stop is checked on the latest engine instance, the one the manager created.
        assertTrue( shadowOf( ShadowTextToSpeech.getLastTextToSpeechInstance() ).isStopped() );
    }
}
