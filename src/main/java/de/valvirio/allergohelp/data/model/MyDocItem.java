/*
 * Maps one row of the ActiveAndroid "mydoc" table, where each public field is bound by @Column to
 * the column of the same name. All fields are strings except the integer uid. They cover a
 * practice name, a person's first and last name and title, phone, fax, web, email, address, city,
 * zip, opening time, department and an about text, plus the doc2 through doc5 columns.
 */
package de.valvirio.allergohelp.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "mydoc" )
public class MyDocItem extends Model {

    @Column(name = "uid")
    public int uid;

    @Column(name = "firstname")
    public String firstname;

    @Column(name = "lastname")
    public String lastname;

    @Column(name = "title")
    public String title;

    @Column(name = "telephone")
    public String telephone;

    @Column(name = "fax")
    public String fax;

    @Column(name = "www")
    public String www;

    @Column(name = "address")
    public String address;

    @Column(name = "city")
    public String city;

    @Column(name = "zip")
    public String zip;

    @Column(name = "opentime")
    public String opentime;

    @Column(name = "email")
    public String email;

    @Column(name = "about")
    public String about;

    @Column(name = "department")
    public String department;

    @Column(name = "doc2")
    public String doc2;

    @Column(name = "doc3")
    public String doc3;

    @Column(name = "doc4")
    public String doc4;

    @Column(name = "doc5")
    public String doc5;

    @Column(name = "praxisname")
    public String praxisname;

}
