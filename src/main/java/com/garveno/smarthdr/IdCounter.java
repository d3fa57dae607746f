package com.garveno.smarthdr;

/**
 * Static, so ids are shared across the whole process until resetId; calls return 0, 1, 2, and so
 * on.
 */
class IdCounter
{
	private static int counter = 0;

	public static int nextId()
	{	
		int id = counter;
		//increment later so first call starts at 0
		counter++;
		
		return id;
	}
	
	public static void resetId()
	{
		counter = 0;
	}
	
	public static int currentId()
	{
		return counter;
	}
}
