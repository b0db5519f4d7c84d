package com.calrinex;

/**
 * Calrinexの処理で起きたエラーの種類です。
 */
public enum CalrinexError {
	None,
	InvalidAPIParameter,
	InvalidGameToken,
	InvalidPermission,
	AuthFailed,
	AlreadyRegistered,
	AlreadyInvited,
	NotRegistered,
	AccountBanned,
	ObjectNotFound,
	PhoneNumberLoginWithout3G,
	NetworkFlightMode,
	NetworkUnAvailable,
	Maintenance,
	ServerFailed,
	ServerTooBusy,
}
