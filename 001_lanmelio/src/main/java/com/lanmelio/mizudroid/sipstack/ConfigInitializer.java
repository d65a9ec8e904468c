/*
 * Fills SipCore's settings with fixed build-time values: branding, feature and UI modes,
 * permission flags, limits, build and expiry date fields, and licensing fields.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ConfigInitializer {
	SipCore config = null;

	private static boolean initialized = false;

	public ConfigInitializer(SipCore ua) {
		config = ua;
	}

	/**
	 * Every assignment is unconditional, so calling this again overwrites any change made since;
	 * the SipCore passed in must be non-null.
	 */
	public final void applyDefaults() {
		SipCore.buildKey = "T8IpioLBaDa5Bh";

		// profileLevel, featuresEnabled, chatMode, videoMode, updateMode and updateCheckEnabled
		// are set on the passed instance; every other field is static and shared by all SipCore
		// objects.
		config.profileLevel = 5;

		SipCore.customOptionEnabled = false;
		SipCore.customOptionValue = 0;
		SipCore.customLimitEnabled = false;
		SipCore.customLimitValue = 0;

		// These strings are stored as given; nothing here decodes them.
		SipCore.encryptedConfig = "encrypted__6__FDARFg1QPB8CBgQkSEktGl1PXE0OZx1TVX4cQlVCS2hTD0ABfkMYX00kVwQ5HRkXGBc=";
		SipCore.encryptedExtraConfig = "encrypted__6__EioDWw9dPAFTDQ46XEk7HhxUHBRPcUYRBShTHwEAAjoOSgofMxxbQgg6VEoqFBIXGQdRMVRMBCRf";

		SipCore.defaultInterval = 10;
		SipCore.retryLimit = 3;
		SipCore.allowCustomServer = false;
		SipCore.allowCustomProxy = false;
		SipCore.allowCustomPort = false;
		SipCore.allowCustomTransport = false;

		// The default and fallback audio modes get the same value.
		SipCore.defaultAudioMode = 4;
		SipCore.fallbackAudioMode = 4;
		SipCore.displayMode = 2;
		SipCore.maxListItems = 40;

		SipCore.buildDay = 2;
		SipCore.buildYear = 2022;
		SipCore.buildMonth = 7;

		SipCore.expiryDay = 2;
		SipCore.expiryYear = 2022;
		SipCore.expiryMonth = 8;

		// accountLimit, callLimit and trialDays all get -1 here.
		SipCore.accountLimit = -1;

		SipCore.brandName = "DemoPhone";
		SipCore.brandingMode = 1;
		SipCore.callMode = 1;
		SipCore.dialMode = 1;
		SipCore.startMode = 1;

		SipCore.loginMode = 2;
		SipCore.autoStart = true;
		SipCore.menuMode = 1;
		SipCore.contactsMode = 1;
		SipCore.historyMode = 2;

		config.featuresEnabled = true;
		config.chatMode = 2;

		SipCore.settingsMode = 2;
		config.videoMode = 2;
		SipCore.recordMode = 1;
		SipCore.transferMode = 1;
		SipCore.conferenceMode = 1;
		SipCore.voicemailMode = 1;

		SipCore.allowRecording = true;
		SipCore.allowUpdates = true;
		config.updateMode = 2;
		config.updateCheckEnabled = true;

		SipCore.restrictionLevel = 0;

		SipCore.callLimit = -1;

		SipCore.useServerConfig = true;
		SipCore.demoMode = false;
		SipCore.trialDays = -1;

		SipCore.companyName = "Example Telecom Inc";
		SipCore.buildDate = "6/1/2022 16:19:44";
		SipCore.homepageUrl = "http://vendor.example";
		SipCore.licenseType = 4;
		SipCore.productName = "DemoPhone";
		SipCore.licenseKey = "b5229278f61db83c54a1058dbba2a2e1";
		SipCore.compileDate = "6/1/2022 16:19:44";
		SipCore.releaseDate = "6/1/2022 16:19:44";

		SipCore.customerId = 3061;
	}
}
