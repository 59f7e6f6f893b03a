/*
 * Serializable chat line. user is a sender code (0, 1 or -1 as used by Chat and
 * ChatMessageAdapter), and username is transient, so it is not serialized.
 */
package cat.aat.ccs;

import java.io.Serializable;

public class ChatMessage implements Serializable{
	  
	  int user;
	  public transient String username;
	  public String message;
	  public boolean unread;
	  public int date;
	  ChatMessage(){}
	  
	  ChatMessage(int user, String message){
		  this.user = user;
		  this.message = message;
		  this.unread = false;
	  }
	  
	  ChatMessage(int user, String username, String message){
		  this.user = user;
		  this.message = message;
		  this.username = username;
	  }
}
