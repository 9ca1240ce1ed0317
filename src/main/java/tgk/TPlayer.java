/*
 * Plays a sound named by a URL on a worker thread. playSound either restarts an existing player or
 * starts a thread whose run builds a player from an http, resource or record-store URL, falling
 * back to a tone. run polls until the sound ends, blocking on pauseLock while paused. stopSound
 * sets interrupted, wakes a paused run, and waits on dThreadLock until run clears dThread. The
 * player, dThread, interrupted and paused fields are shared between the caller and that thread.
 */
package tgk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class TPlayer implements Runnable {
	private static final String RECORD_STORE_NAME = "adrms";

	
	/**
	 * Built by run on the worker thread and cleared when run finishes.
	 */
	private Player player;
	
	/**
	 * Non-null from thread start until run ends, and stopSound waits only while it is set.
	 */
	private Thread dThread;
	
	private Object dThreadLock = new Object(); // not static
	private Object pauseLock = new Object(); // not static
	private boolean interrupted;
	private boolean paused;
	
	Display parentDisplay = null;
	 
	String url;
	

	public TPlayer() {
		
		initialize();
	}

	private void initialize() {
	}
	
	
	
	public void setParam(String u) {
		url = u; 
	}

	
	public void playSound( String u) 
	{
		// A different url drops the current player, or waits out a thread still making one, so run
		// builds a new one.
		if ( u != null && ! u.equals(  url ) )
		{
			if ( player != null || dThread != null ) { 
				try { 
					stopSound();
				} catch (Exception e){	}
				player = null;
						 
			}
		}
			setParam( u);
			 
			playSound();
	}
	public void playSound() 
	{
	 	if (url == null) return;
	 	
		// An existing player is resumed by clearing paused, waking run's loop and starting it
		// again.
		if ( player != null) 
		{
	 			synchronized( pauseLock)
	 	        {
	 	        	paused = false;
	 	        	pauseLock.notify(); // Unblock
	 	        }
			try { 
			player.start();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return;
		}
		 
		
		// stopSound's wait releases dThreadLock, so the old run can take it to clear dThread
		// before a new thread starts.
		synchronized( dThreadLock) {
			stopSound();
			
			interrupted = false;
			paused = false;
			
			dThread = new Thread ( this ) ;
				
			dThread.start();
		}
	 
	}

	public void stopSound() 
	{
		synchronized( dThreadLock) {
			
			try 
			{

				// interrupted ends run's poll loop, and the notify releases a run blocked while
				// paused.
				interrupted = true;
	        	synchronized( pauseLock)
	        	{
	        		pauseLock.notify(); // Unblock
	        	}
				if ( dThread != null )
				{
					// to wait 4 to finish sound
					 dThreadLock.wait();
				}
			} catch (InterruptedException e)
			{}
		
		}
	}
			
	/**
	 * With paused set, run's loop blocks on pauseLock at its next poll until playSound or
	 * stopSound wakes it.
	 */
	void pauseSound() {
		try {
			if ( player != null) {
				try { 
					player.stop();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				paused = true;

			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

	}
	public boolean isPlaying() {
		try { 
			// STARTED is the highest Player state, so this is true only while started.
			return player != null && player.getState() >= Player.STARTED;// true if started.
		} catch(Throwable e) { 
			e.printStackTrace();
			return false;
		}
	}
	
	private static String guessContentType(String url)  throws Exception {
		String contentType = "audio/x-wav";
		// Endings other than jts or mid stay audio/x-wav. For example, a URL ending in mid gives
		// audio/midi.
		if (url != null && url != "" && !url.endsWith("wav")) {
			if (url.endsWith("jts")) { 
				contentType = "audio/x-tone-seq";
			} else if (url.endsWith( "mid")) {
				contentType = "audio/midi";
			}
		}
		return contentType;
	}
	void createPlayer() 
	{
		try {
			// Only URLs starting with http:, r1 or rms: build a player. Any other leaves player
			// null, so run plays the fallback tone.
			if (url.startsWith("http:")) {
				player = Manager.createPlayer(url);
			} else if (url.startsWith("r1")) {
				// want the text after resource:
				int istr = url.indexOf(':');
				// The resource path is the text after the first colon, for example "/a.wav" from
				// "r1:/a.wav".
				String rn = url.substring( istr+1);
				InputStream res =  getClass().getResourceAsStream( rn );
				if ( res != null) {
				player = Manager.createPlayer( res, guessContentType(url) );
				} else return;
			} else if (url.startsWith("rms:")) {
				  
				boolean addedRecord = false;
				InputStream isRecord = null;
				// One store for each path, so that each path's record 1 holds its own sound.
				String store = RECORD_STORE_NAME + url.substring(4);
				

				// A first failure copies the resource into the store and retries. A second failure
				// throws and is caught below.
				while (isRecord == null) {
					try {
						// open an existing record store
						RecordStore recordStore =  RecordStore.openRecordStore(store, false);
						// fetch a record
						byte[] rd;
						try {
							rd = recordStore.getRecord(1);
						} finally {
							recordStore.closeRecordStore();
						}
						isRecord = new ByteArrayInputStream(rd);
					} catch (Throwable e) {
						// failed to get records, create & add
						if (!addedRecord) {
							addedRecord = true;
							createMyRecordStore(url, store);
						} else {
							throw new Exception(
									"Could not create and open record store!");
						}
					}
				}
				player = Manager.createPlayer(isRecord, guessContentType(url));
			} else {
				return;
			}

		} catch (Throwable e) {
			// A partly built player is closed so that run sees null and uses the fallback tone.
			// The alert shows only when parentDisplay is set.
			try {
				if (player != null) {
					player.close();
					player = null;
				}
				if ( parentDisplay != null )
				{
					Alert alert = new Alert("Warning", "Cannot create player " + url, null, null);
					alert.setTimeout(1000);
					parentDisplay.setCurrent(alert);
				}
			} catch (Throwable e2) {
			}
		}
	}

	private void createMyRecordStore(String url, String store) {
		try {
			// read in file contents
			String remoteFile = url.substring(url.indexOf(':') + 1);

			InputStream is = getClass().getResourceAsStream(remoteFile);

			// read from the resource and write to the record store
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			try {
				while ((read = is.read(buffer, 0, buffer.length)) > 0) {
					baos.write(buffer, 0, read);
				}
			} finally {
				is.close();
			}
			byte[] allData = baos.toByteArray();

			// create a record store and write out the resource
			RecordStore recordStore = RecordStore.openRecordStore(store, true);
			try {
				recordStore.addRecord(allData, 0, allData.length);
			} finally {
				recordStore.closeRecordStore();
			}
			System.out.println("created record store '" + store
							+ "' with contents of " + remoteFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		
		createPlayer();
		if (player == null) {
			try {
				// Plays MIDI note 78 for 450 ms at volume 90, then releases stopSound waiters.
				Manager.playTone(78, 450, 90);
			} catch (Throwable th) {
				System.out.println("can't play tone " + th);
			}

			synchronized (dThreadLock) {
				dThread = null;
				dThreadLock.notifyAll();
			}
			return;
		}
		
		try {
			player.realize(); // is sync
			player.start(); 
		
		} catch (Throwable e) {
			// A player that cannot start ends the thread below instead of being polled.
			e.printStackTrace();
			interrupted = true;
		}

		try {
			// Stops when interrupted, when the duration is unknown or not positive, or when media
			// time reaches the duration, checking every 100 ms.
			while (!interrupted 
					&& player.getDuration() > 0
					&& player.getDuration() > player.getMediaTime()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				
				 synchronized( pauseLock)
				 {
		            if (  paused )
		            {
		              try
		              {
		              	pauseLock.wait(); // Blocks
		              }
		              catch (InterruptedException e) { }
		            }
				 }
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			player.close();
		} catch (Throwable t) { 
			 t.printStackTrace();
		} 
		// Clearing player makes the next playSound start a new thread instead of restarting.
		player = null;

		// Wakes every stopSound call waiting on dThreadLock.
		synchronized (dThreadLock) {
			dThread = null;
			dThreadLock.notifyAll();
		}

	}

	/* Set the volume relative to the current value. */
	private void changeVolume(int delta) {
		if (player != null) {
			try {
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				if (vc != null) {
					// Adds delta to the current level, so a level of 50 with delta -10 gives 40.
					vc.setLevel(vc.getLevel() + delta);
				}
			} catch (Throwable t) {  t.printStackTrace();}
		}
	}


}
