package com.adfonic.android;

/**
 * Stand-in for Adfonic's ad listener (Adfonic's SDK can't be had here): the two callbacks the
 * activity implements.
 */
public interface AdfonicAdListener {
	void AdfonicAdFailed();

	void AdfonicAdReturned();
}
