/*
 * Sends a score as a form-encoded POST to the "url" application property and, if that succeeds,
 * POSTs to "url2" and turns the reply into a ranking table. submitScore drives both phases: it
 * sets uploading, requestQuery and a new connection, starts a thread on run(), and sleeps in 500
 * ms steps until run() clears busy. run() writes the query, reads the whole body, records any
 * failure in failed and statusMessage, fills results and closes the connection and streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Posts a score to the upload URL and then fetches a results table from the top-ten URL, each
 * request running on a worker thread that the caller polls.
 */
public final class ScoreSubmitter implements Runnable
{
	public HttpConnection	connection			= null;
	private String			uploadUrl;
	private String			topTenUrl;
	private String			subId;
	private String			gameId;
	private String			requestQuery;
	private String			baseParams;
	private String			gameParams;
	private String			statusMessage		= "";
	private OutputStream	outputStream		= null;
	private InputStream		inputStream			= null;
	private Thread			lastThread;
	public Thread			thread;
	private int				attempts			= 0;
	/**
	 * Filled only in the second phase: up to 20 lines of the reply, split on '\n'.
	 */
	private String[]		responseLines;
	/**
	 * Row 0 is the status flag and message; rows 1 to 10 are filled from consecutive pairs of
	 * responseLines.
	 */
	public String[][]		results;
	public boolean			failed				= false;
	/**
	 * Volatile because the calling thread polls it while the worker thread clears it at the end of
	 * run().
	 */
	public volatile boolean	busy				= false;
	/**
	 * Chooses both the URL openConnection opens and whether run() parses the reply as a table.
	 */
	private boolean			uploading			= true;

	public ScoreSubmitter(MIDlet midlet)
	{
		uploadUrl = midlet.getAppProperty("url");
		topTenUrl = midlet.getAppProperty("url2");
		gameId = midlet.getAppProperty("gid");

		// If the id cannot be fetched, subId stays null and string concatenation later sends the
		// text "null" as subid.
		try
		{
			subId = HighScore.getAuthId();
		}
		catch (Exception edd)
		{
			;
		}

		RecordStore store = null;
		RecordEnumeration enumeration = null;
		ByteArrayInputStream byteArrayInputStream;
		DataInputStream dataInputStream;

		// read the stored record
		try
		{
			// Opens, creating if needed, a store named after the game id and reads its first
			// record as a UTF string; the value read is not kept. With no records, nextRecordId
			// throws and the catch below adds one.
			store = RecordStore.openRecordStore(gameId+"UploadScore", true);
			enumeration = store.enumerateRecords(null, null, true);
			int nextRecordId = enumeration.nextRecordId();
			byteArrayInputStream = new ByteArrayInputStream(store.getRecord(nextRecordId));
			dataInputStream = new DataInputStream(byteArrayInputStream);
			dataInputStream.readUTF();
			store.closeRecordStore();
		}
		// create the record if it could not be read
		catch (Exception ex)
		{
			// Only reached when the store has no readable record; the added record holds the
			// current time.
			try
			{
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				// Current time in milliseconds since the epoch, as decimal text.
				String timestamp = String.valueOf(new Date().getTime());
				dataOutputStream.writeUTF(timestamp);
				dataOutputStream.flush();
				dataOutputStream.close();
				byte[] myData = byteArrayOutputStream.toByteArray();
				store.addRecord(myData, 0, myData.length);
			}
			catch (Exception e1)
			{
				;
			}
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception eee)
			{
			}
		}

