package com.lanmelio.mizudroid.sipstack;

/**
 * Package-private constructor, so records can only be created inside this package.
 */
public final class SipSessionInfo {
	public int localPort = -1;
	public int remotePort = -1;
	public boolean m_bActive = true;
	public Endpoint m_session = null;
	public String m_sCallId = "";
	public String m_sFromTag = "";
	public String m_sToTag = "";
	/**
	 * Creation timestamp taken when this record is constructed.
	 */
	public long m_dtCreated = 0;

	/**
	 * Stamps the creation time once; nothing here updates it afterwards.
	 */
	SipSessionInfo() {
		m_dtCreated = SipEngine.nowMillis();
	}
} // class SipSessionInfo
