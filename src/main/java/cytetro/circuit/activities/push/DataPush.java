/*
 * Immutable record of one received push: the title and body, which are null when the message has
 * no notification part, and its key-value data.
 */
package cytetro.circuit.activities.push;

import java.util.Map;

// message reçu de Firebase Cloud Messaging
public class DataPush {

    public final String titre;
    public final String message;
    public final Map<String, String> donnees;

    public DataPush( String titre, String message, Map<String, String> donnees ){
        this.titre = titre;
        this.message = message;
        this.donnees = donnees;
    }
}
