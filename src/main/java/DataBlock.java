//  Class: DataBlock.
//  Purpose: contains game data block.
public final class DataBlock
{
    // Integer property.
    public int size;        
    // Short properties.
    public short left;      
    public short top;       
    public short right;     
    public short bottom;    
    public short depth;     
    // Byte array properties.
    public byte[] keyData;  
    public byte[] iv;       
    public byte[] mac;      

    public DataBlock()
    {
        // Each array starts at 4 bytes.
        this.keyData = new byte[4];
        this.iv = new byte[4];
        this.mac = new byte[4];
    }

    // Releases the byte arrays.
    public final void clear()
    {
        // After clear the arrays are null, and any use before they are reassigned throws
        // NullPointerException.
        this.keyData = null;
        this.iv = null;
        this.mac = null;
    }
}
