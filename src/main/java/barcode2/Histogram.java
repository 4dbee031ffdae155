/*
 * Counts how often each int occurs, boxing keys and counts into a HashMap. mostFrequent returns
 * the key seen most often and throws a plain Exception when nothing has been counted.
 */
package barcode2;

import java.util.HashMap;
import java.util.Iterator;

class Histogram
{
	private HashMap counts=new HashMap();

	void increment(int n)
	{
		Integer key=new Integer(n);
		if(!counts.containsKey(key))
		{
			counts.put(key,new Integer(1));
		}
		else
		{
			int count=((Integer)counts.get(key)).intValue();
			counts.put(key,new Integer(count+1));
		}
	}

	// returns the key (value), not counts (frequency)
	int mostFrequent() throws Exception
	{

		// On a tie, the first key reached in HashMap iteration order wins, because only a strictly
		// greater count replaces the current best.
		if(counts.isEmpty())
		{
			throw new Exception();
		}

		int highestcount=-1;
		int highestvalue=-1;

		Iterator keys=counts.keySet().iterator();

		while(keys.hasNext())
		{

			int key=((Integer)keys.next()).intValue();
			int count=((Integer)counts.get(key)).intValue();

			if(count>highestcount)
			{
				highestcount=count;
				highestvalue=key;
			}
		}

		return highestvalue;
	}
}
