/*
 * Callbacks an activity hands to a listener: back press, WebView page load, pause, resume, finish,
 * activity results and the extras it was launched with.
 */
package cytetro.circuit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public interface ActivityListener {

    void onBack();

    void onWebViewLoaded( WebView wv, String url );

    void onPause();

    void onResume();

    void onFinish();

    void onActivityResult( int requestCode, int resultCode, Intent data );

    void onStartWithParams( Bundle extras );
}
