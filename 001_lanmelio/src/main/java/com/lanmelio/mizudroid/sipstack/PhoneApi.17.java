/*
 * Plays sounds either on the device or into a call's outgoing audio, publishes status text as
 * events, starts a call transfer and logs the runtime environment, all through the shared core and
 * callManager objects. playSound picks the call endpoint, decides whether the file is local or
 * remote, and then does one of three things: it fills a stream buffer on that endpoint or on core
 * for sending to the far side, it hands the file to Android's MediaPlayer, or it loads bytes into
 * core.ringBuffer for an AudioPlayer on a named device. The four AudioPlayer fields are shared
 * state that each start and stop tears down before acting. Methods catch every Throwable and
 * report failure by returning false or by logging through core.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class PhoneApi {

    OwnerRef listener = null;
    boolean started = false;
    public boolean enabled3 = false;
    public String label = "";
    String password = "";
    /**
     * Android context that MediaPlayer.create needs in playSound; it must be set before any direct
     * or fallback playback, or create cannot build a player.
     */
    Context context = null;
    public String phoneNumber = "";
    public int proxyPort = 0;
    public String statusText = "";
    public String authNonce3 = "";
    public long elapsedMillis = 0;
    public SipCore core = null;
    public long lastCheckTime = 0;
    /**
     * Fallback line number: playSound uses it when the caller passes a line of zero or less, and
     * transferCall always searches this line.
     */
    public int defaultLine = 1;
    /**
     * Used by transferCall as the transfer target text, trimmed and copied into
     * core.transferTarget before the transfer starts.
     */
    String codecName = "";
    public boolean autoDial = false;
    boolean enabled2 = false;
    boolean echoCancel = false;
    /**
     * Time of the last call-duration log line; zero means none yet, which lets the first finished
     * call log at once.
     */
    long lastDurationLogTime = 0;
    public String conferenceTarget = "";
    public String lastEventText = "";

    public int audioSource = 0;

    public boolean active = false;

    public CallManager callManager = null;

    String boundSecret = "";

    static public int apiStep = 0;

    /**
     * Set or cleared by playSound only when it is called with a positive ring count, according to
     * whether the action starts or stops playback.
     */
    boolean ringing = false;

    /**
     * Up to four players may run at once; every start or stop in playSound terminates and nulls
     * the relevant ones first, so the same device is never driven twice.
     */
    public AudioPlayer primaryPlayer = null;
    public AudioPlayer errorListener = null;
    public AudioPlayer callListener = null;
    public AudioPlayer eventSink = null;

    /**
     * Holds the last status text sent by setStatus, which uses it to drop repeats.
     */
    String browserSessionId = "";

/**
 * Starts (action greater than zero) or stops (action zero or less) a sound and returns true on
 * success. With streaming set, the sound is loaded into a stream buffer for the call; otherwise it
 * is played locally. The variable rv records the last step reached so the final catch can log
 * where a failure happened.
 */
