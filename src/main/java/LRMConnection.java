/*
 * Keeps one client session with a remote screen server over a socket, opened directly or through
 * an HTTP CONNECT proxy. InitConnection runs the two dialogs and the login exchange, and it stores
 * the socket and streams in the volatile fields only when the login is accepted. The thread from
 * startthread then runs ReadFrames, which decodes each frame into imgScreen and raises bNewFrame;
 * LRMThreadFunc passes that flag to the painting side once. When a read fails, the session starts
 * a countdown that the caller advances by calling LRMRunLoginTimerFnc each second, which finally
 * closes the socket so that a new InitConnection can follow. Key, mouse and alive messages all
 * write to dosOut under the object's lock.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.InflaterInputStream;

/**
 * The connection to the remote server: login, screen frames, keyboard and mouse events
 */
public class LRMConnection
{
	/**
	 * Set by StartLoginTimer when a read fails and cleared by LRMRunLoginTimerFnc once the old
	 * socket is closed; while it is set, ReadFrames does not read and LRMGraphics draws the
	 * countdown banner.
	 */
	public volatile boolean bRunLoginTimer = false;

	private volatile Socket sockConn;
	private volatile DataInputStream disIn;
	private volatile DataOutputStream dosOut;
	/**
	 * Set only by LRMRemove; it ends the reader loop and makes StartLoginTimer ignore the read
	 * error that closing the socket causes.
	 */
	private volatile boolean bRemoved = false;
	/**
	 * Shared by the reader thread, the timer and the painter: any of them sets it, and
	 * LRMThreadFunc clears it.
	 */
	private final AtomicBoolean bNewFrame = new AtomicBoolean(false);
	private volatile BufferedImage imgScreen;
	/**
	 * Bit flags from the login reply; the bit 0x40000000 marks a refused login.
	 */
	private int iAccessRestrict = 0;
	/**
	 * Width and height come from the login reply and size every decoded frame, so each frame must
	 * have exactly that many pixels.
	 */
	private int iWidth = 0;
	private int iHeight = 0;
	private volatile int iLoginCountdown = 0;
	/**
	 * 1 when the server ended the stream, 2 for any other read error; LRMRunLoginTimerFnc hands it
	 * out when the countdown ends.
	 */
	private int iCloseReason = 0;

	/**
	 * Ask for the connection options and the password, then log in to the server
	 *
	 * @return true if the login was accepted
	 */
	public boolean InitConnection(String strHost, Point ptPosition, Dimension dimSize)
	{
		LRMOnlineDlg dlgOnline = new LRMOnlineDlg(ptPosition, dimSize);
		dlgOnline.LRMOnlineDlgSetTitle("LRMView: Connection");
		dlgOnline.LRMOnlineDlgSetFocus();
		dlgOnline.setVisible(true);

		Socket sockNew = null;
		try
		{
			// A port that is not a number throws NumberFormatException, which the catch below
			// treats as a failed login.
			int iPort = Integer.parseInt(dlgOnline.GetDestPort());
			// through the HTTP proxy, if asked for, else directly to the server
			boolean bUseProxy = dlgOnline.GetUseProxy();
			sockNew = bUseProxy ? new Socket(dlgOnline.GetProxyHost(), Integer.parseInt(dlgOnline.GetProxyPort())) : new Socket(strHost, iPort);
			// The reader is created before the proxy exchange and kept for the whole session,
			// because its buffer may already hold bytes that follow the proxy's header lines.
			DataInputStream disNew = new DataInputStream(new BufferedInputStream(sockNew.getInputStream()));
			if(bUseProxy)
			{
				// Asks the proxy for a tunnel; for example, host localhost and port 1234 give
				// "CONNECT localhost:1234 HTTP/1.0".
				String strRequest = "CONNECT " + strHost + ":" + iPort + " HTTP/1.0\r\n";
				if(dlgOnline.GetProxyUser().length() > 0)
				{
					String strAuth = dlgOnline.GetProxyUser() + ":" + dlgOnline.GetProxyPass();
					// The value is "user:password" in Base64, and it is sent only when a proxy
					// user is given.
					strRequest += "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(strAuth.getBytes("UTF-8")) + "\r\n";
				}
				// The extra CRLF ends the request's header block.
				sockNew.getOutputStream().write((strRequest + "\r\n").getBytes("UTF-8"));
				String strStatus = disNew.readLine();
				// A status line such as "HTTP/1.1 200 Connection established" passes; any other
				// status, or a closed stream, counts as a refusal.
				if((strStatus == null) || !strStatus.matches("HTTP/\\S+ 200( .*)?"))
				{
					throw new IOException("proxy refused: " + strStatus);
				}
				// The proxy's headers end at the first empty line; the bytes after it come from
				// the server.
				for(String strLine = disNew.readLine(); (strLine != null) && (strLine.length() > 0); strLine = disNew.readLine())
				{
					//skip the proxy's headers
				}
			}

			LRMPwdDlg dlgPwd = new LRMPwdDlg(ptPosition, dimSize);
			dlgPwd.LRMPwdDlgSetTitle("LRMView: Password");
			dlgPwd.LRMPwdDlgSetFocus();
			dlgPwd.setVisible(true);

			DataOutputStream dosNew = new DataOutputStream(new BufferedOutputStream(sockNew.getOutputStream()));
			// LOGIN message: type 1, the password as modified UTF-8 with a two-byte length, then
			// the compression byte, the fast-transmission flag and the 8-bit colour flag.
			dosNew.writeByte(1);
			dosNew.writeUTF(dlgPwd.txtPwd.getText());
			dosNew.writeByte(dlgPwd.GetDataCompressionType());
			dosNew.writeBoolean(dlgOnline.GetDataTransmissionType());
			dosNew.writeBoolean(dlgOnline.GetColorDepth());
			dosNew.flush();

			// The type byte of the reply is read but not checked.
			disNew.readByte();
			iAccessRestrict = disNew.readInt();
			iWidth = disNew.readInt();
			iHeight = disNew.readInt();
			if((iAccessRestrict & 0x40000000) == 0x40000000)
			{
				throw new IOException("access denied");
			}

			// These fields are set only after an accepted login, so a failure leaves the previous
			// socket and streams as they were.
			sockConn = sockNew;
			dosOut = dosNew;
			disIn = disNew;
			return true;
		}
		catch (Exception e)
		{
			System.out.println("LRMConnection: InitConnection(): login failed: " + e);
			try
			{
				// sockNew is still null if the socket constructor itself failed.
				if(sockNew != null)
				{
					sockNew.close();
				}
			}
			catch (IOException eClose)
			{
				//do nothing
			}
			return false;
		}
	}

