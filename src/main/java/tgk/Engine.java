/*
 * Runs an exercise timer app with a list of two fixed default timers followed by ten stored slots.
 * Each slot is backed by a Default3 and saved in record store "S", with slot i in record i+1 as
 * space-separated text. Setup happens at the first startApp. Choosing a list entry starts its
 * Default3, and backDo is the return path that refreshes a slot's list text and saves it. Other
 * commands show the about form and a registration form, whose progress is tracked in the static
 * mode field.
 */
package tgk;

import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Engine extends MIDlet implements CommandListener, Ticker {

	/**
	 * Label and text of the unregistered form built by notValidAppDo.
	 */
	public static final String se = "Email paypal $4 dev@mail.example ";
	public static final String se2 = "to register";
	
	
	public static final String SINGLE_SPC = " ";

	// for junk characters
	private static final char smudge[] = {'\u00a7','\u00e4','\u03a6','\u00a8','\u05e1','\u0673','\u06dd','\u1ef7','\u044d'};
	private static final int MAX = 65276;
	
	// for timing and delays
	SecondsUpdater secUp = null; 
	
	
	/**
	 * Created on the first selection of list rows 0 and 1, with ids -1 and -2. Both are ended and
	 * cleared in destroyApp.
	 */
	private static  Default3 default1 = null;
	private static  Default3 default2 = null;
	/**
	 * Ten stored slots. Slot i appears at list row i+2 and is kept in record i+1.
	 */
	private static Default3[] default3s = new Default3[10];
	// for Registration
	private static int regTries = 0;
	
	TPlayer tPlayer = null;
	
	private  static List theList ;

	private Command  exitCommand =  new Command("Exit", Command.EXIT, 1);
	private Command  aboutCommand =  new Command("About", Command.ITEM, 2);
	private Command  playCommand =  new Command("Start", Command.ITEM, 1);
	private Command  backCommand = new Command("Back", Command.ITEM, 1);
	private Command  regCommand =  new Command("Regsiter", Command.ITEM, 1);
	
	/**
	 * Text of each slot's list entry, at the same index as default3s.
	 */
	private java.util.Vector info ;
	Form aboutForm = null;
	
	Form regForm = null;
	private TextField regCode = null;
	
	private Display display;
	private boolean restartOnResume = false;

	/**
	 * Stays -1 in this class, so the codeCheck < 5 test in commandAction always holds and only
	 * regTries limits attempts.
	 */
	private static int codeCheck = -1;
	private static 		int checkCount = -1;
	private static int spare = -1;
	
	private static final int MENU = 0;
	private static final int SHOW_EVAL = 1;
	private static final int EVAL_ONLY = 2;
	
	
	/**
	 * MENU makes Register open the form. SHOW_EVAL and EVAL_ONLY mean the form is up and Register
	 * checks the code. EVAL_ONLY also drops Back.
	 */
	private static int mode = MENU ;
	
	/**
	 * Both return paths give false, so notValidAppDo never builds the unregistered form. The
	 * calendar values only reach the log.
	 */
	boolean notValidApChk() {
		try  {
			Calendar c = Calendar.getInstance();
			Calendar c1 = Calendar.getInstance();		c1.set(Calendar.YEAR, 2910);		c1.set(Calendar.MONTH, 7);	
			c1.set(Calendar.DAY_OF_MONTH, 15);
			
			Log.log("v 002 2008 June 13 count " + checkCount + " c2 " +  c1);
			return false;
		} catch(Exception e)
		{
			Log.logError(e, e);
		}
		return false;
	}
	
	boolean notValidAppDo()
	{
		// When the check is true, the form offers only Exit, and true is returned so commandAction
		// switches to EVAL_ONLY.
		if ( notValidApChk() )
		{
			aboutForm = new Form( "Un-Registered" );
			aboutForm.append(new StringItem(se, se2)); 
			aboutForm.addCommand(exitCommand);
			aboutForm.setCommandListener(this);
			display.setCurrent(aboutForm);
			return true;
		}
		return false;
	}
	
	public Engine() {
		display = Display.getDisplay(this);
		 
	}
	
	private void setUp() {
		Form loadF = new Form("Loading please wait");
		display.setCurrent(loadF);
		info = new java.util.Vector();
		 
		secUp = new SecondsUpdater( this);
		 
		// Sets paused so the updater's run loop waits on its lock instead of ticking.
		secUp.pause();
		tPlayer = new TPlayer();
		 
		aboutForm = new Form("About v " + getVersion() );
		aboutForm.append(new StringItem("Purpose", "This application helps in exercising especially streching when you need to do many for a certain amount of time/ repititions. It plays a sound every so seconds, so you know to go to the next repitition / set." ));
	 	 	
		aboutForm.append(new StringItem("Credits", "Main Developer: Alex Sample(dev@mail.example)" ));
		aboutForm.append(new StringItem(null, "\nVoice : Mira Example" ));

		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener( this);
		// Must run before the loop, because the loop appends each slot's entry to theList.
		this.initPlayList() ;
		
		for (int i=0 ; i< default3s.length; i++)
		{
			// Adds a placeholder so infoSet's setElementAt has an index to replace. recStorLoad
			// then fills the slot before infoSet formats it.
			info.addElement("");
			default3s[i] = new Default3(this, tPlayer, display, secUp, i,true) ;
			recStorLoad(i);
			infoSet(i);
			theList.append(info.elementAt(i). toString(), null);
		}
	}
	 
	
	
	void infoSet(int i)
	{
		// Builds the entry text. For example, slot 0 with 10 sets, 20 ticks and milli 1000 gives
		// "1 s 10 t 20 m 1000".
		info.setElementAt("" + (i+1) + " s " + default3s[i].getSets() + " t " + default3s[i].getTicks()+ " m " +default3s[i].getMilli(), i);
	}
	

	/*
	 * When coming back from a set 
	 * **/
	void backDo(int elem, boolean start, boolean tick1Set)
	{
		// elem is a slot index. Adding 2 gives its list row, since rows 0 and 1 are the fixed
		// defaults. For example, slot 3 is row 5 and record 4.
		if ( tick1Set )
		{
			elem = elem+2;
			infoSet(elem -2 ) ;		   
			
			theList.set(elem , info.elementAt(elem-2). toString(), null);
			this.storeData(elem -2);
		}
		if (! start ) 
			display.setCurrent(theList);
	}
	
	
	 public static List getList(){
		 return theList;
	 }

	
	public void startApp() {
		Log.log("\n\n\nEng start app " + getVersion());
		
		// default3s[0] is null only before setUp, so later startApp calls skip setup and just show
		// the list.
		if (default3s[0] == null )
		{
			Log.log("set up");
			setUp();
		}
	
		
		display.setCurrent(theList );
		restartOnResume = false;
		Log.log("\n\n\nEng started app " + getVersion() );
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Closes the record store first. After this, storeData writes nothing because recStor is
		// null.
		saveStore();
		
		if ( default1 != null)
		{
			
			default1.endCurr();
			default1 = null ;
			
		}
		if ( default2 != null)
		{
			default2.endCurr();
			default2 = null ; }		
	
		display.setCurrent(null);
	}

	void saveStore() {
		try {
			if ( recStor != null)
			{
				recStor.closeRecordStore();
				recStor = null;
			}
		} catch(Exception e) {
			Log.logError(e, e);
		} 
	}
	
	public void commandAction(Command theCommand, Displayable theDisplay) {
		
		Log.log("Engine commandAction " + theCommand);

		// Exit is handled before the registration check so it works in every mode.
		if (theCommand == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		if(	notValidAppDo() )
		{
			mode = EVAL_ONLY;
			initReg();
		}
		
		if (theCommand == aboutCommand) {
			display.setCurrent(aboutForm );
		}  else if (theCommand == backCommand ) {
			mode = MENU;
			display.setCurrent(theList);
		} else if (theCommand == regCommand) {
			if ( mode == MENU ) {
				
				initReg();
				
			} else {
				
				// The trimmed text is compared with a fixed code. On a match, slot 0 is rewritten
				// and Register leaves the list.
				if ( regCode.getString().trim().equals("T21Reg") ){
					storeData(0);
					theList.removeCommand(regCommand);
					mode = MENU;
					display.setCurrent(theList);
					return;
				}
				
				if (codeCheck <5)  {
					// The first 9 wrong entries alert and return to regForm. The next one shows an
					// exit alert, blocks this callback for 8 seconds and calls notifyDestroyed.
					if ( regTries < 9) {
						regTries += 1;
						Alert ch1a = new Alert("Register", "Incorrect code try again " + codeCheck + "["+ regCode.getString().trim() +"]", null , AlertType.ERROR );
						display.setCurrent(ch1a, regForm );

					} else {
						Alert ch1a = new Alert("Register", "Too many tries app will exit now", null , AlertType.ERROR );
						display.setCurrent(ch1a );
					
						try {
							Thread.sleep(8000);
						} catch (Exception ex){}
				
						notifyDestroyed();
					}
					if ( mode == EVAL_ONLY )
					{
						
					}
				}
			}
		} else if ( (theDisplay == theList && theCommand  ==  List.SELECT_COMMAND) || theCommand == playCommand ) {
			// Rows 0 and 1 are the lazily built defaults, and each later row maps to slot
			// listIndex-2.
			int listIndex = theList.getSelectedIndex() ;
			if ( listIndex == 0)
			{
				if ( default1 == null ){
					default1 = new Default3(this, tPlayer, display, secUp, -1, false ) ; 
				}
				default1.startApp();
			} else if ( listIndex == 1 ) {
				if ( default2 == null ){
					default2 = new Default3(this, tPlayer, display, secUp, -2, false) ; }
					default2.startApp();
			}
			else 
			{
				startDef(listIndex-2);
			}
		}
	}

	void defaultPlay()
	{
		 
	}
	
	
	
    private void initPlayList() {
        // The two fixed entries go first, so setUp's slots fill rows 2 to 11.
        theList = new List("Exercise Timer " + Engine.getVersion(), List.IMPLICIT);
        theList.append( "Default 1" ,null);
        theList.append( "Default 2" ,null);
        
        theList.addCommand(exitCommand);
        theList.addCommand(playCommand);
        theList.addCommand(aboutCommand);
        theList.addCommand(regCommand);
        theList.setCommandListener(this);
    }
    
    
    
    /**
     * setUp passes this Engine as the updater's first Ticker, so ticks reaching it only log.
     */
    public void tick1() { 
    	
    	Log.log("tick1");
    }
    protected Vector getInfo() {
		return info;
	}
    
    protected void startDef(int i) {
    	default3s[i].startApp();
		
	} 
    
    
    ////////////////////////////////
    //		RECORD STOR
    
    
	RecordStore recStor;
		
	private static String  decrypt( String p  ) {
		return p;
	}
	
	private static String encrypt(String p )
	{
		return p;
	}
	
	/**
	 * Default sets/ticks by slot: 2 gives 20/10, 3 gives 6/3, 4 gives 10/4, others 10/20. The
	 * appended record gets id i+1 only when slots are filled in ascending order, as setUp does.
	 */
	void recLoadDef(int i){
		try {
			Log.log("Defaults " + i) ;
		     
			switch (i) 
			{
			  case 2 : 
				  default3s[i].setSets(20);  
				  default3s[i].setTicks(10);
				  break;
			  case 3 :
				  default3s[i].setSets(6);  
				  default3s[i].setTicks(3);
				  break;
			  case 4 :
				  default3s[i].setSets(10);  
				  default3s[i].setTicks(4);
				  break;

			  default:
				  default3s[i].setSets(10);  
				  default3s[i].setTicks(20);
			} 
			byte[] data = formD(i);
		    recStor.addRecord(data, 0, data.length);
		    
			Log.log("Store Defal sets " + default3s[i].getSets() + " cTicks : " + default3s[i].getTicks());
		}catch(Throwable e) {
		    Log.logError(e, e);
		}
		
	}
	
	void loadAll() {
		try {
			for (int i=0 ; i<default3s.length; i++)
			{
				// Errors in a slot are caught inside recStorLoad, so one bad record does not stop
				// the rest.
				recStorLoad(i);
			}
		} catch(Throwable e) {
		    Log.logError(e, e);
		}
	}
	
	/*  load the saved records and set fields */
	
	void recStorLoad(int i) {
	
	    String chk = "1 ";
		try {
			
			// The store is opened once, created if absent, and stays open until saveStore.
			if ( recStor == null  )  { 
				chk += " op " ;
				recStor = RecordStore.openRecordStore("S", true, RecordStore.AUTHMODE_PRIVATE, false);
			}
			
			Log.log("stor load id1 "  + i);
			// Fewer than i+1 records means the slot was never saved, so defaults are set and a new
			// record is appended.
			if ( recStor.getNumRecords() < (i + 1) ) // create new
			{
				Log.log(" load def " + i) ;
			    recLoadDef(i);
				return;
			} 
			chk += "had " ;
			byte[] data = new byte[recStor.getRecordSize(i + 1)];
			
  			recStor.getRecord(i + 1, data, 0);
  			String s = new String(data);
			 
			Log.log("data s :" + s + "]\n");
  			// Parses "sets ticks milli nextId delay ". For example, "20 10 1000 3 2000 " gives
  			// spaces at 2, 5, 10, 12 and 17, so sets=20, ticks=10, milli=1000, nextId=3,
  			// delay=2000.
  			int eo = s.indexOf(SINGLE_SPC ) ;
  			int eo2 = s.indexOf(SINGLE_SPC, eo+1 ) ;
  			if ( eo < 0 || eo2 < 0 ) { // bad store
  			    recLoadDef(i);
  			    return;
  			    
  			}
  			default3s[i].setSets( Integer.parseInt( s.substring(  0,  eo )));  
  			default3s[i].setTicks( Integer.parseInt( s.substring( eo+1, eo2)));
  			

  			// Later fields are optional. If milli or nextId is missing, the method returns and
  			// keeps the current values. A missing delay is set to 2000.
  			int eo3 = s.indexOf(SINGLE_SPC, eo2+1 ) ;
  			if ( eo2 < 0 || eo3 < 0 ) { // bad store
  				Log.log("no data for tick milli");
  				return;
  			}
  			
  			Log.log("tick milli " + s.substring(eo2+1, eo3));
  			default3s[i].setMilli( Integer.parseInt( s.substring(eo2+1, eo3)));
  			
  			int eo4 = s.indexOf(SINGLE_SPC, eo3+1 ) ;
  			if ( eo3 < 0 || eo4 < 0 ) { // bad store
  				Log.log("no data for nextId" );
  				return;
  			}
  			Log.log("nextId " + s.substring(eo3+1, eo4));
  			default3s[i].setNextId( Integer.parseInt( s.substring(eo3+1, eo4)));
  			
  			int eo5 = s.indexOf(SINGLE_SPC, eo4+1 ) ;
  			if ( eo4 < 0 || eo5 < 0 ) { // bad store
  				Log.log("no data for initialDelay ");
  			    default3s[i].setInitialDelay(2000);
  				return;
  			}
  			Log.log("initialDelay " + s.substring(eo5+1));
			default3s[i].setInitialDelay(Integer.parseInt( s.substring(eo4+1, eo5) ));
			
		} catch(Exception e) {
		    
			chk += " " + e;
			Log.logError(e, e);
		    recLoadDef(i);
		    try {
		    	Log.log("sto alert");
		    	display.setCurrent(theList);
		    } catch(Exception e2) {
		    		Log.logError(e2, e2);
		    }
		}
	}
	
	void storeData (int i)
	{
		try {
			if ( recStor != null )	{
				byte[] data = formD(i);
				// Overwrites record i+1. This needs an open store and an existing record,
				// otherwise the error is only logged.
				recStor.setRecord(i + 1, data, 0, data.length);
			}
		}catch(Exception e) {
			Log.logError(e, e);
		}
	}
	private byte[] formD (int i)
	{
		Random rGen = new Random();
		// Each field, including the last, ends with one space so that recStorLoad finds a
		// terminator after every value.
		String s =  default3s[i].getSets() +" "+ default3s[i].getTicks() + " " + default3s[i].getMilli() + " "+ default3s[i].getNextId() + " " + default3s[i].getInitialDelay() + SINGLE_SPC ;
  		Log.log("v " + Engine.getVersion() +"Store save " + i +" data: " +  s + " nxt " + default3s[i].getNextId() + " milli " + default3s[i].getMilli() );
  		return s.getBytes();
	}
	
	/* registration */
	
	private void initReg()
	{
		// The form and text field are built once and reused on later calls.
		if ( regForm == null ) {
			
			regForm = new Form( "Register" );
			regCode = new TextField("Registration code ", "", 8, TextField.ANY);
			regForm.append(regCode);
			regForm.append(new StringItem("Choose ", "Register in menu after entering code. Thank-you.")); 
			regForm.append(new StringItem("", "")); 
			regForm.append(new StringItem("", "To het the code you need to pay -  go to the web site http://shop.example/index.html or email dev@mail.example for how to pay ")); 
			regForm.append(new StringItem("", "")); 
			 
			regForm.addCommand(exitCommand);
			regForm.addCommand(regCommand);
	    	regForm.setCommandListener(this);
			  
		}
		// Outside EVAL_ONLY, Back is offered and mode becomes SHOW_EVAL. In EVAL_ONLY, a notice is
		// appended and Back is removed.
		if ( mode != EVAL_ONLY) {
			regForm.addCommand(backCommand);
			mode = SHOW_EVAL;
		}else{
			regForm.append(new StringItem("Evaluation period over you must register!", " " ));
   
			regForm.removeCommand(backCommand);
		}
		    	display.setCurrent(regForm );
	}
	
	
	public static  String getVersion (){
		   
		return "002"; 
	}
}
