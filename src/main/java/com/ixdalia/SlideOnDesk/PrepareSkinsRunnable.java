/*
 * A task that, when run, gets the activity from the given handler's mActivity reference and has it
 * rebuild its skins list.
 */
package com.ixdalia.SlideOnDesk;

class PrepareSkinsRunnable implements Runnable 
{
	final MainActivity.DeskComponentHandler handler;
	
	PrepareSkinsRunnable(MainActivity.DeskComponentHandler handler)
	{
		this.handler = handler;
	}
	
    public void run() 
    {
		MainActivity mainActivity = handler.mActivity.get();
    	mainActivity.prepareSkinsList();
    }

}
