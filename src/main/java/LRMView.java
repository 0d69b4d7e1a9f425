import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * This is the main Applet-class 
 */
public class LRMView extends Applet implements Runnable
{
	static final long serialVersionUID = 4372;
	private LRMConnection cLRMConnection;

	private Thread thLRS;

	private boolean bInitOK = false;
	private volatile boolean bRunError = false;
	private volatile boolean bIsRunning = false;
	private int iAccessRestrict = -1;
	private boolean bAllowControl = false;
	
	/**
	 * Host the applet in a frame, its code base is http://HOST/ (first argument, localhost by default)
	 */
	public static void main (String args[]) throws Exception
	{
		final URL urlCodeBase = new URL("http://" + ((args.length > 0) ? args[0] : "localhost") + "/");
		final LRMView cLRMView = new LRMView();
		cLRMView.setStub(new AppletStub()
		{
			public boolean isActive()
			{
				return true;
			}

			public URL getDocumentBase()
			{
				return urlCodeBase;
			}

			public URL getCodeBase()
			{
				return urlCodeBase;
			}

			public String getParameter(String strName)
			{
				return null;
			}

			public AppletContext getAppletContext()
			{
				return null;
			}

			public void appletResize(int iWidth, int iHeight)
			{
			}
		});

		Frame frmLRMView = new Frame("LRMView");
		frmLRMView.add(cLRMView);
		frmLRMView.setSize(660, 520);
		frmLRMView.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cLRMView.stop();
				System.exit(0);
			}
		});
		frmLRMView.setVisible(true);
		cLRMView.init();
		cLRMView.requestFocus();
	}
	
	/**
	 * This is the Applet init method 
	 */
	public void init ()
	{
		System.out.println("LRMView Version = 4372");
		
		cLRMConnection= new LRMConnection();
		boolean bRet = cLRMConnection.InitConnection(this.getCodeBase().getHost(), this.getLocation(), this.getSize());
		
		
		iAccessRestrict = cLRMConnection.LRMGetAccessRestrict();
		if(( iAccessRestrict & 0x00800000) == 0)
		{
			bAllowControl = true;
		}
		
		// access denied
		if(( iAccessRestrict & 0x40000000) == 0x40000000)
		{
			bRet = false;
		}
		
		
		if(bRet)
		{
			thLRS	= new Thread (this);
			thLRS.start();
			
			//Start the LRMConnection thread
			cLRMConnection.startthread();
			
			bInitOK = true;
			System.out.println("LRMView: init(): init of LRMConnection OK!");
		} 
		else
		{
			bInitOK = false;
			System.out.println("LRMView: init(): init of LRMConnection failed!");
		}
	}
	
	
	/**
	 * This is the Applet stop method 
	 */
	public void stop ()
	{
		bRunError = true;
		bInitOK = false;
		while(bIsRunning)
		{
			//do nothing;
		}
		cLRMConnection.LRMRemove();
		thLRS	= null;
		cLRMConnection = null;
		System.out.println("LRMView: Applet stopped");
	}
	
	/**
	 * The run method of LRMview is looping and do several things
	 */
	public void run () 
	{
		int[] aiRLTFResult = new int[1];
		long lRunLoginTimer = 0;
		long lUpdateTimer = 0;
		int iKeepAliveCounter = 0;
		bIsRunning = true;

		while (!bRunError) //While no error
		{
			long lStartTime = System.currentTimeMillis();
			
			//Call LRMConnection and do LRM stuff 
			boolean bRet = cLRMConnection.LRMThreadFunc();
			
			//Every second
			if(cLRMConnection.bRunLoginTimer)
			{
				if(System.currentTimeMillis() - lRunLoginTimer > 1000)
				{
					lRunLoginTimer = System.currentTimeMillis();
					if(cLRMConnection.LRMRunLoginTimerFnc(aiRLTFResult))
					{
						if((aiRLTFResult[0] == 1) || (aiRLTFResult[0] == 2))
						{
							bRet = cLRMConnection.InitConnection(this.getCodeBase().getHost(), this.getLocation(), this.getSize());
							if(!bRet)
							{
								System.out.println("LRMView: run(): init of LRMConnection failed!");
								bRunError = true;
							}
						 }
					}
					else
					{
						System.out.println("LRMView: run(): LRMRunLoginTimerFnc failed!");
						bRunError = true;
					}
				}
			}
					
			//Send Keep alive
			if(iKeepAliveCounter >= 3)
			{
				iKeepAliveCounter = 0;
			
				cLRMConnection.SendAlive();
			}
			
			//If no error during connection initialization
			if(!bRunError)
			{
				//If new frame, send repaint
				if(bRet)
				{
					repaint(4000); //Request a repaint within 4 seconds
				}
				
				//Every second
				if(System.currentTimeMillis() - lUpdateTimer > 1000)
				{
					iKeepAliveCounter++;
					
					lUpdateTimer = System.currentTimeMillis();
				
					try 
					{
						Thread.sleep(5);
					}
					catch (InterruptedException e)
					{
						//do nothing
					}
				}
				
				try 
				{
					long lEndTime = System.currentTimeMillis();
					//Wait max 10 milliseconds
					if((lEndTime - lStartTime) < 10)
					{	
						long lWaitTime  = 10 - (lEndTime - lStartTime);
						Thread.sleep(lWaitTime);
					}
				}
				catch (InterruptedException e)
				{
					//do nothing
				}
			}
		}
		bIsRunning = false;
	}
	

	/**
	 * Redirect update Applet method to paint method
	 * @param g graphics object 
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Redirect  Applet paint method to paint method of LRMConnection
	 * @param g graphics object 
	 */
	public void paint(Graphics g)
	{
		if(bInitOK)
		{	
			cLRMConnection.LRMGraphics(g, this);
		}
		else
		{
			g.drawString("Initialization of LRMView failed!", 0, 20);
		}
	}
	
	
	
	// translate AWT action keys to PC keyboard scan codes, -1 if unsupported
	private int iTranslateActionKey(int iKey)
	{
		int	iVal = -1;
		
		switch(iKey)
		{
			case Event.HOME:
				iVal =  71;                  	
				break;
			case Event.END :
				iVal =  79;                    
				break;
			case Event.PGUP:
				iVal =  73;                 
				break;
			case Event.PGDN :
				iVal =  81;                
				break;
			case Event.UP:
				iVal =  72;                  
				break;
			case Event.DOWN:
				iVal =  80;                  
				break;
			case Event.LEFT:
				iVal =  75;                   
				break;
			case Event.RIGHT:
				iVal =  77;               
				break;
			case Event.F1:
				iVal =  59;   		 
				break;
			case Event.F2:
				iVal =  60;    		                
				break;
			case Event.F3:
				iVal =  61;   		         
				break;
			case Event.F4:
				iVal =  62;  		                  
				break;
			case Event.F5:
				iVal =  63;                    
				break;
			case Event.F6:
				iVal =  64;                  
				break;
			case Event.F7:
				iVal =  65;                 
				break;
			case Event.F8:
				iVal =  66;                    
				break;
			case Event.F9:
				iVal =  67;                     
				break;
			case Event.F10:
				iVal =  68;
				break;
			case Event.F11:
				iVal =  87;                 
				break;
			case Event.F12:
				iVal =  88;                 
				break;
			case Event.INSERT:
				iVal =  82;
				break;
		}
		
		return iVal;
	}
	
	private int iTranslateModifier(int iMod)
	{
		int iVal = 0;
		
		if((iMod & Event.SHIFT_MASK) != 0)
		{
			iVal++;
		}
		if((iMod & Event.CTRL_MASK) != 0)
		{
			iVal += 4;
		}
		if((iMod & Event.ALT_MASK)!= 0)
		{
			iVal += 8;
		}
		return iVal;
	}
	
	/**
	 * Handle Java events and send LRM events via LRMconnection if applicable
	 *
	 * @return true if event is send via LRMconnection
	 */
	public boolean  handleEvent(Event	event)
	{
								            
		if(!bInitOK)
	    {
			return false;
	    }
		
		if(bRunError)
	    {
			return false;
	    }
		
		if(!bAllowControl)
	    {
			return false;
	    }
			
	    switch(event.id)
	    {
			case Event.KEY_PRESS:
			{	
				int iKey = event.key;
				if(iKey == Event.ENTER)
				{
					iKey = 13;
				}
				
				// if unsupported key return false
				if(iKey == KeyEvent.CHAR_UNDEFINED)
				{
					return false;
				}
				
				//no extended key
				int iScan = 0;
				
				int iMod = iTranslateModifier(event.modifiers);
				cLRMConnection.LRMKeyDown(iKey,iScan,iMod);
						
				return true;
			}
			
			//Key up events:
			case Event.KEY_RELEASE:
			{
				int iKey = event.key;
				if(iKey == Event.ENTER)
				{
					iKey = 13;
				}
				
				// if unsupported key return false
				if(iKey == KeyEvent.CHAR_UNDEFINED)
				{
					return false;
				}
		
				
				//no extended key
				int iScan = 0;
				
				int iMod = iTranslateModifier(event.modifiers);
				cLRMConnection.LRMKeyUp(iKey,iScan,iMod);
				
				return true;
			}
			
			case Event.KEY_ACTION:
			{	
				//no ASCII code
				int iKey = 0;
				
				int iScan = iTranslateActionKey(event.key);
				
				if(iScan == -1)
				{
					break;
				}
				
				int iMod = iTranslateModifier(event.modifiers);
				cLRMConnection.LRMKeyDown(iKey,iScan,iMod);
		
				return true;
			}
			
			//Key up events:
			case Event.KEY_ACTION_RELEASE:
			{
				//no ASCII code
				int iKey = 0;
			
				int iScan = iTranslateActionKey(event.key);
				
				if(iScan == -1)
				{
					break;
				}
				
				int iMod = iTranslateModifier(event.modifiers);
				cLRMConnection.LRMKeyUp(iKey,iScan,iMod);
		
				return true;
				
			}

			//Handle Mouse events:	
			case Event.MOUSE_DOWN:
	            cLRMConnection.LRMMousePress(event.x, event.y);
	            return true;
		
			case Event.MOUSE_UP:
	            cLRMConnection.LRMMouseRelease(event.x, event.y);
	            return true;
				
			case Event.MOUSE_MOVE:
	            cLRMConnection.LRMMouseMove(event.x, event.y);
	            return true;
	           
			case Event.MOUSE_DRAG:
	            cLRMConnection.LRMMouseMove(event.x, event.y);
	            return true;
			
			default:
				break;
				
	    }
	    return false;
	}
}
