/*
 * Keeps a store's records as separate files under one directory, with an index file that maps each
 * record id to a numeric file id and an expiry time. openStore reads that index into the inherited
 * records table, deleting any expired files as it goes. commit writes the table back in the same
 * field order. The remaining methods resolve paths from the storage root and the store's key, then
 * create, read, overwrite or delete single files through FileConnection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Stores records as files in the file system.
 * <ul>
 * <li>creates a separate directory for each store, with one file per record
 * <li>The index maintains filename and expiration dateTime
 * </ul>
 * NOTE: automatic expiration is performed on initialization and does NOT work without initialization!
 */
public final class FileDataStore extends DataStore
{
    public FileDataStore(final String name)
    {
        // The directory is created as soon as the store is built, so later writes can create files
        // straight inside it.
        super(name);
        try
        {
            // Connector.open in createDirectory sits outside its own try, so an IOException from
            // opening lands here, while later failures only make createDirectory return false;
            // either way construction still completes.
            createDirectory(getDataDirectory());
        } catch(final IOException ex)
        {
            System.err.println("FileDataStore(); " + ex.toString());
        }
    }

    /**
     * Queries and returns whether this storage implementation isReady to be called.
     */
    public final boolean isReady()
    {
        // check if the JSR is installed
        if (System.getProperty("microedition.io.file.FileConnection.version") != null)
        {
            // Only the presence of the file connection version property is checked; the storage
            // root is not probed here.
            return true;
        } else
            return false;
    }

    /**
     * Automatically removes entries that have expired.
     */
    protected final boolean openStore()
    {
        // The table is replaced before anything is read, so a store with no index opens empty, and
        // a failed read can leave only the entries parsed before the error.
        this.records = new Hashtable();

        if (indexExists())
        {
            // readFile returns null both for a missing file and for a read error, and both cases
            // count as a successful open with no records.
            final byte[] data = readFile(getIndexPath());
            if(null == data)
                return true; // -- successfully initialized, but the index didnt exist

            final ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            final DataInputStream ds = new DataInputStream(buffer);
            try
            {
                // get number of records
                final int total = ds.readInt();
                // Each entry is three UTF strings in the order id, expiration, fileId, which is
                // the order commit writes them.
                for (int t = 0; t < total; t++)
                {
                    final String id = ds.readUTF();
                    final String expiration = ds.readUTF();
                    final String fileId = ds.readUTF();

                    // delete expired records
                    boolean delete = false;
                    // An expiration of 0 or less means the record never expires; otherwise it is
                    // compared with the current time in milliseconds.
                    final long exp = Long.parseLong(expiration);
                    if (exp > 0)
                    {
                        final long now = System.currentTimeMillis();
                        if (now > exp)
                        {
                            delete = true;
                            System.out.println("------>DELETE:"
                                + getDataDirectory() + fileId + ".dat");
                            // Only the data file is removed here; the entry is dropped from the
                            // index simply because it is not put into the table, and the index
                            // file changes only on the next commit.
                            removeFile(getDataDirectory() + fileId + ".dat");
                        }
                    }
                    if (!delete)
                    {
                        // Each record is held as two linked nodes: the table maps the id to the
                        // fileId node, and that node's prev is the expiration node, which is how
                        // commit finds both values.
                        final ValueNode fileIdNode = new ValueNode("fileId", fileId);
                        final ValueNode expNode = new ValueNode("expiration", expiration);
                        fileIdNode.setPrev(expNode);
                        expNode.setNext(fileIdNode);

                        this.records.put(id, fileIdNode);
                    }
                }
            } catch (final IOException ex)
            {
                System.err.println("FileDataStore.initIndex(); " + ex.toString());
                return false;
            } finally
            {
                try
                {
                    ds.close();
                    buffer.close();
                } catch (final Exception e)
                {
                }
            }
        }
        return true;
    }

