/*
 * Downloads a page from a fixed server path on a background thread and hands the text to a
 * GameCanvas. fetch builds the URL, resets the shared fields and starts a new thread on this
 * object's run. run reads the body, then in its finally block calls onInput on success or
 * showRequestPrompt on failure, and release drops the worker reference. encode is a separate
 * static helper that turns a string into key-mixed symbol pairs.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher
extends Thread
{

	// Worker thread
	Thread worker;

	// Control flags
	boolean finished;
	boolean success;

	// Fetch results
	String result;
	String url;
	GameCanvas listener;

	// Score-server build name and keys; placeholders like GAME_ID, and non-empty because encode divides by the key length
	final Config config = new Config();
	static final class Config { String buildName = "BUILD_NAME", buildKey = "BUILD_KEY", gameKey = "GAME_KEY"; }

	public HttpFetcher(GameCanvas listener)
	{
		this.listener = listener;
	}

    static String encode(String text, String key)
    {
        String encoded = "";
        System.out.println((new StringBuffer()).append("Koduje string = ").append(text).toString());
        System.out.println((new StringBuffer()).append("Przez key = ").append(key).toString());
        System.out.println((new StringBuffer()).append("Dlugosc tekstu = ").append(text.length()).toString());
        System.out.println((new StringBuffer()).append("Dlugosc key'a = ").append(key.length()).toString());
        for(int i = 0; i < text.length(); i++)
        {
            // keyIndex cycles through the key; the mix index also shifts by i and the key char,
            // e.g. key length 4 and i=5 gives keyIndex 1 and index (6+keyChar)%4.
            int keyIndex = i % key.length();
            char keyChar = key.charAt(keyIndex);
            char mixChar = key.charAt(((keyIndex + i) + keyChar) % key.length());
            int mixed = mixChar ^ text.charAt(i);
            // Only bits 0-7 of mixed are kept, e.g. 0x3A splits into low 0xA and high 0x3.
            int low = mixed & 0xf;
            int high = mixed >> 4 & 0xf;
            // Each character becomes two symbols: low nibble, then high nibble
            encoded = (new StringBuffer()).append(encoded).append("12aCfE4LmNo75Aw3".charAt(low)).toString();
            encoded = (new StringBuffer()).append(encoded).append("qWFa*_1247iIkDcE".charAt(high)).toString();
        }

        System.out.println((new StringBuffer()).append("Zakodowany string = ").append(encoded).toString());
        return encoded;
    }

	public final void fetch(String phpScriptName)
	{
		// Each fetch makes a fresh thread, so one object can be fetched again after a previous
		// run.
		worker = new Thread(this);
		url = "http://www.onlinegames.example/online/" + phpScriptName;
		System.out.println("http start connection: " + url );
		result = "";
		finished = false;
		success = true;
		worker.start();
	}

	void release()
	{
		System.out.println("http destroy connection - thread");
		Thread.yield();
		worker = null;
	}

	public final void run()
	{
		try
		{
			result = "";
			System.out.println("http page: " + url);
			HttpConnection hpconn = (HttpConnection)Connector.open(url);
			InputStream is = hpconn.openInputStream();
			
			// getLength is -1 when the size is unknown, which sends control to the byte-by-byte
			// loop below.
			int length = (int)hpconn.getLength();
			if ( length > 0 )
			{
				byte[] b = new byte[length];
				// A single read may return fewer bytes than requested
				int off = 0;
				while ( off < length )
				{
					int n = is.read( b, off, length - off );
					// If the stream ends early, result holds only the off bytes actually read.
					if ( n < 0 ) { break; }
					off += n;
				}
				result = new String( b, 0, off );
			}
			else
			{
				int ch = 0;
				StringBuffer sb = new StringBuffer();
				while (( ch = is.read() ) != -1 )
				{
						// Each byte becomes one char directly, with no charset decoding.
						sb.append( (char)ch );
				}
				result = sb.toString();
			}
			is.close();
			hpconn.close();
		}
		catch (Exception exception)
		{
			success = false;
			// The finally block still runs after this return, so the error path notifies the
			// listener.
			result = exception.toString().toUpperCase();
			return;
		}
		finally
		{
			// Setting finished to true before this point suppresses both callbacks.
			if (finished == false)
			{
				if (success) { notifySuccess(); }
				else { notifyError(); }
			}
		release();
		}
	}

	private void notifySuccess()
	{
		System.out.println("http result: " + result);
		listener.onInput(result);
	}

	void notifyError()
	{
		System.out.println("http error");
		listener.showRequestPrompt();
	}
}
