/*
 * Keeps the most recent key/value pairs in fixed-size parallel arrays, with the newest at index 0.
 */
package geocaching.columbus.map;

public class StackString {
	private int length = 10;
	private String[] array = null;
	private String[] arrayIndex = null;
	
	public StackString(int length)
	{
		this.length = length;
		array = new String[length];
		arrayIndex = new String[length];
	}
	
	public void Insert(String key, String data)
	{
		// Shifting right by one drops the oldest entry once the arrays are full; length must be at
		// least 1.
		System.arraycopy(array,0,array,1,length-1);
		System.arraycopy(arrayIndex,0,arrayIndex,1,length-1);
		array[0] = data;
		arrayIndex[0] = key;
	}
	
	/**
	 * Scans from the newest entry, so a repeated key yields its latest value; an unknown key
	 * returns an empty string.
	 */
	public String Get(String key)
	{
		String data = "";
		for(int i = 0; i < length; i++)
		{
			if(arrayIndex[i] != null)
			if(arrayIndex[i].equals(key))
			{
				data =  array[i];
				break;
			}
		}
		return data;
	}
}