    /**
     * Commits the index to disk.
     */
    protected final boolean commit()
    {
        // The index file is removed when there are no records.
        if(null == this.records || this.records.size() == 0)
            removeFile(getIndexPath());

        // create output stream and data output stream
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final DataOutputStream ds = new DataOutputStream(os);
        try
        {
            // write number of records
            ds.writeInt(this.records.size());

            // write records (recordId, expirationDate, fileId)
            final Enumeration itr = this.records.keys();
            while (itr.hasMoreElements())
            {
                String id = (String) itr.nextElement();
                ValueNode node = (ValueNode) this.records.get(id);

                // The written order (id, expiration from the prev node, file id from the node
                // itself) must match what openStore reads back.
                ds.writeUTF(id);
                ds.writeUTF(node.getPrev().getText());
                ds.writeUTF(node.getText());
            }
            ds.flush();
            final byte[] data = os.toByteArray();
            // A failed file write reports false instead of throwing, just like an IOException from
            // the stream.
            if(!writeFile(getIndexPath(), data))
                return false;
        } catch(final IOException ex)
        {
            return false;
        } finally
        {
            try
            {
                ds.close();
                os.close();
            } catch (final Exception e)
            {
            }
        }
        return true;
    }

    /**
     * Removes all records.
     */
    public final void clear()
    {
        if (this.records != null && this.records.size() > 0)
        {
            final Enumeration itr = this.records.keys();
            while (itr.hasMoreElements())
            {
                final String key = (String) itr.nextElement();
                // The node text is the file id, not the record id, so files are deleted by the
                // name they were stored under.
                final String fileId = ((ValueNode) this.records.get(key)).getText();
                removeFile(getDataDirectory() + fileId + ".dat");
            }
            this.records.clear();
        }
        // The index and the directory go last, after every record file has been removed from the
        // directory.
        removeFile(getIndexPath());
        removeDirectory(getDataDirectory());
    }

    /**
     * Reads a record from the file system.
     */
    protected final byte[] readRecord(final String id)
    {
        // The path is the data directory plus the given id plus ".dat", so the id must be the file
        // id that writeRecord returned.
        return readFile(getDataDirectory() + id + ".dat");
    }

    /**
     * The new file name is one past the highest file id in use, e.g. "4.dat" after "3.dat".
     */
    protected final String writeRecord(final byte[] data)
    {
        // Every stored file id must parse as an integer. With file ids "1" and "3", fileId goes 1,
        // then max(1,2)=2, then max(2,4)=4, so the new file is "4.dat"; an empty table gives
        // "1.dat".
        int fileId = 1;
        for (Enumeration e = this.records.elements(); e.hasMoreElements();)
            fileId = Math.max(fileId, Integer.parseInt(((ValueNode) e.nextElement()).getText()) + 1);

        // The table is not changed here; only the new file id string is returned, or null if the
        // write failed.
        if(writeFile(getDataDirectory()+fileId+".dat", data))
            return Integer.toString(fileId);
        else
            return null;
    }

    /**
     * Write data to the file system.
     */
    protected final boolean storeRecord(final String id, final byte[] data)
    {
        // Overwrites an existing file in place, since writeFile truncates before writing.
        return writeFile(getDataDirectory() + id + ".dat", data);
    }

    /**
     * Delete record from the file system.
     */
    protected final boolean deleteRecord(final String id)
    {
        // Returns true when the file did not exist, so deleting a missing record is not reported
        // as a failure.
        return removeFile(getDataDirectory() + id + ".dat");
    }

    /**
     * The root is looked up again on every call, because each path helper calls this method.
     */
    private static String findRootPath()
    {
        // first try to use the private dir
        String root = System.getProperty("fileconn.dir.private");

        // if private doesn't exist, we'll try to search the roots, and just take the first one.
        if (null == root)
        {
            final Enumeration e = FileSystemRegistry.listRoots();
            if (e.hasMoreElements())
            {
                String dirroot = (String) e.nextElement();
                root = "file:///" + dirroot;
            }
        }
        return root;
    }

