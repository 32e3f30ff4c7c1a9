/*
 * Shared downloader that streams a URL into a file on a background thread and reports progress and
 * the final outcome to one listener on the UI thread. download starts a new thread on each call.
 * telecharger opens the connection and writes the body in 8 KB chunks, posting a progress value
 * whenever the whole percentage changes. On any failure it deletes the partial file and returns
 * false.
 */
package cytetro.circuit.activities.telechargement;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private static DownloadManager instance;

    /**
     * Read on the UI thread as each callback runs, so replacing it during a download sends the
     * remaining callbacks to the new listener.
     */
    private DownloadManagerListener listener;

    public interface DownloadManagerListener {

        void onFileDownloaded( boolean succes, FileDownload fileDownload );

        void onDownloadProgressChange( FileDownload fileDownload, int newValue );
    }

    private DownloadManager(){
    }

    public static DownloadManager getInstance(){
        if( instance == null )
            instance = new DownloadManager();
        return instance;
    }

    public void setListener( DownloadManagerListener listener ){
        this.listener = listener;
    }

    // télécharge le fichier hors du fil de l'interface ; les réponses reviennent sur celui-ci
    public void download( final FileDownload fileDownload, final Activity activity ){
        new Thread( new Runnable() {
            @Override
            public void run() {
                final boolean succes = telecharger( fileDownload, activity );
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if( listener != null )
                            listener.onFileDownloaded( succes, fileDownload );
                    }
                } );
            }
        } ).start();
    }

    private boolean telecharger( final FileDownload fileDownload, Activity activity ){
        File fichier = new File( fileDownload.getFolderPath() + fileDownload.getFileName() );
        HttpURLConnection connexion = null;
        try {
            connexion = (HttpURLConnection) new URL( fileDownload.getUrl() ).openConnection();
            // Any status other than 200 is turned into an exception, so it takes the same cleanup
            // path as a network error.
            if( connexion.getResponseCode() != HttpURLConnection.HTTP_OK )
                throw new Exception( "Réponse " + connexion.getResponseCode() );
            // getContentLength gives -1 when the server sends no length; progress then stays at 0
            // until the final callback.
            long taille = connexion.getContentLength();
            // Creates any missing folders; the path is built by plain concatenation, so the folder
            // path must end with '/', as Data.currentFolder does.
            fichier.getParentFile().mkdirs();
            InputStream in = connexion.getInputStream();
            OutputStream out = new FileOutputStream( fichier );
            try {
                byte[] buffer = new byte[8192];
                long lus = 0;
                int pourcentage = -1;
                int n;
                while( ( n = in.read( buffer ) ) != -1 ){
                    out.write( buffer, 0, n );
                    lus += n;
                    // Example: 4,096,000 bytes read out of 10,240,000 gives 40. The arithmetic is
                    // done in long, so lus * 100 does not overflow on large files.
                    final int nouveau = taille > 0 ? (int) ( lus * 100 / taille ) : 0;
                    // pourcentage starts at -1, so the first chunk always posts; after that, only
                    // changes are posted, which is at most 101 callbacks for a known size.
                    if( nouveau != pourcentage ){
                        pourcentage = nouveau;
                        activity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                if( listener != null )
                                    listener.onDownloadProgressChange( fileDownload, nouveau );
                            }
                        } );
                    }
                }
            } finally {
                // Closed in finally, so a failed read still releases the file and stream before
                // the catch deletes the file.
                out.close();
                in.close();
            }
            return true;
        } catch( Exception e ){
            Log.e( TAG, "Echec du téléchargement de " + fileDownload.getUrl() + " : " + e );
            // Removes the partial file, so a failed download leaves no truncated copy at the
            // target path.
            fichier.delete();
            return false;
        } finally {
            if( connexion != null )
                connexion.disconnect();
        }
    }
}
