package net.sytavio.bolt.account;

/**
 * Holds two strings. Only setFirst and setSecond change its state.
 */
public class Couple
{
    private String _first;
    private String _second;

    public String getExpiryDate()
    {
        return _first;
    }

    public void setFirst(String first)
    {
        this._first = first;
    }

    public String getCardNumber()
    {
        return _second;
    }

    public void setSecond(String second)
    {
        this._second = second;
    }

    // The following setters do not store their values.
    public void setDiscarded( String ignored )
    {

    }

    public void setSwamped( String ignored )
    {

    }

    public void setIgnored( String ignored )
    {

    }

    /**
     * Takes a value but changes nothing; the first value stays as last set.
     */
    public void clearFirst( String first )
    {
        ;
    }

    /**
     * Takes a value but changes nothing, like clearFirst.
     */
    public void clearSecond( String second )
    {
    }
}
