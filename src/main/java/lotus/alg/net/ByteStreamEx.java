/*
 * Serializes values into a growable byte array and parses them back from a byte range, using
 * big-endian fixed-width numbers and an int (or short) length before every array and string. A
 * stream is in one mode only: the two capacity constructors allocate writeBuf for writing, and the
 * array constructor sets readBuf for reading. writePos and readPos only ever advance, so values
 * must be read back in exactly the order and with exactly the types they were written.
 * writeValueObject and readValueObject build on these primitives and walk an object's public
 * fields through reflection.
 */
package lotus.alg.net;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.alg.lang.Pair;

/**
 * 不是线程安全。
 * 顺序读。存字节数据。读写都以字节数组作为缓存。
 * 写，可以指定最大长度，会自行增长缓存长度。超过最大长度时抛出异常。
 */
public class ByteStreamEx {
	/** 
	 * 可用于读。
	 * 只读不写用。
	 */
	byte[] readBuf;
	
	
	/** 
	 * 当前读取位置
	 */
	public int getReadCount() { return readPos;}
  
	/** 下次读取起始位置及当前读取位置*/
	int readPos;
	
	/**
	 * 已写字节数
	 * 只使用writeBuf[0...writePos-1]的内容。
	 * readxxx不会影响writePos。
	 * */
	public int getWrittenCount() { return writePos;}

	/** 
	 * 可用于写。
	 * 只写不可读。 
	 */
	byte[] writeBuf;
	
	/**读起始位置*/
	int readStart;
	/**读取结束位置（不含）*/
	int readEnd;

	/** 下次写位置*/
	int writePos;	
	
	/**
	 * Hard cap on writeBuf length; growth that would need more than this throws instead of
	 * allocating.
	 */
	int maxWriteByteCount;	
	
	
	
	/**
	 * 创建可写的流对象，写缓存最大为10MB
	 * @param startSizeForWrite 初始可写入字节数
	 * @throws Exception
	 */
	public ByteStreamEx(int startSizeForWrite) throws Exception
	{
		// 10 MB, i.e. 10485760 bytes.
		maxWriteByteCount= 10*1024*1024;
		if(startSizeForWrite > maxWriteByteCount) {		
			throw new Exception("startSizeForWrite should be small than maxWrittenLen. "+startSizeForWrite+" > "+maxWriteByteCount);
		}		

		// A start size of 0 is allowed; the first write then grows the buffer to exactly the bytes
		// it needs.
		writeBuf=new byte[startSizeForWrite];
	}

	
	
	/**
	 * 创建可写的流对象
	 * @param startSizeForWrite 初始可写入字节数
	 * @param maxWrittenLen 写缓丛最大占有内存
	 * @throws Exception
	 */
	public ByteStreamEx(int startSizeForWrite, int maxWrittenLen) throws Exception
	{
		maxWriteByteCount= maxWrittenLen;
		if(startSizeForWrite > maxWrittenLen) {		
			throw new Exception("startSizeForWrite should be small than maxWrittenLen. "+startSizeForWrite+" > "+maxWrittenLen);
		}		

		writeBuf=new byte[startSizeForWrite];
	}
	
	/**
	 * 读取流对象
	 * @param inputBytesForRead
	 * @param start
	 * @param len
	 */
	public ByteStreamEx(byte[] inputBytesForRead, int start, int len)
	{
		// The caller's array is kept and read in place, so changing it afterwards changes what
		// later reads return.
		readBuf=inputBytesForRead;
		readStart=start;
		// readEnd is exclusive, e.g. start 3 and len 5 expose bytes 3..7.
		readEnd=start+len;
		readPos=readStart;
	}
  
	/**
	 * Mode test used by toByteArray: only the read constructor sets readBuf.
	 */
	public boolean isForRead()
	{
		if(readBuf != null){return true;}
		return false;
	}
  
	/**
	 * Decodes the inverse of write(boolean): byte 0 means true and any other byte means false.
	 */
	public boolean readBoolean() throws Exception	
	{
		_checkReadPos(1);		
		byte d= readBuf[readPos++];
		if(d == 0){return true;}
		return false;
	}
	
	public byte readByte() throws Exception
	{
		_checkReadPos(1);		
		return readBuf[readPos++];
	}
  
	public char readChar() throws Exception
	{
		_checkReadPos(2);		
  	// A char travels as its 16-bit code unit, so the short's sign is dropped by the cast, e.g.
  	// 0xFF01 gives U+FF01.
  	return (char)readShort();
  }
  
