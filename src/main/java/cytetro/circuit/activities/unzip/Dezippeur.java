/*
 * Extracts a zip archive into a folder next to it, named like the archive without its ".zip"
 * suffix, and returns that folder's path. Any IOException, including one from a file that is not a
 * zip, is rethrown as the checked UnziperException.
 */
package cytetro.circuit.activities.unzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Dezippeur {

    public static class UnziperException extends Exception {
        public UnziperException( String message, Throwable cause ){
            super( message, cause );
        }
    }

    // dézippe l'archive dans le dossier voisin qui porte son nom sans ".zip", et rend le chemin de ce dossier
    public static String unZip( String zipPath ) throws UnziperException {
        // Only a trailing ".zip" is removed, for example "/x/visite.zip" gives "/x/visite"; a path
        // without that suffix is returned unchanged.
        String dossier = zipPath.replaceFirst( "\\.zip$", "" );
        try ( ZipFile zip = new ZipFile( zipPath ) ) {
            Enumeration<? extends ZipEntry> entrees = zip.entries();
            while( entrees.hasMoreElements() ){
                ZipEntry entree = entrees.nextElement();
                File cible = new File( dossier, entree.getName() );
                if( entree.isDirectory() ){
                    cible.mkdirs();
                    continue;
                }
                // Parents are created for every file, because an archive may list "css/style.css"
                // with no separate "css/" entry.
                cible.getParentFile().mkdirs();
                try ( InputStream in = zip.getInputStream( entree ); OutputStream out = new FileOutputStream( cible ) ) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while( ( n = in.read( buffer ) ) != -1 )
                        out.write( buffer, 0, n );
                }
            }
        } catch( IOException e ){
            // Files already written before the failure stay on disk; only the exception tells the
            // caller the extraction stopped.
            throw new UnziperException( "Impossible de dézipper " + zipPath, e );
        }
        // Created even for an archive with no entries, so the returned path always names an
        // existing folder on success.
        new File( dossier ).mkdirs();
        return dossier;
    }
}
