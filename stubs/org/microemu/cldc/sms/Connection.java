// Stand-in for the phone's SMS service, a paid one. MicroEmulator loads this class for sms://
// addresses. It prints each message and answers unpaid (send throws) unless a test sets paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
	public static boolean paid = false;
	
	private String number;
	
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		number = name.substring(name.indexOf("://") + 3);
		return this;
	}
	
	public Message newMessage(String type)
	{
		return new Text();
	}
	
	public void send(Message message) throws IOException
	{
		System.out.println("SMS to " + number + ": " + ((TextMessage)message).getPayloadText());
		if(!paid)
		{
			throw new IOException("not paid");
		}
	}
	
	public void close()
	{
	}
	
	private static class Text implements TextMessage
	{
		private String text;
		
		public void setPayloadText(String text)
		{
			this.text = text;
		}
		
		public String getPayloadText()
		{
			return text;
		}
	}
}
