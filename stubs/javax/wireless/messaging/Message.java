// Stand-in for the phone's SMS API (JSR 120), which no registry serves: the members the game calls.
package javax.wireless.messaging;

public interface Message
{
}
