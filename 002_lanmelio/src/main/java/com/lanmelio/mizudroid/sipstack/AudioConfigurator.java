/*
 * Runs the phone's startup once per object: onInit clears initFinished, then calls initCommon,
 * loadConfig, applySettings, applyServerConfig, applyConfig, applyAudioConfig and
 * applyStartupSettings in order, each in its own try so a failing step is logged and the next
 * still runs. initCommon creates and attaches the SipEngine if needed, resets log levels, reloads
 * settings and calls loadFirstSettings, which reads early options and decides whether to schedule
 * a settings reset. The engine's configReloadPending flag is shared by both passes: when a step
 * sets it, the pending config is applied once more. Only at the end is the engine published as
 * SipEngine.instance and marked initFinished.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Locale;

/**
 * Runs the startup initialisation sequence of the phone and loads the first settings.
 */
public final class AudioConfigurator {

	public SipAccount account;
    public SipEngine config;
	public boolean ready=false;

	public AudioConfigurator(SipAccount account, SipEngine config)
	{
		this.account = account;
        this.config = config;
	}
	
	public final void onInit()
	{
		try {
		// ready is set before any step runs, so even if a step fails, a second onInit call returns
		// at once.
		if (ready) return;
		ready=true;

			if (config!=null) config.initFinished=false;
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn000", e);
	    }

	    if (account!=null && account.maintThread!=null) {
	    	account.log(3,"EVENT, (warn) maint thread is not null on init a");
	    }
	    	  
	    try {
	        initCommon();
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn1", e);
	    }

	    try {
	        loadConfig();
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn2", e);
	    }

	    try {
	        applySettings();
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn3", e);
	    }

	    try {
        applyServerConfig();
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn4", e);
	    }

	    try {
	        applyConfig();
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn5", e);
	    }

	    try {
	        applyAudioConfig();
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn6", e);
	    }

	    try {
			applyStartupSettings();
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn7", e);
	    }
	
	    // The flag is cleared both before and after applyPendingConfig, so a request raised while
	    // it runs is dropped rather than looping.
	    if (config.configReloadPending) {
	    	config.configReloadPending=false;
	    	account.log(5, "EVENT,load config again on clearead B");
	        config.applyPendingConfig();
	        config.configReloadPending=false;
       }
	     
	    try {
		    // initFinished and the static instance are set only after every step, so other code
		    // sees a finished engine only here.
		    SipAccount.statusText="";
		    config.initFinished=true;
		    SipEngine.instance=config;

		    if (config.logLevel>=6) account.log(6,"EVENT,"+SipEngine.appName+" main init finished");
	    } catch(Throwable e) {
	        config.logError(5,"phone.OnInitInnn888", e);
	    }
  	   
	}

	/**
     * Common initialisations
     * 
	 */
	public final void initCommon() 
	{
		// An initState of 5 to 9 means init is already done. Any value below 1 or of 10 and above
		// restarts at 1. For example, 0 or 12 become 1, while 3 is kept.
		if (account.initState>=5 && account.initState<10)
		{
			account.log(5,"EVENT,on init already done "+Integer.toString(account.initState));
			return;
		}
		if (account.initState<1 || account.initState>=5)
			account.initState=1;
		
		try {
        // The engine is created lazily and linked both ways, to account.engine and through attach.
        if (config==null) {
        	config=new SipEngine(account.context);
            account.engine = config;
            config.attach(account);
            account.log(4,"EVENT,common initialized1");
        }
    
		} catch(Throwable e) {
			SipEngine.logFatal("ERROR: err424", e);
		}

		config.setThreadName("wmain");
    	account.log(5,"EVENT,on init");

    	try {
    	    if (account.locale==null) account.locale=Locale.getDefault();
    	    if (!SipEngine.localeSet && SipEngine.debugFlag) 
    	    {
    	    	
    	    }
    	} catch(Throwable e) {
    		config.logError(5,"phone.setlocaledef", e);
    	}		

	    try {
  		  // Indices 1 to 4 are zeroed; index 0 and 5 keep the new array's default zero.
  		  account.levels=new int[6];

	      for (int level=1; level<=4; level++) {
		    	account.levels[level]=0;
	      }
	    } catch(Throwable e) {	      
	    };
	    
	    // The flag is cleared first, so only requests raised by reloadSettings or
	    // loadFirstSettings trigger the second pass. That pass calls loadFirstSettings(false) to
	    // reread only the early options.
	    config.configReloadPending=false;
	    account.reloadSettings();

	    loadFirstSettings(true);

	    if (config.configReloadPending) {
	    	config.configReloadPending=false;
	    	account.log(5, "EVENT,load config again on clearead A");
	        config.applyPendingConfig();
	        loadFirstSettings(false);
	        config.configReloadPending=false;
       }
   
	}
	

