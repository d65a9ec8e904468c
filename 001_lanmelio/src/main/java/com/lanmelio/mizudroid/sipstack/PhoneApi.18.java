/*
 * Assembles a tab-indented, CRLF-separated diagnostic report from a SipCore instance and the
 * Android context. It covers the app build, library flavour flags, OS and JVM properties, paths,
 * network identity and battery-optimization status. Most values come from static SipCore flags and
 * live core getters. If core has not been set, the report is an empty string.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import java.net.InetAddress;
import java.nio.charset.Charset;

public final class PhoneApi
{

	/**
	 * Reported as the "standalone" value on the sysenv process line.
	 */
	boolean started = false;

	Context context = null;

	/**
	 * Static, so every instance shares it. It is printed only when non-empty.
	 */
	static String commandLine = "";


	public SipCore core=null;    //current sip stack

	boolean isActive = false;

	public boolean isReady = false;


	public AudioPlayer eventSink = null;


	
	//builds a multi-line diagnostic summary of the app and its environment
	private String buildSystemReport()
	{
		String st ="";
		// The catch at the end swallows any Throwable, so a failure part-way returns whatever text
		// was built up to that point.
		try {
			if(core==null) return "";
			st += "	app version: "+core.appVersion+" "+ SipCore.appVersionDetail+"\r\n";
			st += "	branch: "+SipCore.numToString(SipCore.branchId)+" "+ SipCore.branchName+" "+ SipCore.branchInfo+"\r\n";
			st += "	device: "+ Build.PRODUCT+"\r\n";
			st += "	api: "+SipCore.numToString(core.apiLevel)+"\r\n";

			String tmp ="";
			if(SipCore.isSdk) tmp+= "sdk ";
			if(SipCore.isJvoip) tmp+= "jvoip ";
			if(SipCore.isWeb) tmp+= "web ";
			if(SipCore.isDesktop) tmp+= "desktop ";
			if(SipCore.isWinSdk) tmp+= "winsdk ";
			// Always appended, whatever the flags say, so libconfig never comes out empty.
			tmp+= "android ";
			if(SipCore.isAndroidApp) tmp+= "android_app ";
			if(SipCore.isAndroidSdk) tmp+= "android_sdk ";
			if(SipCore.isService) tmp+= "service ";
			if(SipCore.isLinMacService) tmp+= "linmacservice ";
			st += "	libconfig: "+tmp+"\r\n";

			// CRLFs are replaced with spaces so a multi-line command line stays on one report
			// line.
			if(commandLine.length()>0)st += "	commandline "+ core.replaceString(commandLine, "\r\n", " ") +"\r\n";

			st += "	sysenv process: cmd: "+SipCore.boolToString(SipCore.isCmd)+", headless: "+SipCore.boolToString(SipCore.isHeadless)+", gui: "+SipCore.boolToString(SipCore.isGui)+", standalone: "+SipCore.boolToString(started)+"\r\n";
			st += "	sysenv OS: name: "+ getSystemProperty("os.name")+ ", arch: "+getSystemProperty("os.arch")+", vers: "+getSystemProperty("os.version")+", patch: "+getSystemProperty("sun.os.patch.level")+", type: x"+ getSystemProperty("sun.arch.data.model")+"\r\n";
			// The debug text is loaded from config only while it is empty and is then cached on
			// core, so later reports skip the lookup.
			if(core.cpuSpeedDebugText.length()<=0) core.cpuSpeedDebugText = core.getConfigString("cpuspeeddbgtxt", "", true);
			st += "	sysenv CPU: "+ getSystemProperty("sun.cpu.endian")+ getSystemProperty("sun.cpu.isalist")+  " cpuspeed: "+SipCore.numToString(core.getCpuSpeed(true))+" (meassured: " +SipCore.numToString(SipCore.measuredCpuSpeed) + " "+ SipCore.numToString(SipCore.measuredCpuSpeedAlt)+")"+ " cores: "+SipCore.numToString( core.getCpuCoreCount() )
					+" dbg: "+ core.cpuSpeedDebugText
					+"\r\n";
			st += "	sysenv brand: " + Build.BRAND +" device: " + Build.PRODUCT + " model: "+Build.MODEL
					+" api: "+Build.VERSION.SDK_INT +" platform: "+Build.VERSION.RELEASE
					+ "\r\n";
			st += "	sysenv JVM: "+ getSystemProperty("java.vendor")+ getSystemProperty("java.runtime.name")+ getSystemProperty("java.version")+"\r\n";
			String pcname = core.getEnvVariable("COMPUTERNAME");
			InetAddress addr = null;
			// A failed local-host lookup is ignored, and pcname keeps just the environment value.
			try{ addr = InetAddress.getLocalHost(); if(addr!=null) pcname += " "+addr.getHostName(); }catch(Throwable ex){}
			// A null pcname yields a single space, and a value such as "PC1" yields " PC1 ".
			st += "	sysenv USR: "+ getSystemProperty("user.country")+ getSystemProperty("user.language")+ getSystemProperty("user.timezone")
					+ getSystemProperty("user.name")+(pcname==null?" ":pcname.length()>0?" "+pcname+" ":" ")
					+getSystemProperty("user.dir")+"\r\n";
			st += "	sysenv path: "+SipCore.formatPath(core.appPath)
					+ ", datapath: "+SipCore.formatPath(core.dataPath)
					+ ", configfile: " +core.configFile
					+ ", logfile: "+ core.dataPath+SipCore.logFileName
					+ ", ext: "+ core.getExternalPath()
					+ ", alt: "+core.altPath
					+ ", from: "+SipCore.numToString(core.pathSource)+" "+ core.pathSourceInfo
					+"\r\n";
			st += "	domain: "+ core.getDomain("", false)+ ", host: "+ core.getHost()+ ", url: "+ core.getUrl(false )+ ", lib: "+ core.getLibInfo()+"\r\n";
			st += "	sysenv charsrt: "+Charset.defaultCharset()+"\r\n";
			// Printed only at log level 5 or above when external sync text exists. The random
			// number tells repeated timesync lines apart.
			if(core.logLevel>=5 && core.externalTimeSync.length()>0){ st += "	timesync "+core.randomInt(1, 999999)+": java: "+ SipCore.getJavaTime() + " extern: "+core.externalTimeSync+"\r\n"; }
			
			st += "	deviceid: "+core.getDeviceId()+"\r\n";

            // The whitelist query needs API 23. The PowerManager is fetched once and cached on
            // core, and the line is skipped if context is null.
            if(core.apiLevel>=23){
                if(core.powerManager==null) core.powerManager = (PowerManager)core.getSystemService(Context.POWER_SERVICE);
                if(core.powerManager!=null && context!=null) st += "	whitelisted: "+SipCore.boolToString(core.powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))+"\r\n";
            }

		} catch (Throwable e) { }
		return st;
	}

};
