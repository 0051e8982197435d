package unnamed;

import net.prinevo.bemobile.ui.core.BeMobile;

public final class DataStoreLoader extends Transport {
  private DataStore dataStore = null;

  private String       cacheId   = null;

  private byte[]       data;

  /**
   * Creates a new DataStoreLoader object.
   *
   * @param callback receives the loader's notifications.
   */
  public DataStoreLoader( final DataListener callback ) {
    super( callback );
  }

  public final String getProtocol() {
    return ( "dataStore" );
  }

  /**
   * Looks up the data store for the url and the cache id among the params.
   */
  public final boolean open( final String url, final ParamList params ) {
    // The store is looked up on every open, and the cache id is cleared, so nothing is carried
    // over from an earlier open.
    dataStore = BeMobile.getInstance().getDataStore( url );

    cacheId = null;

    if ( params != null ) {
      // Walks the list from the head through getPrev; only the first "cacheid" entry found,
      // compared without case, is used.
      for ( ValueNode nd = params.getHead(); nd != null; nd = nd.getPrev() ) {
        if ( nd.getKey().equalsIgnoreCase( "cacheid" ) ) {
          cacheId = nd.getText();

          break;
        }
      }
    }

    if ( ( cacheId != null ) && ( dataStore != null ) ) {
      callback.onOpen();
      return ( true );
    } else {
      fail( "unable to locate DataStore" );
      return ( false );
    }
  }

  public final void close() {
    callback.onReset();
  }

  /**
   * Reads the record stored under the cache id.
   */
  public final boolean sendEmpty() {
    return ( send( null ) );
  }

  /**
   * Stores the bytes under the cache id, or reads the stored record and
   * passes it to the callback when the bytes are null.
   */
  public final boolean send( byte[] bytes ) {
    if ( bytes == null ) {
      // Reading a missing key fails; a stored null value still succeeds but no data is sent to the
      // callback.
      if ( dataStore.contains( cacheId ) ) {
        data = dataStore.get( cacheId );

        // notify the parent of the data.    	
        if ( data != null ) {
          callback.onData( data );
        }
      } else {
        fail( "unable to find record" );
        return ( false );
      }
    } else { // add information to the datastore
      // Writing always succeeds here; the expiry comes from this transport's expiry setting.
      dataStore.put( cacheId, parseExpiry( getExpiry() ),
                     bytes );
    }

    // Both a successful read and a write end with onReset.
    callback.onReset();
    return ( true );
  }
}
