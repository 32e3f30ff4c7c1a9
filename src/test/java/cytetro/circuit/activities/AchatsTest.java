/*
 * Exercises the bridge's in-app purchase calls under Robolectric. Each test starts a host, takes
 * the object the main WebView exposes as "Android", and drives it through hote.appeler or
 * directly. Pending purchases are read by reflection from the bridge's deferredProducts field, and
 * the billing manager from billingManager, so renaming either field breaks these tests.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import cytetro.circuit.activities.inAppPurchase.BillingManager;
import cytetro.circuit.stubs.Hote;

// achats intégrés : sans Play Store, la facturation répond « indisponible » et rien n'est payé
@RunWith( RobolectricTestRunner.class )
public class AchatsTest {

    private Hote hote;

    @After
    public void finir() throws Exception {
        hote.finir();
    }
    private CtrlMain.InterfaceWeb pont;

    @Before
    public void demarrer() throws Exception {
        hote = Hote.demarrer( true, null );
        // The bridge comes from the WebView shadow rather than being built here, so the tests act
        // on the same instance the page script calls.
        pont = (CtrlMain.InterfaceWeb) shadowOf( (WebView) hote.main.findViewById( R.id.webMain ) ).getJavascriptInterface( "Android" );
    }

    private List<?> enAttente(){
        return ReflectionHelpers.getField( pont, "deferredProducts" );
    }

    @Test
    public void detailsEtAchatsPrecedentsSansMagasin() throws Exception {
        hote.appeler( "initInAppPurchases" );
        hote.appeler( "retrieveProductDetails", "guide_complet", "onPrix" );
        // Without the store no price callback is made at all, while restoreProducts below still
        // answers, with an empty JSON array.
        assertFalse( hote.aVu( "webMain javascript:onPrix" ) );
        hote.appeler( "restoreProducts", "onAchats" );
        assertTrue( hote.aVu( "webMain javascript:onAchats([])" ) );
    }

    @Test
    public void achatAbandonneSansMagasin() throws Exception {
        hote.appeler( "initInAppPurchases" );
        hote.appeler( "purchaseProduct", "guide_complet", "onAchat" );
        assertFalse( hote.aVu( "webMain javascript:onAchat" ) );
        // The failed purchase leaves nothing queued, so no later purchase update can answer
        // onAchat.
        assertTrue( enAttente().isEmpty() );
    }

    @Test
    public void achatLivreParLeTest() throws Exception {
        // le service de facturation se laisse lier mais ne répond pas encore : la demande reste en attente
        ComponentName service = new ComponentName( "com.android.vending", "com.android.vending.billing.InAppBillingService" );
        ShadowPackageManager pm = shadowOf( hote.main.getPackageManager() );
        pm.addServiceIfNotPresent( service );
        pm.addIntentFilterForService( service, new IntentFilter( "com.android.vending.billing.InAppBillingService.BIND" ) );
        pont.initInAppPurchases();
        pont.purchaseProduct( "guide_complet", "onAchat" );
        // The request is queued while the bound service stays silent, which gives the simulated
        // update below something to answer.
        assertEquals( 1, enAttente().size() );
        BillingManager billing = ReflectionHelpers.getField( pont, "billingManager" );
        // Purchase JSON with state 1 and token jeton-1; the bridge hands the page only the token,
        // quoted, as the next assertion shows.
        Purchase achat = new Purchase( "{\"productId\":\"guide_complet\",\"purchaseToken\":\"jeton-1\",\"purchaseState\":1}", "signature" );
        billing.onPurchasesUpdated( BillingResult.newBuilder().setResponseCode( BillingClient.BillingResponseCode.OK ).build(), Collections.singletonList( achat ) );
        assertEquals( "javascript:onAchat('jeton-1')", shadowOf( (WebView) hote.main.findViewById( R.id.webMain ) ).getLastLoadedUrl() );
        // Delivering the purchase removes its entry, so a second update for the same product would
        // not call onAchat again.
        assertTrue( enAttente().isEmpty() );
    }

    @Test
    public void consommation() throws Exception {
        hote.appeler( "initInAppPurchases" );
        // Clearing the log makes entry 0 the first line logged by the consume attempt, not one
        // from initInAppPurchases.
        ShadowLog.clear();
        hote.appeler( "consumeProduct", "jeton-1" );
        // The connection failure is logged with the numeric BILLING_UNAVAILABLE code appended to
        // the French message.
        assertEquals( "Connexion au service de paiement : " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, ShadowLog.getLogsForTag( "BillingManager" ).get( 0 ).msg );
    }
}
