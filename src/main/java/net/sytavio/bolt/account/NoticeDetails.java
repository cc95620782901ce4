/*
 * Holds six free-text notice fields as a mutable bean on IndexedRecord, with its record index
 * fixed at 0. Every setter stores its argument as given, with no checks, so null or empty strings
 * come back unchanged from the matching getter.
 */
package net.sytavio.bolt.account;

public class NoticeDetails
   extends IndexedRecord
{
    private String _detail;
    private String _comment;
    private String _name;
    private String _kind;
    private String _status;
    private String _tag;

    public NoticeDetails()
    {
        // There is no constructor that takes an index, so getIndex returns 0 for every instance.
        super(0);
    }

    public void setComment(String comment) {

        _comment = comment;

    }

    public String getComment() {

        return _comment;

    }

    public void setDetail(String detail) {

        _detail = detail;

    }

    public String getDetail() {

        return _detail;

    }

    public void setName(String name) {

        _name = name;

    }

    public String getName() {

        return _name;

    }

    public void setKind(String newKind) {

        _kind = newKind;

    }

    public String getKind() {
        return _kind;
    }

    public void setStatus(String status) {

        _status = status;

    }

    public String getStatus() {

        return _status;

    }

    public void setTag(String tag) {

        _tag = tag;

    }

    public String getTag() {

        return _tag;

    }
}