	/**
	 * Reads an int count, then that many 2-byte chars.
	 */
	public char[] readChars() throws Exception
	{
		int len= readInt();
		// Rejects a negative or oversized count before allocating, so a corrupt count cannot
		// request a huge array.
		_checkReadCount(len, 2);
		char[] ret= new char[len];
		for(int idx=0; idx < len; idx++) {
			ret[idx]=readChar();
		}
		return ret;
	}
	
 
	
	/**
	 * Copies at most the bytes left before readEnd and returns how many were copied, which may be
	 * fewer than len; callers needing exactly len check the range first.
	 */
	public int readRaw(byte[] outBuf,int start, int len) throws Exception
	{
		int left= readEnd-readPos;
		if(len > left) { len= left; }

		System.arraycopy(readBuf, readPos, outBuf, start, len);
	
		readPos += len;

		return len;
	}
		
	
	private void _checkReadPos(int count) throws Exception
	{
		// The long cast keeps readPos+count from wrapping to a negative int when count is near
		// Integer.MAX_VALUE.
		if(count < 0 || (long)readPos+count> readEnd) {
			throw new Exception("no data in read buffer. need "+count+", has "+(readEnd-readPos));
		}			
	}
	
	/** 检查count个元素（每个至少elemSize字节）是否可从读缓存读取*/
	private void _checkReadCount(int count, int elemSize) throws Exception
	{
		// Done in long because count*elemSize can overflow int, e.g. 0x40000000*4 wraps to 0 and
		// would pass.
		if(count < 0 || (long)count*elemSize > readEnd-readPos) {
			throw new Exception("no data in read buffer. count "+count+", element size "+elemSize+", has "+(readEnd-readPos));
		}
	}
	
	 
	
	/**保留缓存*/
	private void _autoResizeWriteBuf(int newCount) throws Exception
	{
		// Grows only when newCount exceeds the current length; otherwise the buffer is left as is.
		if(newCount > writeBuf.length) {
			// Grows by half at least, e.g. length 10 needing 11 becomes 15, while a jump to 40
			// takes 40 directly.
			int needCount=writeBuf.length* 3/2;
			if(needCount < newCount) {needCount= newCount;}
			
			// The cap is checked against the requested size; the growth stops at the maximum.
			if(newCount > maxWriteByteCount) {
				throw new Exception("write buffer is too large! cur: "+newCount+", max: "+maxWriteByteCount);
			}
			// With cap 12, length 10 and newCount 11, the 15 computed above is cut to 12.
			if(needCount > maxWriteByteCount) {needCount= maxWriteByteCount;}
			
			// Arrays.copyOf keeps the first writePos bytes and zero-fills the rest.
			writeBuf= Arrays.copyOf(writeBuf, needCount);
		}		
	}
	
  public int write(boolean bool) throws Exception
  {
		// Stores true as 0 and false as 1, matching readBoolean.
		return write(bool?(byte)0:(byte)1 );
  }

  public int write(byte b) throws Exception
  {
		int newCount=writePos+1;
		// Must run before indexing writeBuf; it throws when the cap would be exceeded, leaving
		// writePos unchanged.
		_autoResizeWriteBuf(newCount);
   
		writeBuf[writePos]=b;
		writePos= newCount;
   
		return 1;
		  
  }

  /**写入原始字节，不带长度前缀，返回写入字节数*/
	public int writeRaw(byte[] b, int off, int len) throws Exception
	{
		// Zero or negative lengths write nothing and return 0 without touching the buffer.
		if(len <= 0) {return 0;}

		int newCount=writePos+len;
		_autoResizeWriteBuf(newCount);
		System.arraycopy(b, off, writeBuf, writePos,len);
		writePos= newCount;

		return len;
	}

