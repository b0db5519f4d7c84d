/*
 * Holds one server reply, either text or bytes depending on which constructor is used, plus an
 * error that defaults to None. isBinary tells which payload is set, and the other stays null.
 */
package com.calrinex;

public class APIResponse {
	private String textData;
	private CalrinexError error = CalrinexError.None;
	private byte[] binaryData;
	private boolean isBinary = false;

	public APIResponse(String textData){
		this.textData = textData;
	}
	public APIResponse(CalrinexError error, String textData){
		this.textData = textData;
		this.error = error;
	}
	public APIResponse(byte[] binary){
		this.binaryData = binary;
		this.isBinary = true;
	}
	
	public String getTextData(){
		return textData;
	}
	public byte[] getBinaryData(){
		return binaryData;
	}
	public CalrinexError getError(){
		return error;
	}
	/**
	 * Only the two-argument constructor can set an error, so byte responses are never errors.
	 */
	public boolean isError() {
		return error != CalrinexError.None;
	}
	
	public boolean isBinary(){
		return isBinary;
	}
	
}
