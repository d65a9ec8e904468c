/*
 * Runs the account's runPhone on its own thread named webphonemain, which ends when that call
 * returns.
 */
package com.lanmelio.mizudroid.sipstack;

public final class WebPhoneThread extends Thread {
   public SipAccount phone;

   public WebPhoneThread(SipAccount phone) {
      this.phone = phone;
   }

   @Override
   public final void run() {
      this.setName("webphonemain");
      this.phone.runPhone();
   }
}
