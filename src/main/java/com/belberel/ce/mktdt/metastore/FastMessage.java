/*
 * Bundles one FAST message with an image flag and a fragment marker string such as BEGIN_FRAGMENT
 * or END_FRAGMENT.
 */
package com.belberel.ce.mktdt.metastore;

import org.openfast.Message;

public class FastMessage {

	/**开始分片 */
	public static final String BEGIN_FRAGMENT = "BEGIN_FRAGMENT";
	
	/**结束分片 */
	public static final String END_FRAGMENT = "END_FRAGMENT";
	
	/**无有效内容 */
	public static final String NOFILEBODYCONTENT = "NoFileBodyContent";
	
	/**
	 * The no-argument form leaves image true, fragment empty and message null until the setters
	 * are called.
	 */
	public FastMessage(){}
	
	/**
	 * No checks are made: a null message or any fragment string is stored as given.
	 */
	public FastMessage(boolean image,String fragment,Message message){
		this.image = image;
		this.fragment = fragment;
		this.message = message;
	}
	
	/**信息是否是刷新数据*/
	private boolean image = true;	
	
	/**信息是否为分片*/
	private String fragment = "";
	
	/**信息内容*/
	private Message message = null;
	
	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public String getFragment() {
		return fragment;
	}

	public void setFragment(String fragment) {
		this.fragment = fragment;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
	
	
}