	/**
	 * Returns a fresh copy, so later writes or reads do not alter it.
	 */
	public byte[] toByteArray()
	{
		if(isForRead()) {
			// In read mode only the stream's own range readStart..readEnd is copied.
			return Arrays.copyOfRange(readBuf, readStart, readEnd);
		}
		// In write mode only the written prefix is returned, not the spare capacity.
		return Arrays.copyOf(writeBuf, writePos);		
	}

	
	public int write(short s) throws Exception
	{
		int newCount=writePos+2;
		_autoResizeWriteBuf(newCount);
  
		// Big-endian: the high byte goes first, e.g. 0x1234 becomes 12 34.
		writeBuf[writePos++]= (byte)(s >> 8);
		writeBuf[writePos++]= (byte)(s);
		writePos= newCount;
		return 2;
	}
  
  
  public int write(int i) throws Exception
  {
		int newCount=writePos+4;
		_autoResizeWriteBuf(newCount);
    
		// Most significant byte first, e.g. 258 becomes 00 00 01 02.
		writeBuf[writePos++]= (byte)(i >> 24);
		writeBuf[writePos++]= (byte)(i >> 16);
		writeBuf[writePos++]= (byte)(i >> 8);
		writeBuf[writePos++]= (byte)(i);
		writePos= newCount;
    return 4;
  }
    
  
  /**
   * Eight bytes, most significant first, read back by readLong.
   */
  public int write(long l) throws Exception
  {          
    int newCount=writePos+8;
		_autoResizeWriteBuf(newCount);
    
		writeBuf[writePos++]= (byte)(l >> 56);
		writeBuf[writePos++]= (byte)(l >> 48);
		writeBuf[writePos++]= (byte)(l >> 40);
		writeBuf[writePos++]= (byte)(l >> 32);
		writeBuf[writePos++]= (byte)(l >> 24);
		writeBuf[writePos++]= (byte)(l >> 16);
		writeBuf[writePos++]= (byte)(l >> 8);
		writeBuf[writePos++]= (byte)(l);
		writePos= newCount;     
    return 8;
  }
  
  public int write(float f) throws Exception
  {    
    // Stored as the raw IEEE bits through write(int), so readFloat restores the exact value, NaN
    // payloads included.
    int i= Float.floatToIntBits(f);
    return write(i);
  }
  
  /**
   * Every array writer below uses the same layout: an int count, then the elements; the return is
   * the total bytes, e.g. a short[3] gives 4+6=10.
   */
  public int write(boolean[] data, int start, int len) throws Exception
  {
    // The prefix is len, not the array length, so only data[start..start+len-1] is written.
    int ret= write(len);
    int end= start+len;
    while( start < end ) {
      ret+= write(data[start++]);
    }
    return ret;
  }
  
  public int write(byte[] data, int start, int len) throws Exception
  {
    int ret= write(len);

		// Bytes are copied in bulk rather than one write(byte) at a time.
		ret+= writeRaw(data, start, len);
    return ret;
  }
  
  public int write(short[] data, int start, int len) throws Exception
  {
    int ret= write(len);
    int end= start+len;
    while( start < end ) {
      ret+= write(data[start++]);
    }
    return ret;
  }
  
  /**
   * A char is written as its 16-bit code unit through write(short).
   */
  public int write(char c) throws Exception
  {
	  return write((short)c);
  }

  public int write(char[] data, int start, int len) throws Exception
  {
    int ret= write(len);
    int end= start+len;
    while( start < end ) {
      ret+= write(data[start++]);
    }
    return ret;
  }
  
  public int write(int[] data, int start, int len) throws Exception
  {
    int ret= write(len);
    int end= start+len;
    while( start < end ) {
      ret+= write(data[start++]);
    }
    return ret;
  }
  
  public int write(long[] data, int start, int len) throws Exception
  {
    int ret= write(len);
    int end= start+len;
    while( start < end ) {
      ret+= write(data[start++]);
    }
    return ret;
  }
  
  public int write(float[] data, int start, int len) throws Exception
  {
    int ret= write(len);
    int end= start+len;
    while( start < end ) {
      ret+= write(data[start++]);
    }
    return ret;
  }
  
  /**
   * 
   * @param str
   * @param charset 字符集，为null时使用utf-8
   * @param isSmallStr 为true时长度以short保存，否则以int保存
   * @return
   * @throws Exception
   */
  public int write(String str, String charset, boolean isSmallStr) throws Exception
  {
	  int ret=0;
	  
		// Reading must use the same charset, because the prefix counts encoded bytes, not
		// characters.
		if (charset == null) {
			charset = "utf-8";
		}
		// 宛如二进制流保存
		byte[] bs = str.getBytes(charset);
		// The small form uses a 2-byte prefix and the normal form a 4-byte one; the reader must be
		// told which form was used.
		if (isSmallStr) {
			// The small form holds strings up to 32767 encoded bytes; a longer one would wrap.
			if(bs.length > Short.MAX_VALUE) {
				throw new Exception("string too long for the small form: "+bs.length);
			}
			ret+= write((short) bs.length);
		} else 
		{
			// Example: "ab" in utf-8 takes 4+2=6 bytes.
			ret+= write(bs.length);
		}

		ret+= writeRaw(bs, 0, bs.length);
	  return ret;
  }

  
  /**
   * Each element uses the 4-byte length form in utf-8, matching readStrings.
   */
  public int write(String[] data, int start, int len) throws Exception
  {
    int ret= write(len);
    int end= start+len;
    while( start < end ) {
    	// A null element fails in str.getBytes, after the count and earlier elements are already
    	// written.
    	ret+= write(data[start++], null, false);
    }
    return ret;
  }
  
