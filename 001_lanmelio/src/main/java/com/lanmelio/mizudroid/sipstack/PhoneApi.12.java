/*
 * Exposes presence, BLF, blacklist, user verification and address-book operations as calls that
 * each return a plain boolean or string instead of throwing. Nearly every method first checks the
 * shared SipCore in core and returns its failure value when core is null, then reads or rewrites
 * comma-separated lists held on core (blacklist, presenceUserList, blfUserList) or its contacts
 * collection. Network work is never done inline: presence and BLF changes are queued through
 * callManager.postAction with an action code, and user verification is handed to an MAsyncTask.
 * Thrown errors are caught in each method and passed to core.logException, so callers only see
 * false, "" or null.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Iterator;

/**
 * API entry points of the phone: presence, BLF, blacklist and contact list handling.
 */
public final class PhoneApi {
    ApiHandler apiHandler = null;
    public String label = "";
    public String phoneNumber = "";
    public String contact = "";
    public int users = 0;
    public String userAgent = "";
    public String proxyAddress = "";
    public String authNonce = "";
    public String statusText = "";
    public String onHoldCall = "";
    public String displayName = "";
    public String callerId = "";
    public int port = 0;
    public long transport = 0L;
    public boolean registered = true;
    int counter = 0;
    /**
     * Shared engine state that every method reads and mutates; all methods return false, "" or
     * null when it is null.
     */
    public SipCore core = null;
    int props = 0;
    int counter2 = 0;
    boolean connected = false;
    boolean echo = false;
    public String userId = "";
    public String encryptedPassword = "";
    public String digestHash = "";
    public long timer2 = 0L;
    boolean auth = false;
    public boolean busy = false;
    boolean busyRejected = false;
    public String speedDial = "";
    public String contactsFile = "";
    public String lastError3 = "";
    public String busyLabel = "";
    /**
     * Receives the queued presence and BLF actions; when it is null those methods update core's
     * lists but post nothing.
     */
    public CallManager callManager = null;
    public AudioPlayer eventSink = null;

    /**
     * Adds targetuser to the comma-separated core.blacklist unless it is already an entry, and
     * returns true whenever core exists, including when nothing was added.
     */
    public final boolean addToBlacklist(String targetuser) {
        if (core == null) return false;
        if (core.logLevel>=5) log(5, "EVENT,apicall API_AddToBlacklist "+targetuser);
        // Wrapping the list in commas makes the indexOf test match whole entries only: with
        // blacklist "alice,bob", ",alice,bob," does not contain ",bo,", so "bo" is appended,
        // giving "alice,bob,bo".
        String tmp="," + core.blacklist + ",";
        if (tmp.indexOf(","+targetuser+",")<0) {
            // A separator is added only when the list is non-empty and does not already end in a
            // comma, so an empty list becomes just the user and "a," becomes "a,b".
            if (core.blacklist.length()>0 && core.blacklist.charAt(core.blacklist.length()-1)!=',') {
                core.blacklist = core.blacklist + ",";
            }
            core.blacklist = core.blacklist + targetuser;
        }
        return true;
    }

    /**
     * Sends core.numberList for verification; the result says only whether the request was queued,
     * not whether the numbers exist.
     */
    public final boolean numExists() {
        if (core == null) return false;
        return verifyUsers(core.numberList);
    }

