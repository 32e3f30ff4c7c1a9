/*
 * Hosts a hybrid app in four stacked WebViews (main, left menu, module, in-app browser) and passes
 * Android events into their JavaScript through the CtrlMain controller. onCreate builds the
 * controller and the views, sets up Google sign-in and reads the Play install referrer, saving its
 * a, s and l parameters in the "Share" preferences. A later resume that comes more than ten
 * seconds after the previous one hands those saved parameters to the module page once and then
 * clears them. The back key, pause, resume, destroy and non-sign-in activity results go to the
 * controller's activity listener. Sign-in results become a JavaScript object passed to
 * handleGoogleSignInResult.
 */
package cytetro.circuit.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cytetro.circuit.activities.gps.Gps;
import cytetro.circuit.activities.push.PushManager;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	/**
	 * Set to true in onStart when a dedicated build's launch extras contain "topics"; nothing in
	 * this class sets it back to false.
	 */
	public static boolean push = false;
	private final String TAG = "MainActivity";
	private WebView webMain, webLeft, webBrowser, webModule;
	private CtrlMain controleur;
	private InstallReferrerClient referrerClient;
	
	/**
	 * Stays true unless the running package name is exactly the base package. It gates push
	 * detection in onStart and raises the main-page reveal delay from 2000 to 3000 ms.
	 */
	private boolean APP_DEDIEE = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Data.init(this);
		
		
		if ( getApplication().getPackageName().equals("cytetro.circuit.activities") )
			APP_DEDIEE = false;

		
		// Must run before the sign-in client is stored below, because this call is what creates
		// controleur.
		initWebView();

		// Configurer la connexion Google
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		controleur.mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		System.out.println("CONNEXION "+controleur.mGoogleSignInClient);

		referrerClient = InstallReferrerClient.newBuilder(this).build();
		// The listener runs once the Play referrer service answers. Only the OK code is parsed,
		// and the connection is ended afterwards whatever the code.
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						// Connection established.
						try {

							ReferrerDetails response = referrerClient.getInstallReferrer();
							String referrerUrl = response.getInstallReferrer();
							SharedPreferences.Editor editor = getSharedPreferences("Share", MODE_PRIVATE).edit();

							String a="", s="", l="";

							// Splits the referrer on '&' and keeps the text after each known
							// two-character prefix; a repeated key overwrites the earlier one, so
							// "a=12&s=x&a=7" gives a="7", s="x", l="".
							for ( String p : referrerUrl.split("&")){
								if ( p.startsWith("a=") ){
									a  =  p.substring(2);
								}else if ( p.startsWith("s=") ){
									s  =  p.substring(2);
								}else if ( p.startsWith("l=") ){
									l  =  p.substring(2);
								}
							}

							// Nothing is saved without an a value, while s and l may be saved
							// empty. commit writes synchronously, so the values are in place for
							// onResume to read.
							if ( ! a.equals("") ){
								editor.putString("param_a", a );
								editor.putString("param_s", s );
								editor.putString("param_l", l );
								editor.commit();
							}
						} catch (Exception e){
							Log.e(TAG, "Failed to get referrer details", e);
						}

						break;
				}
				referrerClient.endConnection();
			}
			@Override
			public void onInstallReferrerServiceDisconnected() {
			}
		});
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Bundle b = getIntent().getExtras(); // récupération notification
		if ( b!=null
				&& controleur != null
				&& APP_DEDIEE
		){
			// Builds a JSON-like list of key/value pairs from every extra and drops the trailing
			// comma. With no keys, params stays empty and indexOf gives -1.
			String params = "";
			Set<String> keys = b.keySet();
			if ( keys.size()>0 ){
				for ( String k : keys ) {
					params += "{\"key\":\"" + k + "\", \"value\":\"" + b.get(k) + "\"},";
				}
				params = params.substring(0, params.length() - 1);
			}
			
			// Every entry starts with {"key", so a match can never sit at index 0, and the > 0
			// test finds "topics" anywhere in the keys or values.
			int debut = params.indexOf("topics");
			if ( debut > 0 ) push = true;
		}
		
		GoogleSignInAccount account  = GoogleSignIn.getLastSignedInAccount(this);
		System.out.println("CONNEXION à GOOGLE "+account);
		
	}
	
	private void initWebView() {
		Log.i(TAG, "init");
		webMain = findViewById(R.id.webMain);
		webLeft = findViewById(R.id.webGauche);
		webModule = findViewById(R.id.webModule);
		webBrowser = findViewById(R.id.webBrowser);
		
		// The controller receives all four views before their settings and clients are configured
		// below.
		controleur = new CtrlMain(this, webMain, webLeft, webModule, webBrowser);
		
		initWebView(webMain);
		initWebView(webLeft);
		initWebView(webModule);
		initWebView(webBrowser);
		
		// These overrides must follow initWebView(webBrowser), which turns the same file-access
		// flags on for every view. In the other order the browser would keep them enabled.
		WebSettings browserSettings = webBrowser.getSettings();
		browserSettings.setAllowUniversalAccessFromFileURLs(false);
		browserSettings.setAllowFileAccessFromFileURLs(false);
		browserSettings.setAllowFileAccess(false);
		
		// Main, module and browser start invisible behind the loading overlay. The page clients
		// reveal main and module after a delay.
		webMain.setAlpha(0);
		webModule.setAlpha(0);
		webBrowser.setAlpha(0);
		
		webMain.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				Log.e(TAG, "onPageFinished (main) : " + url);

				controleur.getActivityListener().onWebViewLoaded(webMain, url);

				final Timer timer = new Timer();
				final Handler handler = new Handler();
				int DELAY = 2000;
				if ( APP_DEDIEE ) DELAY = 3000;
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								
								
								try{
									
									webMain.setAlpha(1);
									webModule.setAlpha(1);
									
									webMain.bringToFront();
									webModule.bringToFront();
									
									LinearLayout chargement = findViewById(R.id.chargement);
									ViewGroup parent = (ViewGroup) chargement.getParent();
									
									parent.removeView(chargement);
								}catch (Exception e){}
							}
						});
					}
				}, DELAY);
			}
		});
		
		webBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link followed in the in-app browser loads in that same view.
				view.loadUrl(url);
				
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		// Handles main-page loads. It notifies the controller, then waits 3000 ms in a dedicated
		// build (2000 ms otherwise), shows main and module above the overlay and removes the
		// overlay.
		webMain.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				Log.e(TAG, "onPageFinished (main) : " + url);

				// lance le code JS via le contrôleur
				controleur.getActivityListener().onWebViewLoaded(webMain, url);

				final Timer timer = new Timer();
				// Created on the UI thread inside onPageFinished, so it posts back to that thread
				// from the Timer's background thread, where views must not be touched.
				final Handler handler = new Handler();
				int DELAY = 2000;
				if ( APP_DEDIEE ) DELAY = 3000;
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						// Cancelling ends the Timer's thread after its single run.
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								
								
								// On later page loads the overlay has already been removed, so
								// findViewById returns null and getParent throws. The exception is
								// swallowed after alpha and ordering have been reapplied.
								try{
									
									webMain.setAlpha(1);
									webModule.setAlpha(1);
									
									webMain.bringToFront();
									webModule.bringToFront();
									
									LinearLayout chargement = findViewById(R.id.chargement);
									ViewGroup parent = (ViewGroup) chargement.getParent();
									
									parent.removeView(chargement);
								}catch (Exception e){}
							}
						});
					}
				}, DELAY);
			}
		});
		webModule.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL containing "http", which covers https, goes to the page's
				// natif.openWebSite instead of loading in the module. Other schemes such as file:
				// load in place by returning false.
				if ( url.contains("http") ){
					controleur.executerCodeJs("natif.openWebSite('"+echapperJs(url)+"')", webModule);
					return true;
				}else
					return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				final Timer timer = new Timer();
				final Handler handler = new Handler();
				// The module page always waits 3000 ms, whatever the build.
				int DELAY = 3000;
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									webMain.setAlpha(1);
									webModule.setAlpha(1);
									
									webMain.bringToFront();
									webModule.bringToFront();
									
									LinearLayout chargement = findViewById(R.id.chargement);
									ViewGroup parent = (ViewGroup) chargement.getParent();
									
									parent.removeView(chargement);
								}catch (Exception e){}
							}
						});
					}
				}, DELAY);
				
				Log.e(TAG, "onPageFinished (module) : " + url);
				controleur.getActivityListener().onWebViewLoaded(webModule, url);
			}
			
		});
		
		if ( APP_DEDIEE ){
			webMain.loadUrl("file:///android_asset/html/appli/app.html");
		}else {
			webMain.loadUrl("file:///android_asset/html/appli/app.html");
		}
		webLeft.loadUrl("file:///android_asset/menuGauche.html");
		
		controleur.setMenuContainer(findViewById(R.id.drawer_layout));
	}
	
	private void initWebView(WebView webView) {
		// Applies the settings shared by all four views: JavaScript, DOM storage and file access,
		// including access from file: URLs.
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowFileAccess(true);
		
		// debug
		WebView.setWebContentsDebuggingEnabled(false);
		// Debugging is a process-wide WebView switch: off by default, and on only when the app is
		// built debuggable.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
			WebView.setWebContentsDebuggingEnabled(true);
	}
	
	// échappe antislashs et apostrophes pour insérer le texte dans une chaîne JS entre '...'
	private static String echapperJs(String texte) {
		// Backslashes are doubled before quotes are escaped, otherwise the backslash added before
		// each quote would be doubled too; l'a\b becomes l\'a\\b. A null input returns null, which
		// string concatenation turns into the text null.
		if ( texte == null ) return null;
		return texte.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Log.i(TAG, "retour");
				
				// If the in-app browser is showing, it is hidden, the module is raised again and
				// the browser's page is replaced by an empty load. The back event still goes to
				// the controller afterwards.
				if ( webBrowser.getVisibility() == View.VISIBLE  ) {
					webBrowser.setAlpha(0);
					webBrowser.setVisibility(View.GONE);
					webModule.bringToFront();
					webBrowser.loadUrl("");
				}
				
				if ( controleur != null )
					controleur.getActivityListener().onBack();
				else
					Log.e(TAG, "interfaceweb non instanciée");
				
				// Returning true stops the default back handling, which would close the activity.
				return true;
			
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if ( controleur != null ) controleur.getActivityListener().onPause();
		
	}
	
	private long lastResumeTime = 0;
	@Override
	public void onResume() {
		super.onResume();
		long now = System.currentTimeMillis();
		boolean longueAbsence = false;
		// The first resume finds lastResumeTime at 0 and returns early. Later ones go on only if
		// more than 10000 ms passed since the previous resume; resumes at 50000 and 62000 ms
		// differ by 12000, so the second one goes on.
		if ( lastResumeTime>0 && now-lastResumeTime>10000 )
			longueAbsence = true;
		lastResumeTime = now;
		
		if ( !longueAbsence )
			return;
		
		if ( controleur != null ) {
			controleur.getActivityListener().onResume();
			
			SharedPreferences prefs = getSharedPreferences("Share", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			String a = prefs.getString("param_a", "");
			
			String s = prefs.getString("param_s", "");
			String l = prefs.getString("param_l", "");
			// The referrer parameters are passed once, in s, a, l order, then cleared so a later
			// resume does not reopen the same link.
			if ( !"".equals(a) ) {
				controleur.executerCodeJs("ouvrirLienProfond('" + echapperJs(s) + "', '" + echapperJs(a) + "', '" + echapperJs(l) + "')", webModule);
				editor.putString("param_a", "");
				editor.putString("param_s", "");
				editor.putString("param_l", "");
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if ( controleur != null ) controleur.getActivityListener().onFinish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only non-sign-in request codes reach the controller's listener. The sign-in code is
		// parsed below instead.
		if (requestCode != CtrlMain.RC_SIGN_IN) {
			controleur.getActivityListener().onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
		
		
		System.out.println(requestCode);
		System.out.println(resultCode);
		System.out.println(data);
		
		if (requestCode == CtrlMain.RC_SIGN_IN){
			System.out.println("CONNEXION");
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			System.out.println(data);
			handleSignInResult(task);
		}
	}
	
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			
			System.out.println(account);
			if ( controleur != null ) {
				// Builds a JavaScript object literal with unquoted keys rather than strict JSON. A
				// null field becomes the quoted text null, and the page gets the bare value null
				// when no account comes back.
				String json = "null";
				if (account != null) {
					json = "{";
					json += "id: '" + echapperJs(account.getId()) + "',";
					json += "firstName: '" + echapperJs(account.getGivenName()) + "',";
					json += "lastName: '" + echapperJs(account.getFamilyName()) + "',";
					json += "email: '" + echapperJs(account.getEmail()) + "',";
					json += "}";
				}
				controleur.executerCodeJs("handleGoogleSignInResult(" + json + ")");
			}
			
		} catch (ApiException e) {
			// A failed sign-in is only logged, and the page gets no call.
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
			
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		Log.d(TAG, "test "+permissions.length);
		// Request code 1 switches on the Gps singleton, whatever the grant results.
		if ( requestCode == 1 )
			Gps.singleton.enable();
		
		// subscribe("0") is called once for each READ_PHONE_STATE entry in the request, whatever
		// the request code.
		for (int i=0; i<permissions.length; i++) {
			if ( permissions[i].equals( Manifest.permission.READ_PHONE_STATE ) )
				PushManager.getInstance().subscribe("0");
		}
		
		
	}
}
