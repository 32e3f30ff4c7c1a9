package cytetro.circuit.activities.push;

import java.util.Map;

// message reçu de Firebase Cloud Messaging
public class DataPush {

    private String titre;
    private String message;
    private Map<String, String> donnees;

    public DataPush( String titre, String message, Map<String, String> donnees ){
        this.titre = titre;
        this.message = message;
        this.donnees = donnees;
    }

    public String getTitre(){
        return titre;
    }

    public String getMessage(){
        return message;
    }

    public Map<String, String> getDonnees(){
        return donnees;
    }
}
