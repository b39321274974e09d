/*
 * Copies the server version and the maintenance flag from a Realtime Database snapshot into
 * NetworkUtils each time the listener receives data.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class RemoteConfigListener implements ValueEventListener {

    RemoteConfigListener( MainActivity activity ) {

    }

    @Override
    public void onDataChange( DataSnapshot configData ) {
        // server_version must be present, and its value is parsed from its text, so 3 stored as a
        // number and "3" stored as a string both give 3.
        int version = Integer.parseInt( configData.child( "server_version" ).getValue().toString( ) );
        Boolean maintenance = (Boolean) configData.child( "server_maintenance" ).getValue();
        NetworkUtils.setServerVersion( version );
        if( maintenance != null )
            NetworkUtils.setMaintenance( maintenance.booleanValue() );
    }

    @Override
    public void onCancelled( DatabaseError error ) {
        error.getMessage();
    }

}
