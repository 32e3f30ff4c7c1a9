/*
 * Connects a group of WebViews that host an HTML application to native Android features. CtrlMain
 * registers one InterfaceWeb instance as the JavaScript object "Android" on the main, left-menu
 * and module views. Page scripts call its methods, which do their view work on the UI thread and
 * answer by running JavaScript callbacks through executerCodeJs. The isModuleOpen and
 * isModuleOpening flags decide whether that routing targets the main view or the module view;
 * loadModule, onWebViewLoaded and deconnexion move them in that order. Listener classes for GPS,
 * downloads, audio, billing and the activity lifecycle turn native events into page calls such as
 * native_onLocationChanged or native_onPause.
 */
package cytetro.circuit.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import cytetro.circuit.activities.audio.AudioPlayerListener;
import cytetro.circuit.activities.audio.AudioPlayerManager;
import cytetro.circuit.activities.camera.CameraActivity;
import cytetro.circuit.activities.gps.Gps;
import cytetro.circuit.activities.gps.GpsListener;
import cytetro.circuit.activities.inAppPurchase.BillingManager;
import cytetro.circuit.activities.push.DataPush;
import cytetro.circuit.activities.push.PushListener;
import cytetro.circuit.activities.push.PushManager;
import cytetro.circuit.activities.qrcode.camera.BarcodeCaptureActivity;
import cytetro.circuit.activities.statistiques.Devices;
import cytetro.circuit.activities.statistiques.StatistiquesManager;
import cytetro.circuit.activities.telechargement.DownloadManager;
import cytetro.circuit.activities.telechargement.FileDownload;
import cytetro.circuit.activities.textToSpeech.TextToSpeechManager;
import cytetro.circuit.activities.unzip.Dezippeur;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CtrlMain {

    /**
     * Request code sent with the Google sign-in intent in connectWithGoogle, so an activity result
     * carrying 90 belongs to that sign-in flow and not to the QR scan, which uses 5.
     */
    public static final int RC_SIGN_IN = 90;

    private static final String TAG = "CtrlMain";

    private Activity activity;
    private WebView web;
    private WebView webLeft;
    private WebView webModule;
    private WebView webBrowser;
    private DrawerLayout menuContainer;

    /**
     * Handles back presses, page-load events, lifecycle changes and activity results; the owning
     * activity reaches it through getActivityListener.
     */
    private ActivityListener ctrlNatif;
    /**
     * One instance is shared by all three registered views, so its state (currentIdModule, billing
     * manager, pending purchase callbacks) is common to every page that calls the bridge.
     */
    private InterfaceWeb interfaceWeb;
    private DownloadManager.DownloadManagerListener downloadListener;

    /**
     * Public and never assigned inside this class; connectWithGoogle and logOutGoogle dereference
     * it, so the owner has to set it before the page can call either one.
     */
    public GoogleSignInClient mGoogleSignInClient;

    private Gps gps;
    private GpsListener gpsListener;

    private PushManager push;

    private Animation animIn;
    private Animation animOut;

    /**
     * isModuleOpening is true from loadModule until the module view reports its load, and
     * isModuleOpen is true from then until deconnexion. While either flag is set, the one-argument
     * executerCodeJs sends code to the module view.
     */
    private boolean isModuleOpen = false;
    private boolean isModuleOpening = false;
    private String currentFIdModule = "";

    private AudioPlayerManager audioPlayer;
    private AudioPlayerListener audioListener;
    /**
     * Name of the page function that receives audio state codes: 1 when playback starts, 2 when it
     * ends and -1 on error. An empty value turns these reports off.
     */
    private String audioCallback = "";

    private StatistiquesManager stats;

    /**
     * When non-empty, this code runs in the main page 3000 ms after that page finishes loading;
     * see onWebViewLoaded.
     */
    private String jsCodeStartPush;

    /**
     * Holds a dialog requested while the app is in the background. Three elements (title, message,
     * callback) are replayed as a message and four as a confirm on the next onResume, which then
     * clears it.
     */
    private String[] popupEnAttente;

    private TextToSpeechManager textToSpeechManager;

    /**
     * Page function that receives the scanned QR value. Set by scaneQRcode and read when the scan
     * result comes back with request code 5.
     */
    private String callbackQRcode = "";

    /**
     * Set to false by onPause and to true by onResume. While false, envoyerNotification posts
     * notifications and showMessage defers its dialog instead of showing it.
     */
    private boolean isRunning = true;

    /**
     * Wires the views, bridge, listeners and services together. GPS activation and the
     * disabled-GPS warning are both deferred by 3000 ms so the pages have time to load before they
     * receive events.
     */
    public CtrlMain( final Activity activity, WebView web, WebView webLeft, WebView webModule, WebView webBrowser ) {

        this.activity = activity;
        this.web = web;
        this.webLeft = webLeft;
        this.webModule = webModule;
        this.webBrowser = webBrowser;

        this.stats = new StatistiquesManager( activity );

        this.ctrlNatif = new ActivityListenerImpl();
        this.interfaceWeb = new InterfaceWeb();

        this.downloadListener = new DownloadListenerImpl();

        // Only these three views receive the bridge; webBrowser, used by openWebview, never gets
        // the Android object, so pages shown in it cannot call back into native code.
        web.addJavascriptInterface( interfaceWeb, "Android" );
        webLeft.addJavascriptInterface( interfaceWeb, "Android" );
        webModule.addJavascriptInterface( interfaceWeb, "Android" );

        // The shared DownloadManager reports to this controller's DownloadListenerImpl, which
        // turns completions and progress into page callbacks.
        DownloadManager.getInstance().setListener( downloadListener );

        this.gps = new Gps( activity );
        this.gpsListener = new GpsListenerImpl();
        gps.setGpsListener( gpsListener );

        // The 3000 ms delay hops from the Timer thread to the Handler bound to the constructing
        // thread's looper, then to runOnUiThread, so gps.enable runs on the UI thread.
        final Timer timer_gps = new Timer();
        final Handler handler_gps = new Handler();
        timer_gps.schedule(new TimerTask() {
            @Override
            public void run() {
                handler_gps.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gps.enable();
                            }
                        });
                    }
                });
            }
        }, 3000);

        push = PushManager.getInstance();
        push.setContext( activity.getApplicationContext() );
        push.setListener( new PushListenerImpl() );

        // Asks for phone state, precise location and notification permissions with request code 1
        // in a single system prompt.
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
                },
                1);

        // This check runs at construction time, before the delayed gps.enable above. If GPS is off
        // at that moment, native_onGPSDisabled reaches the page after 3000 ms through the usual
        // main/module routing.
        if( !gps.isEnabled() ){
            final Timer timer = new Timer();
            final Handler handler = new Handler();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    executerCodeJs( "native_onGPSDisabled()" );
                                }
                            } );
                        }
                    });
                }
            }, 3000);
        }

        // Fade animations used to reveal the module view in onWebViewLoaded and to hide it in
        // deconnexion.
        animIn = AnimationUtils.loadAnimation( activity, R.anim.transition_alpha_in );
        animOut = AnimationUtils.loadAnimation( activity, R.anim.transition_alpha_out );

        audioPlayer = new AudioPlayerManager( activity );
        audioListener = new AudioListenerImpl();
        // The listener is set through a public field, so audio start, end and error events reach
        // AudioListenerImpl and from there the page callback.
        audioPlayer.listener = audioListener;

        stats.envoieStat( Devices.isStringTablette( activity ), "Application Démarrée" );

        // The screen stays on from startup; reactiverVeille clears this flag and desactiverVeille
        // sets it again.
        activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

    }




    /**
     * Locks both drawers closed so the user cannot swipe them open. Programmatic openDrawer calls,
     * as in openLeftPage, still work. loadModule, loadMainPage, deconnexion and onBack use this
     * container without a null check, so it must be set before the page can trigger them.
     */
    public void setMenuContainer( DrawerLayout menuContainer ) {
        this.menuContainer = menuContainer;
        menuContainer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT );
        menuContainer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT );
    }

    /**
     * Deletes a file directly, or a directory through deleteFolder, which calls back here for each
     * entry. If nothing exists at the path, it logs an error and returns false.
     */
    private static boolean delete(String path ){
        boolean res = false;
        File f = new File( path );
        if( f.exists() ){
            if( f.isFile() ){
                res = f.delete();
            }else{
                res = deleteFolder( f );
            }
            Log.w(TAG, "Suppression de " + path + " : " + res );
        }else{
            Log.e(TAG, "Le fichier " + path + " n'existe pas");
        }
        return res;
    }

    /**
     * Because of the short-circuit in `result && delete(...)`, once one entry fails the later
     * entries are not attempted and the folder itself is kept. For example, with entries a, b and
     * c where b cannot be removed: a is deleted, b fails, c is left, and the method returns false.
     */
    private static boolean deleteFolder(File fileOrDirectory) {
        boolean result = true;
        for( String liste : fileOrDirectory.list() ){
            if( result && delete( fileOrDirectory.getPath() + "/" + liste ) ) {
                result = true;
            }else {
                result = false;
            }
        }
        if( result && fileOrDirectory.delete() ){
            result = true;
        }else {
            result = false;
        }
        return result;
    }

    /**
     * Shows a dialog with a single neutral Ok button; onOk runs when the user taps it.
     */
    public void ouvrirFenetreMessage( String title, String message, DialogInterface.OnClickListener onOk ){
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setNeutralButton( "Ok", onOk );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * onCancel may be null, as logOut passes it; the Annuler button then only dismisses the
     * dialog.
     */
    public void ouvrirFenetreConfirm( String title, String message,DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel){
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setPositiveButton( "Ok", onOk );
        builder.setNegativeButton( "Annuler", onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Leaves the current module: the flag is cleared at once so new code is routed to the main
     * view, while the module view fades out.
     */
    private void deconnexion() {
        isModuleOpen = false;
        // The listener is installed again on each call. The module view is hidden only when the
        // fade-out ends, so the animation stays visible.
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }
            @Override
            public void onAnimationEnd(Animation anim) {
                webModule.setVisibility( View.GONE );
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }
        });
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Restores the bundled left menu, replacing any module-specific menu that
                // loadModule put there.
                webLeft.loadUrl( "file:///android_asset/menuGauche.html" );
                menuContainer.closeDrawers();
                webModule.startAnimation(animOut);
                // Targets are named explicitly because isModuleOpen is already false: the main
                // page is told it is back in front and the module page that it is paused.
                executerCodeJs( "native_onResume()", web );
                executerCodeJs( "native_onPause()", webModule );
            }
        } );
    }

    /**
     * Bridge methods arrive on a thread other than the UI thread, and WebView calls must be made
     * on the UI thread, so the load is posted there. The "javascript:" URL runs the code inside
     * whatever page the given view currently holds.
     */
    public void executerCodeJs( final String codeJs, final WebView web ){
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                web.loadUrl( "javascript:" + codeJs );

            }
        } );
    }

    private static String toJsStringContent( String value ){
        if( value == null )
            return "null";
        StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ ){
            char c = value.charAt( i );
            if( c < 128 && ( Character.isLetterOrDigit( c ) || c == ' ' ) )
                sb.append( c );
            else
                sb.append( String.format( Locale.ROOT, "\\u%04x", (int) c ) );
        }
        return sb.toString();
    }

    /**
     * Default routing: while a module is open or opening, the code goes to the module view,
     * otherwise to the main view.
     */
    public void executerCodeJs( String codeJs ){
        if( !isModuleOpen && !isModuleOpening ){
            executerCodeJs( codeJs, web );
        }else{
            executerCodeJs( codeJs, webModule );
        }
    }

    public ActivityListener getActivityListener(){
        return ctrlNatif;
    }

    /**
     * Push messages and token changes reach this listener but are not acted on.
     */
    public class PushListenerImpl implements PushListener{

        @Override
        public void onMessageReceived( DataPush data ) {
        }

        @Override
        public void onTokenChanged( String newToken ) {
        }
    }

    public class InterfaceWeb{



        /**
         * Id of the last module passed to loadModule. loadMainPage, readFile and writeFile resolve
         * relative paths against the folder Data.currentFolder + currentIdModule.
         */
        String currentIdModule = "";

        /**
         * Hands the URL to an outside app through ACTION_VIEW; the statistic is sent before the
         * activity starts.
         */
        @JavascriptInterface
        public void openWebSite( String url ){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            stats.envoieStat( Devices.isStringTablette( activity ), "Ouverture du site web " );
            activity.startActivity(intent);
        }
        /**
         * With shouldConfirm set, the module is left only after the user confirms; Annuler does
         * nothing. Without it, the module is left at once.
         */
        @JavascriptInterface
        public void logOut(final boolean shouldConfirm ){
            if( shouldConfirm )
                ouvrirFenetreConfirm( "Quitter", "Souhaitez-vous quitter ?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        deconnexion();
                    }
                }, null );
            else
                deconnexion();
        }

        /**
         * Keeps the screen on and starts the GPS service. Exceptions are swallowed, so a failure
         * never reaches the page and the page gets no result either way.
         */
        @JavascriptInterface
        public void desactiverVeille(){
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    try{
                        activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                        gps.demarrerService();
                    }catch( Exception e ){
                    }
                }
            } );
        }

        /**
         * Sends the subject and body as plain text through the system share chooser titled
         * Partager.
         */
        @JavascriptInterface
        public void partager( final String sujet, final String body ){
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction( Intent.ACTION_SEND );
                    sendIntent.putExtra( Intent.EXTRA_TEXT, body );
                    sendIntent.putExtra( Intent.EXTRA_SUBJECT, sujet );
                    sendIntent.setType("text/plain");
                    activity.startActivity( Intent.createChooser(sendIntent, "Partager") );
                }
            } );
        }

        /**
         * Lets the screen sleep again and stops the GPS service; it reverses desactiverVeille.
         */
        @JavascriptInterface
        public void reactiverVeille(){
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    try{
                        activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                        gps.arreterService();
                    }catch( Exception e ){
                    }
                }
            } );
        }

        /**
         * Shows the overlay browser above everything at 92% of the display height; for a 2000 px
         * tall display that gives (int)(2000 * 0.92) = 1840 px. Alpha is reset to 1 because
         * closeWebview sets it to 0.
         */
        @JavascriptInterface
        public void openWebview( final String url ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    webBrowser.setAlpha(1.0f);
                    webBrowser.setVisibility( View.VISIBLE );
                    webBrowser.bringToFront();
                    DisplayMetrics displayMetric = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetric );
                    webBrowser.getLayoutParams().height =  (int)( displayMetric.heightPixels * 0.92 );
                    webBrowser.loadUrl( url );
                }
            } );
        }

        /**
         * Hides and fades out the overlay browser and brings the module view back in front of the
         * other views.
         */
        @JavascriptInterface
        public void closeWebview(){
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    webBrowser.setAlpha(0.0f);
                    webBrowser.setVisibility( View.GONE );
                    webModule.bringToFront();
                    webBrowser.loadUrl( "" );

                }
            } );
        }

        /**
         * Does nothing when the screen is already on. Otherwise it takes a screen lock that wakes
         * the display and a CPU lock, both with a timeout of seconds * 1000 ms (15 gives 15000
         * ms). Timed locks are released by the system when the timeout passes, so no release call
         * is needed.
         */
        public void turnScreenOn( int seconds, Context context) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isScreenOn()) {
                PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK| PowerManager.ACQUIRE_CAUSES_WAKEUP| PowerManager.ON_AFTER_RELEASE, "MyLock");
                long timeout = seconds * 1000;
                mWakeLock.acquire(timeout);
                PowerManager.WakeLock mCpuWakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                mCpuWakeLock.acquire(timeout);
            }

        }


        /**
         * Tapping the notification reuses the activity's own launch intent; CLEAR_TOP with
         * SINGLE_TOP brings back the existing instance instead of stacking a new one.
         */
        @JavascriptInterface
        public void envoyerNotification( String body ){
            // Notifications are only shown while the application is in the background
            if (isRunning) return;

            activity.runOnUiThread( new Runnable() {
                public void run() {
                    Intent notificationIntent = activity.getIntent();
                    String title = activity.getString( R.string.app_name );
                    notificationIntent.putExtra( "Title", title );
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // Request code 0 with FLAG_IMMUTABLE: the intent's extras cannot be changed by
                    // whoever fires it.
                    PendingIntent intent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                    turnScreenOn( 15, activity );

                    // Notifications post to channel id foregroundService, which on Android 8 and
                    // later must already exist for them to appear. The title is the fixed text,
                    // not the app name stored in the intent.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, "foregroundService")
                            .setSmallIcon(R.mipmap.ic_notif)
                            .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher))
                            .setContentTitle( "Visite guidée" )
                            .setContentText( body )
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(intent);

                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Every call uses notification id 0, so a new notification replaces the
                    // previous one instead of adding to it.
                    notificationManager.notify(0, notificationBuilder.build());
                }
            } );
        }

        /**
         * Opens a module stored at Data.currentFolder + id, for example folder "visit1" with its
         * index.html. If either the folder or index.html is missing, the page's errorOpenModule
         * gets the id and a toast is shown. On success, isModuleOpening is set so that the module
         * view's load event in onWebViewLoaded reveals it.
         */
        @JavascriptInterface
        public void loadModule( final String id, final String title ){
            menuContainer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT );
            menuContainer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT );

            // Deep link parameters saved in the Share preferences are read now, on the bridge
            // thread. Only param_a decides whether a deep link is pending; s and l may be empty.
            final SharedPreferences prefs =  activity.getSharedPreferences( "Share", Context.MODE_PRIVATE );

            final String param_a = prefs.getString("param_a", "");
            final String param_s = prefs.getString("param_s", "");
            final String param_l = prefs.getString("param_l", "");

            File f = new File( Data.currentFolder  + id );
            final String htmlPath = Data.currentFolder  + id + "/index.html";
            File htmlFile = new File( htmlPath );

            if( f.exists() && htmlFile.exists() ) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // When MainActivity.push is set, "?push=yes" is appended so the module
                        // page can tell it was opened from a push.
                        final String isPush = (MainActivity.push) ? "?push=yes" : "";
                        webModule.loadUrl("file:///" + htmlPath + isPush);
                        currentIdModule = id;
                        // A pending deep link is opened once the module has had time to load
                        if( !param_a.isEmpty() ){
                            final Timer timer = new Timer();
                            final Handler handler = new Handler();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The task cancels its own Timer so the timer thread ends
                                    // after this single run.
                                    timer.cancel();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.runOnUiThread( new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Each value is escaped with toJsStringContent
                                                    // before it goes into the quoted arguments, in the
                                                    // order s, a, l.
                                                    webModule.loadUrl("javascript:ouvrirLienProfond('" + toJsStringContent( param_s ) + "', '" + toJsStringContent( param_a ) + "', '" + toJsStringContent( param_l ) +  "')");
                                                    // All three preferences are cleared with a
                                                    // synchronous commit once the link is handed over,
                                                    // so the same deep link does not open again on the
                                                    // next module load.
                                                    SharedPreferences.Editor editor1 = prefs.edit();
                                                    editor1.putString("param_a", "");
                                                    editor1.putString("param_s", "");
                                                    editor1.putString("param_l", "");
                                                    editor1.commit();
                                                }
                                            } );
                                        }
                                    });
                                }
                            }, 5000);
                        }
                    }
                });
                stats.envoieStat( Devices.isStringTablette( activity ), "Ouverture module " + id );

                // menuGauche.html takes priority over menuG.html. If the module has neither, the
                // drawers are locked closed without a gravity argument, which covers every drawer.
                File f1 = new File( Data.currentFolder + id + "/menuGauche.html" );
                if( f1.exists() ) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webLeft.loadUrl("file:///" + Data.currentFolder + id + "/menuGauche.html");
                        }
                    });
                }else if( new File( Data.currentFolder + id + "/menuG.html" ).exists() ){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webLeft.loadUrl("file:///" + Data.currentFolder + id + "/menuG.html");

                        }
                    });
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuContainer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
                        }
                    });
                }

                // Set on the bridge thread right after posting the loads, so code sent through
                // executerCodeJs from now on goes to the module view even before it is visible.
                isModuleOpening = true;
            }else{
                executerCodeJs( "errorOpenModule( '" + id + "' )" );
                Toast.makeText(activity, "Impossible d'ouvrir cette application", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Expects a hex color without the "#": "1A2B3C" becomes "#1A2B3C". Color.parseColor throws
         * IllegalArgumentException for text it cannot parse. Clearing the translucent flag and
         * setting FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are needed for setStatusBarColor to take
         * effect.
         */
        @JavascriptInterface
        public void changeColorStatusBar( final String color ){
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    Window window = activity.getWindow();

                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor( "#" + color ));
                }
            } );
        }

        @JavascriptInterface
        public void loadMainPage( String url, final String callback ){
            if( !url.startsWith("/") ) {
                if( isModuleOpen )
                    url = Data.currentFolder + currentIdModule + "/" + url;
                else
                    url = Data.currentFolder + url;
            }

            if( !url.startsWith("file:") )
                url = "file://" + url;

            if( isModuleOpen ) {
                final String finalUrl = url;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webModule.loadUrl(finalUrl);
                        menuContainer.closeDrawers();
                        // The callback is called with no arguments right after loadUrl starts the
                        // load, and it goes through the normal main/module routing rather than to
                        // the view just loaded.
                        if( !callback.isEmpty() )
                            executerCodeJs( callback + "()");
                    }
                });
            }else{
                final String finalUrl = url;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        web.loadUrl( finalUrl );
                        menuContainer.closeDrawers();
                        if( !callback.isEmpty() )
                            executerCodeJs( callback + "()");
                    }
                });
            }
        }

        /**
         * The URL is loaded exactly as given, with no folder resolution, and the callback, if
         * non-empty, is then run through the usual routing.
         */
        @JavascriptInterface
        public void loadLeftPage( final String url, final String callback ){
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    webLeft.loadUrl( url );
                    if( !callback.isEmpty() )
                        executerCodeJs( callback + "()");
                }
            } );
        }

        /**
         * Autofocus is on and the flash off. Request code 5 is what onActivityResult matches to
         * pass the scanned value to callbackQRcode.
         */
        @JavascriptInterface
        public void scaneQRcode( String callbackIfQRcode ){

            Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
            intent.putExtra( "AutoFocus", true );
            intent.putExtra( "UseFlash", false );
            callbackQRcode = callbackIfQRcode;
            activity.startActivityForResult(intent, 5);

        }

        @JavascriptInterface
        public void download(String idDownload, String urlFile, String check, final String callbackChange, String callbackEnd ){

            // Backslashes become slashes, and the file name is whatever follows the last slash:
            // "dir\pack.zip" gives "dir/pack.zip" and the name "pack.zip". Without a slash,
            // lastIndexOf returns -1, so the whole id is the name.
            String cleanUrl = idDownload.replaceAll("\\\\","/");
            FileDownload fileDownload = new FileDownload(cleanUrl, urlFile,cleanUrl.substring( cleanUrl.lastIndexOf("/") + 1 ), Data.currentFolder, callbackChange, callbackEnd );

            File f = new File( fileDownload.getFolderPath() + fileDownload.getFileName() );
            // File.length returns 0 for a missing file, so tailleFichier is 0 both for absent and
            // for empty files.
            double tailleFichier = f.length();

            // A non-empty local file is treated as already downloaded and reported as a success
            // straight away, without any network access; names containing ".json" are always
            // fetched again.
            if( !fileDownload.getFileName().contains(".json") && new File(fileDownload.getFolderPath() + fileDownload.getFileName()).exists() && tailleFichier > 0) {
                downloadListener.onFileDownloaded( true, fileDownload);
            }
            else
            {
                DownloadManager.getInstance().download( fileDownload, activity);
            }



        }

        /**
         * Passes null as callbackEnd, so onFileDownloaded reports no completion for downloads
         * started this way; only progress reaches the page.
         */
        @JavascriptInterface
        public void download( String idDownload, String urlFile, String check, final String callbackChange ){
            download( idDownload, urlFile, check, callbackChange, null );
        }

        /**
         * Only logs an error; no download is cancelled.
         */
        @JavascriptInterface
        public void cancelDownload(){
            Log.e(TAG, "Erreur. Methode 'cancelDownload' non implémentée");
        }

        /**
         * The null check allows this to be called before setMenuContainer. Opening works even
         * while the drawer is locked closed because it is programmatic.
         */
        @JavascriptInterface
        public void openLeftPage(){
            if( menuContainer != null )
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.openDrawer( Gravity.START );
                    }
                } );
        }

        @JavascriptInterface
        public void openRightPage(){
            if( menuContainer != null )
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.openDrawer( Gravity.END );
                    }
                } );
        }

        @JavascriptInterface
        public void closePages(){
            if( menuContainer != null )
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.closeDrawers();
                    }
                } );
        }

        /**
         * While the app is in the background, the dialog is stashed and shown by onResume. A
         * second call before resuming overwrites the first, so only the latest message survives.
         */
        @JavascriptInterface
        public void showMessage( final String title, final String message, final String callback ){
            if( !isRunning ){
                popupEnAttente = new String[]{ title, message, callback };
            }else
                ouvrirFenetreMessage( title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        if( callback != null && !callback.isEmpty() )
                            executerCodeJs( callback + "()" );
                    }
                } );
        }

        /**
         * Each callback is called with no arguments through the main/module routing; a null or
         * empty name means that button only closes the dialog.
         */
        @JavascriptInterface
        public void showConfirm( String title, String message, final String callbackOnOk, final String callbackOnCancel){
            ouvrirFenetreConfirm( title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( callbackOnOk != null && !callbackOnOk.isEmpty() )
                        executerCodeJs( callbackOnOk + "()" );
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( callbackOnCancel != null && !callbackOnCancel.isEmpty() )
                        executerCodeJs( callbackOnCancel + "()" );
                }
            });
        }

        /**
         * Relative paths resolve against the module folder while a module is open or still
         * opening, otherwise against Data.currentFolder. A missing file leaves content empty, so
         * the callback receives ''.
         */
        @JavascriptInterface
        public void readFile( String url, String callback ){
            if( !url.startsWith("/") && !url.startsWith("file:") ) {
                if (isModuleOpen || isModuleOpening)
                    url = Data.currentFolder + currentIdModule + "/" + url;
                else
                    url = Data.currentFolder + url;
            }

            String content="";
            File file = new File( url );
            if( file.exists() ){
                BufferedReader br;
                try {
                    br = new BufferedReader( new FileReader( url ) );
                    try {
                        String sCurrentLine;
                        StringBuilder contentBuilder = new StringBuilder();
                        while ((sCurrentLine = br.readLine()) != null) {
                            // readLine drops line terminators and nothing is put back, so "a\nb"
                            // is read as "ab".
                            contentBuilder.append(sCurrentLine);
                        }
                        content = contentBuilder.toString();
                    } catch ( IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }


            // Large contents are sent to the page in chunks, each ending on a closing brace when possible
            if( content.length() > 900000 ) {
                int startsWith = 0;
                // The first chunk ends just after the first "}" at or beyond offset 900000. If
                // there is no such brace, indexOf gives -1 + 1 = 0, the loop is skipped and the
                // whole text is sent as the final chunk.
                int currentPosFin = content.indexOf("}", 900000) + 1;
                while( currentPosFin < content.length() && currentPosFin > 0 ) {
                    String subset = content.substring(startsWith, currentPosFin);

                    // Rewrites backslash-escaped double quotes and escapes single quotes,
                    // including their %27 form, so the chunk can sit inside the single-quoted
                    // argument below.
                    subset = subset.replace("\\\"", "\\\\\"").replace("\\\\\\\\\\\"", "\\\\\"");
                    subset = subset.replace("\\\\\\\\\"", "\\\\\"").replace("\\\\\\\"", "\\\\\"");
                    subset = subset.replace("'", "\\'").replace("\\\\\\'", "\\'").replace("%27", "\\'");

                    executerCodeJs("callBackReadmanifest_tmp('" + subset + "');");

                    startsWith = currentPosFin;

                    // The next end is the first brace at least 900000 chars further on. With no
                    // brace left, it moves forward a fixed 900000 chars. For example, with
                    // 2,000,000 chars and a brace at 900010, the first chunk is 0 to 900011 and
                    // the next search starts at 1,800,011; once the end passes the length, the
                    // loop stops and the remainder becomes the final chunk.
                    int nextPosFin = content.indexOf("}", currentPosFin + 900000) + 1;
                    if (nextPosFin < 1)
                        nextPosFin = currentPosFin + 900000;
                    currentPosFin = nextPosFin;
                }

                String subset = content.substring(startsWith, content.length() );

                subset = subset.replace("\\\"", "\\\\\"" ).replace( "\\\\\\\\\\\"", "\\\\\"" );
                subset = subset.replace("\\\\\\\\\"", "\\\\\"" ).replace( "\\\\\\\"", "\\\\\"" );
                subset = subset.replace("'","\\'").replace("\\\\\\'","\\'").replace( "%27", "\\'" );

                executerCodeJs( "callBackReadmanifest_tmp('" + subset + "');"  );

                // After the chunks, the callback receives the page variable tmp_manifest instead
                // of the text, so the page must have gathered the chunks into it through
                // callBackReadmanifest_tmp.
                executerCodeJs( callback + "(tmp_manifest)" );
            }else{
                content = content.replace("\\\"", "\\\\\"" ).replace( "\\\\\\\\\\\"", "\\\\\"" );
                content = content.replace("\\\\\\\\\"", "\\\\\"" ).replace( "\\\\\\\"", "\\\\\"" );
                content = content.replace("'","\\'").replace("\\\\\\'","\\'").replace( "%27", "\\'" );

                // Small contents go in a single call, as one single-quoted string argument to the
                // callback.
                executerCodeJs( callback + "('" + content + "')" );
            }
        }

        /**
         * Paths resolve as in readFile. PrintWriter creates the file or truncates an existing one,
         * println adds a line separator after the content, and I/O errors are only printed, not
         * reported to the page.
         */
        @JavascriptInterface
        public void writeFile( String url, String content ){

            Log.e(TAG, "Fonction writeFile non testée");
            if( !url.startsWith("/") && !url.startsWith("file:") ) {
                if (isModuleOpen || isModuleOpening)
                    url = Data.currentFolder + currentIdModule + "/" + url;
                else
                    url = Data.currentFolder + url;
            }

            try {
                PrintWriter writer = new PrintWriter( url, "UTF-8" );
                writer.println( content );
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Lists a folder under the app's internal files directory into the debug log; nothing is
         * returned to the page.
         */
        @JavascriptInterface
        public void listerContent(String path ){
            File repertoire = new File( activity.getFilesDir().getAbsolutePath() + "/" + path );
            String liste[] = repertoire.list();
            Log.d( TAG, "Contenu du dossier " + repertoire.getAbsolutePath() );
            for( String s : liste ){
                Log.d(TAG, "  - " + s );
            }
        }

        /**
         * When playback is paused, this resumes the paused file and ignores urlAudioFile.
         * Otherwise it starts the file, and if play returns false the page callback gets -1.
         */
        @JavascriptInterface
        public void playAudio( String urlAudioFile ){
            if( audioPlayer.getState() == AudioPlayerManager.AUDIO_STATE.Pause ){
                audioPlayer.resume();
            }else{
                if( !audioPlayer.play( urlAudioFile ) && !audioCallback.isEmpty() )
                    executerCodeJs( audioCallback + "( -1 );" );
            }

        }

        /**
         * The callback stays in audioCallback, so later one-argument playAudio calls and every
         * audio event keep reporting to it.
         */
        @JavascriptInterface
        public void playAudio( String urlAudioFile, String onStateChange ){
            audioCallback = onStateChange;
            playAudio( urlAudioFile );
        }

        @JavascriptInterface
        public void stopAudio(){
            audioPlayer.stop();
        }

        @JavascriptInterface
        public void pauseAudio(){
            audioPlayer.pause();
        }

        @JavascriptInterface
        public void writeConsole( String o ){
            Log.d( TAG, "Javascript" + o );
        }

        @JavascriptInterface
        public void executeInMainPage( String callback, String[] params ){
            String codeJs = callback + "( ";
            if( params.length > 0){
                for( String param : params ){
                    codeJs += param + ", ";
                }
                codeJs = codeJs.substring( 0, codeJs.length() - 2 );
            }
            codeJs += " );/*from Java*/";
            executerCodeJs( codeJs );
        }

        @JavascriptInterface
        public void exit(){
            activity.finish();
        }

        /**
         * Sends the two-letter language of the default locale, for example 'fr', both to the
         * routed view and to the left menu.
         */
        @JavascriptInterface
        public void getDeviceLangage( String callback ){
            String langage = Locale.getDefault().getLanguage();
            executerCodeJs( callback + "( '" + langage + "' );" );
            executerCodeJs( callback + "( '" + langage + "' );", webLeft );
        }

        /**
         * Opens an email composer addressed to the given address, with MIME type text/html and
         * request code 1.
         */
        @JavascriptInterface
        public void envoyerMail( String adresse ){
            String[] recipients = { adresse };
            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_EMAIL, recipients );
            activity.startActivityForResult( intent, 1 );
        }

        @JavascriptInterface
        public void appeler( String phoneNumber ){
            Telephone.getInstance( activity ).appeler( phoneNumber );
        }

        /**
         * Installs a bundled app on first use. If Data.currentFolder/appName does not exist,
         * assets/appName.zip is copied there, unzipped and then deleted. The callback receives
         * true when the folder already exists or installation succeeds, and false when copying or
         * unzipping fails.
         */
        @JavascriptInterface
        public void initAppDediee( String appName, String callback ){
            File app = new File( Data.currentFolder + "/" + appName );
            boolean succes = false;
            if( !app.exists() ){

                Log.w(TAG, "Le dossier " + Data.currentFolder + "/" + appName + " n'existe pas");

                File zip = new File( Data.currentFolder + "/" + appName + ".zip" );
                FileOutputStream outputStream = null;
                boolean status = true;
                try {
                    InputStream inputStream = activity.getAssets().open( appName + ".zip" );
                    outputStream = new FileOutputStream( zip );
                    int length = 10240;
                    BufferedInputStream bufferedInput = new BufferedInputStream( inputStream, length );
                    byte[] buffer = new byte[length];
                    int bytesRead = 0;
                    // The buffer is written before each read, so the first pass writes 0 bytes and
                    // each later pass writes what the previous read returned. The loop stops when
                    // read returns -1.
                    while (bytesRead != -1) {
                        outputStream.write( buffer, 0, bytesRead );
                        bytesRead = bufferedInput.read(buffer, 0, length);
                    }
                    inputStream.close();
                } catch (NullPointerException e) {
                    Log.e( TAG, "Erreur lors de la copie : NullPointerException" );
                    e.printStackTrace();
                    status = false;
                } catch (FileNotFoundException e) {
                    Log.e( TAG, "Erreur lors de la copie : FileNotFoundException" );
                    e.printStackTrace();
                    status = false;
                } catch (IOException e) {
                    Log.e( TAG, "Erreur lors de la copie : IOException" );
                    e.printStackTrace();
                    status = false;
                } finally {
                    try {
                        if( outputStream != null ) {
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // Extraction only runs if the copy succeeded. The archive is deleted whether or
                // not unzipping worked, and an empty folder name from Dezippeur counts as failure.
                if( status ){
                    String newFolder = "";
                    try {
                        newFolder = Dezippeur.unZip( zip.getAbsolutePath());
                    } catch (Dezippeur.UnziperException e) {
                        e.printStackTrace();
                        newFolder = "";
                    }
                    zip.delete();

                    if( newFolder.isEmpty() ){
                        Log.e(TAG, "Impossible de dézipper le fichier " + zip.getAbsolutePath() );
                        status = false;
                    }
                }
                succes = status;
            }else{
                succes = true;
            }
            executerCodeJs( callback + "(" + succes + ")" );
        }

        @JavascriptInterface
        public void subscribePushV2( String idPush ){
            push.subscribe( idPush );
        }

        @JavascriptInterface
        public void unsubscribePushV2( String idPush ){
            push.unsubscribe( idPush );
        }

        /**
         * The speech manager is created on the first call and reused afterwards. This controller
         * is passed along with functionOnStateChange so the manager can address the page.
         */
        @JavascriptInterface
        public void textToSpeech( float pitch, float speechRate, String text, String functionOnStateChange ){

            if( textToSpeechManager == null )
                textToSpeechManager = new TextToSpeechManager( activity );
            textToSpeechManager.speak( pitch, speechRate, text, functionOnStateChange, CtrlMain.this );

        }

        /**
         * Relies on an earlier textToSpeech call having created the manager.
         */
        @JavascriptInterface
        public void textToSpeechStop(){
            textToSpeechManager.stop();
        }


        /**
         * The screen URL travels to CameraActivity as the extra cameraScreenURL.
         */
        @JavascriptInterface
        public void openCamera( String screenUrl ){
            Intent intent = new Intent( activity, CameraActivity.class );
            intent.putExtra( "cameraScreenURL", screenUrl );
            activity.startActivity( intent );
        }

        @JavascriptInterface
        public void connectWithGoogle(){

            // If an account is already signed in, the page gets its data at once; otherwise the
            // sign-in intent starts with RC_SIGN_IN and this method sends nothing to the page.
            GoogleSignInAccount account = checkLastGoogleConnection();
            if( account != null ) {
                String json = "{id: '" + toJsStringContent( account.getId() ) + "',";
                json += "firstName: '" + toJsStringContent( account.getGivenName() ) + "',";
                json += "lastName: '" + toJsStringContent( account.getFamilyName() ) + "',";
                json += "email: '" + toJsStringContent( account.getEmail() ) + "',";

                json += "}";
                executerCodeJs( "handleGoogleSignInResult(" + json + ")" );
            }else{
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        }

        @JavascriptInterface
        public void logOutGoogle(){
            mGoogleSignInClient.signOut();
        }

        public GoogleSignInAccount  checkLastGoogleConnection(){
            return GoogleSignIn.getLastSignedInAccount( activity );
        }



        /**
         * Pairs a product id with the page function waiting for the billing answer about it, until
         * a BillingManager event resolves the pair.
         */
        private class DeferredProductData{
            String productId;
            String callback;

            DeferredProductData( String productId, String callback )
            {
                this.productId = productId;
                this.callback = callback;
            }
        }

        private BillingManager billingManager;

        /**
         * Pending billing requests in the order they were made. Events remove the entries they
         * answer, and errorBuyItem removes the most recent one.
         */
        private ArrayList<DeferredProductData> deferredProducts = new ArrayList<DeferredProductData>();

        /**
         * Must be called before purchaseProduct, restoreProducts, retrieveProductDetails and
         * consumeProduct, since they all use the billingManager created here.
         */
        @JavascriptInterface
        public void initInAppPurchases()
        {

            billingManager = new BillingManager( activity, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onItemPurchased(Purchase purchase) {
                    // Matches on the purchase's first SKU; every pending entry for that product
                    // gets the purchase token and is removed. Removing through the iterator avoids
                    // ConcurrentModificationException.
                    Iterator<DeferredProductData> iterator = deferredProducts.iterator();
                    while( iterator.hasNext() ) {
                        DeferredProductData dpd = iterator.next();
                        if( dpd.productId.equals( purchase.getSkus().get( 0 ) ) ) {
                            executerCodeJs( dpd.callback + "('" + purchase.getPurchaseToken() + "')" );
                            iterator.remove();
                        }
                    }
                }

                @Override
                public void onItemsRestored( List<Purchase> listOfPreviousPurchases ) {
                    System.out.println( listOfPreviousPurchases );
                    // The raw order JSON of each purchase is joined into an array literal: two
                    // purchases give "[{...},{...}]", none gives "[]". Only entries carrying the
                    // restore-all-purchases id receive it.
                    String json = "[";
                    if( !listOfPreviousPurchases.isEmpty() )
                    {
                        for( Purchase purchase : listOfPreviousPurchases ){
                            json += purchase.getOriginalJson() + ",";
                        }
                        json = json.substring( 0, json.length() - 1 );
                    }
                    json += "]";
                    Iterator<DeferredProductData> iterator = deferredProducts.iterator();
                    while( iterator.hasNext() ) {
                        DeferredProductData dpd = iterator.next();
                        if( dpd.productId.equals( "restore-all-purchases" ) ) {
                            executerCodeJs( dpd.callback + "(" + json + ")" );
                            iterator.remove();
                        }
                    }
                }

                @Override
                public void errorBuyItem( int resultCode ) {
                    // Treats the failure as belonging to the most recently queued request and
                    // drops it without calling the page back.
                    DeferredProductData dpd = deferredProducts.get( deferredProducts.size() -1 );
                    deferredProducts.remove( dpd );
                }

                @Override
                public void onDetailsRetrieved(SkuDetails skuDetail) {
                    System.out.println( skuDetail );
                    // A null skuDetail produces "{}", and because the match below needs a non-null
                    // detail, no entry is resolved in that case and they all stay queued.
                    String json = "{";
                    if( skuDetail != null ){
                        json += "id: '" + skuDetail.getSku() + "',";
                        json += "price: '" + skuDetail.getPrice() + "',";
                        json += "priceCurrencyCode: '" + skuDetail.getPriceCurrencyCode() + "',";
                        json += "introductoryPrice: '" + skuDetail.getIntroductoryPrice() + "'";
                    }
                    json += "}";
                    Iterator<DeferredProductData> iterator = deferredProducts.iterator();
                    while( iterator.hasNext() ) {
                        DeferredProductData dpd = iterator.next();
                        if (skuDetail != null && dpd.productId.equals(skuDetail.getSku())) {
                            executerCodeJs(dpd.callback + "(" + json + ")");
                            iterator.remove();
                        }
                    }
                }

                @Override
                public void onConsumeFinished(String token, int result) {
                }
            });
        }


        /**
         * The callback is queued first, so onItemPurchased can find it when the in-app purchase
         * flow returns.
         */
        @JavascriptInterface
        public void purchaseProduct(String productId, String callback)
        {
            DeferredProductData dpd = new DeferredProductData( productId, callback );
            deferredProducts.add( dpd );
            billingManager.initiatePurchaseFlow( productId, null, BillingClient.SkuType.INAPP );
        }

        @JavascriptInterface
        public void restoreProducts( String callback )
        {

            // Uses the fixed id restore-all-purchases, the same value onItemsRestored looks for.
            DeferredProductData dpd = new DeferredProductData( "restore-all-purchases", callback );
            deferredProducts.add( dpd );
            billingManager.restorePurchases();
        }

        @JavascriptInterface
        public void retrieveProductDetails( String productId, String callback )
        {
            System.out.println(productId);
            List<String> skuList = new ArrayList<String>();
            skuList.add( productId );
            // Resolved by onDetailsRetrieved when the returned SKU equals productId.
            DeferredProductData dpd = new DeferredProductData( productId, callback );
            deferredProducts.add( dpd );
            billingManager.getItemsPrice( skuList );
        }

        /**
         * Two independent steps, each with its own try: consumeAsync through the manager, then a
         * separate BillingClient that acknowledges the same token once connected. Failures and
         * billing responses are not reported to the page.
         */
        @JavascriptInterface
        public void consumeProduct( final String purchaseToken){
            try{
                billingManager.consumeAsync( purchaseToken );
            }catch( Exception e ){

            }
            try {
                // The billing library's builder requires enablePendingPurchases; the empty
                // purchases listener only satisfies setListener.
                final BillingClient mBillingClient =  BillingClient.newBuilder( activity ).enablePendingPurchases().setListener( new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases) {
                    }
                }).build();
                mBillingClient.startConnection( new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        AcknowledgePurchaseParams acknowledgeParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();

                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        };

                        mBillingClient.acknowledgePurchase(acknowledgeParams, listener);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                } );
            }catch( Exception e ){
            }

        }

    }

    /**
     * Each fix goes to both the main and module views explicitly, whatever the routing flags say;
     * for example "native_onLocationChanged( 48.85, 2.35, 12.0)".
     */
    public class GpsListenerImpl implements GpsListener{
        @Override
        public void onPositionChanged( double  latitude, double  longitude, float precision) {
            executerCodeJs( "native_onLocationChanged( " + latitude + ", " + longitude + ", " + precision + ")", web );
            executerCodeJs( "native_onLocationChanged( " + latitude + ", " + longitude + ", " + precision + ")", webModule );
        }
    }

    public class DownloadListenerImpl implements DownloadManager.DownloadManagerListener{

        /**
         * Places a finished download and unzips archives, then reports (success, "path") to
         * callbackEnd when one is set. Path example: id "maps.zip" is moved to Data.currentFolder
         * + "maps.zip" and extracted, the old Data.currentFolder + "maps" folder is removed first,
         * and the path reported is the one Dezippeur returns.
         */
        @Override
        public void onFileDownloaded( boolean succes, FileDownload fileDownload ) {

            String pathUrl = fileDownload.getFolderPath() + fileDownload.getFileName();
            if( succes ){
                File file = new File( pathUrl );
                // The archive target is Data.currentFolder + id + ".zip" for ids without a dot,
                // such as "maps", and Data.currentFolder + id as it is for ids with a dot, such as
                // "maps.zip".
                File reper = new File( Data.currentFolder + fileDownload.getId() + ".zip" );
                if( fileDownload.getId().contains(".") )
                    reper = new File( Data.currentFolder + fileDownload.getId() );
                boolean renamed;
                // The file is moved only when the id is non-empty and the target differs; an
                // existing file at the target is deleted first. Otherwise the downloaded file
                // itself is used as the archive.
                if( !fileDownload.getId().isEmpty() && !reper.getAbsolutePath().equals( file.getAbsolutePath() ) ){
                    if( reper.exists() )
                        reper.delete();
                    renamed = file.renameTo( reper );
                    pathUrl = reper.getAbsolutePath();
                }else{
                    renamed = true;
                    reper = file;
                }

                if( fileDownload.getFileName().endsWith(".zip") ){
                    // The extraction folder is the id with everything from ".zip" on removed. It
                    // is deleted beforehand so files from an earlier version do not remain next to
                    // the new ones.
                    File dossier = new File( Data.currentFolder + fileDownload.getId() );
                    if( fileDownload.getId().contains(".zip") )
                        dossier = new File( Data.currentFolder + fileDownload.getId().substring( 0, fileDownload.getId().indexOf(".zip") ) );
                    if( dossier.exists() )
                        deleteFolder( dossier );
                    if( renamed ){
                        try {
                            pathUrl = Dezippeur.unZip( reper.getAbsolutePath() );
                        }catch ( Dezippeur.UnziperException uze ){
                            uze.printStackTrace();
                            pathUrl = "";
                        }
                        // The archive is deleted after the extraction attempt. When extraction
                        // fails, the page is given Data.currentFolder + id with success false.
                        reper.delete();
                        if( pathUrl.isEmpty() ){
                            Log.e(TAG, "Impossible de dézipper le fichier " + fileDownload.getFileName() );
                            pathUrl = Data.currentFolder  + fileDownload.getId();
                            succes = false;
                        }
                    }else{
                        Log.e(TAG, "Une erreur est survenue, impossible de renommer le fichier" );
                        succes = false;
                    }
                }
            }else {
                // When the download failed, the reported path is the id with ".zip" replaced by
                // "/": "maps.zip" gives Data.currentFolder + "maps/".
                pathUrl = Data.currentFolder  + fileDownload.getId().replace(".zip","/");
            }

            if( fileDownload.getCallbackEnd() != null && !fileDownload.getCallbackEnd().isEmpty() )
                executerCodeJs( fileDownload.getCallbackEnd() + "(" + succes + ", \"" + pathUrl + "\")" );
        }

        @Override
        public void onDownloadProgressChange( FileDownload fileDownload, int newValue ) {
            // Both the id and the progress value are passed to the page as double-quoted strings,
            // for example ("maps.zip", "42").
            if( fileDownload.getCallbackChange() != null && !fileDownload.getCallbackChange().isEmpty() )
                executerCodeJs( fileDownload.getCallbackChange() + "( \"" + fileDownload.getId() + "\", \"" + newValue + "\")" );
        }
    }

    /**
     * Audio events map to the codes sent to audioCallback: 1 for start, 2 for end, -1 for error.
     * Pause and resume are only logged.
     */
    public class AudioListenerImpl implements AudioPlayerListener{

        @Override
        public void onAudioStart(MediaPlayer mediaPlayer, String fileName) {
            Log.i( TAG, "Lecture de " + fileName);
            if( !audioCallback.isEmpty() )
                executerCodeJs( audioCallback + "( 1 );" );
        }

        @Override
        public void onAudioEnd(MediaPlayer mediaPlayer, String fileName) {
            Log.i( TAG, "Arret de " + fileName );
            if( !audioCallback.isEmpty() )
                executerCodeJs( audioCallback + "( 2 );" );
        }

        @Override
        public void onError(MediaPlayer mediaPlayer, int what, int extra, String source) {
            Log.e( TAG, "Impossible de lire ce fichier audio" );
            if( !audioCallback.isEmpty() )
                executerCodeJs( audioCallback + "( -1 );" );
        }

        @Override
        public void onAudioPause(String source) {
            Log.i( TAG, "Pause de " + source );
        }

        @Override
        public void onAudioResume( String source ) {
            Log.i( TAG, "Resume de " + source );
        }
    }

    public class ActivityListenerImpl implements ActivityListener{

        /**
         * An open drawer takes the back press first; otherwise native_onBack goes to the module
         * page when a module is open, or through the usual routing.
         */
        @Override
        public void onBack() {
            if( menuContainer.isDrawerOpen( Gravity.START ) || menuContainer.isDrawerOpen( Gravity.END ) ) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuContainer.closeDrawers();
                    }
                });
            }else{
                if( isModuleOpen ){
                    executerCodeJs( "native_onBack();", webModule );
                }else{
                    executerCodeJs( "native_onBack();" );
                }
            }
        }

        @Override
        public void onWebViewLoaded( WebView wv, final String url ) {
            // The main view gets Data.currentFolder through setPath each time it loads. Any
            // pending push code runs 3000 ms later through the routing.
            if( wv.getId() == web.getId() ){
                Log.i( TAG, "Webview principale chagée" );
                executerCodeJs( "setPath('" + Data.currentFolder + "')", web );
                if( jsCodeStartPush != null && !jsCodeStartPush.isEmpty() )
                    executerCodeJs( "setTimeout( function(){" + jsCodeStartPush + "}, 3000 );/*Fait en java*/" );
            }else{
                Log.i( TAG, "Webview module chagée" );
                // A view loading while the module is already open and not opening needs no action,
                // which covers later navigation inside the module. Otherwise this is the first
                // load after loadModule: the view is revealed and the flags move from opening to
                // open. For example, loadModule sets opening true, this load sets open true and
                // opening false, and the next load hits the empty branch.
                if( isModuleOpen && !isModuleOpening ){
                }else{
                    webModule.setVisibility( View.VISIBLE );
                    webModule.startAnimation( animIn );
                    isModuleOpen = true;
                    isModuleOpening = false;
                    executerCodeJs( "native_onResume()", webModule );
                    executerCodeJs( "native_onPause()", web );
                }
            }
        }

        /**
         * Going to the background disables GPS, tells all three pages to pause and sets isRunning
         * to false, so notifications and deferred dialogs take over.
         */
        @Override
        public void onPause() {
            isRunning = false;
            gps.disable();
            executerCodeJs( "native_onPause()", webModule );
            executerCodeJs( "native_onPause()", web );
            executerCodeJs( "native_onPause()", webLeft );
            stats.envoieStat( Devices.isStringTablette( activity ), "Application Mise en Arriére Plan" );
        }

        /**
         * Mirrors onPause, then replays the dialog stashed while in the background.
         */
        @Override
        public void onResume() {
            isRunning = true;
            gps.enable();
            executerCodeJs( "native_onResume()", webModule );
            executerCodeJs( "native_onResume()", web );
            executerCodeJs( "native_onResume()", webLeft );
            if( popupEnAttente != null )
                if( popupEnAttente.length == 3 ){
                    interfaceWeb.showMessage( popupEnAttente[0], popupEnAttente[1], popupEnAttente[2] );
                }else if( popupEnAttente.length == 4 ){
                    interfaceWeb.showConfirm( popupEnAttente[0], popupEnAttente[1], popupEnAttente[2], popupEnAttente[3] );
                }
            // Cleared after every resume, so a stashed dialog is shown at most once.
            popupEnAttente = null;
            stats.envoieStat( Devices.isStringTablette( activity ), "Application mise au premier plan" );
        }

        /**
         * Stops the GPS service, ignoring errors, posts native_onQuit to all three pages, sends
         * the statistic and then ends the process with System.exit(0).
         */
        @Override
        public void onFinish() {
            try {
                gps.arreterService();
            }catch( Exception e ){

            }
            executerCodeJs( "native_onQuit()", webModule );
            executerCodeJs( "native_onQuit()", web );
            executerCodeJs( "native_onQuit()", webLeft );
            stats.envoieStat( Devices.isStringTablette( activity ), "Application Quittée" );
            System.exit(0);
        }

        @Override
        public void onActivityResult( int requestCode, int resultCode, Intent data ) {
            // Only QR scans (request code 5) whose result code equals CommonStatusCodes.SUCCESS
            // are handled. The barcode comes from the Barcode extra, and its display value is
            // escaped with toJsStringContent before it goes to the page.
            if( requestCode == 5 && resultCode == CommonStatusCodes.SUCCESS ){
                if( data != null ) {
                    Barcode barcode = data.getParcelableExtra( "Barcode" );
                    Log.d(TAG, "QRcode détecté : " + barcode.displayValue);
                    if( !callbackQRcode.isEmpty() )
                        executerCodeJs( callbackQRcode + "('" + toJsStringContent( barcode.displayValue ) + "')" );
                    else
                        Log.i( TAG, "Aucune callback n'est définie" );
                }else{
                    Log.d(TAG, "Aucun Qrcode n'a été détecté" );
                }
            }

        }

        /**
         * Launch extras are accepted here but not used.
         */
        @Override
        public void onStartWithParams(Bundle extras) {
        }
    }
}
