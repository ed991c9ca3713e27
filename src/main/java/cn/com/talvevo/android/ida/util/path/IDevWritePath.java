/*
 * Device ID writer: write() tries one location, and write(chain) falls back when it fails.
 */
package cn.com.talvevo.android.ida.util.path;

public interface IDevWritePath {
	public boolean write();
	public void write(IDevPathChain filterChain);
}
