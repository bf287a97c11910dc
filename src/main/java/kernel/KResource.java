package kernel;

import animation.Animation;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Class store custom file pak format  */
public final class KResource {

    private static final int LIST_SIZE = 600;
    private static final int HASH_MAP_MAX_SIZE = 400;
    /** Resource cache.   */
    private static KRes[] hashMap = new KRes[ LIST_SIZE ];

    private static int[] hashMapID = new int[ LIST_SIZE ];

    /** Store bucket indexs.   */
    private static final int BUCKET_EMPTY_LIST_SIZE  = LIST_SIZE - HASH_MAP_MAX_SIZE;
    private static short[] bucketEmptyList = new short[ BUCKET_EMPTY_LIST_SIZE ];
    /** Bucket top stack offset  */
    private static short bucketEmptyListStackTop;
    /** Bucket bottom stack offset */
    private static short bucketEmptyListStackBottom;

    //=========================================================================//
    // List loader data
    //=========================================================================//
    private static byte loaderStatus = 100;

    private static int nObjToLoad;
    private static int nLoadedObj;

    /** List of already loaded resources */
    private static Vector resQueue = new Vector();
    /** List of Resource Lists (int[]) to be loaded. */
    private static Vector LoadingLists = new Vector();

    private static KFileBuffer[] pakCache = new KFileBuffer[ 3 ];
    private static byte[]  pakCacheID = new byte[ 3 ];
    private static short[] iPakUsage = new short[ 3 ];

    /**
     * Store an object in the hashmap. On collision, or for lists and
     * user resources, a slot from the bucket list is used.
     *
     * @param resObject object to store
     * @param resID resource id (not bucket position)
     *
     * @return KRes object.
     */
    private static KRes addObject( Object resObject, int resID ) {
        short hash_index = hashFormula( resID );
        // Ids 0xFFFE (lists) and 0xFFFD (anonymous resources) never use the hashed slot, so they
        // cannot be found by id later.
        if( hashMap[ hash_index ].ro_hHandle != -1 || resID == 0xFFFE || resID == 0xFFFD ) {
            //then collision occur or KRes object is used
            if( ( resID & 0xFFFF ) >= 0xFFFD) {
                //find a place in the bucket;
                hash_index = bucketEmptyList[ bucketEmptyListStackBottom ++ ];
            } else {
                //find a place in the bucket;
                hash_index = bucketEmptyList[ bucketEmptyListStackTop -- ];
            }
        }
        // The handle is the slot index, so releaseRes can index hashMap directly.
        hashMap[ hash_index ].ro_hHandle = hash_index;
        hashMap[ hash_index ].ro_ref = resObject;
        hashMap[ hash_index ].ro_count = 1;
        hashMapID[ hash_index ] = resID;
        return hashMap[ hash_index ];
    }

