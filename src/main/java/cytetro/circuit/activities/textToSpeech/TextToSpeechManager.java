/*
 * Drives an Android TextToSpeech engine on behalf of the page. speak stores the page function and
 * controller, then either speaks at once or parks a single request until onInit reports the engine
 * ready. The utterance listener turns start, done and error into calls of that function with 1, 2
 * or -1 through CtrlMain.executerCodeJs. A failed init reports -1 and drops the parked request.
 */
package cytetro.circuit.activities.textToSpeech;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import cytetro.circuit.activities.CtrlMain;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private TextToSpeech textToSpeech;
    private boolean pret = false;
    /**
     * Holds only the most recent request made before init: a second early speak replaces the
     * first, so only the last text is ever said.
     */
    private Runnable enAttente;
    private String functionOnStateChange = "";
    private CtrlMain ctrl;

    public TextToSpeechManager( Activity activity ){
        textToSpeech = new TextToSpeech( activity, this );
        textToSpeech.setOnUtteranceProgressListener( new UtteranceProgressListener() {
            @Override
            public void onStart( String utteranceId ) {
                appeler( 1 );
            }

            @Override
            public void onDone( String utteranceId ) {
                appeler( 2 );
            }

            @Override
            public void onError( String utteranceId ) {
                appeler( -1 );
            }
        } );
    }

    // rend l'état à la page avec les codes des rappels audio : 1 commencé, 2 fini, -1 erreur
    private void appeler( int etat ){
        // Nothing reaches the page until speak has supplied a controller and a non-empty name;
        // with name onVoix and state 2 the code run is onVoix(2), without spaces.
        if( ctrl != null && functionOnStateChange != null && !functionOnStateChange.isEmpty() )
            ctrl.executerCodeJs( functionOnStateChange + "(" + etat + ")" );
    }

    @Override
    public void onInit( int status ) {
        if( status != TextToSpeech.SUCCESS ){
            appeler( -1 );
            enAttente = null;
            return;
        }
        pret = true;
        if( enAttente != null )
            enAttente.run();
        enAttente = null;
    }

    // le texte demandé avant que le moteur soit prêt est dit dès qu'il l'est
    public void speak( final float pitch, final float speechRate, final String text, String functionOnStateChange, CtrlMain ctrl ){
        // These two fields are shared by every later listener event, so a new speak also redirects
        // the events of an utterance still playing.
        this.functionOnStateChange = functionOnStateChange;
        this.ctrl = ctrl;
        Runnable parler = new Runnable() {
            @Override
            public void run() {
                textToSpeech.setPitch( pitch );
                textToSpeech.setSpeechRate( speechRate );
                // QUEUE_FLUSH cuts off any current speech, and every utterance uses the same id
                // "parole", so the listener cannot tell utterances apart.
                textToSpeech.speak( text, TextToSpeech.QUEUE_FLUSH, null, "parole" );
            }
        };
        if( pret )
            parler.run();
        else
            enAttente = parler;
    }

    public void stop(){
        // Clearing the parked request first keeps a stop issued before init from being undone when
        // onInit later runs it.
        enAttente = null;
        textToSpeech.stop();
    }
}
