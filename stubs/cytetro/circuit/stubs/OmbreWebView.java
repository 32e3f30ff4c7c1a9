/*
 * Tient lieu de la WebView du téléphone, pour la console et les tests : l'ombre de Robolectric
 * ne garde que la dernière URL ; celle-ci note chaque URL chargée, dans l'ordre, pour que
 * Hote les montre et termine les chargements de pages comme une WebView ; elle note aussi si
 * le débogage à distance des WebView est ouvert.
 */
package cytetro.circuit.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements( WebView.class )
public class OmbreWebView extends ShadowWebView {

    public static final List<Object[]> chargements = new ArrayList<>();

    public static boolean debogage;

    @RealObject
    private WebView vue;

    @Implementation
    @Override
    protected void loadUrl( String url ) {
        super.loadUrl( url );
        chargements.add( new Object[]{ vue, url } );
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled( boolean actif ) {
        // Only stores the flag, unlike Android's WebView, which turns on remote debugging.
        debogage = actif;
    }
}
