/*
 * Device ID reader: the no-arg method gives its file path, the other resolves the ID with chain
 * fallback.
 */
package cn.com.talvevo.android.ida.util.path;

public interface IDevPath {
	public String getDevIDPath();
	public String getDevIDPath(IDevPathChain filterChain);
}
