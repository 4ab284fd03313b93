/*
 * Maps one row of the ActiveAndroid "knowledge" table: a titled text body with a uid and an
 * integer sorting value.
 */
package de.valvirio.allergohelp.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "knowledge" )
public class KnowledgeItem extends Model {

    @Column(name = "uid")
    public int uid;

    @Column(name = "title")
    public String title;

    @Column(name = "sorting")
    public int sorting;

    @Column(name = "body")
    public String body;

}
