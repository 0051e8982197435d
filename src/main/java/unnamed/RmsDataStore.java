/*
 * Stores byte records in an RMS record store named by key, plus a second store, key followed by
 * "Idx", that maps each record key to its RMS id and expiration time. openStore loads that index
 * into the records table and drops entries whose time has passed, deleting their data records.
 * commit writes the whole table back. readRecord, storeRecord, writeRecord and deleteRecord each
 * open the data store, do one operation and close it again in finally, so no handle is held
 * between calls. Record ids travel as decimal strings of the RMS integer ids.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Default implementation of a record store  
 */
public final class RmsDataStore extends DataStore
{

    /**
     * Construct rms datastore with store name 
     * @param p_strStoreName
     */
    public RmsDataStore( String p_strStoreName )
    {
        super(p_strStoreName);
    }
    
    /**
     * Stores are opened on demand by each call, so this returns true unconditionally.
     */
    public final boolean isReady()
    {
        return true;
    }
    
    
    /**
     * Name of the index store; for a key of "scores" it is "scoresIdx".
     */
    private String indexStoreName()
    {
        StringBuffer idx = new StringBuffer();
        idx.append( key );
        idx.append( "Idx" );
        
        return idx.toString();
    }
    
    /**
     * Open and read in previous index of indexed records.
     */
    protected final boolean openStore()
    {

        RecordStore idx = null;

        try
        {
            // Opening with create true makes an empty index on first use. The table is replaced
            // only after the open succeeds, so a failed open returns false and leaves the old
            // table.
            idx = RecordStore.openRecordStore( indexStoreName(), true );
            records = new Hashtable();

        } 
        catch ( Exception e )
        {
            return false;
        }

        try
        {
            // Each index record holds three UTF strings in the order commit writes them: record
            // key, expiration in milliseconds since the epoch as text, and the RMS record id.
            RecordEnumeration idx_enum = idx.enumerateRecords(null, null, false);
            while( idx_enum.hasNextElement() ) 
            {
                byte[] record = idx_enum.nextRecord();
                
                String recordKey = null;
                String expiration = null;
                String recordId = null;
                // An IOException while reading one entry skips only that entry. Any other
                // exception, such as a non-numeric expiration, ends the scan and returns false.
                try
                {
                    ByteArrayInputStream bi = new ByteArrayInputStream( record );
                    DataInputStream dis = new DataInputStream( bi );

                    recordKey = dis.readUTF();
                    expiration = dis.readUTF();
                    recordId = dis.readUTF();

                    boolean endOfLife = false;
                    long lExpiration = Long.parseLong( expiration );
                    // An expiration of 0 or less never expires. A positive value earlier than the
                    // current time deletes the data record and leaves the key out of the table.
                    if ( lExpiration > 0L )
                    {
                        if( System.currentTimeMillis() > lExpiration )
                        {
                            deleteRecord( recordId );
                            endOfLife = true;
                        }
                    }
                    if( !endOfLife ) 
                    {
                        StringBuffer b = new StringBuffer();
                        b.append( recordId );
                        // The table value is the record-id node, whose prev link points at the
                        // expiration node; commit reads both back through this pair.
                        ValueNode recordIdNode =new ValueNode( "recordId", b.toString() );
                        b.delete( 0, b.length() );

                        b.append( expiration );
                        ValueNode expirationNode =new ValueNode( "expiration", b.toString() );

                        recordIdNode.setPrev( expirationNode );
                        expirationNode.setNext( recordIdNode );

                        records.put( recordKey, recordIdNode );

                    }
                } 
                catch (IOException e)
                {

                }

            }
        } 

        catch ( Exception e )
        {
            return false;
        } finally
        {
            try
            {
                // Closing in finally releases the index handle whether the scan finished or
                // failed.
                idx.closeRecordStore();
            } catch ( Exception e )
            {
            }
        }
        return true;
    }

