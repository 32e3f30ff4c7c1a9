/*
 * Tient lieu du téléphone sous Robolectric, pour la console et les tests : lance l'app comme son icône,
 * termine les chargements de pages comme une WebView, accorde les permissions comme l'utilisateur,
 * crée les activités et services de l'app qu'elle démarre et rend leurs résultats, et répond pour
 * le GPS, le lecteur audio, le moteur de synthèse vocale, le lecteur de QR codes et l'écran de
 * connexion Google (Play services est absent). Ce que fait l'app est noté, ligne à ligne, dans journal.
 */
package cytetro.circuit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Hote {

    private static final List<String> DANGEREUSES = java.util.Arrays.asList( "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.POST_NOTIFICATIONS", "android.permission.CAMERA" );

    public final List<String> journal = new ArrayList<>();
    public Activity main;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controleurMain;
    private final Deque<ActivityController<? extends Activity>> pile = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> permissionsVues = new IdentityHashMap<>();
    private int toastsVus = 0;
    private int logsVus = 0;
    private final Map<Notification, Boolean> notificationsVues = new IdentityHashMap<>();
    private AlertDialog dialogueVu;
    private TextToSpeech moteurParole;
    private int parolesVues = 0;

    // gps : fournisseur GPS allumé ; referent : celui que le Play Store répond, ou null sans Play Store
    public static Hote demarrer( boolean gps, String referent ) throws Exception {
        Hote hote = new Hote();
        ShadowLog.setLoggable( "FA", android.util.Log.VERBOSE );
        hote.logsVus = ShadowLog.getLogs().size();
        OmbreWebView.chargements.clear();
        shadowOf( hote.app.getSystemService( LocationManager.class ) ).setProviderEnabled( LocationManager.GPS_PROVIDER, gps );
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo( 0, camera );
        if( referent != null )
            MagasinPlay.installer( hote.app, referent );
        // chaque lancement est un nouveau processus : Firebase et la connexion Google repartent de zéro
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField( zbn.class, "zbd", null );
        ReflectionHelpers.setStaticField( Class.forName( "com.google.firebase.messaging.TopicsStore" ), "topicsStoreWeakReference", null );
        // les fournisseurs de contenu du manifeste démarrent avec le processus (Firebase par FirebaseInitProvider)
        for( ProviderInfo fournisseur : hote.app.getPackageManager().getPackageInfo( hote.app.getPackageName(), PackageManager.GET_PROVIDERS ).providers )
            Robolectric.buildContentProvider( Class.forName( fournisseur.name ).asSubclass( ContentProvider.class ) ).create( fournisseur );
        // les permissions qui ne sont pas dangereuses sont accordées à l'installation
        for( String permission : hote.app.getPackageManager().getPackageInfo( hote.app.getPackageName(), PackageManager.GET_PERMISSIONS ).requestedPermissions )
            if( !DANGEREUSES.contains( permission ) )
                shadowOf( hote.app ).grantPermissions( permission );
        // le service local de mesure d'audience de Firebase se laisse lier, comme sous Android
        Intent mesure = new Intent( "com.google.android.gms.measurement.START" ).setComponent( new ComponentName( hote.app, AppMeasurementService.class ) );
        IBinder binder = Robolectric.buildService( AppMeasurementService.class ).create().get().onBind( mesure );
        shadowOf( hote.app ).setComponentNameAndServiceForBindServiceForIntent( mesure, mesure.getComponent(), binder );
        Intent lanceur = hote.app.getPackageManager().getLaunchIntentForPackage( hote.app.getPackageName() );
        hote.journal.add( "lancement " + decrire( lanceur ) );
        Class<? extends Activity> classe = Class.forName( lanceur.getComponent().getClassName() ).asSubclass( Activity.class );
        hote.controleurMain = Robolectric.buildActivity( classe, lanceur ).setup();
        hote.main = hote.controleurMain.get();
        hote.suivre();
        return hote;
    }

    // fin d'un test : les Timer de l'app en attente tournent avant que Robolectric ne remette tout à zéro
    public void finir() throws InterruptedException {
        for( int i = 0; i < 200 && timerEnAttente(); i++ )
            attendre( 50 );
    }

    private static boolean timerEnAttente(){
        for( Thread t : Thread.getAllStackTraces().keySet() )
            if( t.getName().startsWith( "Timer-" ) && t.getState() == Thread.State.TIMED_WAITING )
                return true;
        return false;
    }

    // une ligne du journal commence ainsi
    public boolean aVu( String debut ){
        for( String ligne : journal )
            if( ligne.startsWith( debut ) )
                return true;
        return false;
    }

    public Activity dessus(){
        return pile.isEmpty() ? main : pile.peek().get();
    }

    // un appel du script de la page à l'objet "Android"
    public void appeler( String nom, Object... args ) throws Exception {
        WebView web = main.findViewById( cytetro.circuit.activities.R.id.webMain );
        Object android = shadowOf( web ).getJavascriptInterface( "Android" );
        for( Method m : android.getClass().getMethods() ){
            if( !m.getName().equals( nom ) || m.getParameterCount() != args.length || !m.isAnnotationPresent( JavascriptInterface.class ) )
                continue;
            Object[] valeurs = new Object[args.length];
            for( int i = 0; i < args.length; i++ )
                valeurs[i] = convertir( args[i], m.getParameterTypes()[i] );
            if( nom.equals( "playAudio" ) && args[0] != null && new File( args[0].toString() ).isFile() )
                ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( args[0].toString() ), new ShadowMediaPlayer.MediaInfo( 2000, 0 ) );
            m.invoke( android, valeurs );
            suivre();
            return;
        }
        throw new NoSuchMethodException( nom + " avec " + args.length + " arguments" );
    }

    private static Object convertir( Object valeur, Class<?> type ) throws Exception {
        if( valeur == null || valeur == org.json.JSONObject.NULL )
            return null;
        if( type == boolean.class )
            return valeur instanceof Boolean ? valeur : Boolean.parseBoolean( valeur.toString() );
        if( type == float.class )
            return Float.parseFloat( valeur.toString() );
        if( type == String[].class ){
            JSONArray tableau = valeur instanceof JSONArray ? (JSONArray) valeur : new JSONArray( valeur.toString() );
            String[] textes = new String[tableau.length()];
            for( int i = 0; i < textes.length; i++ )
                textes[i] = tableau.get( i ).toString();
            return textes;
        }
        return valeur.toString();
    }

    public void retour(){
        Activity dessus = dessus();
        if( dessus == main ){
            // Only onKeyDown with a down event reaches the main activity here, so its views never
            // see the key and no up event follows. Android instead sends both the down and the up
            // event of the back key through the window and the focused view first.
            main.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        }else{
            // Other activities get onBackPressed called directly, skipping the key events Android
            // would send before it.
            dessus.onBackPressed();
        }
        suivre();
    }

    // l'utilisateur quitte l'app, puis y revient
    public void pause(){
        controleurMain.pause().stop();
        suivre();
    }

    public void reprendre(){
        controleurMain.restart().resume();
        suivre();
    }

    // le temps passe : les Timer de l'app tournent en vrai, l'horloge de Robolectric avance d'autant
    public void attendre( long ms ) throws InterruptedException {
        long pas = 50;
        for( long passe = 0; passe < ms; passe += pas ){
            long duree = Math.min( pas, ms - passe );
            Thread.sleep( duree );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( duree ) );
            image( dessus().getWindow().getDecorView() );
            suivre();
        }
    }

    // une image de l'écran : ce qui défile ou glisse (les tiroirs) avance, comme au dessin
    private void image( View vue ){
        vue.computeScroll();
        if( vue instanceof ViewGroup )
            for( int i = 0; i < ( (ViewGroup) vue ).getChildCount(); i++ )
                image( ( (ViewGroup) vue ).getChildAt( i ) );
    }

    // appuie sur ce bouton du dialogue affiché
    public void bouton( boolean ok ){
        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        Button b = dialogue.getButton( ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE );
        if( ok && ( b == null || b.getVisibility() != View.VISIBLE ) )
            b = dialogue.getButton( AlertDialog.BUTTON_NEUTRAL );
        b.performClick();
        suivre();
    }

    // le GPS du téléphone donne une position
    public void position( double latitude, double longitude, float precision ){
        Location location = new Location( LocationManager.GPS_PROVIDER );
        location.setLatitude( latitude );
        location.setLongitude( longitude );
        location.setAccuracy( precision );
        location.setTime( System.currentTimeMillis() );
        shadowOf( app.getSystemService( LocationManager.class ) ).simulateLocation( location );
        suivre();
    }

    // le lecteur de codes ouvert lit ce texte, et le passe à son processeur comme le détecteur
    @SuppressWarnings( "unchecked" )
    public void scanner( String texte ){
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.rawValue = texte;
        code.displayValue = texte;
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.put( 0, code );
        ( (Detector.Processor<Barcode>) dessus() ).receiveDetections( new Detector.Detections<>( codes, new Frame.Metadata(), true ) );
        suivre();
    }

    // l'écran de connexion de Play services répond à la demande 90 : connecté avec ce courriel, ou annulé sans
    public void connexionGoogle( String courriel ){
        Intent reponse = new Intent();
        if( courriel != null ){
            GoogleSignInAccount compte = GoogleSignInAccount.fromAccount( new Account( courriel, "com.google" ) );
            // comme l'écran de la bibliothèque : le compte est enregistré et retenu pour getLastSignedInAccount
            zbn.zbc( app ).zbe( GoogleSignInOptions.DEFAULT_SIGN_IN, compte );
            reponse.putExtra( "googleSignInAccount", compte );
        }else
            reponse.putExtra( "googleSignInStatus", new Status( CommonStatusCodes.CANCELED ) );
        // The sign-in result goes straight to the main activity with request code RC_SIGN_IN,
        // without any sign-in screen being shown or any network being used.
        shadowOf( main ).callOnActivityResult( cytetro.circuit.activities.CtrlMain.RC_SIGN_IN, courriel != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, reponse );
        suivre();
    }

    public void suivre(){
        for( int tour = 0; tour < 100; tour++ ){
            shadowOf( Looper.getMainLooper() ).idle();
            boolean encore = pages() | permissions() | activites() | services() | parole();
            ecran();
            if( !encore )
                return;
        }
    }

    private boolean pages(){
        if( OmbreWebView.chargements.isEmpty() )
            return false;
        List<Object[]> chargements = new ArrayList<>( OmbreWebView.chargements );
        OmbreWebView.chargements.clear();
        for( Object[] c : chargements ){
            WebView vue = (WebView) c[0];
            String url = (String) c[1];
            journal.add( nom( vue ) + " " + url );
            // The page is marked finished at once, without being fetched or run, and onPageStarted
            // is never called, unlike a real WebView. URLs starting with "javascript:" and empty
            // ones get no callback at all.
            if( url != null && !url.isEmpty() && !url.startsWith( "javascript:" ) && shadowOf( vue ).getWebViewClient() != null )
                shadowOf( vue ).getWebViewClient().onPageFinished( vue, url );
        }
        return true;
    }

    private String nom( View vue ){
        return vue.getId() == View.NO_ID ? "webView" : app.getResources().getResourceEntryName( vue.getId() );
    }

    private boolean permissions(){
        boolean fait = false;
        List<Activity> activites = new ArrayList<>();
        activites.add( main );
        for( ActivityController<? extends Activity> c : pile )
            activites.add( c.get() );
        for( Activity a : activites ){
            ShadowActivity.PermissionsRequest demande = shadowOf( a ).getLastRequestedPermission();
            if( demande == null || permissionsVues.get( a ) == demande )
                continue;
            permissionsVues.put( a, demande );
            // Every requested permission is granted without asking, so the app never gets the
            // denial a real user could give.
            shadowOf( app ).grantPermissions( demande.requestedPermissions );
            int[] reponses = new int[demande.requestedPermissions.length];
            java.util.Arrays.fill( reponses, PackageManager.PERMISSION_GRANTED );
            journal.add( "permissions accordées " + String.join( ", ", demande.requestedPermissions ) );
            a.onRequestPermissionsResult( demande.requestCode, demande.requestedPermissions, reponses );
            fait = true;
        }
        return fait;
    }

    private boolean activites(){
        boolean fait = false;
        // Robolectric rend la plus récente d'abord
        List<ShadowActivity.IntentForResult> demarrees = new ArrayList<>();
        ShadowActivity.IntentForResult d;
        while( ( d = shadowOf( main ).getNextStartedActivityForResult() ) != null )
            demarrees.add( 0, d );
        for( ShadowActivity.IntentForResult demarree : demarrees ){
            Intent intent = demarree.intent;
            if( "android.content.pm.action.REQUEST_PERMISSIONS".equals( intent.getAction() ) )
                continue;
            journal.add( "activité " + decrire( intent ) + ( demarree.requestCode >= 0 ? " pour le résultat " + demarree.requestCode : "" ) );
            ComponentName composant = intent.getComponent();
            if( composant != null && composant.getClassName().startsWith( app.getPackageName() ) && !composant.getClassName().equals( main.getClass().getName() ) ){
                ouvrir( composant, intent, demarree.requestCode );
                fait = true;
            }
        }
        while( !pile.isEmpty() && pile.peek().get().isFinishing() ){
            fermer();
            fait = true;
        }
        return fait;
    }

    private void ouvrir( ComponentName composant, Intent intent, int requestCode ){
        try {
            controleurMain.pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity( Class.forName( composant.getClassName() ).asSubclass( Activity.class ), intent ).setup();
            // The opened activity's intent carries an extra "hote.requestCode" that Android would
            // not add. The request code is read back from it when the activity finishes.
            c.get().getIntent().putExtra( "hote.requestCode", requestCode );
            controleurMain.stop();
            pile.push( c );
            surfaces( c.get().getWindow().getDecorView() );
        } catch( ClassNotFoundException e ){
            throw new RuntimeException( e );
        }
    }

    // les surfaces des vues de caméra sont prêtes, comme sur un téléphone
    private void surfaces( View vue ){
        if( vue instanceof SurfaceView ){
            SurfaceHolder holder = ( (SurfaceView) vue ).getHolder();
            for( SurfaceHolder.Callback cb : new ArrayList<>( shadowOf( (SurfaceView) vue ).getFakeSurfaceHolder().getCallbacks() ) )
                cb.surfaceCreated( holder );
        }else if( vue instanceof ViewGroup ){
            for( int i = 0; i < ( (ViewGroup) vue ).getChildCount(); i++ )
                surfaces( ( (ViewGroup) vue ).getChildAt( i ) );
        }
    }

    private void fermer(){
        ActivityController<? extends Activity> c = pile.pop();
        Activity a = c.get();
        c.pause();
        int requestCode = a.getIntent().getIntExtra( "hote.requestCode", -1 );
        int resultat = shadowOf( a ).getResultCode();
        Intent donnees = shadowOf( a ).getResultIntent();
        journal.add( "fin de " + a.getClass().getSimpleName() + " résultat " + resultat + ( donnees != null ? " " + decrire( donnees ) : "" ) );
        if( requestCode >= 0 )
            shadowOf( main ).callOnActivityResult( requestCode, resultat, donnees );
        controleurMain.restart().resume();
        c.stop().destroy();
    }

    private boolean services(){
        boolean fait = false;
        Intent intent;
        while( ( intent = shadowOf( app ).getNextStartedService() ) != null ){
            journal.add( "service démarré " + decrire( intent ) );
            String classe = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if( classe.startsWith( app.getPackageName() ) && !services.containsKey( classe ) ){
                try {
                    // Android calls onStartCommand on each start with a rising start id. Here a
                    // service is created and started once, with flags 0 and start id 1, and later
                    // starts of a running service are only logged.
                    ServiceController<? extends Service> c = Robolectric.buildService( Class.forName( classe ).asSubclass( Service.class ), intent ).create().startCommand( 0, 1 );
                    services.put( classe, c );
                    journal.add( "service au premier plan " + ( shadowOf( c.get() ).getLastForegroundNotification() != null ) );
                } catch( ClassNotFoundException e ){
                    throw new RuntimeException( e );
                }
            }
            fait = true;
        }
        while( ( intent = shadowOf( app ).getNextStoppedService() ) != null ){
            journal.add( "service arrêté " + decrire( intent ) );
            ServiceController<? extends Service> c = intent.getComponent() != null ? services.remove( intent.getComponent().getClassName() ) : null;
            if( c != null )
                c.destroy();
            fait = true;
        }
        return fait;
    }

    // le moteur de synthèse vocale s'initialise ; l'ombre de Robolectric dit chaque texte du début à la fin
    private boolean parole(){
        TextToSpeech moteur = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if( moteur == null )
            return false;
        ShadowTextToSpeech ombre = shadowOf( moteur );
        boolean fait = false;
        if( moteur != moteurParole ){
            moteurParole = moteur;
            parolesVues = 0;
            // Initialisation always reports SUCCESS, even where a device without a speech engine
            // would report ERROR.
            ombre.getOnInitListener().onInit( TextToSpeech.SUCCESS );
            fait = true;
        }
        List<String> paroles = ombre.getSpokenTextList();
        while( parolesVues < paroles.size() ){
            journal.add( "parole " + paroles.get( parolesVues++ ) );
            fait = true;
        }
        return fait;
    }

    private void ecran(){
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for( ; logsVus < logs.size(); logsVus++ ){
            ShadowLog.LogItem l = logs.get( logsVus );
            if( l.tag.equals( "PushManager" ) || l.tag.equals( "FirebaseMessaging" ) || l.msg.startsWith( "Logging event: origin=app" ) )
                journal.add( "log " + l.tag + " " + l.msg );
        }
        while( toastsVus < ShadowToast.shownToastCount() ){
            toastsVus++;
            journal.add( "toast " + ShadowToast.getTextOfLatestToast() );
        }
        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        if( dialogue != null && dialogue != dialogueVu && dialogue.isShowing() ){
            dialogueVu = dialogue;
            ShadowAlertDialog ombre = shadowOf( dialogue );
            String boutons = "";
            for( int b : new int[]{ AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE } ){
                Button bouton = dialogue.getButton( b );
                if( bouton != null && bouton.getVisibility() == View.VISIBLE )
                    boutons += " [" + bouton.getText() + "]";
            }
            journal.add( "dialogue " + ombre.getTitle() + " : " + ombre.getMessage() + boutons );
        }
        for( Notification n : shadowOf( app.getSystemService( NotificationManager.class ) ).getAllNotifications() )
            if( notificationsVues.put( n, true ) == null )
                journal.add( "notification " + n.extras.getCharSequence( Notification.EXTRA_TITLE ) + " : " + n.extras.getCharSequence( Notification.EXTRA_TEXT ) );
    }

    public static String decrire( Intent intent ){
        String texte = intent.getAction() != null ? intent.getAction() : "";
        if( intent.getComponent() != null )
            texte += " " + intent.getComponent().flattenToShortString();
        if( intent.getData() != null )
            texte += " " + intent.getData();
        Bundle extras = intent.getExtras();
        if( extras != null )
            for( String cle : extras.keySet() )
                texte += " " + cle + "=" + extras.get( cle );
        return texte.trim();
    }
}
