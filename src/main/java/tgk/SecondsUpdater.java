package tgk;

/**
 * Thread to sleep and update  every a second or so 
 */
public class SecondsUpdater  implements Runnable {

	Ticker ticker ;
	private Object pauseLock = new Object();
	Thread secondsThread ;
	
	 boolean paused = false ;
	 boolean runningT = true;
	
	private int tickMilli = 1000;
	
	/**
	 * The thread starts at once. Engine pauses it right after construction.
	 */
	SecondsUpdater(Ticker ticker1) {
		ticker = ticker1;
		secondsThread = new Thread(this);
		secondsThread.start();
	}
	 
	void pause() {
		
		paused = true;
	}
	
	public void setTicker(Ticker ticker1) {
		ticker = ticker1;
	}
	
	void resume() {
		synchronized (pauseLock) {
			 
			paused = false;
		
			pauseLock.notify(); // Unblock
		}
	}
	
	public void setMilli(int m)
	{
		// The interval has a floor of 151 ms, so setMilli(100) gives 151.
		if ( m > 150) tickMilli = m; else tickMilli = 151;
	}
	
	public void run()
	{
	while( runningT ) {
		
		try {
		
			synchronized( pauseLock ) {
			
				 // Pause is checked before the sleep, and again after it so that a tick already
				 // sleeping when pause() is called is skipped.
				 if( paused )
			        {
			          try
			          {
			        	  pauseLock.wait(); // Blocks
			          }
			          catch (InterruptedException e) {}
			        }
			 }
			Thread.sleep( tickMilli);
			if ( paused ) continue;
			
			if ( ticker != null )
			{
				ticker.tick1();
			}
			else 
			{
				pause();
			}
		} catch(InterruptedException e) {}
	}
	}

	void end() {
		runningT = false; 
		
		synchronized (pauseLock) {

			paused = false;
			 
			pauseLock.notify(); // Unblock
			 
		}
		
		if (secondsThread != null )
		{
			secondsThread = null;
		}
	}
}
