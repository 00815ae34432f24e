/*
 * Splits a chat message string into a text part and an optional command part at the character with
 * code 1. The command is then split at its first comma into an identity and a payload. Callers
 * take the command from getCommandPart before passing it to getCommandIdentity or
 * getCommandPayload.
 */
package com.jaldetor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMessageCommon {

	public static final String COMMAND_INDENTITY_VIDEO = "video";
	
	public static String getMessageBorderSpecifier() {
		return String.format("%c", 0x01);
	}
	
	public static String getCommandSpecifier() {
		return String.format("%s", ",");
	}
	
	public static String getMessagePart(String strMessage) {
		String[] message = strMessage.split(ChatMessageCommon.getMessageBorderSpecifier());
		// When a command is present, a single trailing newline is dropped from the text, so "hi",
		// newline, separator, "video,x" yields "hi".
		if (1 < message.length) {
			Pattern p = Pattern.compile("\n$");
			Matcher m = p.matcher(message[0]);
			message[0] = m.replaceAll("");
		}
		return message[0];
	}
	
	public static String getCommandPart(String strMessage) {
		String strCommand = null;
		String[] message = strMessage.split(ChatMessageCommon.getMessageBorderSpecifier());
		// Returns null when no separator occurs, so callers must check before splitting the
		// command.
		if (1 < message.length) {
			strCommand = message[1];
		}
		return strCommand;
	}
	
	public static String getCommandIdentity(String strCommand) {
		String[] command = strCommand.split(ChatMessageCommon.getCommandSpecifier());
		return command[0];
	}
	
	public static String getCommandPayload(String strCommand) {
		String strPayload = null;
		// Limit 2 keeps later commas in the payload: "video,a,b" gives "a,b", and "video" alone
		// gives null.
		String[] command = strCommand.split(ChatMessageCommon.getCommandSpecifier(), 2);
		if (1 < command.length) {
			strPayload = command[1];
		}
		return strPayload;
	}
}