		// Built once here, so every later upload carries the subId found at construction.
		baseParams = "subid=" + subId + "&gameID=" + gameId;
		gameParams = "game_id=" + gameId;
	}

	/**
	 * Uses the uploading flag, so callers set it first. On failure it sets failed and connection
	 * stays null, because run() nulls it when it ends.
	 */
	private void openConnection()
	{
		try
		{
			if (uploading)
			{
				connection = (HttpConnection) Connector.open(uploadUrl);
			}
			else
			{
				connection = (HttpConnection) Connector.open(topTenUrl);
			}

			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		catch (IOException ie)
		{
			statusMessage = "Connection error.\nPlease try again";
			failed = true;
		}
		catch (Exception ex)
		{
			statusMessage = "Connection error.\nPlease try again";
			failed = true;
		}
	}

	/**
	 * Blocks the caller until both requests finish. A call made while busy is already true starts
	 * nothing and returns a one-row table asking to wait.
	 */
	public final String[][] submitScore(int score)
	{
		if (!busy)
		{
			System.out.println("connect1");
			uploading = true;
			busy = true;
			requestQuery = baseParams + "&score=" + score;
			// Allocated before the thread starts because run() writes into it; 11 rows give one
			// status row plus ten entries.
			results = new String[11][2];
			openConnection();
			System.out.println("connecting1");
			thread = new Thread(this);
			lastThread = thread;
			thread.start();
			// run() clears busy as its last step, also after exceptions, so this loop ends once
			// the worker does.
			while (busy)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
				}
			}

			// The top-ten request runs only after a successful upload; otherwise row 0 already
			// carries the upload's failure message.
			if (!failed)
			{
				// Set again before the thread starts so the wait loop below does not exit at once.
				busy = true;
				// Clearing this flag both picks the top-ten URL and tells run() to parse the response as
				// lines.
				uploading = false;
				System.out.println("end connect1");
				requestQuery = gameParams;
				openConnection();
				thread = new Thread(this);
				lastThread = thread;
				thread.start();
				while (busy)
				{
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		else
		{
			results = new String[1][2];
			results[0][0] = "false";
			results[0][1] = "Connecting. Please wait...";
		}
		return results;
	}

	/**
	 * Runs one request on the worker thread. failed is reset first, so each phase reports only its
	 * own outcome.
	 */
	public final void run()
	{
		try
		{
			int 		rc = 0;
			StringBuffer responseBuffer;
			String 		response;
			int 		readCount = 0;
			
			failed = false;
			
			// thread can be replaced by a later submitScore; a worker that is no longer the latest
			// closes whatever is open and returns.
			if(lastThread != thread)
			{
				try
				{
					if (connection != null)
					{
						connection.close();
						connection = null;
					}
					if (inputStream != null)
					{
						inputStream.close();
						inputStream = null;
					}

					if (outputStream != null)
					{
						outputStream.close();
						outputStream = null;
					}
				}
				catch (Exception e)
				{
				}
				return;
			}

			try
			{
				// If openConnection failed, connection is null and this throws a
				// NullPointerException, which the outer catch turns into a connection error.
				outputStream = this.connection.openOutputStream();
				if (requestQuery != null)
				{
					outputStream.write(requestQuery.getBytes());					
					System.out.println("url: "+uploadUrl+"?"+requestQuery);
				}
			}
			catch (IOException ioe)
			{
				statusMessage = "No connection available. Try again.";
			}
			finally
			{
				try
				{
					if (outputStream != null)
					{
						outputStream.close();
					}
				}
				catch (IOException ioe2)
				{
				}
				finally
				{
					outputStream = null;
				}
			}
			
			if(lastThread != thread)
			{
				try
				{
					if (connection != null)
					{
						connection.close();
						connection = null;
					}
					if (inputStream != null)
					{
						inputStream.close();
						inputStream = null;
					}

					if (outputStream != null)
					{
						outputStream.close();
						outputStream = null;
					}
				}
				catch (Exception e)
				{
				}
				return;
			}

			rc = connection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK)
			{				
				statusMessage = "Connection error. Please try again";
				failed = true;
			}
			else
			{
				inputStream = connection.openInputStream();
				if (inputStream != null)
				{
					try
					{
						responseBuffer = new StringBuffer();						
						// Reads one byte at a time and casts each to a char, so every byte becomes
						// one character; multi-byte UTF-8 is not decoded.
						while ((readCount = inputStream.read()) != -1)
						{
							responseBuffer.append((char) readCount);
						}
						response = responseBuffer.toString();
						
						System.out.println("return :"+response+":"); //debug

						if (!uploading)
						{
							int bufferPos = 0;
							int bufferLen = response.length();
							responseLines = new String[20];

							for (int z = 0; z < 20; z++)
							{
								responseLines[z] = "";
							}

							// split the response into lines
							for (int k = 0; k < bufferLen; k++)
							{
								if (response.charAt(k) != '\n')
								{
									responseLines[bufferPos] = responseLines[bufferPos] + response.charAt(k);
								}
								else
								{
									// Each newline starts a new entry; a reply with 20 or more
									// newlines runs past the array end, and that exception reaches
									// the catch below, which reports it as out of memory.
									bufferPos++;
								}
							}

							// Fewer than two newlines counts as a server message, not a table: for
							// example "Unknown game" leaves bufferPos at 0, so failed is set and
							// that text becomes the status.
							if (bufferPos <= 1)
							{
								failed = true;
								statusMessage = responseLines[0];
							}
						}
						else
						{
							// The upload phase treats only the exact body "Error." as a failure;
							// any other body, even an empty one, counts as success.
							if (response.equals("Error."))
							{
								failed = true;
								statusMessage = "Connection error. Please try again";
							}
						}
					}
					catch (Exception e)
					{
						statusMessage = "Out of memory. Close the application and try again.";
						failed = true;
					}
				}
				else
				{					
					statusMessage = "Server connection error. Please try again.";
					failed = true;
				}
			}
		}
		catch (IOException ioe)
		{
			statusMessage = "Connection error. Please try again";
			failed = true;
		}
		catch (Exception e)
		{
			statusMessage = "Connection error. Please try again";
			failed = true;
		}
		finally
		{
			try
			{
				if (connection != null)
				{
					connection.close();
					connection = null;
				}
				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}

				if (outputStream != null)
				{
					outputStream.close();
					outputStream = null;
				}
			}
			catch (Exception e)
			{ 
			}
		}

		if (failed)
		{
			// On failure only row 0 is written.
			results[0][0] = "false";
			results[0][1] = statusMessage;
		}
		else
		{
			// A successful upload leaves results untouched; submitScore then runs the second
			// phase, which fills it.
			if (uploading)
			{
			}
			else
			{
				// success!
				results[0][0] = "true";
				results[0][1] = "";

				for (int i = 0; i < 10; i++)
				{
					try
					{
						results[i+1][0] = responseLines[i*2 + 0];
						results[i+1][1] = responseLines[i*2 + 1];
					}
					catch (Exception iex)
					{
						results[i+1][0] = "Empty";
						results[i+1][1] = "0";
					}
				}
			}
		}
		
		// Cleared last, after results is written, so the polling caller sees a complete table.
		busy = false;
	}
}
