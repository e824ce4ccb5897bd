/*
 * Builds and restores a bundled chat history made of a title, a text summary and a list of
 * messages. The Context constructor derives the title from the first message and one summary line
 * per message, using the app's team and user managers. toJson writes the title, summary and
 * messages, each message under the keys Type, Sender, SenderName, SendTime and Content. The String
 * constructor reads that same form back and saves each rebuilt message through MessageDao before
 * adding it.
 */
package com.beltatra.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kxh.vstyle.cn.R;

public final class MessageHistory {
	
	public String title;
	private String getTitle() {
		return title;
	}
	
	public String summary;
	private String getSummary() {
		return summary;
	}
	
	public List<Message2> messages;
	private Collection<Message2> getMessages() {
		return messages;
	}
	
	public MessageHistory(Context context, Collection<Message2> messages) {
		context.getApplicationContext();

		this.title = "";
		// title is built from the first message only
		for (Message2 message : messages) {
			if (message.sessionType == Message2.SessionType.TEAM_MESSAGE) {
				this.title = IMClientApplication.getTeamManager().getTeam(message.chatId, true).getName();
			}
			else if (message.sessionType == Message2.SessionType.USER_MESSAGE) {
				// A user-chat title joins the current user's name, a localized connecting string
				// and the other party's name, which is loaded from message.chatId.
				this.title = IMClientApplication.getAppManager().getCurrentUser().getRealName();
				this.title += context.getString(R.string.string_history_message_with);
				this.title += IMClientApplication.getUserManager().loadUser(message.chatId, true, true).getRealName();
			}
			break;
		}
		
		this.summary = "";
		this.messages = new ArrayList<Message2>(messages.size());
		for (Message2 message : messages) {
			this.messages.add(message);
		}
		// in ascending order by sender
		Collections.sort(this.messages, new Comparator<Message2>() {
		    public int compare(Message2 m1, Message2 m2) {
		        return m1.senderId > m2.senderId ? 1 : m1.senderId == m2.senderId ? 0 : -1;
		    }
		});
		
		for (Message2 message : this.messages) {
			// Adds one line per message, in the form "name: preview" followed by a newline. The
			// name comes from fromUserId, not from senderId.
			this.summary += IMClientApplication.getUserManager().loadUser(message.fromUserId, true, true).getRealName() + ": " + message.getPreviewText(context) + "\n";
		}
	}
	
	public MessageHistory(String history) {
		JSONObject json = JSON.parseObject(history);
		this.title = json.getString("title");
		this.summary = json.getString("summary");
		
		JSONArray array = json.getJSONArray("messages");
		this.messages = new ArrayList<Message2>(array.size());
		
		for(int i = 0;i < array.size();i++)
		{
		  JSONObject item = array.getJSONObject(i);
		  
		  Message2 msg = new Message2();
		  // Type holds the number written by contentType.value() in toJson, and valueOf converts
		  // it back into the enum.
		  msg.contentType = Message2.MessageType.valueOf(item.getInteger("Type").intValue());
		  msg.fromUserId = item.getLong("Sender");
		  msg.displayName = item.getString("SenderName");
		  msg.sendDate = DateFormatter.parseDate(item.getString("SendTime"));
		  msg.setContent(item.getString("Content"));
		  // Every restored message is marked as a hidden, canceled, sent team message with
		  // senderId 0, whatever session it came from.
		  msg.sessionType = Message2.SessionType.TEAM_MESSAGE;
		  msg.hidden = true;
		  msg.canceled = true;
		  msg.sent = true;
		  msg.senderId = 0;
		  MessageDao.getInstance().saveMessage(msg, false, null);
		  
		  this.messages.add(msg);
		}
	}
	
	public final String toJson() {
		JSONObject json = new JSONObject();
		json.put("title",title);
		json.put("summary",summary);
		
		JSONArray array = new JSONArray();
		for (Message2 message : messages) 
		{
			JSONObject item = new JSONObject();
			item.put("Type",message.contentType.value());
			item.put("Sender",message.fromUserId);
			item.put("SenderName",message.getDisplayName());
			item.put("SendTime",DateFormatter.format(message.sendDate));
			item.put("Content",message.content);
			
			array.add(item);
		}
		json.put("messages",array);
		
		return json.toJSONString();
	}
}