    private boolean indexExists()
    {
        FileConnection fc = null;
        try
        {
            // Opened read-only because only exists() is needed; an IOException is treated as "no
            // index".
            fc = (FileConnection) Connector.open(getIndexPath(), Connector.READ);
            if (fc.exists())
                return true;
        } catch(final IOException ex)
        {
        } finally
        {
            if (fc != null)
            {
                try
                {
                    fc.close();
                } catch (final Exception e)
                {
                }
            }
        }
        return false;
    }

    /**
     * @return the index.dat file
     */
    private String getIndexPath()
    {
        // The index lives in the same directory as the record files, under the fixed name
        // "index.dat".
        String path = findRootPath() + this.key + "/";
        return path + "index.dat";
    }

    private String getDataDirectory()
    {
        // The trailing slash lets callers append a file name such as "3.dat" directly.
        return findRootPath() + this.key + "/";
    }

    private static boolean createDirectory(String filePath) throws IOException
    {
        FileConnection fc = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
        try
        {
            if (!fc.exists())
            {
                fc.mkdir();
                // New directories and files (see writeFile) are marked hidden; an existing
                // directory is left as it is.
                fc.setHidden(true);
            }
        } catch (final Exception e)
        {
            System.err.println("FileDataStore.createDirector(); " + e.toString());
            return false;
        } finally {
            fc.close();
        }
        return true;
    }

    private static boolean removeDirectory(final String directory)
    {
        FileConnection fc = null;
        try
        {
            fc = (FileConnection) Connector.open(directory, Connector.READ_WRITE);
            if (fc.exists())
                fc.delete();
        } catch(final IOException ex)
        {
            System.err.println("FileDataStore.removeDirectory(); " + ex.toString());
            return false;
        } finally
        {
            try
            {
                if (null != fc)
                    fc.close();
            } catch (final Exception e2)
            {
            }
        }
        return true;
    }

    private static boolean writeFile(final String filePath, final byte[] data)
    {
        FileConnection fc = null;
        DataOutputStream os = null;
        try
        {
            fc = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
            // A new file is created and hidden first, because a FileConnection output stream can
            // only be opened on a file that exists.
            if(!fc.exists())
            {
                fc.create();
                fc.setHidden(true);
            } else
            {
                // The output stream writes from the start of an existing file without truncating
                // it, so the old bytes are cut off first.
                fc.truncate(0);
            }
            os = fc.openDataOutputStream();
            os.write(data);
            os.flush();
        } catch(final IOException ex)
        {
            System.err.println("FileDataStore.writeFile(); " + ex.toString());
            ex.printStackTrace();
            return false;
        } finally
        {
            try
            {
                if (null != os)
                    os.close();
                if (null != fc)
                    fc.close();
            } catch (final Exception e2)
            {
            }
        }
        return true;
    }

    private static byte[] readFile(final String filePath)
    {
        FileConnection fc = null;
        InputStream is = null;
        try
        {
            fc = (FileConnection) Connector.open(filePath, Connector.READ);
            if(!fc.exists())
                return null;

            is = fc.openInputStream();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Reading one byte at a time keeps the code simple, at the cost of one stream call per
            // byte.
            int c;
            // Reads one byte at a time until end of stream.
            while((c=is.read()) != -1)
                bos.write(c);

            // The bytes are returned from inside the try, and the finally block still closes the
            // stream and connection afterwards.
            return bos.toByteArray();
        } catch (final IOException ex)
        {
            System.err.println("FileDataStore.readFile(); " + ex.toString());
            return null;
        } finally
        {
            try
            {
                if (null != is)
                    is.close();
                if(null != fc)
                    fc.close();
            } catch (final Exception e2)
            {
            }
        }
    }

    private static boolean removeFile(final String filePath)
    {
        FileConnection fc = null;
        try
        {
            // Opened read-write, because deleting through a FileConnection needs write access.
            fc = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
            if(fc.exists())
            {
                fc.delete();
            }
        } catch(final IOException ex)
        {
            System.err.println("FileDataStore.removeFile(); " + ex.toString());
            return false;
        } finally
        {
            try
            {
                if (null != fc)
                    fc.close();
            } catch (final Exception e2)
            {
            }
        }
        return true;
    }
}
