package se.branefen.gpsorienteringrun;

class RemoteConfigListener implements b.b.b.p.w {

    RemoteConfigListener( MainActivity activity ) {

    }

    @Override
    public void a( b.b.b.p.c configData ) {
        int version = Integer.parseInt( configData.a( "server_version" ).e().toString( ) );
        Boolean maintenance = (Boolean) configData.a( "server_maintenance" ).e();
        NetworkUtils.setServerVersion( version );
        if( maintenance != null )
            NetworkUtils.setMaintenance( maintenance.booleanValue() );
    }

    @Override
    public void a( b.b.b.p.d error ) {
        error.b();
    }

}
