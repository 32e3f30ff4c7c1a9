package cytetro.circuit.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cytetro.circuit.activities.camera.CameraActivity;
import cytetro.circuit.activities.qrcode.camera.BarcodeCaptureActivity;
import cytetro.circuit.stubs.Hote;

// lecteur de QR codes et écran caméra
@RunWith( RobolectricTestRunner.class )
public class CameraTest {

    private Hote hote;

    @After
    public void finir() throws Exception {
        hote.finir();
    }

    @Before
    public void demarrer() throws Exception {
        hote = Hote.demarrer( true, null );
    }

    @Test
    public void codeLuRenduALaPage() throws Exception {
        hote.appeler( "scaneQRcode", "onCode" );
        assertTrue( hote.dessus() instanceof BarcodeCaptureActivity );
        hote.scanner( "https://exemple.fr/p?id=7" );
        assertSame( hote.main, hote.dessus() );
        assertTrue( hote.aVu( "webMain javascript:onCode('https\\u003a\\u002f\\u002fexemple\\u002efr\\u002fp\\u003fid\\u003d7')" ) );
    }

    @Test
    public void retourSansCode() throws Exception {
        hote.appeler( "scaneQRcode", "onCode" );
        hote.retour();
        assertSame( hote.main, hote.dessus() );
        assertFalse( hote.aVu( "webMain javascript:onCode(" ) );
    }

    @Test
    public void cameraAvecPageParDessus() throws Exception {
        hote.appeler( "openCamera", "file:///android_asset/ecran.html" );
        assertTrue( hote.dessus() instanceof CameraActivity );
        assertTrue( hote.aVu( "overlay file:///android_asset/ecran.html" ) );
        Camera camera = ReflectionHelpers.getField( hote.dessus(), "camera" );
        assertTrue( shadowOf( camera ).isPreviewing() );
        hote.retour();
        assertTrue( shadowOf( camera ).isReleased() );
    }
}
