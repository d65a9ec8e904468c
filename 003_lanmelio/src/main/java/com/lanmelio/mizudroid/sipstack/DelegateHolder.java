/*
 * Holds one PhoneApi reference, set by the constructor.
 */
package com.lanmelio.mizudroid.sipstack;

public final class DelegateHolder
{
	PhoneApi delegate = null;

	public DelegateHolder(PhoneApi aOwner) {
		delegate = aOwner;
	}
}
