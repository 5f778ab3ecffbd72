/*
 * Supplies a per-install device identifier and a hash of it. getUUID returns the cached value if
 * it is a 36-character string, otherwise reads the UUID preference, and if that also fails
 * generates a random UUID and stores it through setUUID. getHashID derives a SHA-256 hex digest
 * from that identifier joined to the package name.
 */
package jp.nornetia.cremas3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class PmUUID {
    String uuid = null;
    Context context =null;

    public PmUUID(Context c) {
        context = c;
    }

    public String getHashID()
    {
        MessageDigest md =null;

        try {
            md = MessageDigest.getInstance("sha-256");
        } catch ( NoSuchAlgorithmException e ) {

        }
        md.update( (getUUID()+"@"+context.getPackageName()).getBytes());
        StringBuilder sb = new StringBuilder();
        // Each byte gives two lowercase hex digits, negative bytes included (-1 gives ff), so the
        // 32-byte digest always becomes 64 characters.
        for( byte b : md.digest() ) {
            sb.append( String.format("%02x",b));
        }

        return sb.toString();
    }

    public String getUUID() {

        if ( ! this.testUUID() ) {
            // Get from SharePreference
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            if ( prefs.contains("UUID") ) {
                uuid = prefs.getString( "UUID", null );
            }

            if ( ! this.testUUID() ) {
                readUUID();
                // readUUID leaves uuid unchanged, so this test gives the same result as the one
                // above and a fresh random UUID is generated.
                if ( !this.testUUID() ) {
                    uuid = UUID.randomUUID().toString();

                    this.setUUID(uuid);
                } else {
                    // for next read...
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("UUID",uuid);
                    ed.commit();
                }
            }
        }
        return uuid;
    }

    public void setUUID(String u)
    {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences( this.context ).edit();
        ed.putString("UUID",u);
        ed.commit();

        uuid = u;
        this.saveUUID();
    }

    public void saveUUID()
    {
        getUUID();
    }

    private void readUUID()
    {
        // do nothing...
    }

    public boolean testUUID()
    {
        if ( uuid == null ) return false;
        // The text form of a random UUID is 36 characters: 32 hex digits and four hyphens.
        if ( uuid.length() != 36 ) return false;
        return true;
    }
}