  ///////////////////read from bytes  
  public short readShort() throws Exception
  {
		// Example: bytes FF 01 give 0xFFFFFF00|0x01, cast to short 0xFF01, which is -255.
		_checkReadPos(2);
		
		// 高位字节左移8位后为int，转short时丢掉高位。
		// 如 ((byte)0xFF << 8)=0xFFFFFF00。
		return (short) ( (readBuf[readPos++]<<8)| (0xFF & readBuf[readPos++]));
  }
  
  /**
   * Reverses write(int): each byte is masked to 0..255 so its sign does not spread into the upper
   * bits, then shifted in.
   */
  public int readInt() throws Exception
  {
		_checkReadPos(4);
		
    int v=0;     
    v |= 0xFF & readBuf[readPos++];
    
    // Three more bytes, four in total, e.g. 00 00 01 02 becomes 258.
    for(int i=0; i < 3; i++) {
	    v <<= 8;
	    v |= 0xFF & readBuf[readPos++];
    }
    return v;
  }
  
  /**
   * Same scheme as readInt over eight bytes; the masked int is non-negative, so widening it to
   * long adds no sign bits.
   */
  public long readLong() throws Exception
  {
		_checkReadPos(8);
		
    long v=0;    
    
    v |= 0xFF & readBuf[readPos++];    
    for(int i=0; i < 7; i++) {
      v <<= 8;
      v |= 0xFF & readBuf[readPos++];
    }
    return v;
  }
  
  public float readFloat() throws Exception
  {
    int i= readInt();
    return Float.intBitsToFloat(i);
  }
  
  /**
   * Each boolean takes one byte, so a count of n needs n bytes left.
   */
  public boolean[] readBooleans() throws Exception
  {
    int len= readInt();
		_checkReadPos(len);
		
    boolean[] ret= new boolean[len];
    for(int idx=0; idx < len; idx++) {
      ret[idx]= readBoolean();
    }
    return ret;
  }
  
  /**
   * Reverses write(byte[],int,int); the range check first means readRaw below copies all len
   * bytes.
   */
  public byte[] readBytes() throws Exception
  {
    int len= readInt();
		_checkReadPos(len);
		
    byte[] ret= new byte[len];
    readRaw(ret, 0, len);
    return ret;
  }
  
  /**
   * The array readers below share one pattern: read the int count, check count*element size
   * against the remaining bytes, then read element by element.
   */
  public short[] readShorts() throws Exception
  {
    int len= readInt();
		_checkReadCount(len, 2);

    short[] ret= new short[len];
    for(int idx=0; idx < len; idx++) {
      ret[idx]= readShort();
    }
    return ret;
  }
  
  
  public int[] readInts() throws Exception
  {
    int len= readInt();
		_checkReadCount(len, 4);

    int[] ret= new int[len];
    for(int idx=0; idx < len; idx++) {
      ret[idx]= readInt();
    }
    return ret;
  }
  
  public long[] readLongs() throws Exception
  {
    int len= readInt();
		_checkReadCount(len, 8);

    long[] ret= new long[len];
    for(int idx=0; idx < len; idx++) {
      ret[idx]= readLong();
    }
    return ret;
  }
  
  public float[] readFloats() throws Exception
  {
    int len= readInt();
		_checkReadCount(len, 4);

    float[] ret= new float[len];
    for(int idx=0; idx < len; idx++) {
      ret[idx]= readFloat();
    }
    return ret;
  }
  
  
  /**
   * 
   * @param charset 字符集，为null时使用utf-8
   * @param isSmallStr 为true时长度以short读取，否则以int读取
   * @return
   * @throws Exception
   */
  public String readString(String charset, boolean isSmallStr) throws Exception
  {
	  // The prefix must use the same form as the writer; mixing the short and int forms misaligns
	  // every later read.
	  int len=0;
	  	if(isSmallStr) { len= readShort(); }
	  	else{len= readInt(); }
	  	
			// A negative length, e.g. a small prefix above 32767 read back as a signed short,
			// fails here as an exception.
			_checkReadPos(len);
	  
			  byte[] bs= new byte[len];
			  readRaw(bs, 0,  len);
			  if(charset == null) {
				  charset="utf-8";
			  }
			  return new String(bs, charset);
  }
  
