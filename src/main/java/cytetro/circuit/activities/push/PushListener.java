package cytetro.circuit.activities.push;

public interface PushListener {

    void onMessagereceved( DataPush data );

    void onTokenChanged( String newToken );
}
