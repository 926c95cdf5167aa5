package lotus.alg.net;

/**
 * 自定义序列化接口。
 */
public interface ISerialize {
	/**
	 * 写入到流
	 * @return
	 */
   boolean Serialize(ByteStreamEx stream)throws Exception;
   /**
    * 从流读取
    * @return
    */
   boolean UnSerialize(ByteStreamEx stream) throws Exception;
}
