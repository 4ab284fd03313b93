/*
 * Maps a row of the ActiveAndroid "updates" table that holds a version string and a data string.
 */
package de.valvirio.allergohelp.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "updates" )
public class Updates extends Model {

    /**
     * Declaring the one-argument constructor removes Java's implicit no-argument one, so it is
     * restated here.
     */
    public Updates() {}

    public Updates(String data) {
        this.data = data;
    }

    @Column(name = "version")
    public String version;

    @Column(name = "data")
    public String data;

}