    /**
     * Optionally cleans the list, then queues an MAsyncTask with "apientry=verifyuser&userlist="
     * and the list appended as-is; returns true once the task is created and false when presence
     * is not allowed, the list is empty, or cleaning leaves nothing.
     */
    private boolean verifyUsers(String tmp) {
        try {
                    if (core==null) return false;
                    if (!core.isPresenceAllowed()) return false;
                    if (tmp == null || tmp.length()<=0) {
                        if (core.logLevel>=5) log(5, "WARNING, no userlist on API_NumExists");
                        return false;
                    }
                    // refreshFlags is called before the static SipCore.userListFilter is read, so
                    // the cleaning decision below follows that call.
                    core.refreshFlags();
                    if (SipCore.userListFilter > 0) {
                      String users="";
                      String cb="";
                      // The extra trailing comma flushes the last entry, which otherwise would
                      // never hit a separator.
                      tmp += ",";
                      // split the list on separators and drop characters that are not part of a user name
                      for(int i=0;i<tmp.length();i++) {
                        if (tmp.charAt(i)==',' || tmp.charAt(i)=='\n' || tmp.charAt(i)=='\r') {
                            cb= cb.trim();
                            if (cb.length()>0) {
                                users += cb + ',';
                                cb="";
                            }
                        } else {
                            // Characters at or below 0x1e, spaces, tabs, brackets and parentheses
                            // are dropped, so "[100], 200\n(300)" becomes "100,200,300," with a
                            // trailing comma after every entry.
                            if (tmp.charAt(i)>0x1e && tmp.charAt(i)!=' ' && tmp.charAt(i)!='[' && tmp.charAt(i)!=']' && tmp.charAt(i)!='(' && tmp.charAt(i)!=')' && tmp.charAt(i)!='\t') {
                                cb += tmp.charAt(i);
                            }
                        }
                      }
                      if (users==null || users.length()<=0) {
                          if (core.logLevel >= 3) log(3, "WARNING,apicall API_NumExistsEx: missing userlist2: "+tmp);
                          return false;
                      }
                      // With filtering off the raw caller list is sent unchanged, including any
                      // spaces or brackets.
                      tmp=users;
                    }
                    if (core.logLevel>=5) log(5, "EVENT,apicall API_NumExists "+tmp);
                    new MAsyncTask(core,5,"apientry=verifyuser&userlist="+tmp,"");
                    return true;
        } catch (Throwable e) {
            core.logException(1,"API_NumExists",e);
        }
        return false;
    }

    /**
     * Returns core.presenceStatus, or "" when core is missing or presence is not allowed.
     */
    public final String getPresenceStatus() {
        if (core==null) return "";
        if (!core.isPresenceAllowed()) return "";
        return core.presenceStatus;
    }

