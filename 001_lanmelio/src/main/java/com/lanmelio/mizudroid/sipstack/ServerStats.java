/*
 * Holds per-server state for one connection target: type, ports, retry limits, auth realm and
 * nonce, and counters for tries, connects and working states. The try, connect and working
 * counters persist through the stack's integer settings. Their keys are built from the server
 * name, with an optional client-tag segment for a per-client copy. Each construction bumps a
 * static counter to give the instance a sequence id.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ServerStats {

	boolean enabled=false;
	int serverType=SRV_UNKNOWN;
	int status = -3;
	String hostName="";
	String serverName="";
	byte key[]=null;
	int remotePort=-1;
	int localPort=-1;
	int retryCount=-1;
	int maxRetries=-1;
	String realm="";
	String nonce="";
	int tryCount=0;
	int failCount=0;
	int connectCount=0;
	int workingCount=0;
	int firstSeen=-1;
	int lastSeen=-1;
	SipCore stack=null;
		
	public ServerStats(SipCore s) {
		stack=s;
		instanceCount++;
		instanceId=instanceCount;
	}
	
	/** loads the saved stat counters, optionally per client */
	final void loadStats(boolean client) {
		// For a server named main the key is encv2_srv_main_stat_trycount, with the client tag
		// inserted after the name for the per-client set. The current field values act as defaults
		// when a key is absent.
		String bp="encv2_srv_"+serverName+"_";
		if(client) bp=bp+stack.getClientTag()+"_";
		tryCount=stack.getSettingInt(bp+"stat_trycount", tryCount);
		connectCount=stack.getSettingInt(bp+"stat_connect", connectCount);
		workingCount=stack.getSettingInt(bp+"stat_working", workingCount);
	}
	
	/**
	 * Writes both the shared copy and the per-client copy of the counters.
	 */
	final void saveAllStats() {
		saveStats(false);
		saveStats(true);
	}
	
	private void saveStats(boolean client) {

		String bp="encv2_srv_"+serverName+"_";
		if(client) bp=bp+stack.getClientTag()+"_";

		stack.putSettingInt(bp+"stat_trycount", tryCount);
		stack.putSettingInt(bp+"stat_connect", connectCount);
		stack.putSettingInt(bp+"stat_working", workingCount);
	}
	
	public static final int SRV_UNKNOWN=0;
	public static final int SRV_MAIN_FIN=1;
	public static final int SRV_BACKUP_FIN=2;
	public static final int SRV_MAIN=3;
	public static final int SRV_ALTIP=4;
	public static final int SRV_BACKUP=5;
	public static final int SRV_JPROXY_BUILTIN=6;
	public static final int SRV_JPROXY_DYNAMIC=7;
	public static final int SRV_MAX=8;

	final String serverTypeName(int t) {
		// Out-of-range arguments, including SRV_UNKNOWN itself, fall back to this instance's own
		// type, so passing 0 names the current server.
		if(t<=SRV_UNKNOWN || t>=SRV_MAX) t=serverType;
		
	    switch(t) {
		case SRV_UNKNOWN:return "SRV_UNKNOWN";
		case SRV_MAIN_FIN:return "SRV_MAIN_FIN";
		case SRV_BACKUP_FIN:return "SRV_BACKUP_FIN";
		case SRV_MAIN:return "SRV_MAIN";
		case SRV_ALTIP:return "SRV_ALTIP";
		case SRV_BACKUP:return "SRV_BACKUP";
		case SRV_JPROXY_BUILTIN:return "SRV_JPROXY_BUILTIN";
		case SRV_JPROXY_DYNAMIC:return "SRV_JPROXY_DYNAMIC";
		case SRV_MAX:return "SRV_MAX";
		default:return "SRV_INVALID";
	    }
	}
	
	final boolean isFinal()
	{
	    if(serverType==SRV_MAIN_FIN || serverType==SRV_BACKUP_FIN ) return true;
	    return false;
	}
	
	static boolean isFinalType(int t)
	{
	    if(t==SRV_MAIN_FIN || t==SRV_BACKUP_FIN ) return true;
	    return false;
	}
	
    static int instanceCount=0;
    int instanceId=0;
}
