package net.sytavio.bolt.account;

/**
 * Base class for extracts of a single record.
 */

public abstract class IndexedRecord
{
    /**
     * Fixed at construction; each subclass passes its own constant index.
     */
    private final int _recordIndex;
    
    public IndexedRecord ( int recordIndex )
    {
        _recordIndex = recordIndex;
    }

    public int getIndex()
    {
        return _recordIndex;
    }
}