    /**
     * Update index to persistent store
     */
    protected final boolean commit()
    {

        RecordStore idx = null;

        try
        {
            // The old index store is removed first so the rewritten one holds exactly the current
            // table entries. A failure here, as when no index exists yet, is ignored.
            RecordStore.deleteRecordStore( indexStoreName() );

        } catch ( Exception e ) { }

        try
        {
            idx = RecordStore.openRecordStore( indexStoreName(), true );

            Enumeration em = records.keys();
            while ( em.hasMoreElements() )
            {
                String key = (String) em.nextElement();
                ValueNode recordIdNode = (ValueNode) records.get( key );

                // An entry that fails to serialize or add is skipped, and the remaining entries
                // are still written.
                try
                {
                    // Reads back the pair built in openStore: the node itself holds the record id
                    // and its prev node holds the expiration.
                    String expiration = recordIdNode.getPrev().getText();
                    String recordId = recordIdNode.getText();

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    DataOutputStream os = new DataOutputStream( bo );

                    os.writeUTF( key );
                    os.writeUTF( expiration );
                    os.writeUTF( recordId );

                    byte[] b = bo.toByteArray();
                    idx.addRecord( b, 0, b.length );
                } 
                catch ( Exception e )
                {
                }
            }
        } 
        catch ( Exception e )
        {
            System.err.println( "RMSDataStore.persistIndex(); Error with opening recordstore " + indexStoreName() ); 
            // Returns false when the index store can't be opened or enumerated.
            return false;
        } finally 
        {
            try
            {
                idx.closeRecordStore();
            } catch ( Exception e )
            {
            }
        }
        return true;
    }

    /**
     * Clear and remove datastore.
     */
    public final void clear()
    {

        // Deletes both the data store and its index; errors, such as a store that does not exist,
        // are swallowed.
        try
        {
            RecordStore.deleteRecordStore( key );
            RecordStore.deleteRecordStore( indexStoreName() );
        } catch ( Exception e )
        {

        }
    }

    
    /**
     * Return single stored record
     */
    protected final byte[] readRecord( String p_strRecordId )
    {
        RecordStore rmsData = null;
        try 
        {
            // The id must be the decimal text of an RMS record id. A non-numeric or unknown id, or
            // any store error, gives null.
            rmsData = RecordStore.openRecordStore( key, true );
            return rmsData.getRecord( Integer.parseInt(p_strRecordId) );
            
        } catch ( Exception e )
        {
            return null;
        } finally 
        {
            try
            {
                if( rmsData != null ) 
                {
                    rmsData.closeRecordStore();
                }
            } catch ( Exception e ) { }
        }
    }


    /**
     * Store record with specified id.
     */
    protected final boolean storeRecord( String recordId, byte[] record )
    {
        boolean succeeded = false;
        RecordStore rmsData = null;
        try 
        {
            rmsData = RecordStore.openRecordStore( key, true );
            // setRecord only overwrites an existing record, so an id that writeRecord has not
            // created makes this return false.
            rmsData.setRecord( Integer.parseInt(recordId), record, 0, record.length );
            succeeded = true;

        } catch ( Exception e )
        {
            System.err.println( "RMSDataStore.update(); " +e.toString());
            e.printStackTrace();

        } finally 
        {
            try
            {
                if( rmsData != null ) 
                {
                    rmsData.closeRecordStore();
                }
            } catch ( Exception e ) { }
        }
        return succeeded;

    }

    // store data in a new rms record and return its id
    protected final String writeRecord( byte[] record )
    {
        RecordStore rmsData = null;
        try 
        {
            rmsData = RecordStore.openRecordStore( key, true );
            // RMS assigns the id. For an id of 5 the caller gets "5", which readRecord,
            // storeRecord and deleteRecord accept back.
            int id = rmsData.addRecord( record, 0, record.length );
            return Integer.toString( id );

        } catch ( Exception e )
        {
            System.err.println( "RMSDataStore.store(); " +e.toString());
            e.printStackTrace();
            return null;

        } finally 
        {
            try 
            {
                if( rmsData != null ) 
                {
                    rmsData.closeRecordStore();
                }
            } catch ( Exception e ) { }
        }

    }

    protected final boolean deleteRecord( String p_strRecordId )
    {
        RecordStore store = null;
        try 
        {
            store = RecordStore.openRecordStore( key, true );
            // Returns false if the id is non-numeric or not in the store. The index entry for that
            // id is not touched here.
            store.deleteRecord( Integer.parseInt(p_strRecordId) );

        } catch ( Exception e )
        {
            return false;

        } finally 
        {
            try 
            {
                if( store != null ) 
                {
                    store.closeRecordStore();
                }
            } catch ( Exception e ) { }
        }

        return true;
    }

}