private boolean playSound(int action, String fname, int ringCount, boolean playDirect, boolean localFile, boolean streaming, int line, String audioDev, boolean secondToLast) {
            int rv = 0;
            try
            {
                // The ringing flag is touched only when a ring count is given, so ordinary one-off
                // sounds leave the ringing state as it is.
                if( ringCount>0 )
                {
                    if( action>0 )
                    {
                        ringing = true;
                    }
                    else if( action==0 )
                    {
                        ringing = false;
                    }
                }

                // Audio modes 0 and 2 suppress local playback, but streaming into a call is still
                // allowed past this check.
                if(core.audioMode==0 || core.audioMode==2)
                {
                    if( !streaming )
                    {
                        if( core.logLevel >= 6 )log(6,"EVENT, playsound ret because audio disabled");
                        return false;
                    }
                }


                if( streaming )
                {
                    // Streaming needs a positive streaming licence count; without one the call
                    // fails before any buffer is changed.
                    if( SipCore.streamingLicense<=0 )
                    {
                         log(1,"ERROR, streaming not available with this license");
                         return false;
                    }
                }

                echoCancel = false;
                rv = 6800;

                CallEndpoint epx = null;
                if( line!=0 && line!=-2 && callManager!=null)
                {
                    int effectiveLine = (defaultLine > 0 && line <= 0) ? defaultLine : line;
                    epx = callManager.getEndpoint(effectiveLine, false);
                    // The lookup is retried with whatever endpoint is in a call when nothing was
                    // found, or when the found endpoint is at state 15 or above and sits on a
                    // different line than requested.
                    if( line>=-1 && line!=0 && ( epx==null || (epx.state>=15 && epx.line!=line ) ) )
                    {
                        // no live session on the requested line: fall back to a line in call
                        if( core.logLevel >= 4 )log(4,"EVENT,No such line x " + SipCore.SS_ledstate(line) + ". checking line in call.");
                        epx = callManager.findActiveEndpoint();
                    }
                }
                if (epx != null)
                {
                    // An endpoint on another line is kept only while its state is between 7 and
                    // 16; when starting playback, a state of 15 or more also rejects it. This
                    // stops sound from going to a call that is not yet up or is ending.
                    if( epx.line!=line && ( epx.state<7 || epx.state>16 || (action>0 && epx.state>=15 )) )
                    {
                        epx = null;
                    }
                    // From here on, line refers to the endpoint actually chosen, so the logs and
                    // streamLine match it.
                    if( epx!=null && epx.line>0 )
                    {
                        line = epx.line;
                    }
                }

                // With no file name and secondToLast set, the default ring file is used so a ring
                // request still makes a sound.
                if( fname.length()<=0 && secondToLast )
                {
                    fname = "ring.wav";
                }

                if( fname.length()>0 )
                {
                    // These names and path prefixes are forced to count as local files even when
                    // the caller said otherwise; core.isLocalFile can also force it.
                    if( (!localFile && (fname.equalsIgnoreCase("ring.wav") || fname.indexOf("C:")==0 || fname.indexOf("/opt/")==0 || fname.indexOf("/Applications/")==0 || fname.indexOf("/var/")==0 || fname.indexOf("D:")==0)) || core.isLocalFile(fname) )
                    {
                       localFile = true;
                    }
                    else if( localFile && fname.indexOf("http")==0 )
                    {
                       localFile = false;
                    }
                }

                if( action>0 )
                {
                    if( core.logLevel >= 5 )log(5,"EVENT,playsound init "+SipCore.SS_ledstate(action)+" "+(epx!=null?"ep "+epx.endpointId:"noep")+" "+SipCore.SS_ledstate(line)+" "+fname+","+audioDev+" "+SipCore.SS_ledstate(ringCount)+" "+SipCore.SS_Bool2Text(playDirect)+" "+SipCore.SS_Bool2Text(localFile)+" "+SipCore.SS_Bool2Text(streaming)+" "+SipCore.SS_Bool2Text(secondToLast) );
                }
                else
                {
                    if( core.logLevel >= 5 )log(5,"EVENT,playsound oop "+SipCore.SS_ledstate(action)+" "+(epx!=null?"ep "+epx.endpointId:"noep")+" "+SipCore.SS_ledstate(line)+" "+fname+","+audioDev+" "+SipCore.SS_ledstate(ringCount)+" "+SipCore.SS_Bool2Text(playDirect)+" "+SipCore.SS_Bool2Text(localFile)+" "+SipCore.SS_Bool2Text(streaming)+" "+SipCore.SS_Bool2Text(secondToLast) );
                }
                rv = 368001;
                // Streaming start: the sound bytes are loaded into a buffer and streamState is set
                // to 2 so the call's audio path can pick them up. With no endpoint, core's buffers
                // are used and streamLine remembers the target line.
                if( streaming  && action>0 )
                {
                    rv = 368002;

                    // Any earlier stream state is cleared before loading, so a failed load below
                    // leaves nothing half-filled behind.
                    if( epx==null )
                    {
                        core.streamState=  0;
                        core.streamCapacity=  0;
                        core.streamLength=  0;
                        core.streamBuffer=  null;
                        core.streamFile=  "";
                        core.streamLine=  line;
                        core.streamPosition=  0;
                        core.streamState=  0;
                        core.streamBuffer=  null;
                    }
                    else
                    {
                        epx.streamState=  0;
                        epx.streamCapacity=  0;
                        epx.streamLength=  0;
                        epx.streamBuffer=  null;
                        epx.streamFile=  "";
                        epx.streamPosition=  0;
                        epx.streamState=  0;
                        epx.streamBuffer=  null;
                    }
                    int alen = 0;
                    rv = 6801;
                    boolean br = false;
                    if( localFile )
                    {
                        rv = 6803;
                        // The file is read whole in one read call; its size is taken from
                        // available(), which for a plain file is the remaining length.
                        core.checkFilePath(fname);
                        FileInputStream fstream = new FileInputStream(fname);
                        core.trackStream(fstream);
                        rv = 368003;
                        alen = fstream.available();
                        rv = 368004;
                        if( epx==null )
                        {
                            rv = 368005;
                            core.streamBuffer = new byte[alen];
                            core.streamCapacity = alen;
                            alen = fstream.read(core.streamBuffer);
                            core.streamLength = alen;
                        }
                        else
                        {
                            rv = 368006;
                            // Playback mode 3 is dropped back to 0 once its counter has run out,
                            // before a new endpoint stream is loaded.
                            if( core.playbackMode==3 && core.playbackModeCounter<=0 )
                            {
                                core.playbackMode=0;
                            }
                            epx.streamBuffer = new byte[alen];
                            epx.streamCapacity = alen;
                            alen = fstream.read(epx.streamBuffer);
                            epx.streamLength = alen;
                        }
                        fstream.close();
                        br = true;
                    }
                    if( !br )
                    {
                        rv =  510;
                            String ip=fname;
                            // Names that are neither http nor file: URLs are made relative to
                            // core's base URL; with no base URL, the name is used as it stands.
                            if( fname.indexOf("http")!=0 && fname.indexOf("file:")!=0 )
                            {
                                ip=core.getBaseUrl(true);
                                // The trailing '/' is removed so the join below puts exactly one
                                // slash between base and file name.
                                if( ip.length()>1 && ip.charAt(ip.length()-1)==47 )
                                {
                                    ip = ip.substring(0,ip.length()-1);
                                }
                                if( ip.length()>0 )
                                {
                                    ip += "/"+fname;
                                }
                                else
                                {
                                    ip = fname;
                                }
                            }

                        rv =  511;

                        URL u = core.createUrl(ip,0);
                        // For https addresses core enables https handling before the connection is
                        // opened.
                        if( ip.indexOf("https")==0 || ip.indexOf("HTTPS")==0 ) core.enableHttps();

                        URLConnection urlConn = u.openConnection();

                        rv =  512;
                        urlConn.setAllowUserInteraction(false);
                        // Short connect and read timeouts keep a dead server from blocking
                        // playSound for long.
                        urlConn.setConnectTimeout(5000);
                        urlConn.setReadTimeout(14000);


                        rv =  513;
                        InputStream is = null;

                        try
                        {
                        rv =  514;
                        is = urlConn.getInputStream();  // may throw; a null stream is handled below
                        }
                        catch(Throwable e2)
                        {
                            core.logFailure(3,"loadplayfile2222 from "+ip,e2);
                        }
                        rv =  519;
                        // A failed connection only logs in the catch above, so a null stream here
                        // is the point where the download is reported as failed.
                        if( is==null )
                        {
                            log(3,"WARNING,fileplayback cannot download2 "+ip );
                            return false;
                        }
                        else
                        {
                            if( core.logLevel >= 5 )log(5,"EVENT,fileplayback download2 from "+ip );
                        }

                        rv =  520;
                        DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
                        core.trackStream(dis);


                        // read the response
                        alen = 0;
                        rv =  5;

                        // Downloads collect in a 602000-byte buffer that claims 600000 bytes of
                        // capacity. Once more than 600000 bytes have arrived (say 600500), the
                        // data moves into a 1802000-byte buffer with capacity 1800000 and reading
                        // stops, so only what arrived so far is kept.
                        byte[] buf = new byte[1024];
                        if( epx==null )
                        {
                            rv = 368009;
                            core.streamBuffer = new byte[602000];
                            core.streamCapacity = 600000;
                            int l = 0;
                            while((l=dis.read(buf)) > 0)
                            {
                                System.arraycopy( buf, 0, core.streamBuffer, alen, l );
                                alen += l;
                                if( alen>600000 )
                                {
                                    byte[] x = new byte[600128];
                                    System.arraycopy( core.streamBuffer, 0, x, 0, alen );

                                    core.streamBuffer = new byte[1802000];
                                    core.streamCapacity = 1800000;

                                    System.arraycopy( x, 0, core.streamBuffer, 0, alen );
                                    break;
                                }
                            }
                            core.streamLength = alen;
                        }
                        else
                        {
                            rv = 368010;
                            // Same playback-mode reset as the local-file branch, applied before an
                            // endpoint buffer is filled from the network.
                            if( core.playbackMode==3 && core.playbackModeCounter<=0 )
                            {
                                core.playbackMode=0;
                            }
                            epx.streamBuffer = new byte[602000];
                            epx.streamCapacity = 600000;
                            int l = 0;
                            while((l=dis.read(buf)) > 0)
                            {
                                System.arraycopy( buf, 0, epx.streamBuffer, alen, l );
                                alen += l;
                                if( alen>600000 )
                                {
                                    byte[] x = new byte[600128];
                                    System.arraycopy( epx.streamBuffer, 0, x, 0, alen );

                                    epx.streamBuffer = new byte[1802000];
                                    epx.streamCapacity = 1800000;

                                    System.arraycopy( x, 0, epx.streamBuffer, 0, alen );
                                    break;
                                }
                            }
                            epx.streamLength = alen;
                        }

                        rv =  5510;
                        rv =  5511;
                        // Close errors are ignored because the bytes have already been copied into
                        // the buffer.
                        try
                        {
                            rv =  6;
                            dis.close();
                            is.close();
                            rv =  66;
                        }catch(Throwable e3){}
                        rv =  7;
                    }

                    // Fewer than 100 bytes counts as a failed load: the buffer is released and
                    // streamState stays 0, so nothing is streamed.
                    if( alen<100 )
                    {
                        if( core.logLevel >= 5 )log(5,"WARNING,fileplayback load failed");
                        if( epx==null )
                        {
                            core.streamCapacity=  0;
                            core.streamLength=  0;
                            core.streamBuffer=  null;
                            return false;
                        }
                        else
                        {
                            epx.streamCapacity=  0;
                            epx.streamLength=  0;
                            epx.streamBuffer=  null;
                            return false;
                        }
                    }

                    if( core.logLevel >= 5 )log(5,"EVENT, voice playback to remote starting "+SipCore.SS_ledstate(alen)+" "+(epx==null?"noep":"toep"));
                    // streamState 2 marks the buffer as ready; true means streaming will start,
                    // not that it has finished.
                    if( epx==null )
                    {
                        core.streamState =  2;
                        return true;
                    }
                    else
                    {
                        epx.streamState =  2;
                        return true;
                    }
                }

                    rv = 6806;
                    // Direct play skips every buffer and player: MediaPlayer.create loads the name
                    // as a URI. If create returns null, start throws and the outer catch turns
                    // that into false.
                    if( playDirect && !streaming && fname.trim().length()>0 )
                    {
                        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(fname));
                        mp.start();
                        return true;
                    }

                    rv = 6808;
                    // A streaming stop clears the stream buffers and returns true even if nothing
                    // was streaming.
                    if( streaming && action==0 )
                    {
                        if( epx==null )
                        {
                            core.streamState=  0;
                            core.streamCapacity=  0;
                            core.streamLength=  0;
                            core.streamBuffer=  null;
                            core.streamFile=  "";
                        }
                        else
                        {
                            epx.streamState=  0;
                            epx.streamCapacity=  0;
                            epx.streamLength=  0;
                            epx.streamBuffer=  null;
                            epx.streamFile=  "";
                        }
                        return true;
                    }

                    // Only negative actions still reach here with streaming set; they return true
                    // and change nothing.
                    if(streaming)
                    {
                        return true;
                    }


                    if( action>0 )
                    {
                        boolean br=false;
                        rv = 6810;
                        // The special name "lastvoicerecord" replays the last recording. All four
                        // players are stopped first, and a fresh primary player is created without
                        // a device and started in mode 1.
                        if( fname.equalsIgnoreCase("lastvoicerecord") )
                        {
                            try
                            {
                                rv = 6811;
                                br=true;

                                if( primaryPlayer!=null ){ primaryPlayer.terminatePlayback(null);  primaryPlayer=null; }
                                if( errorListener!=null ){ errorListener.terminatePlayback(null);  errorListener=null; }
                                if( callListener!=null ){ callListener.terminatePlayback(null);  callListener=null; }
                                if( eventSink!=null ){ eventSink.terminatePlayback(null);  eventSink=null; }

                                log(1,"EVENT,play last recorded audio");
                                rv = 6812;
                                primaryPlayer = core.createPlayer(null,0,false);
                                rv = 6813;
                                // deviceChanged is only ever set to true here, never cleared, so
                                // it survives later secondToLast stops.
                                if( secondToLast ){ primaryPlayer.deviceChanged = secondToLast; }
                                primaryPlayer.startPlayback(1);
                            }
                            catch(Throwable e)
                            {
                                core.logException(3,"playlastvoicerecord",e);
                            }
                        }
                        else if(audioDev.length()>0 && !audioDev.equalsIgnoreCase("Default"))
                        {
                          try
                          {
                            rv = 8811;
                            // Without secondToLast every player is stopped; with it, only players
                            // marked deviceChanged are stopped and the others keep running.
                            if( primaryPlayer!=null && (!secondToLast || primaryPlayer.deviceChanged) ){ primaryPlayer.terminatePlayback(null);  primaryPlayer=null; }
                            if( errorListener!=null && (!secondToLast || errorListener.deviceChanged) ){ errorListener.terminatePlayback(null);  errorListener=null; }
                            if( callListener!=null && (!secondToLast || callListener.deviceChanged) ){ callListener.terminatePlayback(null);  callListener=null; }
                            if( eventSink!=null && (!secondToLast || eventSink.deviceChanged) ){ eventSink.terminatePlayback(null);  eventSink=null; }
                            log(4,"EVENT,play to audiodev "+audioDev);

                            // The ring buffer is cleared first so the checks below against 100
                            // bytes see only bytes loaded by this call.
                            core.ringBuffer=null;
                            core.ringLength=0;
                            rv = 8812;
                            String ip=core.getBaseUrl(true);
                            // ------------------------------------------------------------------
                            // Try direct network download when the base address is a URL
                            // ------------------------------------------------------------------
                            if( fname.length()>0 && (ip.indexOf("http")==0 || ip.indexOf("HTTP")==0) )
                            {
                                try
                                {
                                    if( ip.length()<=0 ) ip = core.ip;
                                    String url = ip+"/"+fname;
                                    if( url.indexOf("https")==0 || url.indexOf("HTTPS")==0 ) core.enableHttps();

                                    URLConnection con = new URL(url).openConnection();
                                    rv =  512;
                                    con.setAllowUserInteraction(false);
                                    con.setConnectTimeout(6000);
                                    con.setReadTimeout(14000);
                                    rv = 513;
                                    rv = 514;
                                    InputStream fstream = con.getInputStream();
                                    DataInputStream dis2 = new DataInputStream(new BufferedInputStream(fstream));
                                    core.trackStream(dis2);

                                    // read the response
                                    core.ringLength = 0;
                                        core.ringBuffer = new byte[ 600000 ];
                                    rv = 368015;
                                        byte[] buf = new byte[1024];
                                        int len = 0;
                                        // Reading stops when a chunk would bring the total to
                                        // 600000 or more; that chunk is not copied, so the
                                        // 600000-byte buffer is never overrun.
                                        while( (len=dis2.read(buf)) > 0 && len+core.ringLength<600000 )
                                        {
                                            System.arraycopy( buf, 0, core.ringBuffer, core.ringLength, len );
                                            core.ringLength += len;
                                        }
                                        try
                                        {
                                            rv =  6;
                                            dis2.close();
                                            fstream.close();
                                            rv =  66;
                                        }catch(Throwable e3){}
                                        // The event is logged only when enough bytes arrived for
                                        // playback.
                                        if( core.ringLength>=100 )
                                        log(5,"EVENT, start ring voice playback3aa "+SipCore.SS_ledstate(core.ringLength));
                                }
                                catch (Throwable e2)
                                {
                                    core.logException(3,"downloadsoundfile1 "+fname+" ("+SipCore.SS_ledstate(rv)+")",e2);
                                }
                            }

                            // ------------------------------------------------------------------
                            // Fall back to a resource bundled with the application
                            // ------------------------------------------------------------------
                            if( core.ringLength < 100 )
                            {
                                try
                                {
                                    rv = 11000;
                                    if( core.logLevel >= 5 )log(5,"EVENT, start ring voice playback3");

                                    ClassLoader loader = getClass().getClassLoader();
                                    rv = 12001;
                                    // If the resource is missing the stream is null, the
                                    // available() call below throws, and the catch logs it,
                                    // leaving ringLength under 100.
                                    InputStream fstream = loader.getResourceAsStream("webphone/" + fname);

                                    rv = 11001;
                                    core.trackStream(fstream);

                                    int alen = fstream.available();
                                    rv = 11002;
                                    if( alen<100 )
                                    {
                                        rv = 11003;
                                        log(1,"EVENT,too few bytes readed from file "+SipCore.SS_ledstate(alen));
                                    }
                                    else
                                    {
                                        rv = 11004;
                                        core.ringLength = 0;
                                        core.ringBuffer = new byte[ alen ];
                                        rv = 11005;
                                        // The resource is read in one call sized by available(),
                                        // and ringLength takes whatever count that read returns.
                                        core.ringLength = fstream.read(core.ringBuffer,0,alen);
                                        try
                                        {
                                            rv =  11006;
                                            fstream.close();
                                        }catch(Throwable e3){}
                                        if( core.logLevel >= 5 )log(5,"EVENT,ring file bytes is: "+SipCore.SS_ledstate(alen));
                                    }
                                }
                                catch (Throwable e) {
                                    core.logException(3,"downloadsoundfile2 ("+SipCore.SS_ledstate(rv)+")",e);
                                }
                            }


                            // ------------------------------------------------------------------
                            // Otherwise download relative to the base address
                            // ------------------------------------------------------------------
                            if( core.ringLength<100 && fname.length()>0 && (ip.indexOf("http")!=0 && ip.indexOf("HTTP")!=0) )
                            try
                            {
                                rv = 368020;
                                // An empty base address falls back to core.ip as the host part of
                                // the URL.
                                if( ip.length()<=0 ) ip = core.ip;
                                String url = ip+"/"+fname;
                                URL u = new URL(url);
                                if( url.indexOf("https")==0 || url.indexOf("HTTPS")==0 ) core.enableHttps();


                                URLConnection urlConn = u.openConnection();
                                rv =  512;
                                urlConn.setAllowUserInteraction(false);

                                urlConn.setConnectTimeout(6000);
                                urlConn.setReadTimeout(14000);


                                rv = 513;
                                rv = 514;
                                InputStream is = urlConn.getInputStream();
                                DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
                                core.trackStream(dis);

                                // read the buffers
                                core.ringLength = 0;
                                core.ringBuffer = new byte[ 600000 ];
                                byte[] buf = new byte[1024];
                                int l = 0;
                                // Same cap as the first download: a chunk that would reach 600000
                                // bytes ends the loop without being copied.
                                while((l=dis.read(buf)) > 0 && l+core.ringLength<600000 )
                                {
                                    System.arraycopy( buf, 0, core.ringBuffer, core.ringLength, l );
                                    core.ringLength += l;
                                }

                                try
                                {
                                    rv =  6;
                                    dis.close();
                                    is.close();
                                    rv =  66;
                                }catch(Throwable e3){}

                                if( core.ringLength>=100 )
                                if( core.logLevel >= 5 )log(5,"EVENT, start ring voice playback3aaxrg "+SipCore.SS_ledstate(core.ringLength));
                            }
                            catch (Throwable e2)
                            {
                                core.logException(3,"downloadsoundfile14441 "+fname+" ("+SipCore.SS_ledstate(rv)+")",e2);
                            }


                            // At least 100 buffered bytes start a new primary player bound to
                            // audioDev in mode 2. Setting br keeps the MediaPlayer fallback below
                            // from also playing.
                            if( core.ringLength>=100 )
                            {
                                rv = 368021;
                                if( core.logLevel >= 5 )log(5,"EVENT, start voice playback with audioplayer1 "+SipCore.SS_ledstate(core.ringLength));
                                primaryPlayer = core.createPlayer(null,0,secondToLast);
                                rv = 8813;
                                primaryPlayer.currentDevice = audioDev;
                                if( secondToLast ){ primaryPlayer.deviceChanged = secondToLast; }
                                primaryPlayer.startPlayback(2);
                                br=true;
                            }
                          }
                          catch(Throwable e)
                          {
                              core.logException(3,"playsoundfileinner",e);
                          }
                        }

                        rv = 12507;
                        // The default device, or a failed named-device load, falls back to
                        // MediaPlayer; an empty name becomes the default ring file.
                        if( !br && !streaming )
                        {
                            if( fname.length()<=0 )
                            {
                                fname = "ring.wav";
                            }

                            if( core.logLevel >= 2 )log(2,"EVENT,play a "+fname);
                            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(fname));
                            mp.start();
                            if( core.logLevel >= 5 )log(5,"EVENT, playing now 3377");
                            return true;
                        }

                        rv = 9500;
                        rv = 9507;

                        if( !br && !streaming )
                        {
                            rv = 6814;
                            fname.length();
                        }
                        // Start requests return true once playback was handed to a player, even
                        // though the player itself runs on afterwards.
                        return true;
                    }
                    else
                    {
                        // A stop request clears core's stream state and stops players under the
                        // same secondToLast rule as a start. It returns true if any player existed
                        // or a stream file was set, and false when nothing was playing.
                        rv = 6816;
                        if( core.logLevel >= 3 )log(3,"EVENT,stop file playback");
                        boolean br=false;
                        core.streamState=  0;
                        core.streamBuffer=  null;
                        core.streamCapacity=  0;
                        if( core.streamFile.length()>0 )
                        {
                            br = true;
                            core.streamFile=  "";
                        }
                        rv = 6817011;
                        if( primaryPlayer!=null || errorListener!=null || callListener!=null || eventSink!=null )
                        {
                            rv = 16817;
                            if( primaryPlayer!=null && (!secondToLast || primaryPlayer.deviceChanged) ){ rv = 6817; primaryPlayer.terminatePlayback(null);  primaryPlayer=null; }
                            if( errorListener!=null && (!secondToLast || errorListener.deviceChanged) ){ errorListener.terminatePlayback(null);  errorListener=null; }
                            if( callListener!=null && (!secondToLast || callListener.deviceChanged) ){ callListener.terminatePlayback(null);  callListener=null; }
                            if( eventSink!=null && (!secondToLast || eventSink.deviceChanged) ){ eventSink.terminatePlayback(null);  eventSink=null; }
                            // ringLength is reset only when at least one player existed, so a
                            // later named-device start reloads the sound before it is used.
                            core.ringLength=0;
                            return true;
                        }
                        if( br )return true;
                        if( core.logLevel >= 3 )log(3,"EVENT,no playback in progress");
                        return false;
                    }

                } catch (Throwable e) {
                    // rv in this log shows which step failed; for example, 11001 means the
                    // bundled-resource stream was being tracked.
                    core.logException(1,"API_PlaySound ("+SipCore.SS_ledstate(rv)+")",e);
                }
            return false;
}

