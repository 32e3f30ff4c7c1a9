/*
 * Runs Play Billing requests (buying, restoring, pricing and consuming items) and reports each
 * outcome to a single BillingUpdatesListener. Every request is wrapped as a Demande and passed to
 * lancer. lancer runs it at once when the client is ready; otherwise it queues the request and
 * starts a connection, and the setup callback then runs or fails every queued request. Each
 * request's echec turns a failure into the listener call that suits that request, so the listener
 * hears back whether the request succeeds or fails. The outcome of the purchase screen itself
 * arrives through onPurchasesUpdated.
 */
package cytetro.circuit.activities.inAppPurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// achats intégrés sur Play Billing
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * errorBuyItem carries a BillingResponseCode. onDetailsRetrieved receives null when prices
     * could not be fetched, and onItemsRestored receives an empty list on failure.
     */
    public interface BillingUpdatesListener {

        void onItemPurchased( Purchase purchase );

        void onItemsRestored( List<Purchase> listOfPreviousPurchases );

        void errorBuyItem( int resultCode );

        void onDetailsRetrieved( SkuDetails skuDetail );

        void onConsumeFinished( String token, int result );
    }

    // une demande faite au client une fois connecté, ou son échec
    private interface Demande {
        /**
         * Called only when the client is ready, either directly from lancer or from the setup
         * callback.
         */
        void executer();

        /**
         * Receives a BillingResponseCode, which comes either from the connection setup or from the
         * request's own query.
         */
        void echec( int code );
    }

    private Activity activity;
    private BillingUpdatesListener listener;
    private BillingClient billingClient;
    /**
     * Requests waiting for the connection attempt in progress; onBillingSetupFinished empties it.
     */
    private final List<Demande> enAttente = new ArrayList<>();

    public BillingManager( Activity activity, BillingUpdatesListener listener ){
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder( activity ).enablePendingPurchases().setListener( this ).build();
        // Starts connecting at once; any request made before setup finishes waits in enAttente.
        connecter();
    }

    // les demandes faites avant la connexion attendent sa réponse
    private void lancer( Demande demande ){
        if( billingClient.isReady() ){
            demande.executer();
            return;
        }
        enAttente.add( demande );
        // Skips a second startConnection while one is already pending; any other state starts a
        // new attempt.
        if( billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING )
            connecter();
    }

    private void connecter(){
        billingClient.startConnection( new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished( BillingResult billingResult ) {
                Log.i( TAG, "Connexion au service de paiement : " + billingResult.getResponseCode() );
                // Copies and clears the queue first, so a request added while the loop runs goes
                // into the emptied list rather than the one being iterated.
                List<Demande> demandes = new ArrayList<>( enAttente );
                enAttente.clear();
                for( Demande demande : demandes ){
                    // Example: if setup answers BILLING_UNAVAILABLE, a pending restorePurchases
                    // reports an empty list and a pending getItemsPrice reports null.
                    if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
                        demande.executer();
                    else
                        demande.echec( billingResult.getResponseCode() );
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        } );
    }

    @Override
    public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases ) {
        // Any non-OK code, such as USER_CANCELED, goes to errorBuyItem; an OK result with a null
        // list goes there too, with the code OK.
        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null ){
            for( Purchase purchase : purchases )
                listener.onItemPurchased( purchase );
        }else{
            listener.errorBuyItem( billingResult.getResponseCode() );
        }
    }

    /**
     * Fetches the details of the one sku of type skuType, then opens the purchase screen. A
     * failure at any step reaches errorBuyItem.
     */
    public void initiatePurchaseFlow( final String sku, final String oldSku, final String skuType ){
        lancer( new Demande() {
            @Override
            public void executer() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList( Collections.singletonList( sku ) ).setType( skuType ).build();
                billingClient.querySkuDetailsAsync( params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> details ) {
                        if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ){
                            echec( billingResult.getResponseCode() );
                        }else if( details == null || details.isEmpty() ){
                            // An OK response with no details is reported as ITEM_UNAVAILABLE.
                            echec( BillingClient.BillingResponseCode.ITEM_UNAVAILABLE );
                        }else{
                            // Only the first entry is used, since the query asked for a single
                            // sku.
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails( details.get( 0 ) ).build();
                            BillingResult resultat = billingClient.launchBillingFlow( activity, flowParams );
                            // OK here only means the purchase screen opened; the purchase itself
                            // is reported later through onPurchasesUpdated.
                            if( resultat.getResponseCode() != BillingClient.BillingResponseCode.OK )
                                echec( resultat.getResponseCode() );
                        }
                    }
                } );
            }

            @Override
            public void echec( int code ) {
                listener.errorBuyItem( code );
            }
        } );
    }

    // les achats possédés ; une liste vide quand il n'y en a pas ou que le magasin ne répond pas
    public void restorePurchases(){
        lancer( new Demande() {
            @Override
            public void executer() {
                // Queries in-app products only, not subscriptions.
                billingClient.queryPurchasesAsync( BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> purchases ) {
                        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null )
                            listener.onItemsRestored( purchases );
                        else
                            echec( billingResult.getResponseCode() );
                    }
                } );
            }

            @Override
            public void echec( int code ) {
                listener.onItemsRestored( new ArrayList<Purchase>() );
            }
        } );
    }

    public void getItemsPrice( final List<String> skuList ){
        lancer( new Demande() {
            @Override
            public void executer() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList( skuList ).setType( BillingClient.SkuType.INAPP ).build();
                billingClient.querySkuDetailsAsync( params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> details ) {
                        // An OK response with no details also counts as failure, so the listener
                        // gets a single null instead of no call at all.
                        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty() ){
                            // One callback per product, in the order the store returned them.
                            for( SkuDetails detail : details )
                                listener.onDetailsRetrieved( detail );
                        }else{
                            echec( billingResult.getResponseCode() );
                        }
                    }
                } );
            }

            @Override
            public void echec( int code ) {
                listener.onDetailsRetrieved( null );
            }
        } );
    }

    public void consumeAsync( final String token ){
        lancer( new Demande() {
            @Override
            public void executer() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken( token ).build();
                billingClient.consumeAsync( params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse( BillingResult billingResult, String purchaseToken ) {
                        // Success and failure both arrive here, so the listener has to check the
                        // code.
                        listener.onConsumeFinished( purchaseToken, billingResult.getResponseCode() );
                    }
                } );
            }

            @Override
            public void echec( int code ) {
                // On a connection failure, the token that was asked for is passed back with the
                // setup code.
                listener.onConsumeFinished( token, code );
            }
        } );
    }
}
