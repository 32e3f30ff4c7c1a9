/*
 * Receives incoming push messages and refreshed registration tokens.
 */
package cytetro.circuit.activities.push;

public interface PushListener {

    void onMessageReceived( DataPush data );

    void onTokenChanged( String newToken );
}