	public final void loadFirstSettings(boolean loadAtOnce)
	{
	    try {
	    	SipEngine.handleExceptions=config.getInt("handleexceptions", SipEngine.handleExceptions);
	        // Any negative value is forced to 1.
	        if (SipEngine.handleExceptions<0) SipEngine.handleExceptions=1;

	    	SipEngine.changeSystemSettings=config.getInt("changesystemsettings", SipEngine.changeSystemSettings);
			if (SipEngine.changeSystemSettings==0) SipEngine.applySystemSettings();
			
            String s=config.normalizePath(config.getString("configfilename","",true));
    		// An empty configfilename leaves both file names unchanged. The extended name
    		// otherwise defaults to defaultFileNameEx of the new name.
    		if (s.length()>0) {
    			config.configFileName=s;
        		config.configFileNameEx=config.normalizePath(config.getString("configfilenameex", config.defaultFileNameEx(s), true));
    		}
			config.singleInstance=config.getBool("singleinstance", config.singleInstance);
			config.autoSaveConfig=config.getInt("autocfgsave", config.autoSaveConfig);

	        if (!loadAtOnce) return;

			int firedelay=20;
    		boolean resetsettings=config.parseBool(config.getString("resetsettings","",true), false);

    		SipEngine.configVersion = config.getInt("configversion", SipEngine.configVersion);
    		SipEngine.prevConfigVersion = config.getInt("prevconfigversion", SipEngine.prevConfigVersion);
    		config.resetOnVersionChange = config.getInt("resetsettingsonversionchange", config.resetOnVersionChange);

    		config.resetOnConfigChange = config.getInt("resetsettingsonconfigchange", config.resetOnConfigChange);

    		// A version change asks for a reset only if configVersion is above 0, no reset is
    		// already requested and resetOnVersionChange is above 1. The delay is then 201 instead
    		// of 20. For example, prev 3, current 4 and option 2 give a reset with delay 201. The
    		// new version is stored either way, so this fires once.
    		if (SipEngine.prevConfigVersion!=SipEngine.configVersion) {
    			if (SipEngine.configVersion>0 && !resetsettings && config.resetOnVersionChange>1) {
    				resetsettings=true;
    				firedelay=201;
    			}
    			config.setSetting("prevconfigversion", Integer.toString(SipEngine.configVersion));
    		}

    		int lastcfgfileversiondate=SipEngine.parseVersion(config.getSetting("lastcfgfileversion"), 0);
    		
    		// A stored file version outside 1 to 999999999 never forces a reset; it is just
    		// overwritten when different.
    		if (config.resetOnConfigChange>1 && config.cfgFileVersion!=lastcfgfileversiondate && lastcfgfileversiondate>=1 && lastcfgfileversiondate<=999999999) {
    			config.setSetting("lastcfgfileversion", Integer.toString(config.cfgFileVersion));
    			resetsettings=true;
    		}
    		else 
    			if (config.cfgFileVersion!=lastcfgfileversiondate) config.setSetting("lastcfgfileversion", Integer.toString(config.cfgFileVersion));
    		// A missing or unparsable stored file version, which parses to 0, loads the defaults.
    		if (lastcfgfileversiondate<1)
    		{
    			config.loadDefaults();
    		}

        	if (resetsettings) {
        		config.scheduleReset(0, firedelay);
   	        }
	    } catch(Throwable e) {
	        config.logError(5,"phone.LoadFirstSettings", e);
	    } 
	}

	
}