    /**
     * Records the requested presence, updates core.presenceStatus and, when sending is possible,
     * queues action 30 and saves the value as "lastpresence".
     */
    public final boolean setPresenceStatus(String status) {
        try {
            if (core==null) return false;
            if (!core.isPresenceAllowed()) {
                if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus ignored. state: "+status
                    + " lc: "+SipCore.valueText(SipCore.licenseState)
                    + " enabled: "+SipCore.valueText(SipCore.presenceEnabled)
                    + " enablesip: "+SipCore.valueText(core.enableSip)
                    + " load: "+SipCore.valueText(core.loaded));
                return false;
            }
        if (status==null) {
            if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus ignored null state");
            return false;
        }
        if (status.length()<=0) {
            if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus ignored empty state");
            return false;
        }
        // requestedPresence and the API timestamps are written before the duplicate check, so even
        // an ignored repeat still records the request.
        core.requestedPresence = status;
        core.apiUsed = true;
        core.lastApiCall = SipCore.now();
        // A repeat of the current status is ignored unless presenceChanged is already set, which
        // lets a pending forced update go through with an unchanged value.
        if (!core.presenceChanged && status.equals(core.presenceStatus)) {
            if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus: "+status+" (ignore. same as previous)");
            return false;
        }
        if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus: "+status);
        core.presenceChanged=true;//force updating

        // presenceStatus changes locally before canSendPresence is consulted, so it holds the new
        // value even when nothing is sent.
        core.presenceStatus = status;
        if (core.presenceStatus.equalsIgnoreCase("invisible")) {
            // For "invisible" (any case) the deadline is set to now()+6000 unless an earlier
            // non-zero deadline is already pending, which is kept; any other status clears it to
            // 0.
            if (core.invisibleUntil==0 || core.invisibleUntil > SipCore.now()+6000) {
                core.invisibleUntil = SipCore.now() + 6000;
            }
        } else {
            core.invisibleUntil = 0;
        }
        if (!core.canSendPresence()) {
            if (core.logLevel>=5) log(5, "EVENT,not sending presence update. state: "+status
                    + " invisible: "+SipCore.timeText(core.invisibleUntil)+" "+SipCore.timeText(SipCore.now()-core.invisibleUntil)
                    + " lc: "+SipCore.valueText(SipCore.licenseState)
                    + " enabled: "+SipCore.valueText(SipCore.presenceEnabled)
                    + " enablesip: "+SipCore.valueText(core.enableSip)
                    + " load: "+SipCore.valueText(core.loaded));
            return false;
        }
        // Action 30 is only queued when there is a subscribed user list and the account is
        // registered; the setting is saved either way once canSendPresence allowed it.
        if (callManager!=null && core.presenceUserList.length()>0 && core.isRegistered()) {
            callManager.postAction(30, null, -1, status,"");
        }
        core.saveSetting("lastpresence", core.presenceStatus);
        } catch (Throwable e) {
            core.logException(1,"API_SetPresenceStatus",e);
        }
        return false;
    }

    /**
     * Moves or inserts targetuser at the front of core.presenceUserList and queues action 29 for
     * it when registered.
     */
    public final boolean addNewUser(String targetuser) {
        try {
        if (core==null) return false;
        if (!core.isPresenceAllowed()) return false;
        if (core.logLevel>=5) log(5, "EVENT,apicall API_NewUser: "+targetuser);
        core.apiUsed = true;
        core.lastApiCall = SipCore.now();
        // Removing ",user," first means an existing entry is moved rather than duplicated: ",b,a,"
        // with "a" becomes ",b," and then ",a,b,".
        if (core.presenceUserList.length()>0 && core.presenceUserList.indexOf(","+targetuser+",")>=0) {
            core.presenceUserList = core.replace(core.presenceUserList,","+targetuser+",",",");
        }
        // A list that already starts with a comma just gets ",user" prepended; otherwise a comma
        // is inserted between, so an empty list becomes ",a," and "b" becomes ",a,b".
        if (core.presenceUserList.length()>0 && core.presenceUserList.charAt(0)==',') {
             core.presenceUserList = ","+targetuser + core.presenceUserList;
        } else {
             core.presenceUserList = ","+targetuser +","+ core.presenceUserList;
        }
        if (callManager!=null && core.presenceUserList.length()>0 && core.isRegistered()) {
                callManager.postAction(29,null,-1,targetuser,"");
        }
        if (core.presenceUserList.length()>0 && core.presenceUserList.indexOf(',')>0) {
                 core.saveSetting("presenceuserlist", core.presenceUserList);
        }
        } catch (Throwable e) {
            core.logException(1,"API_NewUser",e);
        }
        return false;
    }

    /**
     * Queues action 38 with no user data and returns true, or false when core or callManager is
     * missing; it does not check whether presence is allowed.
     */
    public final boolean unsubscribe() {
        try {
        if (core==null) return false;
        core.apiUsed = true;
        core.lastApiCall = SipCore.now();
        if (callManager==null) return false;
        if (core.logLevel>=5) log(5, "EVENT,apicall API_Unsubscribe");
        callManager.postAction(38,null,-1,"","");
        return true;
        } catch (Throwable e) {
            core.logException(1,"API_Unsubscribe",e);
        }
        return false;
    }

    /**
     * Normalises the requested user list, merges it into core.presenceUserList, and queues action
     * 27 when registered (or forced); returns true only when that action was posted.
     */
    public final boolean checkPresence(String userlist) {
        try {
                 if (core==null) return false;
                core.apiUsed = true;
                core.lastApiCall = SipCore.now();
                if (!core.isPresenceAllowed()) {
                    if (core.logLevel >= 5) log(3,"EVENT,apicall API_CheckPresence: presence not allowed on checkpresence " + SipCore.valueText(SipCore.licenseState) +" "+ SipCore.valueText(SipCore.presenceEnabled)+" "+SipCore.valueText(core.enableSip));
                    return false;
                }
                // An empty argument falls back to the stored presenceUserList, so calling with ""
                // re-checks everyone already subscribed.
                if (userlist.length()<=0) userlist=core.presenceUserList;
                if (userlist.length()<=0) {
                    log(3,"WARNING,apicall API_CheckPresence: missing userlist");
                    return false;
                }
                log(5, "EVENT,apicall API_CheckPresence: "+userlist);

                boolean singleuser=false;
                String targetuser=userlist;
                // Single-user mode is decided on the raw input before cleaning, by the absence of
                // a comma.
                if (!targetuser.contains(",")) singleuser=true;


                core.refreshFlags();
                if (SipCore.userListFilter > 0) {
                    String users="";
                    String cb="";
                    String skipped="";
                    String userlist2 = userlist + ",";
                    for(int i=0;i<userlist2.length();i++) {
                        if (userlist2.charAt(i)==',' || userlist2.charAt(i)=='\n' || userlist2.charAt(i)=='\r') {
                            cb= cb.trim();
                            if (cb.length()>0) {
                                // In multi-user mode, entries that SipCore.hasKind reports as kind
                                // 8 are set aside into skipped when presenceFilter is on and
                                // presenceEnabled is below 2; a single user is never skipped this
                                // way.
                                if (singleuser==false && SipCore.presenceFilter && SipCore.presenceEnabled<2 && SipCore.hasKind(cb,8)) {
                                    skipped += (cb + ',');
                                } else {
                                    users += (cb + ',');
                                    // In single-user mode targetuser becomes the cleaned name, so
                                    // " [100] " is checked as "100".
                                    if (singleuser==true) targetuser=cb;
                                }
                                cb="";
                            }
                        } else {
                            if (userlist2.charAt(i)>0x1e && userlist2.charAt(i)!=' ' && userlist2.charAt(i)!='[' && userlist2.charAt(i)!=']' && userlist2.charAt(i)!='(' && userlist2.charAt(i)!=')' && userlist2.charAt(i)!='\t') {
                                cb += userlist2.charAt(i);
                            }
                        }
                    }
                    if (users==null || users.length()<=0) {
                        if (core.logLevel >= 3) log(3, "WARNING,apicall API_CheckPresence: missing userlist2. skipped: "+skipped);
                        return false;
                    }
                    // The cleaned list gains a leading comma to match the ",a,b," form of the
                    // stored list, e.g. "a, b" becomes ",a,b,".
                    userlist="," + users;
                }


            // An identical list leaves the stored list untouched and falls through to posting it
            // as-is.
            if (userlist.equals(core.presenceUserList)) {
                if (core.logLevel >= 5) log(5, "EVENT,apicall API_CheckPresence same: " + userlist);
            } else {

                // A single user with an existing stored list is checked alone without being added
                // to the stored list.
                if (singleuser==true && core.presenceUserList.length()>0) {

                    if (singleuser==true) {
                        userlist = targetuser;
                        if (core.logLevel >= 5) log(5, "EVENT,apicall API_CheckPresence singleuser: " + userlist);
                    } else {
                        if (core.logLevel >= 5) log(5, "EVENT,apicall API_CheckPresence def: " + userlist);
                    }

                } else {

                // Any other list is prepended to the stored list (after removing an identical
                // substring), and the whole merged list becomes the one to check.
                if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckPresence new: "+userlist+" (old: "+core.presenceUserList+")");

                if (core.presenceUserList.length()>0 && core.presenceUserList.contains(userlist)) {
                    core.presenceUserList = core.replace(core.presenceUserList,userlist,",");
                }
                if (core.presenceUserList.length()>0 && core.presenceUserList.charAt(0)==',') {
                     core.presenceUserList = userlist + core.presenceUserList;
                } else {
                     core.presenceUserList = userlist + core.presenceUserList;
                }
                if (core.presenceUserList.length()>0 && core.presenceUserList.indexOf(',')>0) {
                         core.saveSetting("presenceuserlist", core.presenceUserList);
                }
                userlist=core.presenceUserList;

                }

            }
                                    // Presence permission is checked again here, after the stored
                                    // list may already have been changed above.
                                    if (!core.isPresenceAllowed()) {
                                        if (core.logLevel >= 3) log(3,"WARNING,presence was disabled " + SipCore.valueText(SipCore.licenseState)+" "+ SipCore.valueText(SipCore.presenceEnabled) +" "+ SipCore.valueText(core.enableSip));
                                        return false;
                                    }

                                    // Below presenceEnabled level 2, presence is not sent while
                                    // this core is in a call or SipCore reports any active call.
                                    if (SipCore.presenceEnabled<2) {
                                        if ((core.inCall) || SipCore.hasActiveCall()) {
                                            if (core.logLevel >= 3) log(3, "EVENT,skip presence because in call");
                                            return false;
                                        }
                                    }

                                    // With registerMode 1, immediate subscription and a gateway
                                    // set, presence checks are dropped entirely.
                                    if (core.registerMode==1) {
                                        if (core.subscribeImmediately) {
                                            if (core.gateway != null) {
                                                if (core.logLevel >= 3) log(3, "EVENT,skip presence  for gateways");
                                                return false;
                                            }
                                        }
                                    }

            if (callManager!=null && userlist.length()>0 && (SipCore.forcePresence || core.isRegistered())) {
                if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckPresence check: "+userlist);
                callManager.postAction(27,null,-1,userlist,"");
                return true;
            } else {
               // When the action cannot be posted now, the list is kept only if none is stored
               // yet, and the call returns false.
               if (core.presenceUserList.length()<=0) core.presenceUserList=userlist;
                if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckPresence will be handled later: "+userlist);
            }
        } catch (Throwable e) {
            core.logException(1,"API_CheckPresence",e);
        }
        return false;
    }
    
      /**
       * Moves userlist to the front of core.blfUserList and queues action 35 when registered;
       * returns true only when that action was posted.
       */
      public final boolean checkBlf(String userlist) {
       try {
            if (core==null) return false;
            core.apiUsed = true;
            core.lastApiCall = SipCore.now();
            // BLF is refused whenever SipCore.blfAllowed is zero or negative, before the list is
            // even looked at.
            if (SipCore.blfAllowed<=0) {
                if (core.logLevel >= 3) log(3, "WARNING,blf not allowed");
                return false;
            }
            if (userlist.length()<=0) userlist=core.blfUserList;
            if (userlist.length()<=0) {
                if (core.logLevel >= 3) log(3, "WARNING,missing userlist");
                return false;
            }
            if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckBLF: "+userlist+" / "+core.blfUserList);
            if (!userlist.equals(core.blfUserList)) {//try to add new or move to front
                // Like addNewUser this moves rather than duplicates: stored ",a,b," with "b"
                // becomes ",a," and then ",b,a,".
                if (core.blfUserList.length()>0 && core.blfUserList.indexOf(","+userlist+",")>=0) core.blfUserList = core.replace(core.blfUserList,","+userlist+",",",");
                if (core.blfUserList.length()>0 && core.blfUserList.charAt(0)==',') {
                     core.blfUserList = ","+userlist + core.blfUserList;
                } else {
                     core.blfUserList = ","+userlist +","+ core.blfUserList;
                }
                if (core.blfUserList.length()>0 && core.blfUserList.indexOf(',')>0) {
                        core.saveSetting("blfuserlist", core.blfUserList);
                }
            }
            if (callManager!=null && core.blfUserList.length()>0 && core.isRegistered()) {
                // Action 35 carries no user data, so it works from the stored blfUserList rather
                // than the argument.
                callManager.postAction(35,null,-1,"","");
                return true;
            }
        } catch (Throwable e) {
            core.logException(1,"API_CheckBLF",e);
        }
        return false;
    }
      
     /**
      * Removes entries from core.blfUserList and returns true when anything was removed; nothing
      * is sent to the network here.
      */
     public final boolean disableBlf(String userlist) {
         try {
            if (core==null) return false;
            core.apiUsed = true;
            core.lastApiCall = SipCore.now();
            if (userlist.length()<=0) {
                if (core.logLevel >= 3) log(3, "WARNING,missing userlist");
                return false;
            }
            if (core.logLevel>=5) log(5, "EVENT,apicall API_DisableBLF: "+userlist+" / "+core.blfUserList);
            if (core.blfUserList.length()<=0) {
                log(5, "EVENT,no any existing entries in blfuserlist");
            } else if (userlist.equals(core.blfUserList)) {
                core.blfUserList = "";
                if (core.logLevel >= 5) log(5, "EVENT,new blfuserlist is: empty");
                return true;
            } else {
                // A single entry matching ",user," is replaced by one comma, so ",a,b,c," without
                // "b" becomes ",a,c,".
                if (core.blfUserList.indexOf(","+userlist+",")>=0) {
                    core.blfUserList = core.replace(core.blfUserList,","+userlist+",",",");
                    if (core.logLevel >= 5) log(5, "EVENT,changed blfuserlist a is: "+core.blfUserList);
                    return true;
                } else { //try to iterate userlist
                    if (!userlist.contains(",")) {
                        if (core.logLevel >= 5) log(5, "EVENT,blf no match to remove a");
                        return false;
                    }
                    boolean found=false;
                    // Each comma-separated token of the argument is removed individually; the loop
                    // is capped at 1000 tokens and ends once fewer than two characters remain.
                    for (int i = 0; i < 1000; i++) {
                        if (userlist.length() < 2) break;
                        String token = core.getBefore(userlist, ",",false);
                        userlist = core.getAfter(userlist, ",",false);
                        if (token.length()>0 && core.blfUserList.indexOf(","+token+",")>=0) {
                            core.blfUserList = core.replace(core.blfUserList,","+token+",",",");
                            found=true;
                        }
                    }
                    if (found==true) {
                        if (core.logLevel >= 5) log(5, "EVENT,changed blfuserlist b is: "+core.blfUserList);
                        return true;
                    } else if (core.logLevel >= 5) log(5, "EVENT,blf no match to remove b");
                }
            }
        } catch (Throwable e) {
            core.logException(1,"API_DisableBLF",e);
        }
        return false;
    }

      /**
       * Looks up the contact by name and applies the presence string through Contact.parse;
       * nothing is saved when parse rejects it.
       */
      public final boolean setContact(String name, String presence) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            if (!lxc.parse(presence)) return false;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContact",e);
        }
        return false;
    }

    /**
     * Each setter below follows one pattern: find by name, overwrite one field, call save, return
     * true; false means no core, no contact with that name, or a logged exception.
     */
    public final boolean setContactPhone(String name, String phone) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.phone = phone;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactPhone",e);
        }
        return false;
    }

    public final boolean setContactSip(String name, String sip) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.sip = sip;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactSIP",e);
        }
        return false;
    }

    public final boolean setContactName(String name, String newname) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.name = newname;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactName",e);
        }
        return false;
    }

    public final boolean setContactSpeedDial(String name, String sd) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.speedDial = sd;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactSpeedDial",e);
        }
        return false;
    }

    public final boolean setContactStatus(String name,  String status) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.status = status;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactStus",e);
        }
        return false;
    }

    /**
     * Each getter below returns one field of the named contact, or "" when core or the contact is
     * missing or an exception was logged.
     */
    public final String getContactPhone(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.phone;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactPhone",e);
        }
        return "";
    }

    public final String getContactSip(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.sip;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactSIP",e);
        }
        return "";
    }

    public final String getContactName(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.name;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactName",e);
        }
        return "";
    }

    public final String getContactSpeedDial(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.speedDial;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactSpeedDial",e);
        }
        return "";
    }

    /**
     * Appends a new contact built by Contact.parse without checking for an existing name, and
     * marks the collection changed through contactsModified instead of calling save.
     */
    public final boolean addContact(String paramstring) {
        try {
            if (core==null) return false;
            if (core.contacts==null) return false;
            Contact lxc=new Contact(core);
            if (!lxc.parse(paramstring)) return false;
            core.contacts.add(lxc);
            core.contactsModified=SipCore.now();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_AddContact",e);
        }
         return false;
    }

    /**
     * Removes only the first contact whose name equals the argument exactly; removal goes through
     * the iterator so the loop can safely change the collection it walks.
     */
    public final boolean deleteContact(String name) {
        try {
            if (core==null) return false;
            if (core.contacts==null) return false;
        Iterator iter = core.contacts.iterator();
        while (iter.hasNext()) {
            Contact lxc=(Contact)iter.next();
            // Null entries in the collection are skipped rather than compared.
            if (lxc!=null && lxc.name.equals(name)) {
                iter.remove();
                core.contactsModified=SipCore.now();
                return true;
            }
        }
        return false;
        } catch (Throwable e) {
            core.logException(3,"API_DelContact",e);
        }
        return false;
    }

    /**
     * Returns the named contact in its serialize() form, or "" when it cannot be found.
     */
    public final String getContact(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.serialize();
        } catch (Throwable e) {
            core.logException(3,"API_GetContact",e);
        }
        return "";
    }

    /**
     * A missing contact reports "Unknown", while a missing core reports ""; getContactPresenceStr
     * below returns "" in both cases.
     */
    public final String getContactPresence(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "Unknown";
            return lxc.status;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactPresence",e);
        }
        return "Unknown";
    }

    public final String getContactPresenceStr(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.status;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactPresenceStr",e);
        }
        return "";
    }

     /**
      * Replaces the whole contact list with one contact per line of paramstring and returns true
      * when at least one line parsed.
      */
     public final boolean saveContacts(String paramstring) {
        try {
             int j=0;
             if (core==null) return false;
             if (core.contacts==null) return false;
             if (core.contactsEnabled<=0) return false;
            // The appended line break flushes the last line; with "\r\n" input the empty piece
            // between the two characters is also offered to parse and only counts if parse accepts
            // it.
            paramstring=paramstring+"\r\n";
            StringBuilder stringbuilder=new StringBuilder();
            // one contact per line; the list is replaced once the first valid line is parsed
            for (int i=0;i<paramstring.length();i++) {
                if (paramstring.charAt(i)=='\r' || paramstring.charAt(i)=='\n') {
                    Contact lxc=new Contact(core);
                    if (lxc.parse(stringbuilder.toString())) {
                        // The list is cleared only when the first valid line arrives, so input
                        // with no parsable line leaves the existing contacts intact and returns
                        // false.
                        if (j==0) core.contacts.clear();
                        core.contacts.add(lxc);
                        j++;
                    }
                    stringbuilder.setLength(0);
                } else stringbuilder.append(paramstring.charAt(i));
            }
            // contactsModified is stamped only after a successful load, never on the false path.
            if (j<=0) return false;
            core.contactsModified=SipCore.now();
            return true;
        } catch (Throwable e) {
            core.logException(3,"SaveContacts",e);
            return false;
        }
    }

    /**
     * Concatenates serialize() of every non-null contact with nothing added between them; returns
     * "" without core, but null when contacts are absent or contactsEnabled is zero or below.
     */
    public final String getContacts() {
        try {
            if (core==null) return "";
            if (core.contacts==null) return null;
            if (core.contactsEnabled<=0) return null;
            Iterator localIt = core.contacts.iterator();
            StringBuilder localStringBuffer = new StringBuilder();
            while (localIt.hasNext()) {
                Contact lxc=(Contact)localIt.next();
                if (lxc!=null) localStringBuffer.append(lxc.serialize());
            }
            return localStringBuffer.toString();
        } catch (Throwable e) {
            core.logException(3,"API_GetContacts",e);
        }
        return "";
    }
}
