/*
 * Builds a modal dialog asking for a password and a data compression method, chosen with four
 * exclusive checkboxes with ZLIB-RL preselected. It hides on Ok, Enter, Escape or window close,
 * after which the caller reads the compression code from GetDataCompressionType.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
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

public class LRMPwdDlg extends Dialog 
{
	static final long serialVersionUID = 4372;
	/**
	 * The labels double as keys: GetDataCompressionType matches the selected box's label against
	 * them, so changing one changes both the display and the mapping.
	 */
	final String strRaw = "RAW data";
	final String strRL = "RL encoding";
	final String strZLIB = "ZLIB compression";
	final String strZLibRL = "ZLIB-RL compression";
	Label lblPwd;
	TextField txtPwd;
	CheckboxGroup cbgDataCompression;
	
	public void LRMPwdDlgSetTitle(String strLRMPwdDlgTitle)
	{
		this.setTitle(strLRMPwdDlgTitle);
	}
	
	public void LRMPwdDlgSetFocus()
	{
		txtPwd.requestFocus();
	}
	
	public LRMPwdDlg(Point ptPosition, Dimension dimSize) 
	{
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

	    
	    lblPwd  = new Label("Password:");
	    	 txtPwd = new TextField(20);
	    	 txtPwd.setText("");
	    	 txtPwd.setEchoChar('*');
	   gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbl.setConstraints(lblPwd, gbc);
	    add(lblPwd);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 0;
	    gbl.setConstraints(txtPwd, gbc);
	    add(txtPwd);

	    
	    Label lblEncodingType  = new Label("Data compression:");
		   gbc.gridx = 0;
			 gbc.gridy = 1;
			 gbl.setConstraints(lblEncodingType, gbc);
			 add(lblEncodingType);
		    
			cbgDataCompression = new CheckboxGroup();
	    	 Checkbox cbRaw  = new Checkbox(strRaw, cbgDataCompression, false);
	    Checkbox cbRL  = new Checkbox(strRL, cbgDataCompression, false);
	    Checkbox cbZLIB  = new Checkbox(strZLIB, cbgDataCompression, false);
	    // Putting all four boxes in one CheckboxGroup makes the choices exclusive, and starting
	    // with ZLIB-RL selected means the group has a selection when the dialog opens.
	    Checkbox cbZLibRL  = new Checkbox(strZLibRL, cbgDataCompression, true);
	   
	    gbc.gridx = 1;
	    gbc.gridy = 1;
	    gbl.setConstraints(cbRaw, gbc);
	    add(cbRaw);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 2;
	    gbl.setConstraints(cbRL, gbc);
	    add(cbRL);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 3;
	    gbl.setConstraints(cbZLIB, gbc);
	    add(cbZLIB);
	    
	    gbc.gridx = 1;
	    gbc.gridy = 4;
	    gbl.setConstraints(cbZLibRL, gbc);
	    add(cbZLibRL);
	    
	    Button buttonOK = new Button("Ok");
	    gbc.gridx = 1;
	    gbc.gridy = 5;
	    gbl.setConstraints(buttonOK, gbc);
	    add(buttonOK);

	    // calculate new dlg-size, based on children that are add
	    pack();

	    // center the dialog within the given area
	    Dimension dimDlg		= getSize();
	    
	    int iX = (dimSize.width - dimDlg.width) / 2;
	    if (iX < 0)
	    	iX = 0;
	    	    
	    int iY = (dimSize.height - dimDlg.height) / 2;
	    if (iY < 0)
	    	iY = 0;

	    this.setLocation(ptPosition.x + iX, ptPosition.y + iY);
	}

	/**
	 * Maps the selected label to a code, ignoring case: RL gives 1, ZLIB gives 2, ZLIB-RL gives 3,
	 * and RAW or any other label gives 0.
	 */
	public byte GetDataCompressionType() 
	{
		final String sCheckBoxLabel = cbgDataCompression.getSelectedCheckbox().getLabel();
		if(sCheckBoxLabel.equalsIgnoreCase(strRL))
		{
			return 1;
		}
		if(sCheckBoxLabel.equalsIgnoreCase(strZLIB))
		{
			return 2;
		}
		if(sCheckBoxLabel.equalsIgnoreCase(strZLibRL))
		{
			return 3;
		}
		return 0;
	}
	
	public boolean handleEvent(Event event) 
	{
		// On cancel, only the password is cleared before the dialog hides. The compression
		// selection is kept, so GetDataCompressionType still reports it.
		if((event.id == Event.WINDOW_DESTROY) || ((event.id == Event.KEY_PRESS) && (event.key == Event.ESCAPE)))
		{
			txtPwd.setText("");
			setVisible(false);
		}
		
		// Event after pressing ok button
		{
			// An Ok click or a KEY_PRESS of Enter hides the dialog and leaves the password in
			// place.
			if((
					(event.id == Event.ACTION_EVENT) && 
					(event.arg.equals("Ok"))
				) ||
				((event.id == Event.KEY_PRESS) && (event.key == Event.ENTER)))
			{
				setVisible(false);
	    	}
		}
	    // Always returns false, so AWT goes on with its default handling.
	    return false;
	} 
}
