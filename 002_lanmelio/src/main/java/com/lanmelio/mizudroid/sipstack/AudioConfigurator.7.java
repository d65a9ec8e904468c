/*
 * Applies startup configuration to the shared SipAccount and SipEngine in independent stages:
 * parameter-driven settings and password choice, call mode and destination, overrides from
 * SipEngine's static startup fields, then starting a ConfigWorker and normalizing the connection
 * type. Each stage has its own try block, so an exception in one does not stop the later stages.
 * Both fields must be set before applyStartupSettings runs.
 */
package com.lanmelio.mizudroid.sipstack;

public final class AudioConfigurator
{
	public SipAccount account;
	public SipEngine config;

	public final void applyStartupSettings()
	{
		try
		{
			SipEngine.phoneAppUrl = config.getParameter("wphoneappurl",SipEngine.phoneAppUrl,true);
			config.realm = config.getParameter("realm",config.realm,true);
			config.privacy = config.getParameter("privacy",config.privacy,true);
			config.pReferredIdentity = config.getParameter("p_referred_identity",config.pReferredIdentity,true);
			config.pAssertedIdentity = config.getParameter("p_asserted_identity",config.pAssertedIdentity,true);
			config.remotePartyId = config.getParameter("remote_party_id",config.remotePartyId,true);
			config.md5Hash = config.getParameterValue("md5");
			// The literal MD5AUTH counts as no hash, which sends the account down the clear-text
			// branch.
			if (config.md5Hash.equalsIgnoreCase("MD5AUTH")) config.md5Hash="";
			config.getParameter("webphonetojs","webphonetojs",true);

			if (config.md5Hash.length()>0) //md5 authentication
			{
				account.password ="";
			}
			else //clear text authentication
			{
				//allow empty password
				String password = config.getParameter("password",config.defaultPassword,true);
				String secret = config.getParameter("f83bgg63sp", password, true).trim();
				// A secret of PASSWORD paired with a username parameter of USERNAME becomes empty,
				// so the fallback below keeps the existing account password.
				if ((secret != null) && (secret.equals("PASSWORD") && config.getParameterValue("username").equals("USERNAME")))
					secret = "";

				if ((secret!=null)) secret=secret.trim();

				if (config.passwordMode > 0)
					secret = config.transformPassword(secret);

				// An empty or null result keeps the account's current password, so a blank
				// parameter never erases it.
				if ((secret==null) || (secret.length()<1)) secret = account.password;

				account.password = secret;
			}
		}
		catch (Throwable e1) {}

		//resolve the call mode and the destination
		try
		{
			// Only autoMode 1 is resolved here, to 2 or 3 depending on useSecondaryMode; other
			// values are left alone.
			if (config.autoMode==1)
			{
				if (config.useSecondaryMode) config.autoMode = 2;
				else config.autoMode = 3;
			}

			String to = account.destination;
			if (config.defaultDestination.length() > 0) to = config.defaultDestination;
			// Each lookup receives the current result as its fallback argument, starting from
			// account.destination or a non-empty defaultDestination.
			to = config.getParameter("callto",to,true);
			to = config.getParameter("destination",to,true);
			to = config.getParameter("to",to,true);
			to = config.getParameter("nwn7a3plgt",to,true);
			// hasDestination is only ever set to true here, never cleared.
			if (to.length() > 0) account.hasDestination = true;
			account.setDestination(to);
		}
		catch (Throwable e1) {}

		try
		{
			int len = SipEngine.startupServer.length();
			// The startup server replaces the account's server unless keepExistingServer is set
			// and the account already has an address.
			if ((len>0) && ((!config.keepExistingServer)||(account.serverAddress.length()<1))) account.setServer(SipEngine.startupServer,4);
			// The startup username also becomes the display name.
			if (SipEngine.startupUsername.length()>0) {account.setUsername(SipEngine.startupUsername);account.setDisplayName(SipEngine.startupUsername);}
			if (SipEngine.startupPassword.length()>0) account.password = SipEngine.startupPassword;
			if (SipEngine.startupDestination.length()>0) account.setDestination(SipEngine.startupDestination);
			boolean startupFlag = SipEngine.startupFlag;
		}
		catch (Throwable e1) {}

		try
		{
			new ConfigWorker(config,46);
		}
		catch (Throwable e2) {}

		//type checking
		try
		{
			account.log(3,"EVENT,"+SipEngine.brandName+" init finished2");
            // Types outside 2 to 4 are forced to 2, so 0, 1 or 5 all become 2.
            if ((account.connectionType<2) || (account.connectionType>=5)) account.connectionType=2;
		}
		catch (Throwable e) {config.logException(2,"phone.autoactions",e);}
	}
}
