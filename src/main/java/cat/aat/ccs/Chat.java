/*
 * Keeps one conversation with a user: the peer's address, a transient presence status, an unread
 * counter and a history of at most 100 messages. Messages added through addMessage get type 0 and
 * clear the counter, while those from addUnreadedMessage get type 1 and increment it. serialize
 * turns the whole object into a URL-safe Base64 string.
 */
package cat.aat.ccs;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Chat implements Serializable{
    
	  public static final String chatDomain = "@xmpp.example";

	  public  String user;
	  public transient int status;
	  public int unread = 0;
	  public ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

      Chat(){
    	  
      }
      
      Chat(String user, int unread){
    	  this.user = user;
    	  this.unread = unread;
      }
      
      public String getUser(){

    	  // Strips the domain suffix to get a display name, and a null user yields an empty string
    	  // rather than failing.
    	  return (this.user != null ? this.user.replace(chatDomain, "") : "");
      }
      
      /**
       * The argument must not be null, since replace is called on it directly.
       */
      public static String getUserFromString(String string){
    	  return string.replace(chatDomain, "");
      }
      
      public void addMessage(String message){
    	  this.messages.add(new ChatMessage(0,message));
    	  this.unread = 0;
    	  // Keeps the history capped: adding the 101st message evicts the oldest at index 0,
    	  // leaving 100.
    	  if(this.messages.size() > 100) this.messages.remove(0);
      }
      
      public void addUnreadedMessage(String message){
    	  this.messages.add(new ChatMessage(1,message));
    	  this.unread++;
    	  if(this.messages.size() > 100) this.messages.remove(0);
      }
      
      public String serialize(){
 		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  String encoded = null;
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(this);
						
		    out.close();
		    // NO_WRAP and URL_SAFE give a single line without '+' or '/'. status and each
		    // message's username are transient and are not written, and null is returned if
		    // writing throws.
		    encoded = Base64.encodeToString(bos.toByteArray(),Base64.NO_WRAP | Base64.URL_SAFE );
		    
		} catch (IOException ex) {}
		  return encoded;
      }
      	      
}
