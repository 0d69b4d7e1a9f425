/*
 * Builds a modal dialog for connection options (fast transmission, 8-bit colors, destination port,
 * proxy host, port, user and password) laid out as a two-column grid, and pre-fills the proxy host
 * and port from the system's proxy settings. The caller constructs it and calls
 * LRMOnlineDlgSetFocus to set the initial enabled state. After showing it and waiting for it to
 * hide, the caller reads the choices through the Get methods. handleEvent hides the dialog on Ok,
 * Enter, Escape or window close, and keeps the checkboxes consistent: Use Proxy and Fast
 * Transmission exclude each other, and 8-bit colors follows Fast Transmission.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextField;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

public class LRMOnlineDlg extends Dialog 
{
	static final long serialVersionUID = 4372;
	Label lblTransmissionType;
	Checkbox cbTransmissionType;
	Label lblColordepth;
	Checkbox cbColordepth;
	Checkbox cbUseProxy;
	Label lblProxyHost;
	TextField txtProxyHost;
	Label lblProxyPort;
	TextField txtProxyPort;
	Label lblDestPort;
	TextField txtDestPort;
	Label lblProxyUser;
	TextField txtProxyUser;
	Label lblProxyPass;
	TextField txtProxyPass;
	
	
	/**
	 * Fills the proxy host and port fields from the proxy the default ProxySelector picks for the
	 * given URI. A direct connection has a null address and leaves the fields unchanged. When
	 * several proxies are returned, each one overwrites the fields, so the last one wins. Any
	 * exception, such as a malformed URI or an address that is not an InetSocketAddress, is
	 * printed and the fields keep their values.
	 */
	private void detectProxy(String location) 
	{
		try 
		{

		  // Requests that the default proxy selection consult the operating system's proxy
		  // configuration.
		  System.setProperty("java.net.useSystemProxies", "true");
		

		  List<Proxy> listProxies = ProxySelector.getDefault().select(new URI(location));

		  for (Iterator<Proxy> iter = listProxies.iterator(); iter.hasNext(); ) 
		  {
		    Proxy proxy = iter.next();

		    InetSocketAddress addr = (InetSocketAddress) proxy.address();

		    if (addr == null) 
		    {
		      System.out.println("No Proxy");
		      }
		      else 
		      {
		    	txtProxyHost.setText(addr.getHostString());
		    	txtProxyPort.setText(Integer.toString(addr.getPort()));		    	
		      }
		  }

		 } 
		 catch (Exception e) 
		 {
		  e.printStackTrace();
		}
	}

	public void LRMOnlineDlgSetTitle(String strLRMOnlineDlgTitle)
	{
		this.setTitle(strLRMOnlineDlgTitle);
	}
	
	/**
	 * Puts the controls into the state that matches both checkboxes unchecked: the proxy fields
	 * and 8-bit colors are disabled. The constructor leaves everything enabled, so this is needed
	 * before showing the dialog for handleEvent's toggling to start from a matching state.
	 */
	public void LRMOnlineDlgSetFocus()
	{
		cbTransmissionType.requestFocus();
		txtProxyHost.setEnabled(false);
		txtProxyPort.setEnabled(false);
		lblProxyHost.setEnabled(false);
		lblProxyPort.setEnabled(false);
		lblProxyUser.setEnabled(false);
		txtProxyUser.setEnabled(false);
		lblProxyPass.setEnabled(false);
		txtProxyPass.setEnabled(false);
		cbColordepth.setEnabled(false);
		lblColordepth.setEnabled(false);
	}
	
	/**
	 * Places controls in rows 0 to 8, with labels in column 0 and inputs in column 1. One
	 * constraints object is reused for all of them because setConstraints stores a copy.
	 */
	public LRMOnlineDlg(Point ptPosition, Dimension dimSize) 
	{
	    // The dialog is modal and owned by a new Frame, so it needs no existing window.
	    super(new Frame(), true);

	    addNotify();

	    GridBagLayout gbl = new GridBagLayout();
	    GridBagConstraints gbc = new GridBagConstraints();

	    setLayout(gbl);

	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.weightx = 100;
	    gbc.weighty = 100;
	    gbc.insets = new Insets(2, 2, 2, 2);
	    gbc.fill = GridBagConstraints.BOTH;

	    /////////////////////////////Add entry- Fast data transmission 
	    lblTransmissionType  = new Label("Fast Transmission:");
	   gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbl.setConstraints(lblTransmissionType, gbc);
	    add(lblTransmissionType);
	    
	    cbTransmissionType = new Checkbox("", false);
	    gbc.gridx = 1;
	    gbc.gridy = 0;
	    gbl.setConstraints(cbTransmissionType, gbc);
	    add(cbTransmissionType);

	    /////////////////////////Add entry - ColorDepth
	    lblColordepth  = new Label("8bit colors:");
	   gbc.gridx = 0;
	    gbc.gridy = 1;
	    gbl.setConstraints(lblColordepth, gbc);
	    add(lblColordepth);
	    
	    cbColordepth = new Checkbox("", false);
	    gbc.gridx = 1;
	    gbc.gridy = 1;
	    gbl.setConstraints(cbColordepth, gbc);
	    add(cbColordepth);
	    
	    
	    /////////////////////////////Select port
	    lblDestPort  = new Label("Destination Port:");
	    txtDestPort = new TextField(20);
	    // Default destination port; the field stays editable and GetDestPort returns its raw text.
	    txtDestPort.setText("1954");
		   gbc.gridx = 0;
			 gbc.gridy = 2;
			 gbl.setConstraints(lblDestPort, gbc);
	    add(lblDestPort);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 2;
	    gbl.setConstraints(txtDestPort, gbc);
	    add(txtDestPort);
		
	    /////////////////////////////Add entry - Use proxy
	    Label lblUseProxy  = new Label("Use Proxy:");
	   gbc.gridx = 0;
	    gbc.gridy = 3;
	    gbl.setConstraints(lblUseProxy, gbc);
	    add(lblUseProxy);
	    
	    cbUseProxy = new Checkbox("", false);
	    gbc.gridx = 1;
	    gbc.gridy = 3;
	    gbl.setConstraints(cbUseProxy, gbc);
	    add(cbUseProxy);
	    
	    /////////////////////////////Add entry - Proxy Adress
	    lblProxyHost  = new Label("Proxy Adress:");
		 txtProxyHost = new TextField(20);
		 txtProxyHost.setText("");
		   gbc.gridx = 0;
			 gbc.gridy = 4;
			 gbl.setConstraints(lblProxyHost, gbc);
	    add(lblProxyHost);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 4;
	    gbl.setConstraints(txtProxyHost, gbc);
	    add(txtProxyHost);
	    
	    /////////////////////////////Add entry - Proxy Port
	    lblProxyPort  = new Label("Proxy Port:");
		 txtProxyPort = new TextField(20);
		 txtProxyPort.setText("");
		   gbc.gridx = 0;
			 gbc.gridy = 5;
			 gbl.setConstraints(lblProxyPort, gbc);
	    add(lblProxyPort);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 5;
	    gbl.setConstraints(txtProxyPort, gbc);
	    add(txtProxyPort);
	    
	    /////////////////////////////Add entry - Proxy User
	    lblProxyUser  = new Label("Proxy Username:");
		 txtProxyUser = new TextField(20);
		 txtProxyUser.setText("");
		   gbc.gridx = 0;
			 gbc.gridy = 6;
			 gbl.setConstraints(lblProxyUser, gbc);
	    add(lblProxyUser);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 6;
	    gbl.setConstraints(txtProxyUser, gbc);
	    add(txtProxyUser);
	    
	    /////////////////////////////Add entry - Proxy Password
	    lblProxyPass  = new Label("Proxy Password:");
		 txtProxyPass = new TextField(20);
		 txtProxyPass.setText("");
		 // Masks the typed password on screen; getText still returns the plain characters.
		 txtProxyPass.setEchoChar('*');
		   gbc.gridx = 0;
			 gbc.gridy = 7;
			 gbl.setConstraints(lblProxyPass, gbc);
	    add(lblProxyPass);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 7;
	    gbl.setConstraints(txtProxyPass, gbc);
	    add(txtProxyPass);
	    
	    // Runs after the proxy text fields exist, since it writes into them; the fixed URL only
	    // asks which proxy applies to ordinary HTTP traffic.
	    detectProxy("http://www.vendor.example/");
	    
	    Button buttonOK = new Button("Ok");
	    gbc.gridx = 1;
	    gbc.gridy = 8;
	    gbl.setConstraints(buttonOK, gbc);
	    add(buttonOK);

	    // calculate new dlg-size, based on children that are add
	    pack();

	    // center the dialog within the given area
	    Dimension dimDlg		= getSize();
	    
	    // Centers the dialog within the given area, clamped at zero. For an 800x600 area and a
	    // 300x250 dialog, iX = 250 and iY = 175. A dialog wider than the area gets iX = 0 and
	    // aligns with the area's left edge.
	    int iX = (dimSize.width - dimDlg.width) / 2;
	    if (iX < 0)
	    	iX = 0;
	    	    
	    int iY = (dimSize.height - dimDlg.height) / 2;
	    if (iY < 0)
	    	iY = 0;

	    this.setLocation(ptPosition.x + iX, ptPosition.y + iY);
	}

	/**
	 * The getters read the controls live, so they reflect whatever state the dialog was left in.
	 * Port values are unparsed strings and may be empty.
	 */
	public boolean GetDataTransmissionType()
	{
		return cbTransmissionType.getState();
	}
	
	public boolean GetColorDepth()
	{
		return cbColordepth.getState();
	}
	
	public boolean GetUseProxy()
	{
		return cbUseProxy.getState();
	}
	
	public String GetProxyHost()
	{
		return txtProxyHost.getText();
	}
	
	public String GetProxyPort()
	{
		return txtProxyPort.getText();
	}
	
	
	public String GetDestPort()
	{
		return txtDestPort.getText();
	}
	
	public String GetProxyUser()
	{
		return txtProxyUser.getText();
	}
	
	public String GetProxyPass()
	{
		return txtProxyPass.getText();
	}
	
	
	public boolean handleEvent(Event event) 
	{
		// On cancel, every text field is cleared, including the destination port, and the dialog
		// hides; checkbox states are kept. Execution still falls through to the checks below,
		// which these events do not match.
		if((event.id == Event.WINDOW_DESTROY) || ((event.id == Event.KEY_PRESS) && (event.key == Event.ESCAPE)))
		{
			txtProxyHost.setText("");
			txtProxyPort.setText("");
			txtDestPort.setText("");
			txtProxyUser.setText("");
			txtProxyPass.setText("");
			setVisible(false);
		}
		
		// Event after pressing ok button
		{
			// The button's action event carries its label "Ok" as arg. A KEY_PRESS of Enter also
			// hides the dialog and keeps the entered values.
			if((
					(event.id == Event.ACTION_EVENT) && 
					(event.arg.equals("Ok"))
				) ||
				((event.id == Event.KEY_PRESS) && (event.key == Event.ENTER)))
			{
				setVisible(false);
	    	}
		}
		
		// Event after clicking in a Checkbox
		if(event.target instanceof Checkbox) 
		{
			final Checkbox checkbox = (Checkbox) event.target;
	      
	      // Identifies the clicked box by its position, since each checkbox has its own grid cell.
	      // Turning Use Proxy on enables the proxy fields and forces Fast Transmission and 8-bit
	      // colors off and disabled; turning it off reverses the enabling.
	      if(checkbox.getX() == cbUseProxy.getX() && checkbox.getY() == cbUseProxy.getY() )
	      {
	    	  //Use proxy Ckeckbox clicked
	    	if(checkbox.getState())
	    	{
	    		txtProxyHost.setEnabled(true);
	    		txtProxyPort.setEnabled(true);
	    		lblProxyHost.setEnabled(true);
	    		lblProxyPort.setEnabled(true);
	    		lblProxyUser.setEnabled(true);
	    		txtProxyUser.setEnabled(true);
	    		lblProxyPass.setEnabled(true);
	    		txtProxyPass.setEnabled(true);
	    		cbTransmissionType.setEnabled(false);
	    		cbTransmissionType.setState(false);
	    		lblTransmissionType.setEnabled(false);
	    		cbColordepth.setEnabled(false);
	    		cbColordepth.setState(false);
	    		lblColordepth.setEnabled(false);
	    		
	    	}
	    	else
	    	{
	    		txtProxyHost.setEnabled(false);
	    		txtProxyPort.setEnabled(false);
	    		lblProxyHost.setEnabled(false);
	    		lblProxyPort.setEnabled(false);
	    		lblProxyUser.setEnabled(false);
	    		txtProxyUser.setEnabled(false);
	    		lblProxyPass.setEnabled(false);
	    		txtProxyPass.setEnabled(false);
	    		cbTransmissionType.setEnabled(true);
	    		lblTransmissionType.setEnabled(true);
	    		cbColordepth.setEnabled(true);
	    		lblColordepth.setEnabled(true);
	    	}
	      }
	     
	      // 8-bit colors is offered only while Fast Transmission is checked; unchecking Fast
	      // Transmission also clears the 8-bit box.
	      if(checkbox.getX() == cbTransmissionType.getX() && checkbox.getY() == cbTransmissionType.getY() )
	      {
	    	if(checkbox.getState())
	    	{
	    		cbColordepth.setEnabled(true);
	    		lblColordepth.setEnabled(true);
	    	}
	    	else
	    	{
	    		cbColordepth.setEnabled(false);
	    		cbColordepth.setState(false);
	    		lblColordepth.setEnabled(false);
	    	}
	      }
		}
	   

	    // Returning false lets AWT continue its default processing of every event, including those
	    // handled above.
	    return false;
	} 
}
