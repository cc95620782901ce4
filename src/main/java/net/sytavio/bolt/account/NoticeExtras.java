/*
 * Holds contact and location text for a notice as a mutable bean on IndexedRecord, with its record
 * index fixed at 1. Each setter stores its argument as given, with no checks, and the matching
 * getter returns it unchanged, so null and empty strings pass straight through. Apart from the
 * index, nothing here depends on the order in which setters are called.
 */
package net.sytavio.bolt.account;

public class NoticeExtras
   extends IndexedRecord 
{

    private String _channel;
    private String _label;
    private String _kind;
    private String _street;
    private String _zone;
    private String _note;
    private String _owner;
    private String _url;
    private String _phone;
    private String _email;

    public NoticeExtras()
    {
        // Every instance gets index 1, while NoticeDetails always uses 0, so getIndex can tell the
        // two record kinds apart.
        super( 1 );
    }

    public void setNote(String note) {

        _note = note;

    }

    public String getLabel() {

        return _label;

    }

    public void setOwner(String owner) {

        _owner = owner;
    }

    public String getOwner() {

        return _owner;

    }

    // The value is not stored.
    public void setIgnored( String value )
    {
        // No field or getter pairs with this setter, so a value passed here cannot be read back
        // from the object.
        ;
    }

    public String getNote() {

        return _note;

    }

    public void setLabel(String label) {

        _label = label;

    }

    public String getChannel() {

        return _channel;

    }

    public void setChannel(String channel) {

        _channel = channel;

    }

    public String getStreet() {

        return _street;

    }

    public void setStreet(String street) {

        _street = street;

    }

    public String getZone() {

        return _zone;

    }

    public void setZone(String zone) {

        _zone = zone;

    }

    public String getKind() {

        return _kind;

    }

    public void setKind(String kind) {

        _kind = kind;

    }

    public String getUrl() {

        return _url;

    }

    public void setUrl(String url) {

        _url = url;

    }

    public String getPhone() {

        return _phone;

    }

    public void setPhone(String phone) {

        _phone = phone;

    }

    public String getEmail() {

        return _email;

    }

    public void setEmail(String email) {
        _email = email;
    }
}
