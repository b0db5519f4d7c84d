package com.calrinex;

/**
 * サーバーがエラーのステータスを返したことを表します。
 */
public class ServerErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerErrorException(int status) {
		super("server error: " + status);
	}
}
