/*
 * Driver through which readers and writers hand control to the next one.
 */
package cn.com.talvevo.android.ida.util.path;

public interface IDevPathChain {
	public String getDevIDPath();

	public void writeIDPATH();

}
