/*
 * Scans QR codes from the back camera and returns the first one found to the calling activity. The
 * CameraSource is built once CAMERA permission is available, either at creation or after the
 * permission answer. It starts only when both the source and the preview surface exist, so
 * demarrerCamera is called from every event that can complete that pair. Detected codes arrive in
 * receiveDetections, which sets the result and finishes the activity.
 */
package cytetro.circuit.activities.qrcode.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import cytetro.circuit.activities.R;

// lit un QR code avec la caméra ; le premier lu est rendu à l'appelant dans l'extra "Barcode"
public class BarcodeCaptureActivity extends AppCompatActivity implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

    private static final String TAG = "BarcodeCapture";

    /**
     * Intent extra: true turns auto focus on; when absent, auto focus is off.
     */
    public static final String AutoFocus = "AutoFocus";
    /**
     * Key of the result extra that holds the detected Barcode as a Parcelable.
     */
    public static final String BarcodeObject = "Barcode";

    private CameraSource cameraSource;
    private SurfaceView preview;
    /**
     * True between surfaceCreated and surfaceDestroyed; CameraSource.start needs a holder whose
     * surface exists.
     */
    private boolean surfacePrete = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.barcode_capture );
        preview = findViewById( R.id.preview );
        preview.getHolder().addCallback( this );

        if( ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED )
            creerCamera();
        else
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.CAMERA }, 2 );
    }

    private void creerCamera(){
        BarcodeDetector detector = new BarcodeDetector.Builder( this ).setBarcodeFormats( Barcode.QR_CODE ).build();
        detector.setProcessor( this );
        // Only logs a warning; an inactive detector reports no codes, while the camera still
        // opens.
        if( !detector.isOperational() )
            Log.w( TAG, "Le détecteur de codes n'est pas encore disponible" );
        // Back camera at a requested 15 frames per second; each frame is handed to the detector,
        // which calls receiveDetections.
        cameraSource = new CameraSource.Builder( this, detector )
                .setFacing( CameraSource.CAMERA_FACING_BACK )
                .setAutoFocusEnabled( getIntent().getBooleanExtra( AutoFocus, false ) )
                .setRequestedFps( 15.0f )
                .build();
    }

    private void demarrerCamera(){
        if( cameraSource == null || !surfacePrete )
            return;
        try {
            cameraSource.start( preview.getHolder() );
        } catch( Exception e ){
            // A failed start is only logged, and the activity stays open without scanning.
            Log.e( TAG, "Impossible de démarrer la caméra : " + e );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // If permission is denied, no source is built and every later demarrerCamera call returns
        // early.
        if( requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
            // demarrerCamera still waits when the surface is not ready yet; surfaceCreated then
            // starts the source.
            creerCamera();
            demarrerCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        demarrerCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop closes the camera but keeps the source, so onResume can start it again; release in
        // onDestroy frees it for good.
        if( cameraSource != null )
            cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( cameraSource != null )
            cameraSource.release();
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        surfacePrete = true;
        demarrerCamera();
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        // Only clears the flag, so later resumes wait for a new surface before starting.
        surfacePrete = false;
    }

    @Override
    public void receiveDetections( Detector.Detections<Barcode> detections ) {
        SparseArray<Barcode> codes = detections.getDetectedItems();
        if( codes.size() == 0 || isFinishing() )
            return;
        Intent data = new Intent();
        // When one frame holds several codes, the one at index 0 of the array is returned.
        data.putExtra( BarcodeObject, codes.valueAt( 0 ) );
        // The result code is CommonStatusCodes.SUCCESS, which is 0, not Activity.RESULT_OK, so
        // callers must compare against SUCCESS.
        setResult( CommonStatusCodes.SUCCESS, data );
        finish();
    }

    @Override
    public void release() {
    }
}
