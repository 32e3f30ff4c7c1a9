/*
 * Receives each new fix as latitude and longitude in degrees, and accuracy in metres.
 */
package cytetro.circuit.activities.gps;

public interface GpsListener {

    void onPositionChanged( double latitude, double longitude, float precision );
}