	public int LRMGetAccessRestrict()
	{
		return iAccessRestrict;
	}

	public void startthread()
	{
		// The thread runs until LRMRemove; it waits while no stream is set, so the same thread
		// serves every later login.
		new Thread(this::ReadFrames).start();
	}

	/**
	 * The thread of LRMConnection reads and decodes the frames of the server
	 */
	private void ReadFrames()
	{
		while(!bRemoved)
		{
			// The stream is read once into a local, so that LRMRunLoginTimerFnc setting disIn to
			// null does not affect this pass.
			DataInputStream disFrom = disIn;
			if((disFrom == null) || bRunLoginTimer)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					//do nothing
				}
				continue;
			}
			try
			{
				// For a type other than 2, only the type byte is consumed and nothing else is
				// read.
				if(disFrom.readByte() == 2)
				{
					ReadFrame(disFrom);
				}
			}
			catch (EOFException e)
			{
				StartLoginTimer(1, "connection closed by the server");
			}
			catch (IOException e)
			{
				StartLoginTimer(2, "read error: " + e);
			}
		}
	}

	private void StartLoginTimer(int iReason, String strReason)
	{
		// After LRMRemove, closing the socket ends the blocked read with an exception, and that
		// exception is neither reported nor timed.
		if(bRemoved)
		{
			return;
		}
		System.out.println("LRMConnection: ReadFrames(): " + strReason);
		iCloseReason = iReason;
		iLoginCountdown = 5;
		bRunLoginTimer = true;
		// Forces a repaint so that the banner appears at once.
		bNewFrame.set(true);
	}

	private void ReadFrame(DataInputStream disFrom) throws IOException
	{
		int iCompression = disFrom.readByte();
		// The byte gives bits per pixel: 24 gives 3 bytes and 8 gives 1.
		int iBytesPerPixel = disFrom.readByte() / 8;
		// The length prefix counts the bytes as sent, whether compressed or not.
		byte[] abData = new byte[disFrom.readInt()];
		disFrom.readFully(abData);

		// ZLIB, ZLIB-RL
		if(iCompression >= 2)
		{
			// Compression 0 is raw, 1 run-length, 2 zlib and 3 zlib over run-length; zlib is
			// undone first, so for 3 the inflated bytes are the run-length pairs.
			abData = new InflaterInputStream(new ByteArrayInputStream(abData)).readAllBytes();
		}
		// RL, ZLIB-RL: pairs of run length and pixel
		if((iCompression == 1) || (iCompression == 3))
		{
			// For 640x480 at 3 bytes per pixel this is 921600 bytes; a pair of count 3 and pixel
			// FF 00 00 writes three red pixels, which is 9 bytes.
			byte[] abRaw = new byte[iWidth * iHeight * iBytesPerPixel];
			int iPos = 0;
			// The loop stops before any trailing bytes that cannot form a whole pair.
			for(int i = 0; i + iBytesPerPixel < abData.length; i += 1 + iBytesPerPixel)
			{
				for(int iRun = abData[i] & 0xFF; iRun > 0; iRun--, iPos += iBytesPerPixel)
				{
					System.arraycopy(abData, i + 1, abRaw, iPos, iBytesPerPixel);
				}
			}
			abData = abRaw;
		}

		int[] aiPixels = new int[iWidth * iHeight];
		for(int i = 0; i < aiPixels.length; i++)
		{
			if(iBytesPerPixel == 3)
			{
				// In 24-bit frames the bytes come in the order red, green, blue.
				aiPixels[i] = ((abData[3 * i] & 0xFF) << 16) | ((abData[3 * i + 1] & 0xFF) << 8) | (abData[3 * i + 2] & 0xFF);
			}
			else
			{
				// RRRGGGBB
				int iPixel = abData[i] & 0xFF;
				// Each field is scaled to 0..255: a 3-bit red of 5 gives 5*255/7 = 182, and 0xE0
				// gives 0xFF0000.
				aiPixels[i] = (((iPixel >> 5) * 255 / 7) << 16) | ((((iPixel >> 2) & 7) * 255 / 7) << 8) | ((iPixel & 3) * 255 / 3);
			}
		}
		BufferedImage imgNew = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
		imgNew.setRGB(0, 0, iWidth, iHeight, aiPixels, 0, iWidth);
		// The whole reference is replaced at once, so the painter sees either the old frame or the
		// new one, never a half-written one.
		imgScreen = imgNew;
		bNewFrame.set(true);
	}

	/**
	 * @return true once for each new frame, if the view must be repainted
	 */
	public boolean LRMThreadFunc()
	{
		return bNewFrame.getAndSet(false);
	}

	public void LRMGraphics(Graphics g, LRMView view)
	{
		BufferedImage imgLast = imgScreen;
		if(imgLast != null)
		{
			g.drawImage(imgLast, 0, 0, view);
		}
		if(bRunLoginTimer)
		{
			g.setColor(Color.BLACK);
			// The banner is 30 pixels tall and as wide as the frame.
			g.fillRect(0, 0, iWidth, 30);
			g.setColor(Color.WHITE);
			g.drawString("The connection is closed. New login in " + iLoginCountdown + " s.", 10, 20);
		}
	}

	/**
	 * Count down the login timer, called every second while bRunLoginTimer is set
	 *
	 * @param aiResult [0]: 0 while counting, 1 closed by the server, 2 read error
	 * @return false if the old connection can not be closed
	 */
	public boolean LRMRunLoginTimerFnc(int[] aiResult)
	{
		aiResult[0] = 0;
		iLoginCountdown--;
		// Repaints so that the new count is shown.
		bNewFrame.set(true);
		if(iLoginCountdown > 0)
		{
			return true;
		}
		// Cleared before the close, so that after bRunLoginTimer is cleared ReadFrames keeps
		// waiting until the next InitConnection sets a stream. Starting from 5, the first four
		// calls return with result 0, and the fifth closes the socket and hands out the reason.
		disIn = null;
		try
		{
			sockConn.close();
		}
		catch (IOException e)
		{
			System.out.println("LRMConnection: LRMRunLoginTimerFnc(): " + e);
			// bRunLoginTimer stays set here, so the reader stays idle.
			return false;
		}
		bRunLoginTimer = false;
		aiResult[0] = iCloseReason;
		return true;
	}

	public void LRMKeyDown(int iKey, int iScan, int iMod)
	{
		Send(2, 1, iKey, iScan, iMod);
	}

	public void LRMKeyUp(int iKey, int iScan, int iMod)
	{
		Send(2, 0, iKey, iScan, iMod);
	}

	public void LRMMousePress(int iX, int iY)
	{
		Send(3, 0, iX, iY);
	}

	public void LRMMouseRelease(int iX, int iY)
	{
		Send(3, 1, iX, iY);
	}

	public void LRMMouseMove(int iX, int iY)
	{
		Send(3, 2, iX, iY);
	}

	public synchronized void SendAlive()
	{
		try
		{
			// ALIVE is a single type byte, 4, with no payload.
			dosOut.writeByte(4);
			dosOut.flush();
		}
		catch (IOException e)
		{
			System.out.println("LRMConnection: SendAlive(): " + e);
		}
	}

	/**
	 * Send a KEY (down 1 or up 0, key, scan, modifiers) or MOUSE message (press 0, release 1 or move 2, x, y)
	 */
	private synchronized void Send(int iType, int iAction, int... aiValues)
	{
		try
		{
			dosOut.writeByte(iType);
			dosOut.writeByte(iAction);
			for(int iValue : aiValues)
			{
				dosOut.writeInt(iValue);
			}
			// Each message is flushed at once; otherwise the buffered stream would hold the event
			// back.
			dosOut.flush();
		}
		catch (IOException e)
		{
			System.out.println("LRMConnection: Send(): " + e);
		}
	}

	/**
	 * End the thread and close the connection
	 */
	public void LRMRemove()
	{
		// The flag is set before the close, so StartLoginTimer ignores the read error that the
		// close causes.
		bRemoved = true;
		try
		{
			if(sockConn != null)
			{
				sockConn.close();
			}
		}
		catch (IOException e)
		{
			System.out.println("LRMConnection: LRMRemove(): " + e);
		}
	}
}