    private static short findResById( int resID ) {
        short hash_index = hashFormula( resID );
        // List entries are never looked up, since many lists share the id 0xFFFE.
        if( resID != 0xFFFE ) {
            if( hashMapID[ hash_index ] == resID ) {
                return hash_index;
            }
            // Only the overflow slots 400..599 are scanned after a miss on the hashed slot.
            for( short i = LIST_SIZE - 1; i >= HASH_MAP_MAX_SIZE; i-- ) {
                if( hashMapID[ i ] == resID ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Hashmap formula */
    private static final short hashFormula( int resId ) {
        // Example: id 0x0C05 gives 5 + 3 + 0 = 8, slot 8; the result is always 0..399.
        return (short) ( ( ( ( resId & 0x3FF ) + ( ( resId >> 10 ) & 0x3F ) + ( resId >> 16 ) ) % HASH_MAP_MAX_SIZE ) );
    }

    /** Return the KRes at the position pos. */
    private static KRes getResObject( int pos ) {
        if( pos < LIST_SIZE && pos >= 0 ) {
            return hashMap[ pos ];
        } else {
            return null;
        }
    }

    //=================================================================//
    //  INTERFACE FUNCTIONS
    //=================================================================//

    /**
     * Release a resource with a given handle.
     * A list also releases all of its elements.
     *
     * @param hRO handle of resource (slot position)
     *
     * @return null
     */
    public static final KRes releaseRes( int hRO ) {
        KRes ro = hashMap[ hRO ];
        if( ro.ro_ref == null ) {
            return null;
        }
        // special way for list;
        if( hRO >= HASH_MAP_MAX_SIZE ) {
            // Entries of a list were replaced by handles in loadList, so each is released by
            // handle here.
            if( hashMapID[ hRO ] == 0xFFFE ) {
                //release all element in list;
                for( int i = ( (int[]) ro.ro_ref ).length - 1; i >= 0; i-- ) {
                    releaseRes( ( (int[]) ro.ro_ref )[ i ] );
                }
            }
        }
        // A slot is freed only when its last reference goes; earlier releases just lower the
        // count.
        if( -- ro.ro_count <= 0  ) {

            int mID = 0xFFFF & hashMapID[ hRO ];

            hashMapID[ hRO ] = 0xFFFF;
            ro.ro_ref = null;
            ro.ro_hHandle = -1;
            // Slots below 400 are hashed slots and go back to no stack; bucket slots return to the
            // stack end they came from.
            if( hRO >= HASH_MAP_MAX_SIZE ) {
                // free space in the Bucket list;
                if( mID >= 0xFFFD ) {
                    bucketEmptyListStackBottom --;
                    bucketEmptyList[ bucketEmptyListStackBottom ] = ( short ) hRO;
                } else {
                    bucketEmptyListStackTop ++;
                    bucketEmptyList[ bucketEmptyListStackTop ] = ( short ) hRO;
                }
            }
        }
        return null;
    }

    /** Init resource manager. */
    public static final void init() {
        nObjToLoad = 0;
        nLoadedObj = 0;

        // Top starts at 199 and bottom at 0, so both ends begin on the same 200-entry stack.
        bucketEmptyListStackTop = BUCKET_EMPTY_LIST_SIZE - 1;
        bucketEmptyListStackBottom = 0;
        for( short i = LIST_SIZE - 1; i >= 0; i-- ) {
            hashMap[ i ] = new KRes();
            hashMapID[ i ] = 0xFFFF;
        }

        for( short i = BUCKET_EMPTY_LIST_SIZE - 1; i >= 0; i-- ) {
            // Stack entry i holds slot 599 - i, so both ends hand out slots within 400..599.
            bucketEmptyList[ i ] = (short) ( LIST_SIZE - i - 1 );
        }

        //clear all record;
        for( int i = 0; i < 3; i++ ) {
            pakCache[ i ] = null;
            iPakUsage[ i ] = -1;
            pakCacheID[ i ] = -1;
        }
    }

    /**
     * Return a loaded KRes.
     *
     * @return KRes object or null if there is no KRes.
     */
    public static final KRes dequeueRes() {
        KRes res = null;
        if( resQueue != null ) {
            if( resQueue.size() == 0 ) {
                // An empty queue is replaced by a new one, which the next loadList fills.
                resQueue = new Vector();
            } else {
                res = (KRes) resQueue.firstElement();
                resQueue.removeElementAt(0);
            }
        }
        return res;
    }

    /**
     * Load a list of resource.
     *
     * @param  rList - int[] which store ids of res to load.
     *
     * @return KRes - the KRes of an preload List
     */
    public static final KRes loadList( int[] rList ) {
        // The caller's array is copied because its ids are overwritten with handles below.
        int []copyOfRList = new int[ rList.length ];
        System.arraycopy( rList, 0, copyOfRList, 0, rList.length );
        KRes listKRes = addObject( copyOfRList, 0xFFFE );

        KRes loadedRO;
        nObjToLoad += rList.length;
        LoadingLists.addElement( listKRes.ro_ref );
        while( LoadingLists.size() != 0 ) {
            int[] respList = (int[]) LoadingLists.firstElement();
            LoadingLists.removeElementAt(0);
            LoadingLists.ensureCapacity(LoadingLists.size() + respList.length);
            for( int i = 0; i < respList.length; i++ ) {
                loadedRO = load(respList[i], 126);
                nLoadedObj ++;
                resQueue.addElement(loadedRO);
                // ids in the list are replaced by handles
                respList[i] = loadedRO.ro_hHandle;
                // Progress is a percentage; both counts are reset once it reaches 100.
                loaderStatus = (byte)( nLoadedObj * 100 / nObjToLoad );
            }
        }
        if(loaderStatus == 100) {
            nObjToLoad = 0;
            nLoadedObj = 0;
        }

        return listKRes;
    }

    /**
     * Load a res from the specified path to
     * a KRes object.
     *
     * @param fName - name of the file to load
     * @param dataType - data type to load of resource
     *
     * @return KRes - the KRes of an resource specified
     */
    public static final KRes load( String fName, int dataType ) {
        KFileBuffer fBuffer = new KFileBuffer( fName );
        KRes retObj;
        Image img;
        byte[] bArr;
        KFont kFont;
        switch( dataType ) {
            case 1:
                img = Image.createImage( fBuffer.getData(), fBuffer.m_start, fBuffer.getLength() );
                retObj = addObject(img, 0xFFFD);
                break;
            case 5:
            case 126:
            case 127:
                bArr = fBuffer.getByteArray();
                retObj = addObject(bArr, 0xFFFD);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 125:
                retObj = addObject(fBuffer, 0xFFFD);
                break;
            case 3:
                kFont = new KFont(fBuffer);
                retObj = addObject(kFont, 0xFFFD);
                break;
            default:
                retObj = null;
        }
        return retObj;
    }

    /**
     * Load a resource by a code whose upper 16 bits hold the id
     * of a header resource and lower 16 bits the pak entry.
     *
     * @param resCode - resource code
     * @param dataType - data type to load
     *
     * @return KRes of the loaded resource
     */
    public static final KRes load( int resCode, int dataType ) {
        Object resObj = null;
        // Codes with no upper 16 bits are plain ids and go through the short overload.
        if( ( resCode & 0xFFFF0000 ) == 0x0000 ) {
            return load( (short)resCode, dataType );
        }
        KFileBuffer fBuffer;
        if( dataType == 126 || dataType == 127 ) {
            //resolve data type
            fBuffer = loadFileBufferFromPak( (byte)( (resCode&0xFFFF) >> 10), (short)( resCode&0x03FF ) );
            resObj = fBuffer;
            dataType = fBuffer.readByte();
        }
        switch( dataType ) {
            case 1:
                int headerID = resCode >> 16;
                int resID = resCode & 0xFFFF;

                // Load image data, set to buffer.
                fBuffer = loadFileBufferFromPak( (byte)( resID >> 10), (short)( resID & 0x03FF ) );

                KRes mainImageRes = load((short) headerID, 6);
                byte[] headerData = (byte[]) mainImageRes.ro_ref;

                // Offset +1 due to the datatype in byte 0;
                fBuffer.m_start ++;
                // m_start was moved past the type byte, so position 0 is now the first data byte.
                fBuffer.Seek(0);
                byte[] imgData = fBuffer.readBytes(0, 0, null);

                // The header bytes are written at offset 41 of the image data, overwriting that
                // range.
                System.arraycopy(headerData, 0, imgData, 41, headerData.length);

                resObj = Image.createImage( imgData, 0, imgData.length );
                releaseRes(mainImageRes.ro_hHandle);
                break;
            default:
                break;
        }
        if( resObj == null ) {
            return load( (short)resCode, dataType );
        }
        KRes retObj;
        // The full 32-bit code is the cache key, so the same entry under another header is a
        // distinct resource.
        short slotID = findResById( resCode );
        if( slotID == -1 ) {
            retObj = addObject( resObj, resCode );
        } else {
            retObj = getResObject( slotID );
            retObj.ro_count ++;
        }
        return retObj;
    }

    /** Load a resource data based on resource id. */
    public static final KRes load( short fID, int dataType ) {
        Object retObj = null;
        KRes fObj;
        short slotID = findResById(fID);
        if( slotID == -1 ) {
            Image img;
            KFileBuffer fBuffer = null;
            System.gc();
            Runtime runTime = Runtime.getRuntime();
            runTime.freeMemory();
            int mDataType = dataType;
            short mScrID = fID;
            int type;
            boolean switchFile = false;
            // Fonts are built from a null buffer here; no pak entry is read for type 3.
            if( dataType == 3 ) {
                type = mDataType;
            } else {
                fBuffer = loadFileBufferFromPak( (byte)( mScrID >> 10), (short)( mScrID & 0x03FF ) );
                if( mDataType == 126 ) {
                    type = fBuffer.readByte();
                    fBuffer.m_start ++;
                    // Type 9 redirects: the next byte is the real type and a short gives the
                    // target entry.
                    if( type == 9 ) {
                        type = fBuffer.readByte();
                        switchFile = true;
                    }
                } else {
                    type = fBuffer.readByte();
                    fBuffer.m_start ++;
                    // Type 127 is read as a raw byte array, the same as type 5.
                    if( type == 127 ) {
                        type = 5;
                    }
                    if( type == 9 ) {
                        type = fBuffer.readByte();
                        switchFile = true;
                    }
                }
                if( switchFile ) {
                    // the data lies in another entry of the pak file.
                    mScrID = fBuffer.readShort();
                    // m_start is reset so the entry table is read from the start of the shared pak
                    // data.
                    fBuffer.m_start = 0;
                    fBuffer = loadFileBufferFromPak( fBuffer, (short) (mScrID & 0x03FF) );
                    fBuffer.m_start ++;
                    fBuffer.Seek( 0 );
                }
            }
            switch( type ) {
                case 1:
                    img = Image.createImage( fBuffer.getData(), fBuffer.m_pos, fBuffer.getLength() );
                    retObj = img;
                    break;
                case 7:
                case 8:
                case 10:
                case 11:
                case 125:
                    // make a new buffer object for this resource
                    retObj = new KFileBuffer( fBuffer, 0, fBuffer.getLength() );
                    break;
                case 4:
                    retObj = new Animation( fBuffer, mScrID );
                    break;
                case 3:
                    retObj = new KFont( fBuffer );
                    break;
                case 5:
                case 6:
                    retObj = fBuffer.getByteArray();
                    break;
                case 126:
                    retObj = fBuffer.getData();
                    break;
                default:
                    retObj = null;
            }
            System.gc();
            runTime.freeMemory();
            fObj = addObject( retObj, fID );
        } else {
            fObj = getResObject( slotID );
            // we have to include special way for animation;
            fObj.ro_count ++;
            // Animations keep their own image counts, which must rise with each reuse.
            switch( dataType ) {
                case 4:
                    ( (Animation) fObj.ro_ref ).incImageRefCount();
                    break;
            }
        }
        return fObj;
    }

    /** Add user resource   */
    public static final KRes addUserResource( Object o ) {
        return addObject( o, 0xFFFD );
    }

    /**
     * Create a new fileBuffer from pakID. Up to 3 pak files
     * are kept in a cache.
     *
     * @param pakID
     * @param entryID - id of the entry in pack file.
     *
     * @return the KFileBuffer for this entry.
     */
    private static final KFileBuffer loadFileBufferFromPak( byte pakID, short entryID ) {
        KFileBuffer newPak = null;
        for( int i = 0; i < 3; i++ ) {
            if( pakCacheID[ i ] == pakID ) {
                newPak = pakCache[ i ];
                iPakUsage[ i ] ++;
                break;
            }
        }
        if( newPak == null ) {
            int idx = 0;
            for( int i = 2; i >= 0; i-- ) {
                // Picks the least used cache slot; ties favour the lowest index, and -1 marks
                // never used.
                if( iPakUsage[ i ] <= iPakUsage[ idx ] ) {
                    idx = i;
                }
            }
            pakCache[ idx ] = new KFileBuffer(pakID + ".pak");
            pakCacheID[ idx ] = pakID;
            iPakUsage[ idx ] = 1;
            newPak = pakCache[ idx ];
        }
        return loadFileBufferFromPak(newPak, entryID);
    }

    /**
     * Abstract way to get a new FileBuffer from pack file.
     * IMPORTANT: the new buffer keeps only pointer to byte_array.
     * If after get, byte_array is modified, the member data in fileBuffer also change.
     */
    public static final KFileBuffer loadFileBufferFromPak( KFileBuffer pakFile, short entryID ) {
        // The header is a 2-byte entry count and then 4 bytes per entry, holding two ints read as
        // offset and length.
        pakFile.Seek((entryID << 2) + 2);
        int offset = pakFile.readInt();
        int length = pakFile.readInt();
        return new KFileBuffer(pakFile.getData(), offset, length);
    }

    /**
     * Get the number of entries in pakFile
     * IMPORTANT: file position not changed
     */
    public static final int getNumberPakEntries( KFileBuffer pakFile ) {
        int pos = pakFile.Tell();
        short numberEntries = pakFile.readShort();
        pakFile.Seek( pos );
        return numberEntries;
    }

    /**
     * Create an image from the rest of the file buffer.
     * IMPORTANT: fBuffer's m_pos is moved to buffer end
     */
    public static final KRes createImage( KFileBuffer fBuffer ) {
        Image res = null;
        // Everything from the current position to the end is taken as image data.
        int byteArrLen = fBuffer.m_end - fBuffer.m_pos;
        try {
            res = Image.createImage( fBuffer.m_data, fBuffer.m_pos, byteArrLen );
        } catch( Exception e ) {
            // A buffer that fails to decode still yields an image, so callers always get a KRes.
            res = KGraphics.createImage(1);
        }
        fBuffer.m_pos += byteArrLen;
        return addObject(res, 0xFFFD);
    }
}
