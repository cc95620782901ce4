/*
 * Mutable data holder: an email list, name and phone strings, an int phone type.
 */
package net.sytavio.bolt.alerts;

import java.util.ArrayList;

public class ContactDetails {

    public ArrayList<String> emails = new ArrayList<String>();
    public String displayName, phone, familyName, middleName;
    public int phoneType;
}
