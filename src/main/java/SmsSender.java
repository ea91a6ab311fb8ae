import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
	static boolean send(String number, String text)
	{
		try
		{
			MessageConnection conn = (MessageConnection)Connector.open("sms://" + number);
			TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			conn.send(message);
			conn.close();
			return true;
		}
		catch(Exception _ex)
		{
			// Any exception, from opening the connection through sending, becomes false, with no
			// detail kept.
			return false;
		}
	}
}
