/*
 * Holds a queue of readers and a queue of writers and runs each as a chain. getDevIDPath pops the
 * next reader, which either answers or calls back into the chain; writeIDPATH does the same with
 * writers. Because pop removes entries, a chain is used up as it runs.
 */
package cn.com.talvevo.android.ida.util.path;

import java.util.LinkedList;

public class DevPathChainImpl implements IDevPathChain {
	LinkedList<IDevPath> listfilter;
	LinkedList<IDevWritePath> listWritefilter;

	public DevPathChainImpl()
	{
		listfilter = new LinkedList<IDevPath>();
		listWritefilter = new LinkedList<IDevWritePath>();
	}

	public void add(IDevPath filter)
	{
		listfilter.add(filter);
	}

	public void addWriteDev(IDevWritePath filter)
	{
		listWritefilter.add(filter);
	}

	@Override
	public String getDevIDPath() {
		if(hasNextFilter()){
			return getNextFilter().getDevIDPath(this);
		}
		// An empty reader queue ends the chain with an empty string.
		return "";
	}

	@Override
	public void writeIDPATH() {
		if(hasWriteNextFilter()){
			getWriteNextFilter().write(this);
		}
	}




	public boolean hasNextFilter()
	{
		if(listfilter.size() > 0) return true;
		else return false;
	}

	public IDevPath getNextFilter()
	{
		// pop takes from the head, so readers run in the order they were added.
		return listfilter.pop();
	}

	public boolean hasWriteNextFilter()
	{
		if(listWritefilter.size() > 0) return true;
		else return false;
	}

	public IDevWritePath getWriteNextFilter()
	{
		return listWritefilter.pop();
	}
}
