/*
 * LRMServer: a stand-in for the remote server that LRMView connects to, not the real server.
 * It serves one viewer after another on PORT, checks PASSWORD, keeps a 640x480 screen on which
 * the viewer's keys type and its mouse draws, and sends that screen as frames.
 * ACCESS, 0 by default, is the access restriction sent on a right password (0x00800000: view only).
 * Run: java stubs/LRMServer.java PORT PASSWORD [ACCESS]
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class LRMServer implements Runnable
{
	final ServerSocket ssListen;
	final BufferedImage imgScreen = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
	volatile Socket sockSession;
	volatile int iAccessRestrict = 0;
	private final String strPassword;
	private final StringBuilder sbText = new StringBuilder();
	private final List<Point> lstDots = new ArrayList<>();
	private Point ptPointer;
	private boolean bChanged;
	private int iCompression;
	private boolean bFast;
	private boolean b8Bit;

	public static void main(String args[]) throws IOException
	{
		LRMServer cServer = new LRMServer(Integer.parseInt(args[0]), args[1]);
		cServer.iAccessRestrict = (args.length > 2) ? Integer.decode(args[2]) : 0;
		cServer.run();
	}

	LRMServer(int iPort, String strPassword) throws IOException
	{
		ssListen = new ServerSocket(iPort);
		this.strPassword = strPassword;
		Draw();
	}

	public void run()
	{
		System.out.println("LRMServer: listening on port " + ssListen.getLocalPort());
		while(!ssListen.isClosed())
		{
			try (Socket sock = ssListen.accept())
			{
				sockSession = sock;
				Serve(sock);
			}
			catch (SocketTimeoutException e)
			{
				System.out.println("LRMServer: nothing came for 10 seconds, session closed");
			}
			catch (IOException e)
			{
				System.out.println("LRMServer: session ended: " + e);
			}
		}
	}

	private void Serve(Socket sock) throws IOException
	{
		sock.setSoTimeout(10000);
		DataInputStream disIn = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		DataOutputStream dosOut = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		if(disIn.readByte() != 1)
		{
			throw new IOException("no LOGIN");
		}
		boolean bAccess = disIn.readUTF().equals(strPassword);
		synchronized(this)
		{
			iCompression = disIn.readByte();
			bFast = disIn.readBoolean();
			b8Bit = disIn.readBoolean();
			bChanged = true;
		}
		System.out.println("LRMServer: LOGIN password " + (bAccess ? "right" : "wrong") + " compression=" + iCompression + " fast=" + bFast + " 8bit=" + b8Bit);
		dosOut.writeByte(1);
		dosOut.writeInt(bAccess ? iAccessRestrict : 0x40000000);
		dosOut.writeInt(640);
		dosOut.writeInt(480);
		dosOut.flush();
		if(!bAccess)
		{
			return;
		}

		Thread thSender = new Thread(() -> SendFrames(dosOut));
		thSender.start();
		try
		{
			while(true)
			{
				int iType = disIn.readByte();
				if(iType == 2)
				{
					boolean bDown = disIn.readBoolean();
					int iKey = disIn.readInt();
					int iScan = disIn.readInt();
					int iMod = disIn.readInt();
					System.out.println("LRMServer: KEY down=" + bDown + " key=" + iKey + " scan=" + iScan + " mod=" + iMod);
					if(bDown)
					{
						Type(iKey, iScan);
					}
				}
				else if(iType == 3)
				{
					int iAction = disIn.readByte();
					int iX = disIn.readInt();
					int iY = disIn.readInt();
					System.out.println("LRMServer: MOUSE action=" + iAction + " x=" + iX + " y=" + iY);
					Mouse(iAction, new Point(iX, iY));
				}
				else if(iType == 4)
				{
					System.out.println("LRMServer: ALIVE");
				}
				else
				{
					throw new IOException("unknown message type " + iType);
				}
			}
		}
		finally
		{
			thSender.interrupt();
		}
	}

	private synchronized void Type(int iKey, int iScan)
	{
		if(iKey == 0)
		{
			sbText.append("<" + iScan + ">");
		}
		else if(iKey == 13)
		{
			sbText.append('\n');
		}
		else if(iKey == 8)
		{
			sbText.setLength(Math.max(0, sbText.length() - 1));
		}
		else if(iKey >= 32)
		{
			sbText.append((char)iKey);
		}
		Draw();
	}

	private synchronized void Mouse(int iAction, Point ptMouse)
	{
		if(iAction == 0)
		{
			lstDots.add(ptMouse);
		}
		else if(iAction == 2)
		{
			ptPointer = ptMouse;
		}
		Draw();
	}

	// draw the screen anew and wake the sender
	private synchronized void Draw()
	{
		Graphics g = imgScreen.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		String[] astrLines = sbText.toString().split("\n", -1);
		for(int i = 0; i < astrLines.length; i++)
		{
			g.drawString(astrLines[i], 10, 20 + 16 * i);
		}
		g.setColor(Color.RED);
		for(Point ptDot : lstDots)
		{
			g.fillOval(ptDot.x - 3, ptDot.y - 3, 7, 7);
		}
		if(ptPointer != null)
		{
			g.setColor(Color.BLUE);
			g.drawLine(ptPointer.x - 6, ptPointer.y, ptPointer.x + 6, ptPointer.y);
			g.drawLine(ptPointer.x, ptPointer.y - 6, ptPointer.x, ptPointer.y + 6);
		}
		g.dispose();
		bChanged = true;
		notifyAll();
	}

	// send a frame after each change: at once with fast transmission, else at most once a second
	private void SendFrames(DataOutputStream dosOut)
	{
		try
		{
			while(true)
			{
				byte[] abData;
				synchronized(this)
				{
					while(!bChanged)
					{
						wait();
					}
					bChanged = false;
					abData = Encode();
				}
				dosOut.writeByte(2);
				dosOut.writeByte(iCompression);
				dosOut.writeByte(b8Bit ? 8 : 24);
				dosOut.writeInt(abData.length);
				dosOut.write(abData);
				dosOut.flush();
				if(!bFast)
				{
					Thread.sleep(1000);
				}
			}
		}
		catch (InterruptedException | IOException e)
		{
			//the session ended
		}
	}

	private byte[] Encode() throws IOException
	{
		int iBytesPerPixel = b8Bit ? 1 : 3;
		ByteArrayOutputStream bosRaw = new ByteArrayOutputStream();
		for(int iPixel : imgScreen.getRGB(0, 0, 640, 480, null, 0, 640))
		{
			if(b8Bit)
			{
				bosRaw.write(((iPixel >> 16) & 0xE0) | ((iPixel >> 11) & 0x1C) | ((iPixel >> 6) & 3));
			}
			else
			{
				bosRaw.write(iPixel >> 16);
				bosRaw.write(iPixel >> 8);
				bosRaw.write(iPixel);
			}
		}
		byte[] abData = bosRaw.toByteArray();

		// RL, ZLIB-RL: pairs of run length 1..255 and pixel
		if((iCompression == 1) || (iCompression == 3))
		{
			ByteArrayOutputStream bosRL = new ByteArrayOutputStream();
			for(int i = 0; i < abData.length; )
			{
				int iRun = 1;
				while((iRun < 255) && (i + (iRun + 1) * iBytesPerPixel <= abData.length)
					&& Arrays.equals(abData, i, i + iBytesPerPixel, abData, i + iRun * iBytesPerPixel, i + (iRun + 1) * iBytesPerPixel))
				{
					iRun++;
				}
				bosRL.write(iRun);
				bosRL.write(abData, i, iBytesPerPixel);
				i += iRun * iBytesPerPixel;
			}
			abData = bosRL.toByteArray();
		}
		// ZLIB, ZLIB-RL
		if(iCompression >= 2)
		{
			ByteArrayOutputStream bosZlib = new ByteArrayOutputStream();
			try (OutputStream osDeflate = new DeflaterOutputStream(bosZlib))
			{
				osDeflate.write(abData);
			}
			abData = bosZlib.toByteArray();
		}
		return abData;
	}
}
