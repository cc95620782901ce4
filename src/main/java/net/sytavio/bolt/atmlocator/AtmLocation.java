/*
 * Plain data holder with public mutable fields and no behaviour; callers assign and read the
 * fields directly, so a field stays null until something assigns it.
 */
package net.sytavio.bolt.atmlocator;

/**
 * One ATM of a radius search, as the list screen fills it and the list rows show it. Every field
 * is the search result's text: distance in miles, the four flags empty when the ATM lacks them.
 */
public class AtmLocation {
    public String name;
    public String distance;
    public String address;
    public String city;
    public String state;
    public String postalCode;
    public String twentyFourHourAccess;
    public String privilegedStatus;
    public String restrictedAccess;
    public String acceptsDeposits;
}
