/*
 * Writes a fixed set of default settings into SipEngine. Most values go into static fields shared
 * by every engine, while brandType, volumeLevel, altSocketProtocol and altSocketEnabled go into
 * the engine given to the constructor. applyConfig takes no input, and each call overwrites the
 * same values.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ConfigLoader {
	SipEngine core = null;
   
    public ConfigLoader(SipEngine parent) { 
    	core = parent; 
    }

    private static boolean initialized = false;

    /**
    * Applies the built-in default settings.
    */
    public final void applyConfig()
    {
        SipEngine.buildKey = "h39idbfqw7116ghh";

        // core comes from the constructor; if it is null, this line throws after only the first
        // static assignment has been made.
        core.brandType = 5;
        SipEngine.maxAccounts = 10;
        SipEngine.protectPasswords = 4;
        SipEngine.disableVideo = false;
        SipEngine.disableChat = false;
        SipEngine.disableConference = false;
        SipEngine.disableTransfer = false;
        SipEngine.transportMode = 4;
        SipEngine.registerMode = 4;  
        SipEngine.encryptMode = 2;
        core.volumeLevel = 50;
        SipEngine.featureLevel = 3;
        SipEngine.validYear = 2020;
        SipEngine.validMonth = 12;
        SipEngine.maxSystemMessages = 10;
        SipEngine.expireYear = 2021;
        SipEngine.expireMonth = 3;
        SipEngine.callLimit = -1;
        SipEngine.autoAnswer = false;
        SipEngine.postNoWait = true;
        core.altSocketProtocol = 2;
        core.altSocketEnabled = true;
        SipEngine.natKeepalive = -1;
        SipEngine.noRegister = -1;
        SipEngine.buildDate = "6/13/2019 11:58:16";
        SipEngine.productName = "AJVoIP";
        SipEngine.buildHash = "6cca4dcd854724ec95a0d258f3142483";
        SipEngine.compileDate = "6/13/2019 11:58:16";
        SipEngine.releaseDate = "6/13/2019 11:58:16";
}

 
}
