/*
 * Holds a channel's mode flags, user limit and key, and renders them as a bracketed mode string
 * for display.
 */
package jp.quadevex.jirc.net;

public class ChannelMode {
	private boolean moderationFlag = false;
	private boolean anonymousFlag = false;
	private boolean privateFlag = false;
	private boolean secretFlag = false;
	private boolean publicFlag = false;
	private boolean inviteFlag = false;
	private boolean noticeFlag = false;
	private boolean topicFlag = false;
	private boolean reopFlag = false;
	
	private String limit = null;
	private String keyword = null;
	
	private final Channel channel;
	
	public ChannelMode(Channel channel) {
		this.channel = channel;
	}

	public void setInvite(boolean flag) {
		inviteFlag = flag;
	}
	
	public void setNotice(boolean flag) {
		noticeFlag = flag;
	}
	
	public void setReop(boolean flag) {
		reopFlag = flag;
	}

	public void setTopic(boolean flag) {
		topicFlag = flag;
	}
	
	public void setAnonymous(boolean flag) {
		anonymousFlag = flag;
	}
	
	public void setSecret(boolean flag) {
		secretFlag = flag;
	}
	
	public void setPrivate(boolean flag) {
		privateFlag = flag;
	}
	
	public void setPublic(boolean flag) {
		publicFlag = flag;
	}
	
	/**
	 * The key is kept only while flag is true; false clears it, whatever keyword is passed.
	 */
	public void setKeyword(String keyword,boolean flag) {
		if(flag){
			this.keyword = keyword;
		}else{
			this.keyword = null;
		}
	}
	
	public void setModeration(boolean flag) {
		moderationFlag = flag;
	}
	
	/**
	 * Same rule as setKeyword: passing false clears the limit.
	 */
	public void setLimit(String limit,boolean flag){
		if(flag){
			this.limit = limit;
		}else{
			this.limit = null;
		}
	}

	/**
	 * Letters appear in the fixed order s, p, t, i, n, m, followed by the limit and the key with
	 * their values. For example, secret plus topic plus a limit of "10" gives "[stl 10 ]". When
	 * none of these is set, the result is the empty string without brackets.
	 */
	public String toString() {
		String mode = "";
		
		if(secretFlag) mode = mode + "s";
		if(privateFlag) mode = mode + "p";
		if(topicFlag) mode = mode + "t";
		if(inviteFlag) mode = mode + "i";
		if(noticeFlag) mode = mode + "n";
		if(moderationFlag) mode = mode + "m";
		if(limit != null) mode = mode + "l "+limit+" ";
		if(keyword != null) mode = mode + "k "+keyword+" ";
		
		if(!mode.equals("")) mode = "[" + mode + "]";
		
		return mode;
	}

}
