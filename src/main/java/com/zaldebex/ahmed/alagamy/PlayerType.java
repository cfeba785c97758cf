package com.zaldebex.ahmed.alagamy;

/**
 * How the player gets remote tracks; this app streams them.
 */
public enum PlayerType
{
	STREAM
} // enum PlayerType
