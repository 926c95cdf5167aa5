package lotus.alg.app.proxy;

/***
 * 协议类型定义
 */
public class EnumProtocolType
{
	/**
	 * HTTP请求
	 */
	public final static int HTTP = 0;
	
	/**
	 * HTTPS请求
	 */
	public final static int HTTPS = 1;
	
	/**
	 * 获取配置信息
	 */
	public final static int FOR_CONF = 2;
}
