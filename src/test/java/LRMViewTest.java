/*
 * Runs LRMView.main end to end against an LRMServer that StartServer runs on a free port in a
 * background thread, with System.out captured in bosOut so that messages printed by both server
 * and viewer can be checked. The dialogs hold up the caller of main until they are hidden, so each
 * test first calls Answer, whose helper thread waits for each dialog, fills it and hides it; Login
 * combines this with main and returns the open viewer. Paint renders a viewer into a 640x480
 * image, and Shows compares that image pixel by pixel with the server's screen, while WaitFor
 * polls such conditions for about twenty seconds. StopViewers disposes every viewer after each
 * test, so Viewers only finds the current one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The viewer as LRMView.main starts it, against the server stand-in, its dialogs answered from a helper thread
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LRMViewTest
{
	/**
	 * Both the server thread and the viewer write here; it is cleared before each test so that
	 * Output holds only that test's messages.
	 */
	static final ByteArrayOutputStream bosOut = new ByteArrayOutputStream();
	static LRMServer cServer;

	@BeforeAll
	static void StartServer() throws IOException
	{
		System.setOut(new PrintStream(bosOut, true));
		// Port 0 lets the system choose a free port, which Answer reads back for the dialog.
		cServer = new LRMServer(0, "secret");
		new Thread(cServer).start();
	}

	@AfterAll
	static void StopServer() throws IOException
	{
		// Closing the listening socket makes accept fail and ends the server's run loop.
		cServer.ssListen.close();
	}

	@BeforeEach
	void ClearOutput()
	{
		bosOut.reset();
	}

	@AfterEach
	void StopViewers()
	{
		// Disposes every viewer still open, so the next test's Viewers and Shows see only its own.
		Viewers().forEach(LRMViewTest::Stop);
	}

	@ParameterizedTest
	@CsvSource({"RAW data,false,0", "RL encoding,false,1", "ZLIB compression,false,2", "ZLIB-RL compression,false,3", "RL encoding,true,1"})
	void LoginShowsTheServerScreen(String strCompression, boolean b8Bit, int iCompression) throws Exception
	{
		LRMView view = Login(dlg -> Options(dlg, true, b8Bit), "secret", strCompression);
		assertTrue(Output().contains("LOGIN password right compression=" + iCompression + " fast=true 8bit=" + b8Bit));
		// The press point differs per row: RL at 180,200, and the 8-bit RL row at 180,300.
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100 + 80 * iCompression, b8Bit ? 300 : 200, 1, false, MouseEvent.BUTTON1));
		// The pixel index is y*640+x; in 8-bit mode red packs to 0xE0 and is expanded as 7*255/7 =
		// 255, so the dot still reads exactly 0xFF0000.
		WaitFor(() -> (Paint(view)[(b8Bit ? 300 : 200) * 640 + 100 + 80 * iCompression] == 0xFF0000) && Shows(view));
	}

	@Test
	void WrongPasswordIsRefused() throws Exception
	{
		LRMView view = Login(dlg -> Options(dlg, true, false), "wrong", "RAW data");
		assertTrue(Output().contains("LOGIN password wrong"));
		assertTrue(Output().contains("access denied"));
		assertTrue(Output().contains("init of LRMConnection failed!"));
		// the failure is written inside the applet
		assertTrue(Arrays.stream(Paint(view)).anyMatch(iPixel -> iPixel != 0));
		// A refused login gets no frame, so the view never matches the server's screen.
		assertFalse(Shows(view));
	}

	@Test
	void ViewOnlyAccessSendsNoKeysOrMouse() throws Exception
	{
		// The server reads this value when it writes the login reply, so it is restored right
		// after login for later tests.
		cServer.iAccessRestrict = 0x00800000;
		LRMView view = Login(dlg -> Options(dlg, true, false), "secret", "RAW data");
		cServer.iAccessRestrict = 0;
		WaitFor(() -> Shows(view));
		// Sends AWT 1.0 events and expects them neither consumed nor forwarded to the server.
		assertFalse(view.handleEvent(new Event(view, 0, Event.KEY_PRESS, 0, 0, 'a', 0)));
		assertFalse(view.handleEvent(new Event(view, 0, Event.MOUSE_DOWN, 100, 100, 0, 0)));
		assertFalse(Output().contains("KEY") || Output().contains("MOUSE"));
	}

	@Test
	void KeysAndMouseReachTheServer() throws Exception
	{
		LRMView view = Login(dlg -> Options(dlg, true, false), "secret", "ZLIB-RL compression");
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_B, 'B'));
		view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 320, 240, 1, false, MouseEvent.BUTTON1));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 320, 240, 1, false, MouseEvent.BUTTON1));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 400, 300, 0, false, MouseEvent.NOBUTTON));
		// Messages travel in order over one stream and the server prints them in the order it
		// reads them, so once the move appears all earlier messages are in the output.
		WaitFor(() -> Output().contains("MOUSE action=2 x=400 y=300"));
		String strOutput = Output();
		for(String strMessage : new String[] {"KEY down=true key=97 scan=0 mod=0", "KEY down=false key=97 scan=0 mod=0",
			"KEY down=true key=0 scan=59 mod=0", "KEY down=false key=0 scan=59 mod=0", "KEY down=true key=66 scan=0 mod=5",
			"KEY down=true key=13 scan=0 mod=0", "MOUSE action=0 x=320 y=240", "MOUSE action=1 x=320 y=240"})
		{
			assertTrue(strOutput.contains(strMessage), strMessage);
		}
		// Expects the red dot at the press point and the blue cross centred on the move point.
		WaitFor(() -> (Paint(view)[240 * 640 + 320] == 0xFF0000) && (Paint(view)[300 * 640 + 400] == 0x0000FF) && Shows(view));
	}

	@Test
	void NewLoginAfterTheServerClosedTheSession() throws Exception
	{
		// With fast transmission off, the server waits a second after each frame.
		LRMView view = Login(dlg -> Options(dlg, false, false), "secret", "ZLIB compression");
		WaitFor(() -> Shows(view));
		// Queued before the close, so that the helper is already waiting when the countdown ends
		// and the viewer asks again.
		Answer(dlg -> Options(dlg, true, false), dlg -> Password(dlg, "secret", "RL encoding"));
		// Closing the server's end gives ReadFrames an end of stream, which starts the countdown;
		// the banner over the screen makes Shows false.
		cServer.sockSession.close();
		WaitFor(() -> Output().contains("connection closed by the server") && !Shows(view));
		// an ALIVE after the new LOGIN: the viewer sends on its new connection
		WaitFor(() -> Output().matches("(?s).*compression=1 fast=true.*ALIVE.*"));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 600, 400, 1, false, MouseEvent.BUTTON1));
		// The new dot shows that mouse events now travel over the new connection.
		WaitFor(() -> (Paint(view)[400 * 640 + 600] == 0xFF0000) && Shows(view));
	}

	@Test
	void OnlineDialogRules() throws Exception
	{
		LRMOnlineDlg dlg = new LRMOnlineDlg(new Point(0, 0), new Dimension(640, 480));
		dlg.LRMOnlineDlgSetFocus();
		// Checks that the colour depth choice is enabled only with fast transmission, and that the
		// proxy option turns both off.
		assertFalse(dlg.cbColordepth.isEnabled());
		Click(dlg, dlg.cbTransmissionType, true);
		assertTrue(dlg.cbColordepth.isEnabled());
		dlg.cbColordepth.setState(true);
		Click(dlg, dlg.cbUseProxy, true);
		assertTrue(dlg.txtProxyHost.isEnabled() && dlg.txtProxyPort.isEnabled() && dlg.txtProxyUser.isEnabled() && dlg.txtProxyPass.isEnabled());
		assertFalse(dlg.GetDataTransmissionType() || dlg.GetColorDepth() || dlg.cbTransmissionType.isEnabled() || dlg.cbColordepth.isEnabled());
		Click(dlg, dlg.cbUseProxy, false);
		assertFalse(dlg.txtProxyHost.isEnabled() || dlg.txtProxyPort.isEnabled() || dlg.txtProxyUser.isEnabled() || dlg.txtProxyPass.isEnabled());
		assertTrue(dlg.cbTransmissionType.isEnabled());
		Click(dlg, dlg.cbTransmissionType, true);
		dlg.cbColordepth.setState(true);
		Click(dlg, dlg.cbTransmissionType, false);
		assertFalse(dlg.GetColorDepth() || dlg.cbColordepth.isEnabled());
	}

	@Test
	void EscCancelsTheLogin() throws Exception
	{
		// Escape in the port field; the password consumer is null because no password dialog is
		// expected.
		Answer(dlg -> dlg.txtDestPort.dispatchEvent(new KeyEvent(dlg.txtDestPort, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char)27)), null);
		LRMView.main(new String[] {"localhost"});
		assertTrue(Output().contains("init of LRMConnection failed!"));
		// No LOGIN line means the server never received a login message.
		assertFalse(Output().contains("LOGIN"));
	}

	@Test
	void LoginThroughTheProxy() throws Exception
	{
		int iProxyPort;
		// Binds port 0 only to learn a free port, then releases it for tinyproxy.
		try (ServerSocket ssFree = new ServerSocket(0))
		{
			iProxyPort = ssFree.getLocalPort();
		}
		Path pathConf = Files.createTempFile("tinyproxy", ".conf");
		// Listens only on the local address and requires Basic authorization with user "user" and
		// password "password".
		Files.writeString(pathConf, "Port " + iProxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nBasicAuth user password\n");
		// The -d option keeps tinyproxy in the foreground, so destroy ends it; its output is
		// discarded.
		Process procProxy = new ProcessBuilder("tinyproxy", "-d", "-c", pathConf.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			// Polls until the proxy accepts connections.
			WaitFor(() ->
			{
				try (Socket sockProbe = new Socket("127.0.0.1", iProxyPort))
				{
					return true;
				}
				catch (IOException e)
				{
					return false;
				}
			});
			LRMView view = Login(dlg -> Proxy(dlg, iProxyPort, "password"), "secret", "ZLIB-RL compression");
			assertTrue(Output().contains("init of LRMConnection OK!"));
			WaitFor(() -> Shows(view));
			Stop(view);

			bosOut.reset();
			// The password consumer is null because InitConnection checks the proxy reply before
			// it opens the password dialog.
			Answer(dlg -> Proxy(dlg, iProxyPort, "wrong"), null);
			LRMView.main(new String[] {"localhost"});
			// The message carries the proxy's status line; only the prefix "HTTP/1.0 40" is
			// checked.
			assertTrue(Output().contains("proxy refused: HTTP/1.0 40"), Output());
			assertTrue(Output().contains("init of LRMConnection failed!"));
			assertFalse(Output().contains("LOGIN"));
		}
		finally
		{
			// Runs even when an assertion fails, so the proxy is stopped and the config file
			// removed.
			procProxy.destroy();
			procProxy.waitFor();
			Files.delete(pathConf);
		}
	}

	// starts the viewer as a user does, and answers its dialogs
	static LRMView Login(Consumer<LRMOnlineDlg> cOnline, String strPwd, String strCompression) throws Exception
	{
		// Answer must come before main so that the helper is already waiting when the dialogs
		// open.
		Answer(cOnline, dlg -> Password(dlg, strPwd, strCompression));
		LRMView.main(new String[] {"localhost"});
		List<LRMView> lstViewers = Viewers();
		// Takes the last open viewer that Frame.getFrames lists.
		return lstViewers.get(lstViewers.size() - 1);
	}

	// the viewers whose windows are open
	static List<LRMView> Viewers()
	{
		// isDisplayable drops frames that are already disposed.
		return Arrays.stream(Frame.getFrames())
			.filter(frm -> frm.isDisplayable() && (frm.getComponentCount() > 0) && (frm.getComponent(0) instanceof LRMView))
			.map(frm -> (LRMView)frm.getComponent(0)).collect(Collectors.toList());
	}

	static void Stop(LRMView view)
	{
		view.stop();
		((Window)view.getParent()).dispose();
	}

	// answers the next connection dialog and then, unless cPwd is null, the next password dialog
	static void Answer(Consumer<LRMOnlineDlg> cOnline, Consumer<LRMPwdDlg> cPwd)
	{
		new Thread(() ->
		{
			Fill(LRMOnlineDlg.class, dlg ->
			{
				// Points the connection at the port the server chose.
				dlg.txtDestPort.setText("" + cServer.ssListen.getLocalPort());
				cOnline.accept(dlg);
			});
			if(cPwd != null)
			{
				Fill(LRMPwdDlg.class, cPwd);
			}
		}).start();
	}

	static <T extends Dialog> void Fill(Class<T> clsDialog, Consumer<T> cFill)
	{
		// Tries up to 2000 rounds of 10 ms, about twenty seconds; if no dialog appears, it returns
		// without filling one.
		for(int i = 0; i < 2000; i++)
		{
			for(Window w : Window.getWindows())
			{
				if(clsDialog.isInstance(w) && w.isShowing())
				{
					// let the dialog enter its modal loop before it is hidden
					Sleep(300);
					cFill.accept(clsDialog.cast(w));
					// Hiding the dialog ends its blocking setVisible(true), so InitConnection goes
					// on to read the filled fields.
					w.setVisible(false);
					return;
				}
			}
			Sleep(10);
		}
	}

	static void Options(LRMOnlineDlg dlg, boolean bFast, boolean b8Bit)
	{
		dlg.cbTransmissionType.setState(bFast);
		dlg.cbColordepth.setState(b8Bit);
	}

	static void Proxy(LRMOnlineDlg dlg, int iProxyPort, String strProxyPass)
	{
		dlg.cbUseProxy.setState(true);
		dlg.txtProxyHost.setText("127.0.0.1");
		dlg.txtProxyPort.setText("" + iProxyPort);
		dlg.txtProxyUser.setText("user");
		dlg.txtProxyPass.setText(strProxyPass);
	}

	static void Password(LRMPwdDlg dlg, String strPwd, String strCompression)
	{
		dlg.txtPwd.setText(strPwd);
		// Selects the checkbox whose label matches; if none matches, the selection is left
		// unchanged.
		for(Component c : dlg.getComponents())
		{
			if((c instanceof Checkbox) && ((Checkbox)c).getLabel().equals(strCompression))
			{
				dlg.cbgDataCompression.setSelectedCheckbox((Checkbox)c);
			}
		}
	}

	// a click on a checkbox of the dialog, as AWT hands it on
	static void Click(Dialog dlg, Checkbox cb, boolean bState)
	{
		cb.setState(bState);
		dlg.handleEvent(new Event(cb, Event.ACTION_EVENT, bState));
	}

	static int[] Paint(LRMView view)
	{
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		view.paint(img.getGraphics());
		// The alpha byte is cleared so that pixels compare directly with 0xRRGGBB constants.
		return Arrays.stream(img.getRGB(0, 0, 640, 480, null, 0, 640)).map(iPixel -> iPixel & 0xFFFFFF).toArray();
	}

	static boolean Shows(LRMView view)
	{
		// Locks the server, which Draw holds while redrawing, so the screen is never read halfway
		// through a redraw.
		synchronized(cServer)
		{
			return Arrays.equals(Paint(view), Arrays.stream(cServer.imgScreen.getRGB(0, 0, 640, 480, null, 0, 640)).map(iPixel -> iPixel & 0xFFFFFF).toArray());
		}
	}

	static String Output()
	{
		return bosOut.toString();
	}

	static void WaitFor(BooleanSupplier bsCondition)
	{
		// Checks the condition up to 2000 times, 10 ms apart.
		for(int i = 0; (i < 2000) && !bsCondition.getAsBoolean(); i++)
		{
			Sleep(10);
		}
		// The final check makes a timeout fail as an assertion.
		assertTrue(bsCondition.getAsBoolean());
	}

	static void Sleep(long lMillis)
	{
		try
		{
			Thread.sleep(lMillis);
		}
		catch (InterruptedException e)
		{
			// Wraps the interruption as an unchecked exception so that Sleep can be used inside
			// lambdas and helper threads.
			throw new RuntimeException(e);
		}
	}
}
