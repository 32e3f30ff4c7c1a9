/*
 * Shows the back camera preview on a SurfaceView, under a transparent WebView loaded from the
 * "cameraScreenURL" extra. The camera opens only when three conditions hold together: none is
 * already open, the surface exists, and CAMERA permission is granted. ouvrirCamera is therefore
 * called from every event that can complete them: surface creation, resume and the permission
 * answer. The camera is closed on pause and when the surface is destroyed.
 */
package cytetro.circuit.activities.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cytetro.circuit.activities.R;

// l'image de la caméra, avec par-dessus la page de "cameraScreenURL" dans une WebView transparente
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = "CameraActivity";

    /**
     * Null whenever no camera is held; ouvrirCamera and fermerCamera both test it, so repeated
     * calls from overlapping lifecycle events do nothing extra.
     */
    private Camera camera;
    private SurfaceView vueCamera;
    /**
     * True between surfaceCreated and surfaceDestroyed; setPreviewDisplay needs a surface that
     * exists.
     */
    private boolean surfacePrete = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_camera );
        vueCamera = findViewById( R.id.camera );
        vueCamera.getHolder().addCallback( this );

        WebView overlay = findViewById( R.id.overlay );
        overlay.setBackgroundColor( Color.TRANSPARENT );
        overlay.getSettings().setJavaScriptEnabled( true );
        overlay.getSettings().setAllowFileAccess( true );
        overlay.loadUrl( getIntent().getStringExtra( "cameraScreenURL" ) );

        // Request code 2; the answer comes back in onRequestPermissionsResult, which tries to open
        // the camera again.
        if( ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.CAMERA }, 2 );
    }

    private void ouvrirCamera(){
        if( camera != null || !surfacePrete
                || ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
            return;
        try {
            camera = Camera.open();
            camera.setPreviewDisplay( vueCamera.getHolder() );
            camera.startPreview();
        } catch( Exception e ){
            Log.e( TAG, "Impossible d'ouvrir la caméra : " + e );
            // Releases a camera that opened but could not start its preview, leaving camera null
            // so a later event can try again.
            fermerCamera();
        }
    }

    private void fermerCamera(){
        if( camera == null )
            return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Retries whatever the answer was; ouvrirCamera checks the permission again itself.
        ouvrirCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ouvrirCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        fermerCamera();
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        surfacePrete = true;
        ouvrirCamera();
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        surfacePrete = false;
        fermerCamera();
    }
}
