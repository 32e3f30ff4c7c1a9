/*
 * Callbacks for a player's start, end, error, pause and resume, each tagged with the file or URL
 * being played.
 */
package cytetro.circuit.activities.audio;

import android.media.MediaPlayer;

public interface AudioPlayerListener {

    void onAudioStart( MediaPlayer mediaPlayer, String fileName );

    void onAudioEnd( MediaPlayer mediaPlayer, String fileName );

    void onError( MediaPlayer mediaPlayer, int what, int extra, String source );

    void onAudioPause( String source );

    void onAudioResume( String source );
}
