/*
 * Collects typed values for a two-vertex drawable into a growable byte buffer through a
 * DataOutputStream. finishData must be called after the last dataAdd so that the bytes are
 * attached as the drawable's info buffer.
 */
package edu.garvodor.hcs.ppw.exports;

import base.drawable.Category;
import base.drawable.Primitive;
import base.io.BufArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

// Primitive carrying an info buffer: values are written with the
// dataAdd methods and attached to the drawable by finishData().

public
class PrimitiveWithData extends Primitive
{
   BufArrayOutputStream  barray;
   DataOutputStream      dos;
    
    public PrimitiveWithData( Category c ) {
        // The 2 is the vertex count. The buffer starts at 4 bytes and is wrapped by the stream
        // that every dataAdd method writes to.
        super( c, 2 );
        barray = new BufArrayOutputStream( 4 );
        dos = new DataOutputStream( barray );
    }
    
    /**
     * A write failure prints a warning and drops that value. Later adds still go ahead, which can
     * shift how the following values are read.
     */
    public void dataAddInt( int i ) {
        try { dos.writeInt( i ); }
        catch ( IOException err )
            { System.err.println( "Warning: " );
        err.printStackTrace();
            }
    }
    
    public void dataAddString( String s ) {
        // writeUTF writes a two-byte length before the modified UTF-8 bytes.
        try { dos.writeUTF( s ); }
        catch ( IOException err )
            { System.err.println( "Warning: " );
        err.printStackTrace();
            }
    }
    
    public void dataAddFloat( float f ) {
        try { dos.writeFloat( f ); }
        catch ( IOException err )
            { System.err.println( "Warning: " );
        err.printStackTrace();
            }
    }
    
    public void finishData() {
        setInfoBuffer( barray.getByteArrayBuf() );
    }
}
