/*
 * Installs a process-wide handler for uncaught exceptions that joins a fixed tag, the exception
 * message and its stack trace into one string, then stores it through SipCore and logs it as
 * fatal. install does nothing while SipCore.handleUncaught is 0.
 */
package com.lanmelio.mizudroid.sipstack;

public class CrashHandler implements Thread.UncaughtExceptionHandler 
{
		    
		@Override
	    public void uncaughtException(Thread thread, Throwable e)
	    {
	        try {
	            String msg1 = "";
	            String msg2 = "";
	            String msg = "gexcept";
	            // Each part is fetched in its own try so that a failing message or trace lookup
	            // still leaves the other part. A null message is written as the text "null".
	            try {  if (e!=null) msg1 = e.getMessage(); } catch (Throwable t) {}  
	            try {  if (e!=null) msg2 = SipCore.stackTraceToString( e); } catch (Throwable t) {}
	            if (msg1==null) msg1 = "null";
	            msg += " "+msg1+" "+msg2;
	            SipCore.storeCrashMessage(msg); 
	    		SipCore.logFatal(msg);
	        } catch (Throwable t2) {}
	    	
	    }

	     // register for unhandled exceptions
	    static public void install()
	    {
	    	try {
		        if (SipCore.handleUncaught==0) return;
	    		int handlerMode = SipCore.handleUncaught;
		        Thread.setDefaultUncaughtExceptionHandler ( new CrashHandler()); 
		        SipCore.setSystemProperty ("sun.awt.exception.handler", CrashHandler.class.getName ()); 	    		
	    	} catch (Throwable t) {}
	    }
	    	

}
