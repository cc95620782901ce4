/*
 * Holds the text fields of a travel notice and keeps three of them paired with parsed Date values.
 * setStartText and setUpdatedOn store their raw string, then parse only the part before the first
 * 'T' as a yyyy-MM-dd day in the default time zone. setPublishedText parses its whole string as a
 * UTC timestamp with milliseconds. A failed parse is logged through AppUtils.logInfo and leaves
 * the paired Date null, so the text is kept while the date is missing.
 */
package net.sytavio.bolt.account;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import net.sytavio.bolt.util.AppUtils;

public class TravelNotice {

    private String _region;
    private String _startText;
    private String _updatedOn;
    private String _publishedText;
    private String _summary;
    private String _category;
    private String _title;
    private String _code;

    private Date _startDate;
    private Date _updatedAt;
    private Date _publishedAt;

    private String _reference;

    /**
     * Returns the day in text as a Date at local midnight, or null when text is null or cannot be
     * parsed.
     */
    private Date parseDay(String text)
    {
        Date date = null;

        try
        {
            // A new formatter on each call means no SimpleDateFormat instance, which is not
            // thread-safe, is shared. No zone is set, so the default zone applies.
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() );
            if (text != null) {
                // Only bits[0] is parsed, so for text shaped like yyyy-MM-ddTHH:mm the time after
                // the first T is dropped, and text with no T is parsed whole.
                String[] bits = text.split("T");
                date = sdf.parse(bits[0]);
            }
        }
        catch ( ParseException e )
        {
            StringBuilder errorString = new StringBuilder();
            errorString.append("ParseException while converting string into date for travel notice object. "  );
            errorString.append( e.getStackTrace() );
            String errorMessage = errorString.toString();
            AppUtils.logInfo( errorMessage );
        }
        catch ( Exception e )
        {
            // Any other failure is logged the same way, so the setters that call this never throw
            // and get null back.
            StringBuilder errorString = new StringBuilder();
            errorString.append( "Exception while converting string into date for travel notice object. "  );
            errorString.append(e.getStackTrace());
            String errorMessage = errorString.toString();
            AppUtils.logInfo( errorMessage );
        }

        // A null result means either no input or a failed parse, and the Date alone cannot tell
        // which.
        return date;
    }
    /**
     * Parses the whole text as yyyy-MM-dd'T'HH:mm:ss.SSS. Text without the milliseconds part fails
     * to parse and yields null.
     */
    private Date parseDateTime(String text)
    {
        Date date = null;

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault() );
            // Reading the text as UTC makes the parsed instant the same in any default zone;
            // parseDay does not set a zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (text != null)
                date = sdf.parse( text );
        }
        catch ( ParseException e )
        {
            StringBuilder errorString = new StringBuilder();
            errorString.append("ParseException while converting string into date for travel notice object. "  );
            errorString.append( e.getStackTrace() );
            String errorMessage = errorString.toString();
            AppUtils.logInfo( errorMessage );
        }
        catch ( Exception e )
        {
            StringBuilder errorString = new StringBuilder();
            errorString.append( "Exception while converting string into date for travel notice object. "  );
            errorString.append( e.getStackTrace() );
            String errorMessage = errorString.toString();
            AppUtils.logInfo( errorMessage );
        }

        return date;
    }
    public Date getUpdatedAt()
    {
        return _updatedAt;
    }

    public void setUpdatedOn(String updatedOn) {

        _updatedOn = updatedOn;
        // Parsing straight after storing keeps getUpdatedAt in step with getUpdatedOn. A null or
        // bad string overwrites any earlier Date with null.
        Date date = parseDay(updatedOn);
        setUpdatedAt(date);
    }

    /**
     * Setting the Date directly does not change the text returned by getUpdatedOn.
     */
    public void setUpdatedAt(Date updatedAt)
    {
        _updatedAt = updatedAt;
    }

    public Date getStartDate()
    {
        return _startDate;
    }

    public void setSummary(String summary) {

        _summary = summary;

    }

    public void setStartDate(Date startDate)
    {
        this._startDate = startDate;
    }

    public Date getPublishedAt()
    {
        return _publishedAt;
    }

    public void setTitle(String title) {

        _title = title;

    }

    public void setPublishedAt(Date publishedAt)
    {
        this._publishedAt = publishedAt;
    }

    public String getUpdatedOn() {

        return _updatedOn;

    }

    public void setCategory(String category) {

        _category = category;

    }

    public String getSummary() {

        return _summary;

    }

    public void setStartText(String startText) {

        _startText = startText;

        // As with setUpdatedOn, only the day is kept, and a bad string clears any start date set
        // earlier.
        Date date = parseDay(startText);
        setStartDate(date);
    }

    public String getTitle() {

        return _title;

    }

    public void setPublishedText(String publishedText) {

        _publishedText = publishedText;

        // This setter uses parseDateTime instead of parseDay, so the time of day is kept as a UTC
        // instant and not cut to the day.
        Date date = parseDateTime(publishedText);
        setPublishedAt( date );
    }

    /**
     * Returns the value stored by setCategory; no other getter returns that field.
     */
    public String getCardNumber() {

        return _category;

    }

    public void setCode(String code) {

        _code = code;

    }

    public String getStartText() {

        return _startText;

    }

    public void setReference(String reference) {

        _reference = reference;

    }

    public String getPublishedText() {

        return _publishedText;

    }

    public void setRegion(String region) {

        _region = region;

    }

    public String getCode() {

        return _code;

    }

    public String getReference() {

        return _reference;

    }

    public String getRegion() {

        return _region;

    }
}
