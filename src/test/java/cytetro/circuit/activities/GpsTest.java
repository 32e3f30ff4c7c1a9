/*
 * Checks location handling, screen wake and the background notification through the bridge. Each
 * test starts its own host, with true or false as the first argument, and reads page calls from
 * the journal. Location is pushed to both the main and module pages. Notifications are shown only
 * once the activity is paused and the screen is off, and a wake lock is then held for 15 seconds.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import cytetro.circuit.activities.gps.Gps;
import cytetro.circuit.stubs.Hote;

// la position, le mode visite et la notification d'arrière-plan
@RunWith( RobolectricTestRunner.class )
public class GpsTest {

    private Hote hote;

    @After
    public void finir() throws Exception {
        hote.finir();
    }

    @Test
    public void permissionAccordeePuisPositionEnvoyeeAuxPages() throws Exception {
        hote = Hote.demarrer( true, null );
        LocationManager lm = hote.main.getSystemService( LocationManager.class );
        // The Gps singleton is already registered for GPS updates right after start, without any
        // call from the page.
        assertTrue( shadowOf( lm ).getLocationUpdateListeners( LocationManager.GPS_PROVIDER ).contains( Gps.singleton ) );
        hote.position( 48.85, 2.35, 5.0f );
        // The three numbers are forwarded in the order given, with the float 5.0 printed as "5.0".
        assertTrue( hote.aVu( "webMain javascript:native_onLocationChanged( 48.85, 2.35, 5.0)" ) );
        assertTrue( hote.aVu( "webModule javascript:native_onLocationChanged( 48.85, 2.35, 5.0)" ) );
    }

    @Test
    public void gpsEteintSignale() throws Exception {
        hote = Hote.demarrer( false, null );
        // Started with false, the disabled notice is not sent at once but only after the 3200 ms
        // wait below.
        assertFalse( hote.aVu( "webMain javascript:native_onGPSDisabled()" ) );
        hote.attendre( 3200 );
        assertTrue( hote.aVu( "webMain javascript:native_onGPSDisabled()" ) );
    }

    @Test
    public void modeVisiteEtNotification() throws Exception {
        hote = Hote.demarrer( true, null );
        hote.appeler( "reactiverVeille" );
        // reactiverVeille clears the keep-screen-on flag, so the masked value is exactly 0.
        assertEquals( 0, hote.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        hote.appeler( "desactiverVeille" );
        assertTrue( ( hote.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );
        // desactiverVeille also starts the foreground service, not just the window flag.
        assertTrue( hote.aVu( "service au premier plan true" ) );
        hote.appeler( "envoyerNotification", "Au premier plan" );
        // While the activity is in the foreground, the notification request is ignored.
        assertFalse( hote.aVu( "notification Visite guidée : Au premier plan" ) );
        hote.pause();
        shadowOf( hote.main.getSystemService( PowerManager.class ) ).setIsScreenOn( false );
        hote.appeler( "envoyerNotification", "Bienvenue" );
        assertTrue( hote.aVu( "notification Visite guidée : Bienvenue" ) );
        // l'écran s'allume 15 secondes
        assertTrue( ShadowPowerManager.getLatestWakeLock().isHeld() );
        // 16 seconds is past the 15-second wake, so the lock must be released by then.
        ShadowSystemClock.advanceBy( Duration.ofSeconds( 16 ) );
        assertFalse( ShadowPowerManager.getLatestWakeLock().isHeld() );
        hote.appeler( "reactiverVeille" );
        // Turning sleep back on also stops the service that desactiverVeille started.
        assertTrue( hote.aVu( "service arrêté" ) );
    }
}
