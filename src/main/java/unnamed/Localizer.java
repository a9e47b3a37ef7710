/*
 * Built-in English string table that resolves numeric message IDs and symbolic error keys to
 * display text. A replaceable overrides table is consulted before the built-in one. The
 * constructor loads both parallel array pairs into one Hashtable, keyed by the decimal ID string
 * or the key name. When nothing matches, lookups fall back to the key itself. Only "en" is known,
 * and the chosen language does not change which table entry is returned.
 */
package unnamed;

import java.util.Hashtable;

public final class Localizer
{
    private String[] languages;
    public int languageIndex;
    public Hashtable overrides;
    public Hashtable table;
    public int[] messageIds;
    public String[] idTexts;
    public String[] keyNames;
    public String[] keyTexts;
    
    public Localizer() {
        this.languages = new String[] { "en" };
        this.languageIndex = 0;
        this.overrides = new Hashtable();
        // messageIds and idTexts are parallel arrays, so the i-th ID maps to the i-th text and
        // both must keep the same length and order; for example, 1002 sits at index 3 and resolves
        // to "Options".
        this.messageIds = new int[] { 0, 1000, 1001, 1002, 1008, 1009, 1010, 1011, 1012, 2000, 2025, 2026, 2027, 2028, 2031, 2032, 2033, 2057, 2082, 2083, 2090, 2111, 2112, 2113, 2117, 2129, 2130, 2131, 2132, 2133, 2135, 2136, 2164, 5104, 5106, 5114 };
        this.idTexts = new String[] { "", "Select", "Cancel", "Options", "Yes", "No", "Back", "Exit", "Ok", "Have you registered a Lumen nickname before?", "Lumen Registration", "Nickname", "Password", "Repeat password", "Gender", "Male", "Female", "Error", "Password too short", "Password mismatch", "Turn on cache", "Birthdate", "By registering to Lumen, you confirm you accept the Lumen terms of service as described on www.lumen.example", "After login, please select GoTo->MyPlace and provide more details about yourself", "Wrong version. Please install again from www.lumen.example.", "Email address", "Phone number", "Do you really want to exit Lumen?", "Invalid email address", "Invalid phone number", "Lumen login", "Log in", "Your network settings are being tested. This might take a while. Please be patient...", "Exit", "Register", "Turn off cache" };
        // keyNames and keyTexts are paired the same way. Names use '_' where error codes use ':',
        // so the code "M:TIMOUT" resolves through "M_TIMOUT" to the connection-problem text.
        this.keyNames = new String[] { "C_NONICK", "C_NOAUTH", "C_EXNICK", "C_SRVERR", "M_STORAG", "M_COMERR", "C_COMERR", "C_SHNICK", "C_BDPASS", "M_TIMOUT", "C_BDNICK", "C_TIMOUT" };
        this.keyTexts = new String[] { "Nickname doesn't exist", "Wrong password", "Nickname exists", "Server error", "Storage error", "Communication error", "Communication error", "Nickname too short", "Bad password", "Connection problem. Please try again", "Bad character in nickname", "Timeout" };
        this.table = new Hashtable();
        for (int i = 0; i < this.messageIds.length; ++i) {
            this.table.put(Integer.toString(this.messageIds[i]), this.idTexts[i]);
        }
        for (int j = 0; j < this.keyNames.length; ++j) {
            this.table.put(this.keyNames[j], this.keyTexts[j]);
        }
    }
    
    public final void setOverrides(final Hashtable overrides) {
        // The table must be non-null, since resolve calls get on it unconditionally.
        this.overrides = overrides;
    }
    
    public final String getIdText(final int id) {
        return this.getIdTextForLanguage(id, this.languages[this.languageIndex]);
    }
    
    private String getIdTextForLanguage(final int id, final String language) {
        // The language argument is not used, so every language yields the same lookup.
        return this.resolve(Integer.toString(id));
    }
    
    public final String getText(final String key) {
        return this.resolve(key);
    }
    
    private String resolve(final String key) {
        // Colons become underscores, so a code like "C:NOAUTH" finds the "C_NOAUTH" entry and
        // yields "Wrong password". A null key throws NullPointerException here.
        final String tableKey = key.replace(':', '_');
        String text;
        // Overrides win over the built-in table. If neither has the key, the caller's original key
        // is returned unchanged, colons included; for example, getIdText(42) returns "42".
        if ((text = (String)this.overrides.get(tableKey)) == null && (text = (String)this.table.get(tableKey)) == null) {
            return key;
        }
        return text;
    }
    
    public final void setLanguage(final String language) {
        this.languageIndex = this.findLanguageIndex(language);
    }
    
    private int findLanguageIndex(final String language) {
        for (int i = 0; i < this.languages.length; ++i) {
            if (this.languages[i].equals(language)) {
                return i;
            }
        }
        // An unknown language throws before setLanguage assigns, so languageIndex keeps its
        // previous value.
        throw new RuntimeException(new StringBuffer().append("unknown language ID ").append(language).toString());
    }
}
