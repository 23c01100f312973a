/*
 * Reads SMS records as CSV, from a Reader or a comma-separated file, and passes the timestamp,
 * sender and text of each incoming message to the subclass hook.
 */
package com.lanbenex.csv;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.Reader;

public abstract class SMSFileReader
{
	public void processFile( Reader reader)
	{
		try {
			processCSV( new CsvReader(reader));
		} catch (IOException e) {		
			// Errors are only printed, so callers cannot tell a partial read from a full one.
			e.printStackTrace();
		}
	}
	
	public void processFile( String fileName)
	{
		try {
			processCSV( new CsvReader(fileName, ','));
		} catch (IOException e) {		
			e.printStackTrace();
		}
	}

	private void processCSV(CsvReader in) throws IOException
	{
		try {
			while( in.readRecord())
			{
				String[] items = in.getValues();
				
				// Records with fewer than six fields are skipped.
				if(items.length >=6)
				{
					String timestamp = items[0]; //Timestamp
					String inOut = items[2]; //"in" or "out"
					String sender = items[3];
					String message = items[5];  //Message text
					
					// Exact, case-sensitive match; other rows are skipped.
					if( "in".equals( inOut))
					{
						processReceivedMessage( timestamp, sender, message);
					}
				}
			}
		} finally {
			// A readRecord failure is then only printed by processFile.
			in.close(); 
		}
	}
	
	protected abstract void processReceivedMessage( String timestamp, String sender, String message);
}
