/*
 * Wraps one PhoneApi owner in a non-final package-visible field.
 */
package com.lanmelio.mizudroid.sipstack;

public final class OwnerRef {
  PhoneApi owner = null;
  public OwnerRef(PhoneApi owner) {
    this.owner = owner;
  }
}
