/*
 * Collects characters in a growing char array and returns them as a String; strings, Latin-1 bytes
 * and decimal ints are all appended one char at a time through append(char). Since h is only ever
 * set to 0, the contents always begin at index 0.
 */
package com.ralvidor.util;

public final class CircularCharBuffer
{
    public char data[];
    private int capacity;
    
    /**
     * h indexes the first char and t the last, so size() is t - h + 1; t of -1 means empty.
     */
    private int h;
    private int t; 
    
    public CircularCharBuffer()
    {
        this( 32 );
    }
    
    public CircularCharBuffer( int defaultCapacity )
    {
        this.capacity = defaultCapacity;
        this.data = new char[ capacity ];
        this.h = 0;
        this.t = -1;
    }
    
    public final int size()
    {
        return (t - h + 1);
    }
    
    /**
     * Copies the live chars to the start of the new array and resets h to 0.
     */
    private void resize( int newCapacity )
    {
        char[] newData = new char[ newCapacity ];
        int size;
        
        if( (size = size()) == 0 )
        {
            t = -1;
        }
        else if( h <= t )
        {
            int copyLength = Math.min( size, capacity - h );
            System.arraycopy( data, h, newData, 0, copyLength );
            t = copyLength - 1;
        }
        else if( h > t && newCapacity > capacity )
        {
            int copyLength = capacity - h;
            System.arraycopy( data, h, newData, 0, copyLength );
            System.arraycopy( data, 0, newData, copyLength, size - copyLength );
            t = size - 1;
        }
        
        h = 0;
        
        data = newData;
        capacity = newCapacity;
    }
    
    public final String toString()
    {
        return new String( data, 0, size() );
    }
    
    public final void clear()
    {
        h = 0;
        t = -1;
    }
    
    public final void append( char val )
    {
        int size;
        
        // check for resize
        if( (size = size()) == capacity )
        {
            // Grows by half, with capacity + 1 as a floor so small sizes still grow: 32 becomes
            // 48, 1 becomes 2, 0 becomes 1.
            int newCapacity=Math.max( (capacity*3)>>1, capacity + 1 );
            resize( newCapacity );
            size = size();
        }

        if( size < capacity )
        {
            data[ ++t ] = val;
            if( t == capacity )
                t = -1;
        }
    }
    
    public final void append( String val )
    {
        int len = val.length();
        for( int i=0; i<len; i++ )
            append( val.charAt( i ) );
    }

    public final void append( byte[] data, int offset, int length )
    {
        // Masking with 0xFF maps each byte to 0–255, so byte -1 appends char 255.
        for( int i=0; i<length; i++ )
            append( (char)(data[ offset + i ] & 0xFF) );
    }
    
    // scratch space for the decimal digits of an int, least significant first
    private char[] digits = new char[16];

    public final void append( int value )
    {
        int rem=0, i=0;
        // Negating as a long keeps Integer.MIN_VALUE positive, as 2147483648.
        long d=( value < 0 ? -(long)value : value );
        // Digits are stored least significant first, then appended in reverse after any sign: -305
        // stores 5, 0, 3 and appends "-305".
        rem = (int)(d % 10);
        digits[i++]= (char)('0'+rem);
        
        d -= rem;
        while( d > 0 && i<16 )
        {
            d = (d/10);
            digits[i++] = (char)('0'+(d%10));
            d -= (d%10);
        }
        
        if( value < 0 )
            append( '-' );
        
        for( i--; i>=0; i-- )
            append( digits[i] );
    }
    
    public final void set( int offset, char val )
    {
        int o;
        int size;
        
        // The offset counts from h; positions at or past capacity are pulled back by the current
        // size.
        o = h + offset;
        size = size();
        
        while( o >= capacity )
        {
            o -= size;
        }
        
        data[ o ] = val;
    }
}
