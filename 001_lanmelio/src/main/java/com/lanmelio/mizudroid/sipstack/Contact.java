package com.lanmelio.mizudroid.sipstack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One entry of SipCore.contacts. Its text form is one line of comma separated key=value pairs
 * ending in "\r\n", e.g. "name=Bob,phone=+3612345,sip=bob@example.com,status=Online,speeddial=2";
 * ',', '=', '%' and line breaks inside a value are written as %XX. The whole list is stored in
 * the settings under "contacts", in the same form.
 */
public final class Contact {

    SipCore core = null;
    public String name = "";
    public String phone = "";
    public String sip = "";
    public String status = "Unknown";
    public String speedDial = "";

    public Contact(SipCore core) {
        this.core = core;
    }

    /**
     * Applies the key=value pairs of one line (name, phone, sip, status or presence, speeddial;
     * other keys are skipped). Nothing changes and false is returned when the line is empty, a
     * pair has no key, no known key is given, or the contact would be left without a name.
     */
    public final boolean parse(String line) {
        if (line == null) return false;
        line = line.trim();
        if (line.length() <= 0) return false;
        String nName = name, nPhone = phone, nSip = sip, nStatus = status, nSpeedDial = speedDial;
        int known = 0;
        String[] pairs = line.split(",");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i].trim();
            if (pair.length() <= 0) continue;
            int p = pair.indexOf('=');
            if (p <= 0) return false;
            String key = pair.substring(0, p).trim().toLowerCase();
            String value = unescape(pair.substring(p + 1).trim());
            if (key.equals("name")) nName = value;
            else if (key.equals("phone")) nPhone = value;
            else if (key.equals("sip")) nSip = value;
            else if (key.equals("status") || key.equals("presence")) nStatus = value;
            else if (key.equals("speeddial")) nSpeedDial = value;
            else continue;
            known++;
        }
        if (known <= 0 || nName.length() <= 0) return false;
        name = nName;
        phone = nPhone;
        sip = nSip;
        status = nStatus;
        speedDial = nSpeedDial;
        return true;
    }

    public final String serialize() {
        return "name=" + escape(name) + ",phone=" + escape(phone) + ",sip=" + escape(sip)
                + ",status=" + escape(status) + ",speeddial=" + escape(speedDial) + "\r\n";
    }

    /**
     * Marks the list changed and stores the whole list.
     */
    public final void save() {
        try {
            if (core == null) return;
            core.contactsModified = SipCore.now();
            saveAll(core);
        } catch (Throwable e) {
            core.logException(3, "Contact.save", e);
        }
    }

    /**
     * Writes every contact of core.contacts to the settings under "contacts".
     */
    public static void saveAll(SipCore core) {
        if (core == null || core.contacts == null) return;
        StringBuilder sb = new StringBuilder();
        List copy;
        synchronized (core.contacts) {
            copy = new ArrayList(core.contacts);
        }
        Iterator it = copy.iterator();
        while (it.hasNext()) {
            Contact c = (Contact) it.next();
            if (c != null) sb.append(c.serialize());
        }
        core.saveString("contacts", sb.toString());
    }

    /**
     * Replaces core.contacts with the list stored by saveAll; returns the number of contacts read.
     */
    public static int loadAll(SipCore core) {
        if (core == null || core.contacts == null) return 0;
        String stored = core.getSetting("contacts", "", true);
        if (stored == null || stored.length() <= 0) return 0;
        List loaded = new ArrayList();
        String[] lines = stored.split("[\r\n]+");
        for (int i = 0; i < lines.length; i++) {
            Contact c = new Contact(core);
            if (c.parse(lines[i])) loaded.add(c);
        }
        synchronized (core.contacts) {
            core.contacts.clear();
            core.contacts.addAll(loaded);
        }
        return loaded.size();
    }

    private static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ',' || c == '=' || c == '%' || c == '\r' || c == '\n') {
                sb.append('%');
                sb.append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xF, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            } else sb.append(c);
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        if (s.indexOf('%') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    sb.append((char) ((hi << 4) | lo));
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
