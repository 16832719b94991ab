package com.jalnenix.markup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// Record store: bank files, the key index and the cache, plus helpers for reading UTF-8
// and interning strings.
public final class CanvasRenderer
{
	public static final String platform = System.getProperty("microedition.platform");
	
	private static String tagNames[] =
		{
			"carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody", "tfoot", "td",
			"popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox",
			"hbox", "tick", "layer", "mirror",
		};
	
	private static String SOFTKEY_NAMES[] =
	{ "oe", "os", "of", "ob"
	};
	
    private static int borderOffsetsUp[];

    private static int borderOffsetsDown[];

    private static int fontSizes[];

    private static int borderAlphas[];
    private static int cachedWidth = Integer.MIN_VALUE;
    
    /*
     * Used to decode UTF-8, indexed by the first byte of a character:
     * 1 is a single-byte character
     * 2 is the first byte of a 2 byte sequence
     * 3 is the first byte of a 3 byte sequence
     * 4 is the first byte of a 4 byte sequence
     * anything else is invalid
    */
    private static byte buffer2[];

    // Directory prefix of the store files, below "file:///".
    private static String lastError;

    // Size limit of a bank file; a new record that does not fit starts a new bank.
    static int currentFlags;

    private static void checkAvailable(byte bytes[], int p[], int count)
    {
        if(bytes.length - p[0] < count)
            throw new ScriptException(1, "Unexpected EOF");
        else
            return;
    }

    // p[0] is the read position, p[1] holds a pending low surrogate or -1.
    private static int readUtf8Char(byte bytes[], int p[])
    {
        int prev;
        if((prev = p[1]) != -1)
        {
            p[1] = -1;
            return prev;
        }
        int flag;
label0:
        {
            int i;
label1:
            {
                if((flag = bytes.length - p[0] < 1 ? 1 : 0) == 1)
                    break label0;
                i = bytes[p[0]++] & 0xff;
                switch(buffer2[i])
                {
                default:
                    break;

                case 1: // '\001'
                    break label1;

                case 2: // '\002'
                    checkAvailable(bytes, p, 1);
                    return (i & 0x1f) << 6 | bytes[p[0]++] & 0x3f;

                case 3: // '\003'
                    checkAvailable(bytes, p, 2);
                    int i2;
                    byte cont2[] = {(byte)(i2 = bytes[p[0]++]), (byte)bytes[p[0]++]};
                    if((cont2[0] & 0xc0) == 128 && (cont2[1] & 0xc0) == 128)
                        return (i & 0xf) << 12 | (cont2[0] & 0x3f) << 6 | cont2[1] & 0x3f;
                    else
                        throw new ScriptException(1, (new StringBuffer()).append("Invalid bytes ").append(i).append(" ").append(i2).append(" ").append(cont2[1]).toString());

                case 4: // '\004'
                    checkAvailable(bytes, p, 3);
                    int j2;
                    byte cont3[] = {(byte)(j2 = bytes[p[0]++]), (byte)bytes[p[0]++], (byte)bytes[p[0]++]};
                    if((cont3[0] & 0xc0) == 128 && (cont3[1] & 0xc0) == 128 && (cont3[2] & 0xc0) == 128)
                    {
                        int j;
                        j = (i & 7) << 18 | (cont3[0] & 0x3f) << 12 | (cont3[1] & 0x3f) << 6 | cont3[2] & 0x3f;
                        p[1] = (j - 0x10000) % 1024 + 56320;
                        return (j - 0x10000) / 1024 + 55296;
                    } else
                    {
                        throw new ScriptException(1, (new StringBuffer()).append("Invalid bytes ").append(i).append(" ").append(j2).append(" ").append(cont3[1]).append(" ").append(cont3[2]).toString());
                    }
                }
                throw new ScriptException(1, (new StringBuffer()).append("Invalid byte ").append(i).toString());
            }
            return i;
        }
        return -1;
    }

    private static boolean isLetterChar(int ch)
    {
        if(65 <= ch && ch <= 90 || 97 <= ch && ch <= 122 || 192 <= ch && ch <= 214 || 216 <= ch && ch <= 246 || 248 <= ch && ch <= 255)
            return true;
        else
            return false;
    }
    
    /** Intern a string and makes no new if not necessary
    *
     * @param s      The text to be interned.
     * @param symbols the table to intern into
     *
     * @return String The interned string.
     */
    static String intern(String s, Hashtable symbols)
    {
        if(symbols.containsKey(s))
            return (String)symbols.get(s);
        String cp = new String(s);
        symbols.put(cp, cp);
        return cp;
    }
    
