/*
 * Tient lieu du Play Store pour le référent d'installation : sous Robolectric, le paquet com.android.vending
 * et son service lié (l'IGetInstallReferrerService de la bibliothèque installreferrer), qui répond le référent donné.
 */
package cytetro.circuit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class MagasinPlay extends IGetInstallReferrerService.Stub {

    private static final String PAQUET = "com.android.vending";

    private final String referent;

    private MagasinPlay( String referent ){
        this.referent = referent;
    }

    @Override
    public Bundle c( Bundle demande ) {
        Bundle reponse = new Bundle();
        long maintenant = System.currentTimeMillis() / 1000;
        reponse.putString( "install_referrer", referent );
        // Both timestamps are the time of the call, whereas the Play Store gives when the referral
        // was clicked and when the install began. Its other fields, such as the instant-app flag,
        // are left out.
        reponse.putLong( "referrer_click_timestamp_seconds", maintenant );
        reponse.putLong( "install_begin_timestamp_seconds", maintenant );
        return reponse;
    }

    public static void installer( Application app, String referent ){
        PackageInfo magasin = new PackageInfo();
        magasin.packageName = PAQUET;
        magasin.versionCode = 80837300;
        magasin.applicationInfo = new ApplicationInfo();
        magasin.applicationInfo.packageName = PAQUET;
        ShadowPackageManager pm = shadowOf( app.getPackageManager() );
        pm.installPackage( magasin );
        ComponentName service = new ComponentName( PAQUET, "com.google.android.finsky.externalreferrer.GetInstallReferrerService" );
        pm.addServiceIfNotPresent( service );
        pm.addIntentFilterForService( service, new IntentFilter( "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE" ) );
        Intent liaison = new Intent( "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE" ).setComponent( service );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( liaison, service, new MagasinPlay( referent ) );
    }
}