  /**
   * Each string needs at least its 4-byte prefix, hence the element size of 4 in the check below.
   */
  public String[] readStrings() throws Exception
  {
    int len= readInt();
		_checkReadCount(len, 4);

    String[] ret= new String[len];
    for(int idx=0; idx < len; idx++) {
      ret[idx]= readString(null, false);
    }
    return ret;
  }  
  
  /**
   * Internal type codes used only to choose a branch in the switches below; they are never written
   * to the stream.
   */
  static final int Type_byte=1;
  static final int Type_Byte=2;
  static final int Type_short=3;
  static final int Type_Short=4;
  static final int Type_int=5;
  static final int Type_Integer=6;
  static final int Type_long=7;
  static final int Type_Long=8;
  static final int Type_float=9;
  static final int Type_Float=10;
  static final int Type_double=11;	
  static final int Type_Double=12;	
  static final int Type_byteArray=13;
  static final int Type_shortArray=14;
  static final int Type_intArray=15;
  static final int Type_longArray=16;
  static final int Type_floatArray=17;
  static final int Type_doubleArray=18;
  static final int Type_String=19;
  static final int Type_StringArray=20;
  static final int Type_List=21;
  static final int Type_Pair=22;
  static final int Type_boolean=23;
  static final int Type_Boolean=24;
  static final int Type_booleanArray=25;
  
  static final int Type_char=26;
  static final int Type_Char=27;
  
  static final int Type_charArray=28;
  
  
  /**
   * Keyed by Class.getName(), so primitives and wrappers differ ("int" against
   * "java.lang.Integer") and arrays use JVM names such as "[B".
   */
  static Map<String, Integer> nameToTypeId= new HashMap<String, Integer>();
  
