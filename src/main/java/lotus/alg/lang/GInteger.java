package lotus.alg.lang;

/***************************************************************************
* 
* 可變的 int 容器，可當作一個 integer pointer 使用
***************************************************************************/
public class GInteger {
	/**
	 * Public and unsynchronized; callers share one instance to pass an int back out.
	 */
	public int data;
}