/**
 * Sends status text to the client as a STATUS event for line -1, skipping empty text and text
 * equal to the last one sent. A null status throws on length() and is silently ignored.
 */
public final void setStatus(String status) {
    try {
        if( status.length()<=0 || browserSessionId.equals(status) )return;
        // The raw text is stored before escaping, so the next call compares raw text with raw
        // text.
        browserSessionId = status;
        if( core.clientMode<2 )
        {
            // Escaping applies only when core.clientMode is below 2; higher modes receive the text
            // unchanged.
            status = core.escapeStatus(status);
        }
        core.sendEvent("STATUS,-1,"+status,false);
    } catch (Throwable exception) {
    }
}

final void updateCallStatus() {
    try {
        lastCheckTime = SipCore.now();
        if (callManager == null) return;
        String s = callManager.getStatusText(0);
        setStatus(s);
        if( core.callDuration > 0 )
        {
            // The duration is logged at most once every 10 seconds (10000 ms), and only when the
            // status text is exactly "Call Finished"; other statuses do not update
            // lastDurationLogTime.
            if( lastDurationLogTime==0 || SipCore.now()-lastDurationLogTime>10000 ){
                if (s.equals("Call Finished")) {
                    lastDurationLogTime = SipCore.now();
                    log(1,"EVENT,Call duration: " + SipCore.formatDuration(core.callDuration));
                }
            }
        }
    } catch ( Throwable ex ) {
    }
}