  static {	  
	  nameToTypeId.put(byte.class.getName(), Type_byte);
	  nameToTypeId.put(Byte.class.getName(), Type_Byte);
	  nameToTypeId.put(short.class.getName(), Type_short);
	  nameToTypeId.put(Short.class.getName(), Type_Short);
	  nameToTypeId.put(char.class.getName(), Type_char);
	  nameToTypeId.put(Character.class.getName(), Type_Char);
	  nameToTypeId.put(int.class.getName(), Type_int);
	  nameToTypeId.put(Integer.class.getName(), Type_Integer);
	  nameToTypeId.put(long.class.getName(), Type_long);
	  nameToTypeId.put(Long.class.getName(), Type_Long);
	  nameToTypeId.put(float.class.getName(), Type_float);
	  nameToTypeId.put(Float.class.getName(), Type_Float);
	  nameToTypeId.put(double.class.getName(), Type_double);
	  nameToTypeId.put(Double.class.getName(), Type_Double);
	  nameToTypeId.put(String.class.getName(), Type_String);
	  nameToTypeId.put(String[].class.getName(), Type_StringArray);
	  nameToTypeId.put(List.class.getName(), Type_List);
	  
	  nameToTypeId.put(byte[].class.getName(), Type_byteArray);
	  nameToTypeId.put(short[].class.getName(), Type_shortArray);
	  nameToTypeId.put(char[].class.getName(), Type_charArray);
	  nameToTypeId.put(Short.class.getName(), Type_Short);
	  nameToTypeId.put(int[].class.getName(), Type_intArray);
	  nameToTypeId.put(long[].class.getName(), Type_longArray);
	  nameToTypeId.put(float[].class.getName(), Type_floatArray);
	  nameToTypeId.put(double[].class.getName(), Type_doubleArray);	  
	  nameToTypeId.put(boolean.class.getName(), Type_boolean);
	  nameToTypeId.put(Boolean.class.getName(), Type_Boolean);
	  nameToTypeId.put(boolean[].class.getName(), Type_booleanArray);
	  	  
  }
  

  
  
 
  /**
   * 写入
   * @param obj
   * @return
   * @throws Exception
   */
  public int writeValueObject(Object obj) throws Exception
  {  
	  // Writes a value with no type tag, so the reader must already know the class to pass to
	  // readValueObject.
	  int ret=0;
	  // Primitive codes cannot match here, since getClass() on a boxed value gives its wrapper
	  // class.
	  Integer typeId= nameToTypeId.get(obj.getClass().getName());
	  // Concrete lists such as ArrayList are not in the map by name, so any List is caught here.
	  if(typeId==null&& obj instanceof List ){
		  typeId=Type_List;
	  }
	  if(typeId != null) {
		  switch(typeId) {
		  case Type_Byte:
			  return write(((Byte)obj).byteValue());
		  case Type_Short:
			  return write(((Short)obj).shortValue());  
		  case Type_Char:
			  return write(((Character)obj).charValue());			  
		  case Type_Integer:
			  return write(((Integer)obj).intValue());
		  case Type_Long:
			  return write(((Long)obj).longValue());
		  case Type_Float:
			  return write(((Float)obj).floatValue());
		  case Type_Double:			  
		    throw new Exception("double not supported. use float instead.");
		  case Type_Boolean:
			  return write(((Boolean)obj).booleanValue());
		  case Type_String:
			   return write( (String)obj, null, false);			  
		  // Array cases write the full array with its int count prefix through the matching write
		  // overload.
		  case Type_byteArray: 
		   	{
			  byte[] bs=(byte[]) obj;
			  return write(bs, 0, bs.length);
		   	}
		  case Type_shortArray:
		   	{
			  short[] bs=(short[]) obj;
			  return write(bs, 0, bs.length);
		   	}
		  case Type_charArray:
		   	{
			  char[] bs=(char[]) obj;
			  return write(bs, 0, bs.length);
		   	}			  
		  case Type_intArray:
			{  
			  int[] bs=(int[]) obj;				  
			  return write(bs, 0, bs.length);
			}
		  case Type_longArray:
			{  
			  long[] bs=(long[]) obj;				  
			  return write(bs, 0, bs.length);
			}
		  case Type_floatArray:
			{  
			  float[] bs=(float[]) obj;				  
			  return write(bs, 0, bs.length);
			}
		  case Type_doubleArray:
			   throw new Exception("double[] not supported. use float[] instead.");			  
		  case Type_booleanArray:
			{  
			  boolean[] bs=(boolean[]) obj;				  
			  return write(bs, 0, bs.length);
			}  
		  case Type_StringArray: 
		  {
				String[] bs=(String[]) obj;				  
				return write(bs, 0, bs.length);
		  }
		  // A List is written as an int count plus each element written recursively with no
		  // per-element type tag.
		  case Type_List: {
				List datas= ((List)obj);
				ret+= write(datas.size());
				for(Object data:datas) {
					ret+=writeValueObject(data);
				}
				return ret;
		  }
			  default:
				break;
		  }
	  }
	  
	  
	  // Any other class is written as its public fields in getFields() order; readValueObject
	  // walks the same order, so both sides must use the same class.
	  Field[] fs= obj.getClass().getFields();		
		for (Field f : fs) {
			// Returns 0 only for field types it does not handle, such as List, Pair or nested
			// objects, which the branch below writes recursively.
			int wcount=  write(obj, f);				
			if(wcount == 0) {
				Object val= f.get(obj);	
				
				// Lists are handled here so that a null list becomes count 0 instead of failing.
				if(List.class.isAssignableFrom(f.getType())) {
					if(val != null ) {
						List datas= ((List)val);
						ret+= write(datas.size());
						for(Object data:datas) {
							ret+=writeValueObject(data);
						}
					}else {
						ret+=write(0);
					}	
				}else {
						// Nested object fields have no null marker, so null is rejected.
						if(val == null) 
						{
							throw new Exception(f.getType()+" not support null value.");						
						}
						ret+= writeValueObject(val);
					}
			}else {
				ret+= wcount;
			}							
		}
	  
	  return ret;
  }

