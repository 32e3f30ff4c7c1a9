/*
 * Plays one audio file or URL at a time through a MediaPlayer and reports each stage to an
 * optional listener. play first stops any current playback, then prepares the new source
 * asynchronously. The prepared callback starts playback and sets the state to Play. pause acts
 * only in Play, and resume acts only in Pause. Completion, errors and stop all release the player
 * and return the state to Stop.
 */
package cytetro.circuit.activities.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioPlayerManager {

    private static final String TAG = "AudioPlayerManager";

    public enum AUDIO_STATE { Stop, Play, Pause }

    public AudioPlayerListener listener;

    private MediaPlayer mediaPlayer;
    private AUDIO_STATE state = AUDIO_STATE.Stop;
    private String source = "";

    public AudioPlayerManager( Activity activity ){
    }

    public AUDIO_STATE getState(){
        return state;
    }

    // lit ce fichier ou cette URL ; false quand il ne peut être lu
    public boolean play( final String fichier ){
        // Stops and releases any previous player first, so at most one MediaPlayer is alive at a
        // time.
        stop();
        source = fichier;
        final MediaPlayer lecteur = new MediaPlayer();
        mediaPlayer = lecteur;
        lecteur.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mp ) {
                mp.start();
                state = AUDIO_STATE.Play;
                if( listener != null )
                    listener.onAudioStart( mp, fichier );
            }
        } );
        lecteur.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp ) {
                liberer();
                if( listener != null )
                    listener.onAudioEnd( mp, fichier );
            }
        } );
        lecteur.setOnErrorListener( new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError( MediaPlayer mp, int what, int extra ) {
                liberer();
                if( listener != null )
                    listener.onError( mp, what, extra, fichier );
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, and onAudioEnd is not sent after onError.
                return true;
            }
        } );
        try {
            lecteur.setDataSource( fichier );
            lecteur.prepareAsync();
            // true only means preparation has begun; a source that fails while preparing is
            // reported later through the error listener, with the state back at Stop.
            return true;
        } catch( Exception e ){
            Log.e( TAG, "Impossible de lire " + fichier + " : " + e );
            liberer();
            return false;
        }
    }

    public void pause(){
        if( state != AUDIO_STATE.Play )
            return;
        mediaPlayer.pause();
        state = AUDIO_STATE.Pause;
        if( listener != null )
            listener.onAudioPause( source );
    }

    public void resume(){
        if( state != AUDIO_STATE.Pause )
            return;
        mediaPlayer.start();
        state = AUDIO_STATE.Play;
        if( listener != null )
            listener.onAudioResume( source );
    }

    public void stop(){
        // The state is still Stop while a player is preparing, because Play is set only once it is
        // prepared; such a player is released without calling stop.
        if( mediaPlayer != null && state != AUDIO_STATE.Stop )
            mediaPlayer.stop();
        liberer();
    }

    private void liberer(){
        if( mediaPlayer != null )
            mediaPlayer.release();
        mediaPlayer = null;
        state = AUDIO_STATE.Stop;
    }
}
