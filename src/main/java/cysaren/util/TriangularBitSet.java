package cysaren.util;

import java.io.Serializable;

/**
 *  A triangular matrix of bits.  Works like BitSet but treats the
 *  matrix as symmetric so that the pair (i,j) is the same as the pair (j,i).
 *  Row/col values may be entered in any order.
 *
 *@see    java.util.BitSet
 */
public final class TriangularBitSet implements Cloneable, Serializable {
    private int[] bits;
    private int size;
    /**
     * The number of bits in a word.
     */
    private static final int BITS_PER_INT = 32;
    /**
     * Used to calculate word which contains a given bit.
     */
    private static final int INT_SHIFT = 5; // log_2(BITS_PER_INT)
    
    public TriangularBitSet(int size){
        this.size=size;
        // Sizes 0 and 1 have no pairs, so bits stays null. Every get, set or clear then fails in
        // index, because j >= size.
        if(size<2){
            if(size<0)
                throw new NegativeArraySizeException();
            return;
        }
        // The highest index belongs to pair (size-2, size-1). For size 4 that is 3*2/2+2 = 5, so 6
        // bits fit in one word. A negative result means int overflow.
        int nbits=index(size-1,size-2);
        if(nbits<0)
            throw new Error("long indices needed for TriangularBitSet("+size+")");
        bits=new int[word(nbits)+1];
    }
    /**
     * main - a simple test harness.
     */
    public static void  main(String[] argv) {
        // Runs without end, checking the last pair of each size until one fails.
        for (int size=0; ; ++size) {
            System.out.println("TriangularBitSet(" + size + ")");
            TriangularBitSet a = new TriangularBitSet(size);
            int i=size-2;
            int j=size-1;
            if(i>=0){
                a.set(i,j);
                if(!a.get(j,i))
                    throw new Error("didn't set");
            }
        }
    }
    public int getSize(){
        return size;
    }
    private int index(int row, int col) {
        int i,j;
        if(row<col){
            i=row;
            j=col;
        }else if(col<row){
            i=col;
            j=row;
        }else
            throw new IndexOutOfBoundsException(row+" = "+col);
        if(i<0)
            throw new IndexOutOfBoundsException(i+" < 0");
        if(j>=size)
            throw new IndexOutOfBoundsException(j+" >= "+size);
        // Row j starts after 0+1+...+(j-1) = j(j-1)/2 bits, so pair (1,3) maps to 3+1 = 4.
        return  ((j*(j-1))>>1)+i;
    }
    /**
     * Given a bit index, return word index containing it.
     */
    private int word(int n){
        return n >> INT_SHIFT;
    }
    /**
     * Given a bit index, return the mask selecting it within its word.
     */
    private int mask(int n) {
        // For a non-negative n, n & 0x1F equals n % 32.
        return 1 << ( n & 0x1F);
    }
    public boolean get(int row, int col) {
        int idx=index(row,col);
        return (bits[word(idx)] & mask(idx)) != 0;
    }
    public void set(int row, int col) {
        int idx=index(row,col);
        bits[word(idx)] |= mask(idx);
    }
    public void clear(int row, int col) {
        int idx=index(row,col);
        bits[word(idx)] &= ~mask(idx);
    }
    public boolean equals(Object o) {
        if(o==null)
            return false;
        if(!(o instanceof TriangularBitSet))
            return false;
        TriangularBitSet that=(TriangularBitSet) o;
        if(this.size!=that.size)
            return false;
        // bits is null for sizes below 2
        for(int i=0;bits!=null && i<bits.length;++i)
            if(this.bits[i]!=that.bits[i])
                return false;
        return true;
    }
    public String toString(){
        StringBuffer buf=new StringBuffer();
        buf.append("{");
        // Each pair prints once, smaller index first, e.g. {(0,2),(1,3)}.
        for(int i=0,first=1;i<size;++i)
            for(int j=i+1;j<size;++j)
                if(get(i,j)){
                    if(first==1)
                        first=0;
                    else
                        buf.append(",");
                    buf.append("(");
                    buf.append(i);
                    buf.append(",");
                    buf.append(j);
                    buf.append(")");
                }
        buf.append("}");
        return buf.toString();
    }
}
