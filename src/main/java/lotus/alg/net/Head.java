/*
 * Holds a message header: sequence number, type id, version, success flag, text, compression flag.
 */
package lotus.alg.net;

import java.io.Serializable;

public class Head implements Serializable{
	public Head(){
		
	}	
	public long seqno;
	
	public int typeId;
	public int version;
	public boolean isSucess;
	public String msg;
	public boolean isCompress;

	
}