    private static FileConnection openFile(String name, boolean createDirectory, boolean ignoreError)
    {
        FileConnection connection;
        try
        {
            connection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(lastError).append(name).toString());
            if(ignoreError && !connection.exists())
                if(createDirectory)
                {
                    connection.mkdir();
                    lastError = (new StringBuffer()).append(lastError).append(name).append("/").toString();
                } else
                {
                    connection.create();
                    connection.setHidden(true);
                }
        }
        catch(Exception exception)
        {
            throw new ScriptException(9, exception);
        }
        if(connection != null && !ignoreError && !connection.exists())
            throw new ScriptException(9, (new StringBuffer()).append("File ").append(name).append(" doesn't exist").toString());
        else
            return connection;
    }

    public static Object[] openRecordStore(String s)
    {
        Object name = s;
        if(s == null)
            throw new NullPointerException();
        Object handle[] = newStoreArray(1, 2);
        handle[0] = name;
        getMeta(handle)[0] = 0;
        return handle;
    }

    public static void closeFile(Object handle[])
    {
        if((FileConnection)handle[1] == null)
        {
            return;
        } else
        {
            try
            {
                ((FileConnection)handle[1]).close();
            }
            catch(Exception exception)
            {
                throw new ScriptException(9, exception);
            }
            finally
            {
                handle[1] = null;
            }
            return;
        }
    }

    private static String buildFileName(Object handle[], int bank)
    {
        return (new StringBuffer()).append((String)handle[0]).append(".").append(bank).toString();
    }

    private static byte[] readBank(Object handle[], int bank)
    {
        byte data[];
        try
        {
            handle[1] = openFile(buildFileName(handle, bank), false, false);
            InputStream inputstream;
            data = new byte[(int)((FileConnection)handle[1]).fileSize()];
            (inputstream = ((FileConnection)handle[1]).openInputStream()).read(data);
            inputstream.close();
            closeFile(handle);
        }
        catch(Exception exception)
        {
            throw new ScriptException(9, exception);
        }
        return data;
    }

    private static int appendBank(Object handle[], byte data[], int bank)
    {
        try
        {
            String fileName;
            OutputStream outputstream;
            fileName = buildFileName(handle, bank);
            int j = 0;
            handle[1] = openFile(fileName, false, true);
            (outputstream = ((FileConnection)handle[1]).openOutputStream()).write(data, j, data.length);
            outputstream.close();
            closeFile(handle);
        }
        catch(IOException ioexception)
        {
            throw new ScriptException(9, ioexception);
        }
        return bank;
    }

    private static void writeBank(Object handle[], int bank, byte data[])
    {
        (new StringBuffer()).append("[DEBUG] sto_setRecord  ").append((String)handle[0]).append("  bank:").append(bank).append(" Len: ").append(data.length).toString();
        try
        {
            OutputStream outputstream;
            handle[1] = openFile(buildFileName(handle, bank), false, false);
            (outputstream = ((FileConnection)handle[1]).openOutputStream()).write(data, 0, data.length);
            outputstream.close();
        }
        catch(IOException ioexception)
        {
            throw new ScriptException(9, ioexception);
        }
    }

    private static int bankSize(Object handle[], int bank)
    {
        try
        {
            handle[1] = openFile(buildFileName(handle, bank), false, false);
            return (int)((FileConnection)handle[1]).fileSize();
        }
        catch(Exception exception)
        {
            throw new ScriptException(9, exception);
        }
    }

    private static boolean isStoreEmpty(Object handle[])
    {
        Connection connection = null;
        try
        {
            FileConnection conn = null;
            conn = openFile("", true, false);
            connection = conn;
            return !conn.list((new StringBuffer()).append((String)handle[0]).append(".*").toString(), true).hasMoreElements();
        }
        catch(Exception ex)
        {
            throw new ScriptException(9, ex);
        }
        finally
        {
        	if (connection != null)
        	{
	    		try {
	    			connection.close();
	    		} catch (Exception ignored) { }
        	}
        }
    }

    // Store layout: [0] name, [1] key index, [2] cache, [3] unused, [4] meta
    // (last bank, last record id, cached bytes, 2).
    private static Object[] createStore(String s)
    {
        Object store[];
        (store = newStoreArray(4, 4))[0] = s;
        getMeta(store)[0] = 1;
        getMeta(store)[1] = -1;
        getMeta(store)[3] = 2;
        store[1] = new KeyNormalizedTable();
        store[2] = new KeyNormalizedTable();
        Object[] handle = openRecordStore(s);
        try
		{
			if (false)
			{
                throw new IOException();				
			}
			if(isStoreEmpty(handle))
			{
			    handle = compactStore(store, handle);
			} else
			{
			    new ByteArrayInputStream(readBank(handle, 1));
			    loadIndex(store, handle);
			}
		}
        catch(IOException ioexception)
        {
            handle = compactStore(store, handle);
        }
        finally
        {
            closeFile(handle);
        }
        return store;
    }

    public static void resetStore(Object store[])
    {
        Object handle[] = openRecordStore((String)store[0]);
        try
        {
            handle = compactStore(store, handle);
        }
        finally
        {
            closeFile(handle);
        }
    }

    public static void removeRecord(Object store[], String s)
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        Hashtable cache = (KeyNormalizedTable)store[2];
        String name = (String)store[0];
        if(!hasRecord(store, s))
        {
            return;
        } else
        {
            Object handle[] = openRecordStore(name);
            try
            {
                int i;
                int i1;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte bankData[] = readBank(handle, i1 = (i = ((Integer)hashtable.get(s)).intValue()) >> 16);
                int j = 0;
                // Bank entries: 16 bit record id, 16 bit length, data; id 0xffff ends the bank.
                for(int l = i & 0xffff; j < bankData.length;)
                {
                    int id = ((bankData[j++] & 0xff) << 8) + (bankData[j++] & 0xff);
                    if(id == 65535)
                        break;
                    int i2 = ((bankData[j++] & 0xff) << 8) + (bankData[j++] & 0xff);
                    if(id != l && j + i2 < bankData.length)
                    {
                        out.write(id >> 8 & 0xff);
                        out.write(id & 0xff);
                        out.write(i2 >> 8 & 0xff);
                        out.write(i2 & 0xff);
                        out.write(bankData, j, i2);
                    }
                    j += i2;
                }

                out.write(255);
                out.write(255);
                out.write(255);
                out.write(255);
                writeBank(handle, i1, out.toByteArray());
                hashtable.remove(s);
                cache.remove(s);
            }
            finally
            {
                closeFile(handle);
                saveIndex(store);
            }
            return;
        }
    }

    public static void removeRecordsWithPrefix(Object store[], String prefix)
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        String name = (String)store[0];
        Object handle[] = openRecordStore(name);
        Enumeration enumeration = hashtable.keys();
        try
        {
            while(enumeration.hasMoreElements())
            {
                String key;
                if((key = (String)enumeration.nextElement()).startsWith(prefix))
                {
                    int i = 0;
                    i = ((Integer)hashtable.get(key)).intValue();
                    Object bankHandle[] = handle;
                    try
                    {
                        bankHandle[1] = openFile(buildFileName(bankHandle, i), false, false);
                        ((FileConnection)bankHandle[1]).delete();
                    }
                    catch(Exception exception)
                    {
                        throw new ScriptException(9, exception);
                    }
                    hashtable.remove(key);
                }
            }
        }
        finally
        {
            closeFile(handle);
            saveIndex(store);
        }
    }

    private static Object[] compactStore(Object store[], Object handle[])
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        String name = (String)store[0];
        if(isStoreEmpty(handle))
        {
            byte blank[] = " ".getBytes();
            int i = appendBank(handle, blank, getMeta(store)[0]);
            getMeta(store)[0] = i;
            closeFile(handle);
        } else
        if(platform != null && !"j2me".equals(platform))
        {
            Object oldHandle[] = handle;
            if((String)handle[0] != null)
                try
                {
                	FileConnection directory = null;
                	directory = openFile("", true, false);
                    
                	Enumeration enumeration = directory.list((new StringBuffer()).append((String)oldHandle[0]).append(".*").toString(), true);
                    for(String fileName; enumeration.hasMoreElements();)
                        if((fileName = (String)enumeration.nextElement()).startsWith((new StringBuffer()).append((String)oldHandle[0]).append(".").toString()))
                            openFile(fileName, false, false).delete();

                }
                catch(Exception exception)
                {
                    throw new ScriptException(9, exception);
                }
                finally
                {
                    oldHandle[0] = null;
                }
            handle = openRecordStore(name);
            int k = 0;
            int j = appendBank(handle, " ".getBytes(), 1);
            getMeta(store)[0] = j;
            closeFile(handle);
            hashtable.clear();
        } else
        {
            Hashtable table = (KeyNormalizedTable)store[1];
            String keys[];
            if(table.size() == 0)
                keys = new String[0];
            else
            {
                String names[] = new String[table.size() - 1];
                int l = 0;
                for(Enumeration enumeration1 = table.keys(); enumeration1.hasMoreElements();)
                {
                    String key;
                    if(!"".equals(key = (String)enumeration1.nextElement()))
                        names[l++] = key;
                }

                keys = names;
            }
            for(int i1 = 0; i1 < keys.length; i1++)
            {
                String key = keys[i1];
                removeRecord(store, key);
            }

        }
        getMeta(store)[0] = 1;
        getMeta(store)[1] = -1;
        Object first = new Integer(1);
        hashtable.put("", first);
        saveIndex(store);
        return handle;
    }

    public static boolean hasRecord(Object store[], String s)
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        if("".equals(s))
            return false;
        else
            return hashtable.containsKey(s);
    }

    public static byte[] readRecord(Object store[], String s)
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        Hashtable cache = (KeyNormalizedTable)store[2];
        String name = (String)store[0];
        byte data[] = null;
        if("".equals(s))
            throw new ScriptException(9, "Empty name not allowed");
        if(hashtable.containsKey(s) && (data = (byte[])cache.get(s)) == null)
        {
            int i;
            int j;
            int i1;
            j = (i = ((Integer)hashtable.get(s)).intValue()) >> 16;
            int k = 0;
            k = i & 0xffff;
            Object handle[] = openRecordStore(name);
            byte bankData[];
            try
            {
                bankData = readBank(handle, j);
            }
            finally
            {
                closeFile(handle);
            }
            for(int l = 0; l < bankData.length; l += i1)
            {
                int j1 = ((bankData[l++] & 0xff) << 8) + (bankData[l++] & 0xff);
                i1 = ((bankData[l++] & 0xff) << 8) + (bankData[l++] & 0xff);
                if(j1 == k)
                {
                    data = new byte[i1];
                    for(int k1 = 0; k1 < i1; k1++)
                        data[k1] = bankData[l++];

                    if(!ScriptException.hasCacheRoom(data.length))
                        cache.clear();
                    cache.put(s, data);
                    getMeta(store)[2] += data.length;
                    break;
                }
                if(j1 == 65535)
                    break;
            }

        }
        return data;
    }

    // Collapses repeated slashes in the path, up to the query string.
    public static String normalizeName(String s)
    {
        int i = 0;
        int i1 = 0;
        StringBuffer buffer = new StringBuffer();
        if((i1 = s.indexOf("://")) != -1)
            i1 += 3;
        else
            i1 = 0;
        buffer.append(s.substring(0, i1));
        for(i = i1; i < s.length(); i++)
            if(s.charAt(i) == '/')
            {
                if(i1 != i - 1)
                    buffer.append(s.substring(i1, i));
                i1 = i;
            } else
            if(s.charAt(i) == '?')
                break;
        buffer.append(s.substring(i1, s.length()));
        return buffer.toString();
    }

    public static void writeRecord(Object store[], String s, byte data[], Object files[])
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        String name = (String)store[0];
        int i = 0;
        int j = 0;
        boolean saveNeeded = false;
        byte bankData[] = null;
        boolean shared = files != null;
        Object handle[] = files != null ? files : openRecordStore(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String key = normalizeName(s);
        try
        {
            if(hasRecord(store, key))
            {
                int i1;
                int k1;
                int k = (i1 = ((Integer)hashtable.get(key)).intValue()) >> 16;
                int l = i1 & 0xffff;
                bankData = readBank(handle, k);
                int l1 = 0;
                do
                {
                    if(l1 >= bankData.length)
                        break;
                    if((j = ((bankData[l1++] & 0xff) << 8) + (bankData[l1++] & 0xff)) == 65535)
                        break;
                    k1 = ((bankData[l1++] & 0xff) << 8) + (bankData[l1++] & 0xff);
                    out.write(j >> 8 & 0xff);
                    out.write(j & 0xff);
                    if(j == l)
                    {
                        i = data.length;
                        out.write(i >> 8 & 0xff);
                        out.write(i & 0xff);
                        out.write(data, 0, i);
                        (new StringBuffer()).append("[DEBUG] index found write new data :").append(i).toString();
                    } else
                    {
                        i = k1;
                        out.write(i >> 8 & 0xff);
                        out.write(i & 0xff);
                        (new StringBuffer()).append("[DEBUG] keep data :").append(i).append(" id ").append(j).toString();
                        out.write(bankData, l1, i);
                    }
                    l1 += k1;
                } while(true);
                writeBank(handle, k, out.toByteArray());
                KeyNormalizedTable cacheTable = (KeyNormalizedTable)store[2];
                Hashtable cache = cacheTable;
                if(!shared)
                {
                    if(!ScriptException.hasCacheRoom(data.length))
                        cache.clear();
                    cache.put(key, data);
                }
            } else
            {
                boolean newBank = false;
                newBank = true;
                int i2 = getMeta(store)[0];
                j = getMeta(store)[1];
                j++;
                if(i2 != 1)
                    if(bankSize(handle, i2) + data.length < currentFlags)
                    {
                        bankData = readBank(handle, i2);
                        out.write(bankData, 0, bankData.length);
                        newBank = false;
                    } else
                    {
                        j = 0;
                    }
                getMeta(store)[1] = j;
                out.write(j >> 8 & 0xff);
                out.write(j & 0xff);
                out.write(data.length >> 8 & 0xff);
                out.write(data.length & 0xff);
                out.write(data, 0, data.length);
                if(newBank)
                {
                    int j2 = appendBank(handle, out.toByteArray(), i2 + 1);
                    getMeta(store)[0] = j2;
                } else
                {
                    writeBank(handle, getMeta(store)[0], out.toByteArray());
                }
                // Index entry: bank << 16 | record id
                int k2 = getMeta(store)[0] << 16 | getMeta(store)[1];
                Object entry = new Integer(k2);
                hashtable.put(key, entry);
                if(files == null)
                {
                    saveNeeded = true;
                }
            }
        }
        catch(Exception exception)
        {
            return;
        }
        finally
        {
            if(!shared)
                closeFile(handle);
        }
        if(saveNeeded)
            saveIndex(store);
        return;
    }

    public static void flush(Object store[])
    {
        saveIndex(store);
    }

    public static int recordSize(Object store[], String s)
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        Object handle[] = openRecordStore((String)store[0]);
        int j;
        try
        {
            int i = 0;
            i = ((Integer)hashtable.get(s)).intValue();
            j = bankSize(handle, i >> 16);
        }
        finally
        {
            closeFile(handle);
        }
        return j;
    }

    // Writes the key index to bank 1: 32 bit entry, 16 bit key length, key; 0xffffffff ends it.
    static void saveIndex(Object store[])
    {
        Hashtable hashtable = (KeyNormalizedTable)store[1];
        Object handle[] = openRecordStore((String)store[0]);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String s;
            int i;
            for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
            {
                byte keyBytes[] = null;
                s = (String)enumeration.nextElement();
                i = ((Integer)hashtable.get(s)).intValue();
                out.write(i >> 24);
                out.write(i >> 16 & 0xff);
                out.write(i >> 8 & 0xff);
                out.write(i & 0xff);
                keyBytes = s.getBytes();
                out.write(keyBytes.length >> 8 & 0xff);
                out.write(keyBytes.length & 0xff);
                out.write(keyBytes, 0, keyBytes.length);
            }

            out.write(255);
            out.write(255);
            out.write(255);
            out.write(255);
            writeBank(handle, 1, out.toByteArray());
        }
        finally
        {
            closeFile(handle);
        }
    }

    private static void loadIndex(Object store[], Object handle[])
    {
        KeyNormalizedTable table = (KeyNormalizedTable)store[1];
        if(table == null)
        {
            table = new KeyNormalizedTable();
            store[1] = table;
        }
        byte indexData[];
        int i = 0;
        try
        {
            indexData = readBank(handle, 1);
            i = 0;
        }
        catch(Exception exception)
        {
            throw new ScriptException(7, exception);
        }
        while(i < indexData.length) 
        {
            int k = ((indexData[i++] & 0xff) << 24) + ((indexData[i++] & 0xff) << 16) + ((indexData[i++] & 0xff) << 8) + (indexData[i++] & 0xff);
            if(k == -1)
                break;
            int l = ((indexData[i++] & 0xff) << 8) + (indexData[i++] & 0xff);
            int i1 = i;
            table.put(new String(indexData, i, l), new Integer(k));
            if(getMeta(store)[0] < k >> 16)
                getMeta(store)[0] = k >> 16;
            if(getMeta(store)[1] < (k & 0xffff))
                getMeta(store)[1] = k & 0xffff;
            i = i1 + l;
        }
    }

    static String getStoreName(Object store[])
    {
        return (String)store[0];
    }

    static int getUsedBytes(Object store[])
    {
        return getMeta(store)[2];
    }

    static void setUsedBytes(Object store[], int i)
    {
        getMeta(store)[2] = i;
    }

    static KeyNormalizedTable getCache(Object store[])
    {
        return (KeyNormalizedTable)store[2];
    }

    // The last slot holds an int[] of metaLength entries.
    private static Object[] newStoreArray(int metaLength, int slots)
    {
        Object store[] = new Object[slots + 1];
        if(metaLength > 0)
            store[slots] = new int[metaLength];
        return store;
    }

    private static int[] getMeta(Object store[])
    {
        return (int[])store[store.length - 1];
    }
}