  /**
   * Writes one public field of a type listed in nameToTypeId and returns the bytes written; any
   * other type returns 0 for the caller to handle.
   */
  private int write(Object obj, Field f) throws Exception
  {
	  int ret=0;
	  
	  	Integer typeIdOfF= nameToTypeId.get(f.getType().getName());
	  if(typeIdOfF != null) {
		 
		  switch(typeIdOfF) { 			  
		  case Type_byte:
			  ret+= write(f.getByte(obj));
			  break;
		  case Type_Byte:
			{	  
				Object val= f.get(obj);
				// Null wrappers are written as a zero value, so a round trip turns null into 0,
				// false or 0.0.
				if(val== null) {ret+= write((byte)0);break;}
				ret+= write(((Byte)val).byteValue());
			}
				break;
		  case Type_short:
			  ret+= write(f.getShort(obj));				  
			  break;
		  case Type_Short:
			{	  
				Object val= f.get(obj);
				if(val== null) { ret+= write((short) 0); break;}
				ret+= write(((Short)val).shortValue());
			}
			break;
		  case Type_char:
			  ret+= write(f.getChar(obj));
			  break;
		  case Type_Char:
				{	  
					Object val= f.get(obj);
					if(val== null){ret+= write((char)0); break;}
					ret+= write(((Character)val).charValue());
				}
				break;
		  case Type_int:
			  ret+= write(f.getInt(obj));				  
			  break;
		  case Type_Integer:
			  {	  
				Object val= f.get(obj);					
				if(val== null) { ret+= write(0); break;}
				ret+= write(((Integer)val).intValue());
			}
			break;
		  case Type_long:
			  ret+= write(f.getLong(obj));
			  break;
		  case Type_Long:
				{	  
				Object val= f.get(obj);
				if(val== null) { ret+= write((long)0); break;}
				ret+= write(((Long)val).longValue());
			}
				break;
		  case Type_float:
			  ret+= write(f.getFloat(obj));					 
			  break;
		  case Type_Float:
			  {	  
					Object val= f.get(obj);
					// A null Float field is written as 0.0f, four bytes like any other float.
					if(val== null) { ret+=write(0.0f);break;}
					ret+= write( ((Float)val).floatValue());
				}
			  break;
		  case Type_double:
		    throw new Exception("double not supported. use float instead.");
		  case Type_Double:			  
		    throw new Exception("double not supported. use float instead.");
		  case Type_boolean:
			  ret+= write(f.getBoolean(obj));
			  break;
		  case Type_Boolean:
			  {	  
					Object val= f.get(obj);
					// A null Boolean is written as false, that is byte 1.
					if(val== null) { ret+=write(false);break;}
					ret+= write( ((Boolean)val).booleanValue());
				}
			  break;
		  case Type_String:			  
				{	  
					Object val= f.get(obj);
					  // A null String is written as "", a 4-byte zero length, and reads back as ""
					  // rather than null.
					  if(val== null) {
						  ret+= write("",null, false);
						  break;
					  }
					  ret+=write((String)val,null, false);
				}			  
			  break;
		  case Type_booleanArray:			  
			  {	  
				  Object val= f.get(obj);
				  // Null arrays are written as count 0 and read back as empty arrays.
				  if(val== null) { ret+= write(0); break;}
				  boolean[] bs=(boolean[]) val;
				  ret+=write(bs, 0, bs.length);
			  }
			  break;
		  case Type_byteArray:
				{	  
				  Object val= f.get(obj);
				  if(val== null) { ret+= write(0); break;}
				  byte[] bs=(byte[]) val;
				  ret+=write(bs, 0, bs.length);
			  }
				  break;
		  case Type_shortArray:
				{	  
				  Object val= f.get(obj);
				  if(val== null) { ret+=write(0); break;}
				  short[] bs=(short[]) val;
				  ret+=write(bs, 0, bs.length);
			  }
			  break;
		  case Type_charArray:
				{	  
				  Object val= f.get(obj);
				  if(val== null) { ret+= write(0); break;}
				  char[] bs=(char[]) val;
				  ret+=write(bs, 0, bs.length);
			  }
			  break;
		  case Type_intArray:
			{	  
			  Object val= f.get(obj);
			  if(val== null) { ret+=write(0); break;}
			  int[] bs=(int[]) val;
			  ret+=write(bs, 0, bs.length);
			}
			break;
		  case Type_longArray:
			{	  
			  Object val= f.get(obj);
			  if(val== null) { ret+=write(0); break;}
			  long[] bs=(long[]) val;
			  ret+=write(bs, 0, bs.length);
			}
			break;
		  case Type_floatArray:
			{	  
			  Object val= f.get(obj);
			  if(val== null) { ret+=write(0); break;}
			  float[] bs=(float[]) val;
			  ret+=write(bs, 0, bs.length);
			}
			break;
		  case Type_doubleArray:
			    throw new Exception("double[] not supported. use float[] instead.");				  
		  case Type_StringArray:                                                                   
			{	  
			  Object val= f.get(obj);
			  if(val== null) { ret+=write(0); break;}
			  String[] bs=(String[]) val;
			  ret+=write(bs, 0, bs.length);
			}
			break;
 		  // List fields carry the Type_List code yet fall through here and return 0, so
 		  // writeValueObject writes them.
 		  default:
 			break;
		  }
	  }	  
	  
	  return ret;
  }
  
  
  