/**
 * Checks that transfer is allowed and licensed, finds the call on defaultLine, then passes the
 * trimmed target text to transferCallTo with line -1. Any failed check returns false before
 * transferState or transferTarget are changed.
 */
private boolean transferCall(){
    try{
        // The attempt time is recorded before any check, so even refused transfers update
        // lastTransferTime.
        core.lastTransferTime=  SipCore.now();
        if( callManager==null )
        {
            return false;
        }

        if( core.transferAllowed==0 )
        {
            // transfer is disabled
            log(1,"Transfer not allowed");
            return false;
        }
        if( SipCore.transferLicense <= 0 )
        {
            // the whole transfer feature is disabled
            log(1,"EVENT,Transfer not allowed");
            return false;
        }

        core.transferState=  0;
        // The second argument is the inverse of searchAllLines, so the search goes beyond
        // defaultLine only when searchAllLines is true.
        CallEndpoint ep = callManager.findEndpoint(defaultLine, !core.searchAllLines);
        if( ep==null )
        {
            // no call in progress
            if( !SipCore.quietErrors && core.logLevel>0 )
            {
                log(1,"ERROR,No call in progress");
            }
            else
            {
                if( core.logLevel >= 5 )log(1,"ERROR,No call in progress 640");
            }
            return false;
        }

        // the transfer target must be set
        if( codecName==null || codecName.trim().length()<=0 )
        {
            log(1,"Transfer aborted");
            return false;
        }

        codecName=codecName.trim();
        core.transferTarget = codecName;
        return transferCallTo(-1,codecName);

    }catch(Throwable e){core.logException(1,"phone.transf",e);}
    return false;
}

    /**
     * Returns a system property trimmed and followed by one space, or "- " when it is missing or
     * empty; for example, "  abc " becomes "abc ". Any Throwable from the lookup gives " -"
     * instead.
     */
    private static String getSystemProperty(String key) {
        try {
            String v = System.getProperty(key);
            if( v != null && v.length() > 0 ) v = v.trim();
            if( v == null || v.length() <= 0 )
                v = "-";
            return v + " ";
        } catch (Throwable e) {
            return " -";
        }
    }

/**
 * Writes an environment report to the log only when core exists and the log level is 3 or more;
 * errors while building it are ignored.
 */
public final void logEnvironment()
{
    try
    {
        if( core==null || core.logLevel<3 )return;
        log(3,"EVENT,environment: \r\n "+buildSystemReport());
    }catch(Throwable e){}
}

}
