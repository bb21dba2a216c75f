/*
 * Reads values one after another from a byte array, with index as a cursor that each read advances
 * by the size it consumes. Numbers decode big-endian through ByteConverter, and readAvailable lets
 * a caller check that enough bytes remain before a read.
 */
package utils;

public class BytesReader {
    protected byte[] mBytes;

    protected int index = 0;

    public BytesReader(byte[] bytes){
        // Keeps the caller's array rather than a copy, so later changes to it are seen by reads.
        mBytes = bytes;
    }

    public int readInt(){
        int r= ByteConverter.bytesToInt(mBytes,index);
        // The cursor advances by 4 even when too few bytes remained and 0 was returned.
        index+=4;
        return r;
    }

    /**
     * Reads a 3-byte big-endian unsigned integer.
     * @return the value read
     */
    public int readInt3(){
        // Unlike the other numeric reads this has no length check, so reading past the end throws
        // ArrayIndexOutOfBoundsException.
        int r= (((mBytes[index] & 0xFF) << 16))|
                (((mBytes[index+1] & 0xFF) << 8))|
                ((mBytes[index+2] & 0xFF));
        index+=3;
        return r;
    }

    public long readLong(){
        long r = ByteConverter.bytesToLong(mBytes,index);
        index+=8;
        return r;
    }

    public byte readByte(){
        byte r= mBytes[index];
        index+=1;
        return r;
    }

    public short readShort(){
        short r= ByteConverter.bytesToShort(mBytes,index);
        index+=2;
        return r;
    }

    /**
     * Copies from srcPos rather than from the cursor, yet still advances the cursor by size.
     */
    public byte[] readBytes(int srcPos,int size){
        byte[] r= new byte[size];
        System.arraycopy(mBytes, srcPos, r, 0,size);
        index+=size;
        return r;
    }

    public String readString(){
        // The layout is a 4-byte big-endian length followed by that many bytes, decoded with the
        // platform default charset.
        int len = readInt();
        byte[] temp = new byte[len];
        System.arraycopy(this.mBytes, this.index, temp, 0,len);
        index+= len ;
        return new String(temp);
    }

    public boolean readAvailable(Class clazz){
        boolean r = false;
        if(clazz.equals(Short.class)){
            // The cursor must leave room for the type's width: with 10 bytes and index 6, Integer
            // passes (6 <= 6) but Long fails; any other class checks for a single byte.
            if(this.index<=this.mBytes.length -2){
                r = true;
            }
        }
        else if(clazz.equals(Integer.class)){
            if(this.index<=this.mBytes.length -4){
                r = true;
            }
        }
        else if(clazz.equals(Long.class)){
            if(this.index<=this.mBytes.length - 8){
                r = true;
            }
        }
        else{
            if(this.index<=this.mBytes.length - 1){
                r = true;
            }
        }
        return r;
    }

    public void reset(){
        this.index = 0;
    }

    public int getBytesLenght(){
        return mBytes.length;
    }

    public int getIndex(){
        return index;
    }
}