  /**
   * Reverses writeValueObject for a class known in advance: boxed values, arrays and strings are
   * read directly; other classes are built field by field.
   */
  public <T>  T readValueObject(Class<T> c) throws Exception
  {
	  // Only boxed classes appear here; a primitive Class such as int.class matches no case and
	  // falls through to newInstance.
	  Integer typeId= nameToTypeId.get(c.getName());
	  if(typeId != null) {
		  switch(typeId) {		   			  
		  case Type_Byte:
			  return (T)Byte.valueOf(readByte());
		  case Type_Short:
			  return (T)Short.valueOf(readShort());
		  case Type_Char:
			  return (T)Character.valueOf(readChar());		  
		  case Type_Integer:
			  return (T)Integer.valueOf(readInt());
		  case Type_Long:
			  return (T)Long.valueOf(readLong());
		  case Type_Float:
			  return (T)Float.valueOf(readFloat());
		  case Type_Double:
		    throw new Exception("double not supported. use float instead.");
		  case Type_Boolean:
			  return (T)Boolean.valueOf(readBoolean());
		  case Type_String:
			  return (T)readString(null, false);			  
		  case Type_byteArray: 
			  return (T)readBytes();
		  case Type_shortArray:
			  return (T)readShorts();
		  case Type_charArray:
			  return (T)readChars();			  
		  case Type_intArray:
			  return (T)readInts();
		  case Type_longArray:
			  return (T)readLongs();
		  case Type_booleanArray:
			  return (T)readBooleans();
		  case Type_floatArray:
			  return (T)readFloats();			  
		  case Type_StringArray: 
			  return (T)readStrings();
		  // A bare List cannot be read because its element type is unknown here; lists work only
		  // as fields with a declared element type.
		  case Type_List: {
			  throw new Exception("single List is not supported, only supported List property.");
		  }
		  default:
			  break;
		  }
	  }
	  
	  
	  // Needs an accessible no-argument constructor; fields are then filled in the same
	  // getFields() order the writer used.
	  T ret= c.newInstance();
	  Field[] fs= c.getFields();		
		for (Field f : fs) {
			Type t= f.getType();
			// Field types are always Class objects here, so the cast holds.
			Integer typeIdOfT= nameToTypeId.get(((Class<?>)t).getName());
			if(typeIdOfT==null) {
				// Any List subtype maps to the list branch, which stores an ArrayList, so the
				// field type must accept that.
				if( List.class.isAssignableFrom( (Class<?>) t )) {
					typeIdOfT=Type_List;
				}else if( Pair.class.isAssignableFrom( (Class<?>) t )){
					typeIdOfT= Type_Pair;
				}					
			}
			if(typeIdOfT != null) {
			 switch(typeIdOfT) { 			 
			  case Type_byte:
				  f.setByte(ret, readByte());				  
				  break;
			  case Type_short:
				  f.setShort(ret, readShort());				  
				  break;
			  case Type_char:
				  f.setChar(ret, readChar());				  
				  break;
			  case Type_int:
				  f.setInt(ret, readInt());				  
				  break;
			  case Type_long:
				  f.setLong(ret, readLong());				  
				  break;
			  case Type_float:
				  f.setFloat(ret, readFloat());			  
				  break;
			  case Type_double:
			    throw new Exception("double not supported. use float instead.");
			  case Type_boolean:
				  f.setBoolean(ret, readBoolean());				  
				  break;
			   case Type_List: {
				   // The field must be declared with a concrete element class such as
				   // List<Integer>; a raw List or a wildcard fails these casts.
				   t= ((ParameterizedType)f.getGenericType()).getActualTypeArguments()[0];				
					int count= readInt();			
					// A negative count can only come from corrupt input and is rejected before
					// allocating.
					if(count < 0) {
						throw new Exception("invalid list count: "+count);
					}
					// Initial capacity is capped by the remaining bytes, so a huge count cannot
					// preallocate a huge list; reading still fails once the data runs out.
					List ls= new ArrayList(Math.min(count, readEnd-readPos));
				
					Class<?> classOfT= (Class<?>) t;
					for(int idx=0; idx < count; idx++) {    				
						Object obj= readValueObject(classOfT);
						ls.add(obj);
					}
					f.set(ret, ls);
					
				   break;
   				}
		        case Type_Pair:{
		           	Type[] ts= ((ParameterizedType)f.getGenericType()).getActualTypeArguments();		           	
		        	// Reads the first value, then the second, in declaration order of the type
		        	// arguments.
		        	Pair ps= new Pair(readValueObject((Class)ts[0]), readValueObject((Class)ts[1]));       
		        	f.set(ret, ps);
		        	break;
		        }
		         default:
		        	 // Wrapper, String and array fields arrive here and are read by a recursive
		        	 // call with the field's class.
		        	 f.set(ret, readValueObject( (Class)t) );
		        	 break;
			 }				  
			}else {
		        	// Nested object fields are read recursively as whole objects.
		        	f.set(ret, readValueObject( (Class)t) );
		    }
		}

	  return ret;
  }
  
}
